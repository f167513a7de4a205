/*
 * Renders a chat-style list of Task comments, one row per task. Each row uses a single layout that
 * holds both a right bubble and a left bubble. Each bind compares the task's user id with the
 * signed-in user's id, taken from the BaseActivity instance. The user's own comments show in the
 * right bubble. Comments from others show in the left bubble, with the first letter of the
 * sender's name. The adapter keeps the list it is given, so changes to that list show only after
 * the adapter is notified.
 */
package com.elnevel.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnevel.R;
import com.elnevel.activities.BaseActivity;
import com.elnevel.classes.Tags;
import com.elnevel.models.Task;

import java.util.List;

/**
 * Both bubbles live in one row layout, and onBindViewHolder picks which one shows.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    private Activity activity;
    private List<Task> taskList;

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvRightMsg, tvLeftMsg, tvName;
        private LinearLayout llRightMsgLayout, llLeftMsgLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvLeftMsg = itemView.findViewById(R.id.tvLeftMsg);
            tvRightMsg = itemView.findViewById(R.id.tvRightMsg);
            tvName = itemView.findViewById(R.id.tvName);
            llRightMsgLayout = itemView.findViewById(R.id.llRightMsgLayout);
            llLeftMsgLayout = itemView.findViewById(R.id.llLeftMsgLayout);

        }
    }

    public ChatAdapter(Activity activity, List<Task> taskList) {
        this.activity = activity;
        this.taskList = taskList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int pos) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_row_layout, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        Task task = taskList.get(position);

        Log.e(Tags.ACTIVITY_TASK_DETAILS, "App UserId: " + BaseActivity.getInstance().appManager.user.getId());
        Log.e(Tags.ACTIVITY_TASK_DETAILS, "UserId: " + task.getUserId());

        // Both bubble layouts are toggled on every bind, because a holder bound before may still
        // show the other side.
        if (task.getUserId().equals(BaseActivity.getInstance().appManager.user.getId())) {
            viewHolder.llLeftMsgLayout.setVisibility(View.GONE);
            viewHolder.llRightMsgLayout.setVisibility(View.VISIBLE);
            viewHolder.tvRightMsg.setText(task.getComments());
        } else {
            viewHolder.llRightMsgLayout.setVisibility(View.GONE);
            viewHolder.llLeftMsgLayout.setVisibility(View.VISIBLE);
            viewHolder.tvLeftMsg.setText(task.getComments());
            viewHolder.tvName.setText(task.getUserName().substring(0, 1));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Giving each position its own view type keeps a holder from being reused at a different
        // position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return taskList.size();
    }
}
