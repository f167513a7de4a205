/*
 * Shows the user's lists from the REST service in a RecyclerView and reloads them on every resume
 * and on pull-to-refresh. getMyLists fetches the lists, and setMyListAdapter reorders them so
 * "Today's List" and "To-do" lead, builds a new adapter and stores the first list's id in
 * appManager.todayListId. Swipe-right deletion is attached after the first successful load.
 * deleteList sends the delete request, then removes or restores the row by finding its list id in
 * myLists. Tapping a row opens either the registration screen or the tasks screen.
 */
package com.elnevel.activities.list;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elnevel.R;
import com.elnevel.activities.BaseActivity;
import com.elnevel.activities.authentication.RegistrationActivity;
import com.elnevel.adapters.MyListAdapter;
import com.elnevel.adapters.interfaces.GetSelectedListListener;
import com.elnevel.classes.Constants;
import com.elnevel.classes.Tags;
import com.elnevel.models.MyList;
import com.elnevel.models.ResponseErrorDescription;
import com.elnevel.rest.APIService;
import com.elnevel.rest.ApiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements GetSelectedListListener so that row taps come back through onListClicked. The
 * activity passes itself as the listener when it builds the adapter.
 */
public class MyListActivity extends BaseActivity implements GetSelectedListListener {

    private APIService apiService;
    private Gson gson;
    private FloatingActionButton fab;
    private Toolbar toolbar;
    private TextView tvToolbarTitle, tvNoDataAvailable;
    /**
     * Cleared and refilled in place by setMyListAdapter, never reassigned. The swipe and delete
     * callbacks read it to map adapter positions to MyList objects, so its order must match what
     * the adapter shows.
     */
    private List<MyList> myLists = new ArrayList<>();
    private MyListAdapter myListAdapter;
    private RecyclerView rvMyList;
    private SwipeRefreshLayout srlList;
    /**
     * Stays null until the first successful load. getMyLists checks it so that later reloads do
     * not attach a second swipe helper to the same RecyclerView.
     */
    private ItemTouchHelper itemTouchHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_list);

        initView();

        // Both are needed before onResume, which runs after onCreate and starts the first
        // getMyLists call.
        apiService = ApiUtils.getAPIService();
        gson = new Gson();

        setSupportActionBar(toolbar);
        // The bar's own title is hidden and the centred tvToolbarTitle text view is shown in its
        // place.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        tvToolbarTitle.setText(R.string.my_lists);

        alignToolBarTitle(toolbar, tvToolbarTitle);

        // clear the fab margins on pre-Lollipop devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fab.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            fab.setLayoutParams(params);
        }

        // The new list shows up after AddListActivity closes, because onResume reloads everything.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(MyListActivity.this, AddListActivity.class)
                        .putExtra(Constants.CALLED_FROM, "List"));
            }
        });

        rvMyList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                // Scrolling up (dy < 0) brings the button back and scrolling down (dy > 0) hides
                // it. When dy == 0 nothing changes.
                if (dy < 0 && !fab.isShown()) {
                    fab.show();
                } else if (dy > 0 && fab.isShown()) {
                    fab.hide();
                }

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // pull to refresh reloads the lists
        srlList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no network the spinner is simply stopped. Otherwise the reload passes
                // false, because the swipe spinner already shows that work is in progress.
                if (isNetworkAvailable(fab, MyListActivity.this, true)) {
                    getMyLists(false);
                } else {
                    stopRefreshDialog();
                }
            }
        });
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        tvToolbarTitle = findViewById(R.id.tvToolBarTitle);
        rvMyList = findViewById(R.id.rvMyList);
        fab = findViewById(R.id.fab);
        tvNoDataAvailable = findViewById(R.id.tvNoDataAvailable);
        srlList = findViewById(R.id.srlList);
    }

    /**
     * Called after every load outcome. It only acts while the refresh spinner is showing.
     */
    private void stopRefreshDialog() {
        if (srlList.isRefreshing())
            srlList.setRefreshing(false);
    }

    private void initSwipe() {
        // Drag directions are 0 and the only swipe direction is RIGHT, so rows can only be swiped
        // right and never reordered by dragging.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.RIGHT) {

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The item is read from myLists at the holder's current adapter position. A swipe
                // on position 0 or 1 sends no delete request.
                if (viewHolder instanceof MyListAdapter.ViewHolder) {
                    final MyList deletedItem = myLists.get(viewHolder.getAdapterPosition());
                    final int deletedIndex = viewHolder.getAdapterPosition();
                    // the first two lists cannot be deleted
                    if (viewHolder.getAdapterPosition() > 1)
                        deleteList(viewHolder, deletedItem, deletedIndex);
                }
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                if (viewHolder != null) {
                    // Only the foreground layout is handed to the default UI helper, so it is the
                    // only part that moves. The background behind it stays in place as the delete
                    // backdrop.
                    final RelativeLayout viewForeground = ((MyListAdapter.ViewHolder) viewHolder).viewForeground;
                    getDefaultUIUtil().onSelected(viewForeground);
                }
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView,
                                        RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                        int actionState, boolean isCurrentlyActive) {

                // Same foreground-only handling as in onChildDraw, for the draw-over pass.
                final RelativeLayout viewForeground = ((MyListAdapter.ViewHolder) viewHolder).viewForeground;

                getDefaultUIUtil().onDrawOver(c, recyclerView, viewForeground, dX, dY,
                        actionState, isCurrentlyActive);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Resets the foreground's translation when the swipe ends or is cancelled, whether
                // or not a delete was sent.
                final RelativeLayout viewForeground = ((MyListAdapter.ViewHolder) viewHolder).viewForeground;

                getDefaultUIUtil().clearView(viewForeground);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {

                // Only swipes on positions above 1 are drawn, so rows 0 and 1 do not follow the
                // finger. A rightward swipe (dX > 0) shows the background and a leftward or zero
                // dX hides it.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    if (viewHolder.getAdapterPosition() > 1) {
                        if (dX > 0) {
                            final RelativeLayout viewForeground = ((MyListAdapter.ViewHolder) viewHolder).viewForeground;
                            final View background = ((MyListAdapter.ViewHolder) viewHolder).viewBackground;

                            background.setVisibility(View.VISIBLE);

                            getDefaultUIUtil().onDraw(c, recyclerView, viewForeground, dX, dY,
                                    actionState, isCurrentlyActive);
                        } else {

                            final RelativeLayout viewForeground = ((MyListAdapter.ViewHolder) viewHolder).viewForeground;
                            final View background = ((MyListAdapter.ViewHolder) viewHolder).viewBackground;

                            background.setVisibility(View.GONE);

                            getDefaultUIUtil().onDraw(c, recyclerView, viewForeground, dX, dY,
                                    actionState, isCurrentlyActive);

                        }
                    }
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // No drag directions are enabled, so this result plays no part in ordering.
                return true;
            }
        };

        itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(rvMyList);
    }

    private void deleteList(final RecyclerView.ViewHolder viewHolder, final MyList deletedItem, final int deletedIndex) {
        // The user id is parsed to an int for this call, so a non-numeric id throws
        // NumberFormatException before the request is sent. getList instead sends the id as a
        // string.
        apiService.deleteList(deletedItem.getListId(), Integer.parseInt(appManager.user.getId())).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                Log.e(Tags.ACTIVITY_MY_LIST, "Status Code: " + response.code());

                // Only a 200 counts as success. Any other code, including other 2xx codes, goes to
                // the branch that puts the row back.
                // The row is looked up by its list id when the response arrives: a reload or
                // another delete in the meantime moves it and leaves the holder without a position.
                int position = -1;
                // The loop keeps the last index whose id matches, compared with equals. Example:
                // list 7 was swiped at index 3 and a reload then drops an earlier row, so the loop
                // finds it at index 2 and removes that row.
                for (int i = 0; i < myLists.size(); i++)
                    if (myLists.get(i).getListId().equals(deletedItem.getListId())) position = i;
                if (response.isSuccessful() && response.code() == 200) {
                    if (position >= 0)
                        myListAdapter.removeItem(position);
                    showLongSnackBar(toolbar, deletedItem.getListName() + " List deleted successfully",
                            "");
                } else {
                    // A failed delete puts the row back. It is removed and reinserted at its
                    // position, which redraws it.
                    if (position >= 0) {
                        myListAdapter.removeItem(position);
                        myListAdapter.restoreItem(deletedItem, position);
                    }

                    // 400, 401 and 406 carry a JSON error body whose message is shown. Any other
                    // code outside both sets still restores the row but shows no message.
                    if (response.code() == 400 || response.code() == 401 || response.code() == 406) {
                        try {
                            ResponseErrorDescription errorDescription = gson.fromJson(response.errorBody().string(),
                                    ResponseErrorDescription.class);
                            showLongSnackBar(fab, errorDescription.getStatusMessage(),
                                    "Nothing");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (response.code() == 403 || response.code() == 404 || response.code() == 502 ||
                            response.code() == 500 || response.code() == 505 || response.code() == 504 || response.code() == 503) {
                        showLongSnackBar(fab, getString(R.string.internal_server_error),
                                "Nothing");
                    }
                }

                stopProgressDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(Tags.ACTIVITY_MY_LIST, "Error: " + t.toString());
                // The rows are redrawn, which puts the swiped one back.
                myListAdapter.notifyDataSetChanged();
                stopProgressDialog();
            }
        });
    }

    /**
     * onResume passes true to show the progress dialog, and pull-to-refresh passes false because
     * it has its own spinner. Every outcome, success, error or failure, stops both.
     */
    private void getMyLists(boolean showLoader) {
        if (showLoader)
            showProgressDialog(this);
        apiService.getList(appManager.user.getId()).enqueue(new Callback<List<MyList>>() {
            @Override
            public void onResponse(Call<List<MyList>> call, Response<List<MyList>> response) {

                Log.e(Tags.ACTIVITY_MY_LIST, "Status Code: " + response.code());

                if (response.isSuccessful() && response.code() == 200) {
                    // Swipe handling is attached after the first successful load, once rows exist.
                    if (itemTouchHelper == null)
                        initSwipe();
                    // The response body goes straight to setMyListAdapter, which calls size() on
                    // it.
                    setMyListAdapter(response.body());
                } else {
                    // Only 400 and 401 error bodies are parsed here. Unlike deleteList, a 406 here
                    // falls through and shows nothing.
                    if (response.code() == 400 || response.code() == 401) {
                        try {
                            ResponseErrorDescription errorDescription = gson.fromJson(response.errorBody().string(),
                                    ResponseErrorDescription.class);
                            showLongSnackBar(fab, errorDescription.getStatusMessage(),
                                    "Nothing");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (response.code() == 403 || response.code() == 404 || response.code() == 502 ||
                            response.code() == 500 || response.code() == 505 || response.code() == 504 || response.code() == 503) {
                        showLongSnackBar(fab, getString(R.string.internal_server_error),
                                "Nothing");
                    }
                }

                stopProgressDialog();
                stopRefreshDialog();
            }

            @Override
            public void onFailure(Call<List<MyList>> call, Throwable t) {
                Log.e(Tags.ACTIVITY_MY_LIST, "Error: " + t.toString());
                stopProgressDialog();
                stopRefreshDialog();
            }
        });
    }

    /**
     * Example: for [Work, To-do, Today's List], Work is appended to give [Work]. To-do then goes
     * to index 0 because index 0 is not "Today's List", giving [To-do, Work]. Today's List then
     * goes to index 0, giving [Today's List, To-do, Work]. Names are matched without regard to
     * case.
     */
    private void setMyListAdapter(List<MyList> listData) {
        // Cleared first, so leftovers from an earlier load never mix with the new data.
        myLists.clear();
        // "Today's List" and "To-do" always come first
        if (listData.size() > 1 && listData.get(0).getListName().equalsIgnoreCase("Today's List") &&
                listData.get(1).getListName().equalsIgnoreCase("To-do"))
            myLists.addAll(listData);
        else {
            // Each "Today's List" entry is inserted at index 0, so if there are duplicates the
            // later one ends up in front.
            for (int i = 0; i < listData.size(); i++) {
                if (listData.get(i).getListName().equalsIgnoreCase("Today's List")) {
                    myLists.add(0, listData.get(i));
                } else if (listData.get(i).getListName().equalsIgnoreCase("To-do")) {
                    // Right after "Today's List" when it is already placed, else first.
                    myLists.add(myLists.size() > 0 && myLists.get(0).getListName().equalsIgnoreCase("Today's List") ? 1 : 0,
                            listData.get(i));
                } else
                    myLists.add(listData.get(i));
            }
        }

        // An empty result leaves myLists empty and shows the no-data text instead of building an
        // adapter.
        if (myLists.size() > 0) {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            rvMyList.setLayoutManager(mLayoutManager);

            // Index 0 holds "Today's List" whenever the server returned one. Otherwise whatever
            // list sorted first is stored here.
            appManager.todayListId = String.valueOf(myLists.get(0).getListId());

            // A new adapter is built on each successful load and replaces the field. Delete
            // callbacks that finish later therefore act on the adapter for the current data.
            myListAdapter = new MyListAdapter(this, myLists, this);
            rvMyList.setAdapter(myListAdapter);

            tvNoDataAvailable.setVisibility(View.GONE);
        } else
            tvNoDataAvailable.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and on every return from another screen, such as AddListActivity or
        // TasksActivity, and always shows the progress dialog.
        if (isNetworkAvailable(fab, this, true)) {
            getMyLists(true);
        }
    }

    @Override
    public void onListClicked(MyList myList, boolean isRegisReq) {
//        Lists that require registration open the registration screen first
        if (isRegisReq) {

            // Both branches open RegistrationActivity. When the stored registered flag is true,
            // the list id and a "List" origin are passed. Otherwise only a "Task" origin is
            // passed.
            if (getBooleanFromUserDefaults(getString(R.string.user_is_registered))) {
                startActivity(new Intent(this, RegistrationActivity.class)
                        .putExtra(Constants.CALLED_FROM, "List")
                        .putExtra(Constants.LIST_ID, String.valueOf(myList.getListId())));
            } else {
                startActivity(new Intent(this, RegistrationActivity.class)
                        .putExtra(Constants.CALLED_FROM, "Task"));
            }
        } else {
            // The list is serialized to JSON with this activity's Gson and passed under the
            // "selectedList" extra.
            startActivity(new Intent(this, TasksActivity.class)
                    .putExtra("selectedList", gson.toJson(myList)));
        }
    }
}
