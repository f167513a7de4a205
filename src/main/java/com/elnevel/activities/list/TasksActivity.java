/*
 * Shows the tasks of one list, whose JSON arrives in the "selectedList" intent extra, and keeps
 * them in step with the server through APIService calls. onResume and pull-to-refresh reload
 * through getAllTasks, which refills the shared taskList in setTasksAdapter and builds a new
 * TaskAdapter over it. A right swipe goes through the ItemTouchHelper callback to deleteTask, and
 * a tap reaches onTaskClicked, which either opens the details screen or toggles the task's status
 * on the server. initView must run before any view is used, and swipe handling is attached only
 * after the first successful load.
 */
package com.elnevel.activities.list;

import android.content.Intent;
import android.graphics.Canvas;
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
import android.widget.TextView;

import com.google.gson.Gson;
import com.elnevel.R;
import com.elnevel.activities.BaseActivity;
import com.elnevel.adapters.TaskAdapter;
import com.elnevel.adapters.interfaces.GetSelectedTaskListener;
import com.elnevel.classes.Constants;
import com.elnevel.classes.Tags;
import com.elnevel.models.MyList;
import com.elnevel.models.ResponseErrorDescription;
import com.elnevel.models.Task;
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
 * Implements GetSelectedTaskListener because it passes itself to TaskAdapter, which calls
 * onTaskClicked for taps on a row.
 */
public class TasksActivity extends BaseActivity implements GetSelectedTaskListener {
    private Toolbar toolbar;
    private TextView tvToolBarTitle,tvNoTaskFound;
    private RecyclerView rvTasks;
    private FloatingActionButton fab;
    /**
     * Decoded once in onCreate; its list id drives the task fetch, the add screen and the details
     * screen.
     */
    private MyList myList;
    private APIService apiService;
    private Gson gson;
    private SwipeRefreshLayout srlTask;
    private ItemTouchHelper itemTouchHelper;
    private TaskAdapter taskAdapter;
    /**
     * Created once and never reassigned: setTasksAdapter clears and refills this same object, and
     * the swipe and delete callbacks index into it.
     */
    private List<Task> taskList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks);

        // Must come before setSupportActionBar and the listeners below, which use the fields it
        // fills; called later, they would see null views.
        initView();

        apiService = ApiUtils.getAPIService();
        gson = new Gson();

        // The caller must supply "selectedList"; without it Gson returns null and the title lookup
        // below fails.
        myList = gson.fromJson(getIntent().getStringExtra("selectedList"), MyList.class);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        tvToolBarTitle.setText(myList.getListName());
        alignToolBarTitle(toolbar, tvToolBarTitle);

        //remove fab margins on devices below lollipop
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            // The cast requires the fab's parent to be a FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fab.getLayoutParams();
            layoutParams.setMargins(0,0,0,0);
            fab.setLayoutParams(layoutParams);
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new list id is passed as a string; the added task shows up on return because
                // onResume reloads the list.
                startActivity(new Intent(TasksActivity.this, AddListActivity.class)
                        .putExtra(Constants.CALLED_FROM,"Task")
                        .putExtra(Constants.LIST_ID,String.valueOf(myList.getListId())));
            }
        });

        //To hide and show fab on scrolling recycler view
        rvTasks.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling up (negative dy) shows the button and scrolling down hides it; dy of 0
                // changes nothing.
                if (dy < 0 && !fab.isShown())
                    fab.show();
                else if(dy > 0 && fab.isShown())
                    fab.hide();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        //swipe to refresh recycler view
        srlTask.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is already visible, so the reload passes false to skip the
                // progress dialog; with no network the spinner is simply stopped.
                if (isNetworkAvailable(fab, TasksActivity.this, true))
                    getAllTasks(false);
                else
                    stopRefreshDialog();
            }
        });
    }

    private void initView(){
        toolbar = findViewById(R.id.toolbar);
        tvToolBarTitle = findViewById(R.id.tvToolBarTitle);
        tvNoTaskFound = findViewById(R.id.tvNoTaskFound);
        rvTasks = findViewById(R.id.rvTasks);
        fab = findViewById(R.id.fab);
        srlTask = findViewById(R.id.srlTask);
    }

    //stop swipe to refresh dialog
    private void stopRefreshDialog(){
        // Only a running refresh is stopped, so callers need not check its state first.
        if (srlTask.isRefreshing())
            srlTask.setRefreshing(false);
    }

    //code for swipe
    private void initSwipe(){
        // Drag flags of 0 disable reordering, and RIGHT as the only swipe direction means a left
        // swipe never triggers onSwiped.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if (viewHolder instanceof TaskAdapter.ViewHolder) {
                    // The position is read at swipe time only to pick the task; deleteTask finds
                    // the row again by id when the server answers.
                    final Task deletedItem = taskList.get(viewHolder.getAdapterPosition());
                    final int deletedIndex = viewHolder.getAdapterPosition();
                    deleteTask(viewHolder, deletedItem, deletedIndex);
                }
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                if (viewHolder != null) {
                    // Only the foreground view is handed to the default UI helper, so the
                    // background beneath it stays in place while the row slides.
                    final View viewForeground = ((TaskAdapter.ViewHolder) viewHolder).viewForeground;

                    getDefaultUIUtil().onSelected(viewForeground);
                }
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Like onSelectedChanged, this draws only the foreground, leaving the background
                // fixed under the sliding row.
                final View viewForeground = ((TaskAdapter.ViewHolder) viewHolder).viewForeground;
                getDefaultUIUtil().onDrawOver(c, recyclerView, viewForeground, dX, dY, actionState, isCurrentlyActive);
            }
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Resets the foreground translation once the swipe ends, including when a failed
                // delete brings the row back.
                final View viewForeground = ((TaskAdapter.ViewHolder) viewHolder).viewForeground;
                getDefaultUIUtil().clearView(viewForeground);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Only swipe movement is drawn here; other action states leave the row untouched.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    final View foregroundView = ((TaskAdapter.ViewHolder) viewHolder).viewForeground;

                    // The background shows only while the row is pulled to the right (dX > 0); at
                    // dX of 0, as when the row settles back, it is hidden again.
                    if (dX > 0) {
                        ((TaskAdapter.ViewHolder)viewHolder).viewBackground.setVisibility(View.VISIBLE);
                        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
                    } else {
                        ((TaskAdapter.ViewHolder)viewHolder).viewBackground.setVisibility(View.GONE);
                        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
                    }
                }
            }
        };

        // A non-null itemTouchHelper is what getAllTasks checks to avoid attaching a second helper
        // on later reloads.
        itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(rvTasks);
    }

    //to delete task
    private void deleteTask(final RecyclerView.ViewHolder viewHolder, final Task deletedItem, final int deletedIndex) {
        // The dialog stays up until one of the callbacks below stops it.
        showProgressDialog(this);
        apiService.deleteTask(deletedItem.getTaskId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(Tags.ACTIVITY_TASKS, "Status Code: " + response.code());
                // The row is looked up by its task id when the response arrives: a reload, a tick
                // or another delete in the meantime moves it or leaves the holder without a position.
                int position = -1;
                // Keeps the last matching index; position stays -1 if the task is no longer in the
                // list.
                for (int i = 0; i < taskList.size(); i++)
                    if (taskList.get(i).getTaskId().equals(deletedItem.getTaskId())) position = i;
                if (response.isSuccessful() && response.code() == 200) {
                    if (position >= 0)
                        taskAdapter.removeItem(position);
                    // The message is shown even when the row was already gone from the list.
                    showLongSnackBar(toolbar, deletedItem.getTaskName() + " Task deleted successfully", "");

                    // Removing the last task swaps the list for the empty-state text.
                    if (taskList.size() < 1){
                        tvNoTaskFound.setVisibility(View.VISIBLE);
                        rvTasks.setVisibility(View.GONE);
                    }
                }else {
                    // Any response other than 200, including other 2xx codes, puts the task back.
                    // The row is removed and restored at its position, so it reappears where it
                    // was.
                    if (position >= 0) {
                        taskAdapter.removeItem(position);
                        taskAdapter.restoreItem(deletedItem, position);
                    }

                    // Only these codes carry a readable message. For other codes, such as 204 or
                    // 409, the row is restored without any snackbar.
                    if (response.code() == 400 || response.code() == 401 || response.code() == 406) {
                        try {
                            // The error body is read once here; the server's JSON is mapped to
                            // ResponseErrorDescription for its message.
                            ResponseErrorDescription errorDescription = gson.fromJson(response.errorBody().string(), ResponseErrorDescription.class);
                            showLongSnackBar(toolbar, errorDescription.getStatusMessage(), "Nothing");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else if (response.code() == 403 || response.code() == 404 || response.code() == 502 || response.code() == 500 || response.code() == 505 || response.code() == 504 || response.code() == 503){
                        showLongSnackBar(toolbar, getString(R.string.internal_server_error), "Nothing");
                    }
                }

                // Runs after every branch of the response, so the dialog never stays open after an
                // answer.
                stopProgressDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(Tags.ACTIVITY_TASKS, "Error: " + t.toString());
                // The rows are redrawn, which puts the swiped one back.
                taskAdapter.notifyDataSetChanged();
                stopProgressDialog();
            }
        });
    }

    //to get all tasks
    private void getAllTasks(boolean showProgress){
        // onResume passes true; a pull-to-refresh passes false because its own spinner is showing.
        if (showProgress)
            showProgressDialog(this);

        apiService.getAllTasks(myList.getListId()).enqueue(new Callback<List<Task>>() {
            @Override
            public void onResponse(Call<List<Task>> call, Response<List<Task>> response) {
                Log.e(Tags.ACTIVITY_TASKS, "Status Code: " + response.code());
                // Unlike deleteTask, 406 is not among the codes whose error message is shown here.
                if (response.isSuccessful() && response.code() == 200) {
                    // Swipe handling is set up after the first successful load.
                    if (itemTouchHelper == null)
                        initSwipe();

                    // The server's list replaces whatever rows were shown, including any local
                    // status changes.
                    setTasksAdapter(response.body());
                }else {
                    if (response.code() == 400 || response.code() == 401) {
                        try {
                            ResponseErrorDescription errorDescription = gson.fromJson(response.errorBody().string(), ResponseErrorDescription.class);
                            showLongSnackBar(fab, errorDescription.getStatusMessage(), "Nothing");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else if (response.code() == 403 || response.code() == 404 || response.code() == 502 || response.code() == 500 || response.code() == 505 || response.code() == 504 || response.code() == 503){
                        showLongSnackBar(fab, getString(R.string.internal_server_error), "Nothing");
                    }
                }
                // Both indicators are stopped whatever the outcome, since either may have started
                // the call.
                stopProgressDialog();
                stopRefreshDialog();
            }

            @Override
            public void onFailure(Call<List<Task>> call, Throwable t) {
                Log.e(Tags.ACTIVITY_TASKS, "Error: " + t.toString());
                stopProgressDialog();
                stopRefreshDialog();
            }
        });
    }

    /**
     * A non-empty result gets a new layout manager and adapter each time; an empty one leaves the
     * previous adapter in place and only swaps in the empty-state text. For example, a reload
     * returning 0 tasks hides rvTasks even if 3 rows were shown before.
     */
    private void setTasksAdapter(List<Task> newTaskList){
        // Clearing and refilling in place keeps the same list object that the swipe and delete
        // callbacks index into.
        taskList.clear();
        taskList.addAll(newTaskList);

        if (newTaskList.size() > 0) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            rvTasks.setLayoutManager(linearLayoutManager);
            taskAdapter = new TaskAdapter(this, taskList, this);
            rvTasks.setAdapter(taskAdapter);
            rvTasks.setVisibility(View.VISIBLE);
            tvNoTaskFound.setVisibility(View.GONE);
        }else {
            tvNoTaskFound.setVisibility(View.VISIBLE);
            rvTasks.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // Runs after onCreate and again on returning from the add or details screens, so each
        // return reloads the tasks with a progress dialog.
        super.onResume();
        if (isNetworkAvailable(toolbar, TasksActivity.this, true))
            getAllTasks(true);
    }

    @Override
    public void onTaskClicked(int position, Task task, boolean isClickOnDetail) {
        Log.e(Tags.ACTIVITY_TASKS,"Task Selected: "+task.getTaskName());

        // true means the detail area of the row was tapped; any other tap toggles the status, and
        // only when a network is available.
        if (isClickOnDetail) {
            // The list id is copied onto the task before it is serialized, so the details screen
            // receives it inside the task JSON.
            task.setListId(String.valueOf(myList.getListId()));
            //going to task detail screen
            goToTaskDetailsScreen(position, task);
        }else
            if (isNetworkAvailable(toolbar, TasksActivity.this, true))
                changeTaskStatus(position, task);
    }

    /**
     * Sends the task to TaskDetailsActivity as JSON in the "task" extra.
     */
    private void goToTaskDetailsScreen(int position,Task task){
        Intent intent = new Intent(TasksActivity.this, TaskDetailsActivity.class);
        String json = gson.toJson(task);
        intent.putExtra("task",json);
        startActivity(intent);
    }

    //to change task status of task item
    private void changeTaskStatus(final int position, final Task task){
        showProgressDialog(this);
        // The user id is stored as a string and parsed here; a non-numeric id throws
        // NumberFormatException before any request is sent.
        apiService.changeTaskStatus(task.getTaskId(),Integer.parseInt(appManager.user.getId())).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(Tags.ACTIVITY_TASKS, "Status Code: " + response.code());
                if (response.isSuccessful() && response.code() == 200) {
                    // The status flips between 0 and 1 only after the server returns 200; any
                    // status other than 0 becomes 0. The tapped task is set itself, as a delete
                    // answered in the meantime moves the rows after it.
                    if (task.getStatus() == 0)
                        task.setStatus(1);
                    else
                        task.setStatus(0);

                    //and then notify adapter
                    taskAdapter.notifyItemChanged(position);
                    // Refreshes every row, not only the tapped one, so the redrawn status also
                    // reaches rows bound after it.
                    taskAdapter.notifyDataSetChanged();
                }else {
                    if (response.code() == 400 || response.code() == 401) {
                        try {
                            ResponseErrorDescription errorDescription = gson.fromJson(response.errorBody().string(), ResponseErrorDescription.class);
                            showLongSnackBar(fab, errorDescription.getStatusMessage(), "Nothing");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else if (response.code() == 403 || response.code() == 404 || response.code() == 502 || response.code() == 500 || response.code() == 505 || response.code() == 504 || response.code() == 503){
                        showLongSnackBar(fab, getString(R.string.internal_server_error), "Nothing");
                    }
                }
                // Runs for success and error responses alike; onFailure stops the dialog on its
                // own path.
                stopProgressDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(Tags.ACTIVITY_TASKS, "Error: " + t.toString());
                stopProgressDialog();
            }
        });
    }
}
