/*
 * Shows one task passed in as JSON, and lets the user toggle its status, add it to today's list,
 * set a due date or a local reminder, edit its notes, delete it, and read or post comments. Each
 * action that reaches the server builds a small Task holding only the task id and the changed
 * field, and sends it through the Retrofit APIService. A callback then repaints the matching row
 * and, on success, writes the change back into the shown task. The due-date and reminder flows
 * share one date listener, chosen by the calledFrom field, and one Calendar. The reminder is not
 * sent to the server. It is stored locally under the task id and scheduled through
 * NotificationHelper.
 */
package com.elnevel.activities.list;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.elnevel.R;
import com.elnevel.activities.BaseActivity;
import com.elnevel.activities.authentication.RegistrationActivity;
import com.elnevel.adapters.ChatAdapter;
import com.elnevel.classes.Constants;
import com.elnevel.classes.Tags;
import com.elnevel.models.ResponseErrorDescription;
import com.elnevel.models.Task;
import com.elnevel.notification.NotificationHelper;
import com.elnevel.rest.APIService;
import com.elnevel.rest.ApiUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TaskDetailsActivity extends BaseActivity {

    private APIService apiService;
    private Gson gson;

    private SwipeRefreshLayout srlComments;
    private TextView tvToolBarTitle, tvTaskName, tvTime,tvAddToTodayList, tvRemindMe, tvAddDueDate, tvEditNotes;
    private ImageView ivTask, ivDelete, ivTodayList, ivRemindMe, ivAddDueDate, ivEditNotes, ivAddComments;
    private LinearLayout llAddToTodayList, llRemindMe, llAddDueDate, llEditNotes;
    private EditText etTaskNotes, etAddComments;
    private Toolbar toolbar;
    /**
     * The task on screen, decoded from the intent. Later checks read its due date and comments, so
     * success callbacks must write accepted changes back into it.
     */
    private Task task;
    private CardView cvEditTask;
    private RecyclerView rvComments;
    /**
     * Seeded with the current hour and minute when the time picker opens, then overwritten with
     * the chosen values. They are only read as the picker's starting time.
     */
    private int mHour, mMinute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_details);
        initView();

        apiService = ApiUtils.getAPIService();
        gson = new Gson();

        // The "task" extra is required. Every later step dereferences task, and Gson returns null
        // for a missing string.
        task = gson.fromJson(getIntent().getStringExtra("task"), Task.class);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        tvToolBarTitle.setText(task.getTaskName());
        alignToolBarTitle(toolbar, tvToolBarTitle);

        // Initial load of the comment list, shown with the blocking progress dialog rather than
        // the swipe spinner.
        getTaskComments(true);

        // All four action icons start grey. The due-date and reminder blocks below recolor their
        // own rows if a value already exists. The today-list row is only recolored after a
        // successful add.
        ivTodayList.setColorFilter(getResources().getColor(R.color.colorTextGrey)); 
        ivRemindMe.setColorFilter(getResources().getColor(R.color.colorTextGrey)); 
        ivAddDueDate.setColorFilter(getResources().getColor(R.color.colorTextGrey));
        ivEditNotes.setColorFilter(getResources().getColor(R.color.colorTextGrey));

        if(!TextUtils.isEmpty(task.getDueDate())) {
            String dueDate = "Due Date ".concat(parseTaskDueDate(task.getDueDate()));
            tvAddDueDate.setText(dueDate);
            tvAddDueDate.setTextColor(getResources().getColor(R.color.colorRegisterButton));
            ivAddDueDate.setColorFilter(getResources().getColor(R.color.colorRegisterButton));
        }

        // A reminder exists if a non-empty string is stored under the task id. It is written by
        // the time picker in the form "dd-MM-yyyy h:m AM/PM".
        if(!TextUtils.isEmpty(getStringFromUserDefaults(String.valueOf(task.getTaskId())))){

           tvRemindMe.setTextColor(getResources().getColor(R.color.colorRegisterButton));
           ivRemindMe.setColorFilter(getResources().getColor(R.color.colorRegisterButton));
           String dt = getStringFromUserDefaults(String.valueOf(task.getTaskId()));
           // Splitting on spaces gives exactly three parts: date, time and AM/PM. For example
           // "dd-MM-yyyy 9:30 PM" gives parts[0] as the date, "9:30" and "PM". Only the date part
           // is reformatted by parseTaskDueDate.
           String[] parts = dt.split(" ");
           String rt = parseTaskDueDate(parts[0]).concat(" ").concat(parts[1]).concat(" ").concat(parts[2]);
           tvRemindMe.setText(rt);

        }

        tvTime.setText(parseTaskCreatedDate(task.getCreatedDate()));

        tvTaskName.setText(task.getTaskName());

        // Status 0 means open. Any other value is drawn as done. The tag set here is what
        // changeTaskStatus reads later to decide which way to flip the row.
        if(task.getStatus() == 0){
            ivTask.setImageResource(R.drawable.ic_uncheck);
            ivTask.setTag("unChecked");
            tvTaskName.setTextColor(getResources().getColor(R.color.colorTextBlack));
            // The strike-through bit is cleared with AND NOT only when it is set, so other paint
            // flags stay unchanged.
            if ((tvTaskName.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
                tvTaskName.setPaintFlags(tvTaskName.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG)); }
        }else {
            ivTask.setImageResource(R.drawable.ic_check);
            ivTask.setTag("Checked");
            tvTaskName.setTextColor(getResources().getColor(R.color.colorTextGrey));
            tvTaskName.setPaintFlags(tvTaskName.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG); }

        ivTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTaskStatus();
            }
        });

        llAddToTodayList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isNetworkAvailable(toolbar, TaskDetailsActivity.this, true)) {
                    addToTodayList();
                }
            }
        });

        llEditNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cvEditTask.setVisibility(View.VISIBLE);
                cvEditTask.bringToFront();
                etTaskNotes.setText(task.getComments());
                disableAllViews();
                ivEditNotes.setColorFilter(getResources().getColor(R.color.colorRegisterButton));
                tvEditNotes.setTextColor(getResources().getColor(R.color.colorRegisterButton));
            }
        });

        llAddDueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A due date can be set only once from this screen. calledFrom tells the shared
                // date listener to send the picked date straight to the server.
                if(TextUtils.isEmpty(task.getDueDate())){
                    calledFrom = "DueDate";
                    openCalendar();
                }else {
                    showLongSnackBar(toolbar, "Due date already set", "");
                }
            }
        });

        llRemindMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As with the due date, a stored reminder blocks setting another one. "Reminder"
                // sends the date listener on to the time picker instead.
                if(TextUtils.isEmpty(getStringFromUserDefaults(String.valueOf(task.getTaskId())))) {
                    calledFrom = "Reminder";
                    openCalendar();
                }else {
                    showLongSnackBar(toolbar, "Reminder already set", "");
                }
            }
        });

        ivAddComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only an empty field is rejected; whitespace passes. Posting needs a registered
                // user. Otherwise the user is sent to registration, with the comment text left in
                // place.
                if(etAddComments.getText().toString().length() < 1){
                    showLongSnackBar(toolbar, getString(R.string.plz_enter_comments), "");
                }else if(getBooleanFromUserDefaults(getString(R.string.user_is_registered))) {
                    addTaskComments();
                }else{
                    goToRegistrationScreen();
                }
            }
        });

        srlComments.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshes without the blocking dialog because the swipe spinner already shows
                // progress. When offline, no callback will run to stop the spinner, so it is
                // stopped here.
                if(isNetworkAvailable(toolbar, TaskDetailsActivity.this, true)) {
                    getTaskComments(false);
                }else{
                    stopRefreshDialog();
                }
            }
        });
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        tvToolBarTitle = findViewById(R.id.tvToolBarTitle);
        tvTaskName = findViewById(R.id.tvTaskName);
        ivTask = findViewById(R.id.ivTask);
        ivDelete = findViewById(R.id.ivDelete);
        tvTime = findViewById(R.id.tvTime);
        ivTodayList = findViewById(R.id.ivTodayList);
        ivAddDueDate = findViewById(R.id.ivAddDueDate);
        ivRemindMe = findViewById(R.id.ivRemindMe);
        ivEditNotes = findViewById(R.id.ivEditNotes);
        llAddToTodayList = findViewById(R.id.llAddToTodayList);
        llAddDueDate = findViewById(R.id.llAddDueDate);
        llRemindMe = findViewById(R.id.llRemindMe);
        llEditNotes = findViewById(R.id.llEditNotes);
        tvAddToTodayList = findViewById(R.id.tvAddToTodayList);
        tvRemindMe = findViewById(R.id.tvRemindMe);
        tvAddDueDate = findViewById(R.id.tvAddDueDate);
        tvEditNotes = findViewById(R.id.tvEditNotes);
        cvEditTask = findViewById(R.id.cvEditTask);
        etTaskNotes = findViewById(R.id.etTaskNotes);
        etAddComments = findViewById(R.id.etAddComments);
        ivAddComments = findViewById(R.id.ivAddComments);
        rvComments = findViewById(R.id.rvComments);
        srlComments = findViewById(R.id.srlComments);
    }

    /**
     * Safe to call whether or not a swipe refresh is running. Both comment-load callbacks call it
     * even for dialog-driven loads.
     */
    private void stopRefreshDialog() {
        if(srlComments.isRefreshing()) {
            srlComments.setRefreshing(false);
        }
    }

    /**
     * CALLED_FROM "Task" tells the registration screen where the user came from.
     */
    private void goToRegistrationScreen() {
        startActivity(new Intent(this, RegistrationActivity.class).putExtra(Constants.CALLED_FROM, "Task"));
    }

    /**
     * Used while the notes card is open, so nothing else can start while notes are being edited.
     * It must be paired with enableAllViews on every path that closes the card.
     */
    private void disableAllViews() {
        llEditNotes.setEnabled(false);
        llAddToTodayList.setEnabled(false);
        llRemindMe.setEnabled(false);
        llAddDueDate.setEnabled(false);
        ivDelete.setEnabled(false);
        etAddComments.setEnabled(false);
        ivAddComments.setEnabled(false);
    }

    private void enableAllViews() {
        llEditNotes.setEnabled(true);
        llAddToTodayList.setEnabled(true);
        llRemindMe.setEnabled(true);
        llAddDueDate.setEnabled(true);
        ivDelete.setEnabled(true);
        etAddComments.setEnabled(true);
        ivAddComments.setEnabled(true);
    }

    /**
     * Shared by the due-date and reminder flows and never reset. The next date dialog opens on the
     * last picked date, and the reminder's hour and minute are set on top of the picked day.
     */
    private Calendar myCalendar = Calendar.getInstance();
    /**
     * "DueDate" or "Reminder", set by the row click just before openCalendar. Any value other than
     * "DueDate" takes the reminder path.
     */
    private String calledFrom = "";
    /**
     * The reminder's picked day as "dd-MM-yyyy", kept between the date dialog and the time
     * dialog's callback.
     */
    private String date_time="";
    /**
     * Single listener for both date flows. It copies the picked day into myCalendar and then
     * branches on calledFrom.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // The pattern matches what updateDueDate sends and what the reminder string stores.
            // For example, day 5 of month index 2 in 2031 formats as "05-03-2031", because
            // monthOfYear is zero-based and Calendar.MONTH uses the same base.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

            if(calledFrom.equals("DueDate")) {
                updateDueDate(sdf.format(myCalendar.getTime())); // update via API.
            }else{
                date_time = sdf.format(myCalendar.getTime());
                timePicker();
            }
        }
    };

    /**
     * Opens on myCalendar's current day.
     */
    private void openCalendar() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(TaskDetailsActivity.this, date, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));
        // Above API 21 the picker blocks days before today. On API 21 and below no minimum is set.
        // The reminder path still rejects past times in the time callback, but the due-date path
        // sends whatever day is picked.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        }
        datePickerDialog.show();


    }

    private void timePicker() {
        // c holds the moment the time dialog opened. It gives the dialog's starting time and is
        // the lower bound that the chosen reminder time is checked against.
        final Calendar c = Calendar.getInstance();
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
        // The false argument opens the dialog in 12-hour mode, matching the AM/PM text built in
        // the callback.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mHour = hourOfDay;
                        mMinute = minute;

                        String format = "";
                        myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        myCalendar.set(Calendar.MINUTE, minute);

                        // Accepts the picked day plus hour and minute only if it is not earlier
                        // than when the dialog opened. For example, picking today at 08:00 when
                        // the dialog opened at 09:15 shows the "valid time" snack, and nothing is
                        // stored.
                        if(myCalendar.getTimeInMillis() >= (c.getTimeInMillis())) {
                            if (myCalendar.get(Calendar.AM_PM) == Calendar.AM)
                                format = "AM";
                            else if (myCalendar.get(Calendar.AM_PM) == Calendar.PM)
                                format = "PM";

                            String time;
                            // Calendar.HOUR runs 0 to 11, so midnight and noon both read 0 and are
                            // shown as 12. For example, 00:30 becomes "12:30 AM" and 12:05 becomes
                            // "12:5 PM", because the minute is appended as a plain int.
                            if (myCalendar.get(Calendar.HOUR) == 0)
                                time = "12";
                            else
                                time = myCalendar.get(Calendar.HOUR) + "";

                            tvRemindMe.setTextColor(getResources().getColor(R.color.colorRegisterButton));
                            ivRemindMe.setColorFilter(getResources().getColor(R.color.colorRegisterButton));
                            // The label uses parseTaskDueDate on the date part. The stored string
                            // keeps the raw "dd-MM-yyyy" date, which is what onCreate splits and
                            // reformats on the next visit.
                            tvRemindMe.setText(parseTaskDueDate(date_time) + " " + time + ":" + myCalendar.get(Calendar.MINUTE) + " " + format);
                            String dt = date_time + " " + time + ":" + myCalendar.get(Calendar.MINUTE) + " " + format;
                            // Storing under the task id is what makes the reminder row read
                            // "already set" later and repaint on reopen. The same string is then
                            // parsed for the notification's schedule time.
                            storeStringInUserDefaults(String.valueOf(task.getTaskId()), dt);
                            NotificationHelper.scheduleRTCNotification(TaskDetailsActivity.this, parseAndReturnTime(dt), task);
                        }else{
                            showLongSnackBar(toolbar, "Please select valid time", "");
                        }
                    }
                }, mHour, mMinute, false);
        timePickerDialog.show();
    }

    private void changeTaskStatus(){
        showProgressDialog(TaskDetailsActivity.this);
        // The user id is stored as a string and must parse as an int here, or parseInt throws
        // before the request is made.
        apiService.changeTaskStatus(task.getTaskId(), Integer.parseInt(appManager.user.getId())).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(Tags.ACTIVITY_TASK_DETAILS, "Status Code: " + response.code());
                // Only an exact 200 counts as success. Other 2xx codes fall into the else branch
                // and match none of the listed codes, so no message is shown, though the dialog is
                // still closed.
                if (response.isSuccessful() && response.code() == 200) {
                   // The new state is taken by flipping the row's tag, not from the response body.
                   // Row and server stay in step only if each successful call toggles once.
                   if(ivTask.getTag().equals("Checked")){
                       ivTask.setImageResource(R.drawable.ic_uncheck);
                       ivTask.setTag("unChecked");
                       tvTaskName.setTextColor(getResources().getColor(R.color.colorTextBlack));
                       if ((tvTaskName.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
                           tvTaskName.setPaintFlags(tvTaskName.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG)); }
                   }else {
                       ivTask.setImageResource(R.drawable.ic_check);
                       ivTask.setTag("Checked");
                       tvTaskName.setTextColor(getResources().getColor(R.color.colorTextGrey));
                       tvTaskName.setPaintFlags(tvTaskName.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG); }

                    showLongSnackBar(toolbar, getString(R.string.task_status_updated), "");
                } else {
                    // 400 and 401 carry a JSON error body whose status message is shown. 406 is
                    // not listed here, so it shows nothing.
                    if(response.code() == 400 || response.code() == 401) {
                        try {
                            ResponseErrorDescription errorDescription = gson.fromJson(response.errorBody().string(), ResponseErrorDescription.class);
                            showLongSnackBar(toolbar, errorDescription.getStatusMessage(), "Nothing");
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    } else if(response.code() == 403 || response.code() == 404 || response.code() == 502 || response.code() == 500 || response.code() == 505 || response.code() == 504 || response.code() == 503) {
                        showLongSnackBar(toolbar, getString(R.string.internal_server_error), "Nothing");
                    }
                }
                // Runs after every onResponse branch, so the dialog opened by this call always
                // closes.
                stopProgressDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(Tags.ACTIVITY_TASK_DETAILS, "Error: " + t.toString());
                stopProgressDialog();
            }
        });
    }

    private void addToTodayList() {
        // The local Task shadows the field and carries only the task id and the app-wide today
        // list id. this.task supplies the id.
        Task task = new Task();
        task.setTaskId(this.task.getTaskId());
        task.setListId(appManager.todayListId);

        showProgressDialog(TaskDetailsActivity.this);
        apiService.addToTodayList(task).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(Tags.ACTIVITY_TASK_DETAILS, "Status Code: " + response.code());
                if (response.isSuccessful() && response.code() == 200) {
                    ivTodayList.setColorFilter(getResources().getColor(R.color.colorRegisterButton));
                    tvAddToTodayList.setText(getString(R.string.added_to_today_list));
                    tvAddToTodayList.setTextColor(getResources().getColor(R.color.colorRegisterButton));
                    showLongSnackBar(toolbar, getString(R.string.task_added_to_today_list), "Nothing");
                } else {
                    // 400, 401 and 406 show the server's message and then still mark the row as
                    // added. This is skipped only if reading the error body throws.
                    if(response.code() == 400 || response.code() == 401 || response.code() == 406) {
                        try {
                            ResponseErrorDescription errorDescription = gson.fromJson(response.errorBody().string(), ResponseErrorDescription.class);
                            showLongSnackBar(toolbar, errorDescription.getStatusMessage(), "Nothing");

                            ivTodayList.setColorFilter(getResources().getColor(R.color.colorRegisterButton));
                            tvAddToTodayList.setText(getString(R.string.added_to_today_list));
                            tvAddToTodayList.setTextColor(getResources().getColor(R.color.colorRegisterButton));

                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    } else if(response.code() == 403 || response.code() == 404 || response.code() == 502 || response.code() == 500 || response.code() == 505 || response.code() == 504 || response.code() == 503) {
                        showLongSnackBar(toolbar, getString(R.string.internal_server_error), "Nothing");
                    }
                }
                stopProgressDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(Tags.ACTIVITY_TASK_DETAILS, "Error: " + t.toString());
                stopProgressDialog();
            }
        });
    }

    /**
     * Has the public View signature used for layout onClick handlers. Empty notes are rejected
     * before the network check, and the card stays open in both rejecting cases.
     */
    public void onSaveClick(View v) {
        if(etTaskNotes.getText().toString().length() < 1){
            showLongSnackBar(toolbar, getString(R.string.plz_enter_notes), "");
        }else if(isNetworkAvailable(toolbar, this, true)) {
            updateComments();
        }
    }

    /**
     * Drops the edit without touching task, so reopening the card shows the last saved comments
     * again.
     */
    public void onCancelClick(View v) {
        cvEditTask.setVisibility(View.GONE);
        enableAllViews();
    }

    private void updateComments() {
        // Final so the callback can read the sent text. On success it is copied into the field,
        // which is what the next opening of the notes card shows.
        final Task task = new Task();
        task.setComments(etTaskNotes.getText().toString());
        task.setTaskId(this.task.getTaskId());

        showProgressDialog(TaskDetailsActivity.this);
        // The card closes and actions re-enable before the reply arrives. On failure the typed
        // notes are lost from the card, since reopening reloads task.getComments().
        cvEditTask.setVisibility(View.GONE);
        enableAllViews();
        apiService.updateTaskComments(task).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(Tags.ACTIVITY_TASK_DETAILS, "Status Code: " + response.code());
                if (response.isSuccessful() && response.code() == 200) {
                    TaskDetailsActivity.this.task.setComments(task.getComments());
                    showLongSnackBar(toolbar, getString(R.string.comments_updated), "Nothing");
                } else {
                    if(response.code() == 400 || response.code() == 401 || response.code() == 406) {
                        try {
                            ResponseErrorDescription errorDescription = gson.fromJson(response.errorBody().string(), ResponseErrorDescription.class);
                            showLongSnackBar(toolbar, errorDescription.getStatusMessage(), "Nothing");
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    } else if(response.code() == 403 || response.code() == 404 || response.code() == 502 || response.code() == 500 || response.code() == 505 || response.code() == 504 || response.code() == 503) {
                        showLongSnackBar(toolbar, getString(R.string.internal_server_error), "Nothing");
                    }
                }
                stopProgressDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(Tags.ACTIVITY_TASK_DETAILS, "Error: " + t.toString());
                stopProgressDialog();
            }
        });
    }

    /**
     * dueDate is the "dd-MM-yyyy" string from the date listener. It is written into the shown task
     * only on a 200, which then makes the due-date row refuse a second pick.
     */
    private void updateDueDate(final String dueDate) {
        final Task task = new Task();
        task.setTaskId(this.task.getTaskId());
        task.setDueDate(dueDate);

        showProgressDialog(TaskDetailsActivity.this);
        apiService.updateDueDate(task).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(Tags.ACTIVITY_TASK_DETAILS, "Status Code: " + response.code());
                if (response.isSuccessful() && response.code() == 200) {
                    TaskDetailsActivity.this.task.setDueDate(dueDate);
                    // This local shadows the parameter, but the field has just been set to that
                    // same value, so the label reads the accepted date.
                    String dueDate = "Due Date ".concat(parseTaskDueDate(TaskDetailsActivity.this.task.getDueDate()));
                    tvAddDueDate.setText(dueDate);
                    tvAddDueDate.setTextColor(getResources().getColor(R.color.colorRegisterButton));
                    ivAddDueDate.setColorFilter(getResources().getColor(R.color.colorRegisterButton));

                } else {
                    if(response.code() == 400 || response.code() == 401 || response.code() == 406) {
                        try {
                            ResponseErrorDescription errorDescription = gson.fromJson(response.errorBody().string(), ResponseErrorDescription.class);
                            showLongSnackBar(toolbar, errorDescription.getStatusMessage(), "Nothing");
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    } else if(response.code() == 403 || response.code() == 404 || response.code() == 502 || response.code() == 500 || response.code() == 505 || response.code() == 504 || response.code() == 503) {
                        showLongSnackBar(toolbar, getString(R.string.internal_server_error), "Nothing");
                    }
                }
                stopProgressDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(Tags.ACTIVITY_TASK_DETAILS, "Error: " + t.toString());
                stopProgressDialog();
            }
        });
    }

    /**
     * Layout click handler. The id 1 passed here is what yesNoAlertDialogPositiveResponse matches
     * before deleting.
     */
    public void deleteTask(View v) {
        showYesNoAlertDialog("Delete Task", "Are you sure?", "OK", "CANCEL", 1);
    }

    @Override
    public void yesNoAlertDialogPositiveResponse(int id) {
        super.yesNoAlertDialogPositiveResponse(id);
        // Only the dialog with id 1 triggers deletion. The base class gets every positive response
        // first.
        if(id == 1) {
            deleteTask();
        }
    }

    private void deleteTask() {
        showProgressDialog(TaskDetailsActivity.this);
        apiService.deleteTask(task.getTaskId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(Tags.ACTIVITY_TASK_DETAILS, "Status Code: " + response.code());
                if (response.isSuccessful() && response.code() == 200) {
                    // On success the screen closes. The task no longer exists, so there is nothing
                    // left to show.
                    finish();
                } else {
                    if(response.code() == 400 || response.code() == 401 || response.code() == 406) {
                        try {
                            ResponseErrorDescription errorDescription = gson.fromJson(response.errorBody().string(), ResponseErrorDescription.class);
                            showLongSnackBar(toolbar, errorDescription.getStatusMessage(), "Nothing");
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    } else if(response.code() == 403 || response.code() == 404 || response.code() == 502 || response.code() == 500 || response.code() == 505 || response.code() == 504 || response.code() == 503) {
                        showLongSnackBar(toolbar, getString(R.string.internal_server_error), "Nothing");
                    }
                }
                stopProgressDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(Tags.ACTIVITY_TASK_DETAILS, "Error: " + t.toString());
                stopProgressDialog();
            }
        });
    }

    private void addTaskComments() {
        final Task task = new Task();
        // Unlike changeTaskStatus, the user id goes into the request as the stored string, without
        // parsing.
        task.setUserId(appManager.user.getId());
        task.setTaskId(this.task.getTaskId());
        task.setComments(etAddComments.getText().toString());

        showProgressDialog(TaskDetailsActivity.this);
        apiService.addTaskComments(task).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(Tags.ACTIVITY_TASK_DETAILS, "Status Code: " + response.code());
                if (response.isSuccessful() && response.code() == 200) {
                    stopProgressDialog();
                    // Reloads the whole list from the server rather than appending locally, then
                    // clears the input only after a confirmed post.
                    getTaskComments(true);
                    etAddComments.setText("");
                } else {
                    if(response.code() == 400 || response.code() == 401 || response.code() == 406) {
                        try {
                            ResponseErrorDescription errorDescription = gson.fromJson(response.errorBody().string(), ResponseErrorDescription.class);
                            showLongSnackBar(toolbar, errorDescription.getStatusMessage(), "Nothing");
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    } else if(response.code() == 403 || response.code() == 404 || response.code() == 502 || response.code() == 500 || response.code() == 505 || response.code() == 504 || response.code() == 503) {
                        showLongSnackBar(toolbar, getString(R.string.internal_server_error), "Nothing");
                    }
                    // Stopped here only: on success the reload above shows its own dialog.
                    stopProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(Tags.ACTIVITY_TASK_DETAILS, "Error: " + t.toString());
                stopProgressDialog();
            }
        });
    }

    /**
     * showDialog is true for the first load and after posting, and false for swipe refresh. Both
     * stop calls run on every callback path, so either indicator always closes.
     */
    private void getTaskComments(boolean showDialog) {
        if(showDialog)
            showProgressDialog(TaskDetailsActivity.this);
        apiService.getTaskComments(task.getTaskId()).enqueue(new Callback<List<Task>>() {
            @Override
            public void onResponse(Call<List<Task>> call, Response<List<Task>> response) {
                Log.e(Tags.ACTIVITY_TASK_DETAILS, "Status Code: " + response.code());
                if (response.isSuccessful() && response.code() == 200) {
                    // A 200 replaces the list with the body. An error leaves the list as it was.
                    setTaskCommentsAdapter(response.body());
                } else {
                    if(response.code() == 400 || response.code() == 401 || response.code() == 406) {
                        try {
                            ResponseErrorDescription errorDescription = gson.fromJson(response.errorBody().string(), ResponseErrorDescription.class);
                            showLongSnackBar(toolbar, errorDescription.getStatusMessage(), "Nothing");
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    } else if(response.code() == 403 || response.code() == 404 || response.code() == 502 || response.code() == 500 || response.code() == 505 || response.code() == 504 || response.code() == 503) {
                        showLongSnackBar(toolbar, getString(R.string.internal_server_error), "Nothing");
                    }
                }
                stopProgressDialog();
                stopRefreshDialog();
            }

            @Override
            public void onFailure(Call<List<Task>> call, Throwable t) {
                Log.e(Tags.ACTIVITY_TASK_DETAILS, "Error: " + t.toString());
                stopProgressDialog();
                stopRefreshDialog();
            }
        });
    }

    /**
     * Builds a new layout manager and ChatAdapter on every load, replacing the old adapter.
     */
    private void setTaskCommentsAdapter(List<Task> comments) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(TaskDetailsActivity.this);
        rvComments.setLayoutManager(layoutManager);

        ChatAdapter chatAdapter = new ChatAdapter(TaskDetailsActivity.this, comments);
        rvComments.setAdapter(chatAdapter);
    }
}
