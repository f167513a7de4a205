/*
 * Shows the user's lists as rows with a name, an item count and a share icon, and reports taps to
 * a GetSelectedListListener. Tapping the row reports the list with false, and tapping the share
 * icon reports it with true; the listener tells the two actions apart by that flag. The first two
 * rows get their own icon and no share icon when their names are Today's List and To-do.
 * removeItem and restoreItem edit the backing list in place, so a removed row can be put back at
 * its old index.
 */
package com.elnevel.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnevel.R;
import com.elnevel.adapters.interfaces.GetSelectedListListener;
import com.elnevel.models.MyList;

import java.util.List;

public class MyListAdapter extends RecyclerView.Adapter<MyListAdapter.ViewHolder> {

    private Activity activity;
    private List<MyList> myLists;
    private GetSelectedListListener getSelectedListListener;

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCount, tvListName;
        private ImageView ivList, ivShare;
        /**
         * Public, unlike the other views, so code outside the adapter can reach these two layers.
         */
        public RelativeLayout viewBackground, viewForeground;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvCount = itemView.findViewById(R.id.tvCount);
            tvListName = itemView.findViewById(R.id.tvListName);
            ivList = itemView.findViewById(R.id.ivList);
            ivShare = itemView.findViewById(R.id.ivShare);

            viewBackground = itemView.findViewById(R.id.view_background);
            viewForeground = itemView.findViewById(R.id.view_foreground);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // getAdapterPosition is read at tap time, so the row's current index is used
                    // even after removals have shifted rows.
                    getSelectedListListener.onListClicked(myLists.get(getAdapterPosition()), false);
                }
            });
        }
    }

    public MyListAdapter(Activity activity, List<MyList> myLists, GetSelectedListListener getSelectedListListener) {
        this.activity = activity;
        this.myLists = myLists;
        this.getSelectedListListener = getSelectedListListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int pos) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_list_row_layout, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
        MyList list = myLists.get(position);

        // Converted with String.valueOf so that setText receives text rather than a resource id.
        viewHolder.tvCount.setText(String.valueOf(list.getCount()));
        viewHolder.tvListName.setText(list.getListName());

        // The special icon needs both the position and the name, compared case-insensitively. For
        // example, a To-do list at position 3 keeps the layout's default icon and its share
        // button.
        if (position == 0 && list.getListName().equalsIgnoreCase("Today's List")) {
            viewHolder.ivList.setImageResource(R.drawable.ic_today);
            viewHolder.ivShare.setVisibility(View.GONE);
        } else if (position == 1 && list.getListName().equalsIgnoreCase("To-do")) {
            viewHolder.ivList.setImageResource(R.drawable.ic_note);
            viewHolder.ivShare.setVisibility(View.GONE);
        }

        viewHolder.ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time, not the adapter position read at tap
                // time.
                getSelectedListListener.onListClicked(myLists.get(position), true);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so holders are not shared between positions.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return myLists.size();
    }

    public void removeItem(int position) {
        // Removing by index shifts the later rows up by one. For example, removing index 2 of 5
        // rows leaves 4; restoreItem at index 2 brings back 5 rows in the old order.
        myLists.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    public void restoreItem(MyList list, int position) {
        myLists.add(position, list);
        notifyItemInserted(position);
    }
}
