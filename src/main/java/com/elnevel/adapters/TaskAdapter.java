/*
 * Binds tasks to rows showing the name, comments, an optional due date and a check icon. Taps go
 * to a GetSelectedTaskListener together with the row index. A row tap passes true and a tap on the
 * check icon passes false, so one listener method serves both actions. Status 0 draws an open
 * task; any other status draws it as done, with grey, struck-through text. removeItem and
 * restoreItem change the backing list in place and notify the adapter, so a removed task can be
 * reinserted at its old index.
 */
package com.elnevel.adapters;

import android.app.Activity;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnevel.R;
import com.elnevel.adapters.interfaces.GetSelectedTaskListener;
import com.elnevel.models.Task;

import java.util.List;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {

    private Activity activity;
    private List<Task> taskList;
    private GetSelectedTaskListener getSelectedTaskListener;

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTaskName, tvTaskDesc, tvDueDate;
        private ImageView ivTask, ivDueDate, ivRemindMe;
        private RelativeLayout rlDueDate;
        public RelativeLayout viewBackground, viewForeground;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvTaskName = itemView.findViewById(R.id.tvTaskName);
            tvTaskDesc = itemView.findViewById(R.id.tvTaskDesc);
            ivTask = itemView.findViewById(R.id.ivTask);
            ivDueDate = itemView.findViewById(R.id.ivDueDate);
            tvDueDate = itemView.findViewById(R.id.tvDueDate);
            rlDueDate = itemView.findViewById(R.id.rlDueDate);

            viewBackground = itemView.findViewById(R.id.view_background);
            viewForeground = itemView.findViewById(R.id.view_foreground);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // getAdapterPosition is read at tap time and used for both the index and the
                    // lookup, so the two always agree.
                    getSelectedTaskListener.onTaskClicked(getAdapterPosition(), taskList.get(getAdapterPosition()), true);
                }
            });
        }
    }

    public TaskAdapter(Activity activity, List<Task> taskList, GetSelectedTaskListener getSelectedTaskListener) {
        this.activity = activity;
        this.taskList = taskList;
        this.getSelectedTaskListener = getSelectedTaskListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int pos) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.task_row_layout, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
        Task task = taskList.get(position);

        viewHolder.tvTaskName.setText(task.getTaskName());
        viewHolder.tvTaskDesc.setText(task.getComments());

        // Shows the due-date block only when a date is set; null and empty both count as none.
        // It is hidden otherwise, as the holder may have shown another task's date.
        if (!TextUtils.isEmpty(task.getDueDate())) {
            viewHolder.rlDueDate.setVisibility(View.VISIBLE);
            viewHolder.tvDueDate.setText(task.getDueDate());
        } else {
            viewHolder.rlDueDate.setVisibility(View.GONE);
        }

        // Each style set in one branch is undone in the other, because a holder can be rebound
        // from a done task to an open one.
        if (task.getStatus() == 0) {
            viewHolder.ivTask.setImageResource(R.drawable.ic_uncheck);
            viewHolder.tvTaskName.setTextColor(activity.getResources().getColor(R.color.colorTextBlack));

            // Clears only the strike-through bit. For example, if the flags hold strike-through
            // plus one other bit, ANDing with the inverted mask keeps just the other bit.
            if ((viewHolder.tvTaskName.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
                viewHolder.tvTaskName.setPaintFlags(viewHolder.tvTaskName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        } else {
            viewHolder.ivTask.setImageResource(R.drawable.ic_check);
            viewHolder.tvTaskName.setTextColor(activity.getResources().getColor(R.color.colorTextGrey));
            // OR sets the bit even when it is already set, so a name that is already struck stays
            // unchanged.
            viewHolder.tvTaskName.setPaintFlags(viewHolder.tvTaskName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        viewHolder.ivTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time, unlike the row tap, which reads the
                // adapter position at tap time.
                getSelectedTaskListener.onTaskClicked(position, taskList.get(position), false);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so holders are not reused across positions.
        return position;
    }

    @Override
    public int getItemCount() {
        return taskList.size();
    }

    public void removeItem(int position) {
        // Removing shifts the later tasks up by one; restoreItem with the same index puts the task
        // back where it was.
        taskList.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    public void restoreItem(Task task, int position) {
        // Inserting at a position shifts the task already there, and all tasks after it, down by
        // one index.
        taskList.add(position, task);
        notifyItemInserted(position);
    }
}
