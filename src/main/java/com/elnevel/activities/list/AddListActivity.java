/*
 * Adds either a new list or a new task, depending on whether the CALLED_FROM extra equals "List".
 * The same text field holds the list name or the task name, and the notes container is shown only
 * for tasks. onSaveClick checks the fields and the network, then addList or addTask builds the
 * model, sends it with an asynchronous Retrofit call under a progress dialog, and closes the
 * screen on HTTP 200.
 */
package com.elnevel.activities.list;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elnevel.R;
import com.elnevel.activities.BaseActivity;
import com.elnevel.classes.Constants;
import com.elnevel.classes.Tags;
import com.elnevel.models.MyList;
import com.elnevel.models.ResponseErrorDescription;
import com.elnevel.models.Task;
import com.elnevel.rest.APIService;
import com.elnevel.rest.ApiUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddListActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView tvToolbarTitle;
    private EditText etAddList, etTaskNotes;
    private LinearLayout llTaskContainer;
    private APIService apiService;
    /**
     * Set from the intent extra in onCreate, which must be present because equals is called on it
     * there and again in onSaveClick.
     */
    private String calledFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_list);
        initView();
        calledFrom = getIntent().getStringExtra(Constants.CALLED_FROM);
        apiService = ApiUtils.getAPIService();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // In task mode the same field gets a task-name hint instead of being swapped for another
        // view.
        if (calledFrom.equals("List")) {
            tvToolbarTitle.setText(R.string.add_list);
            llTaskContainer.setVisibility(View.GONE);
        } else {
            tvToolbarTitle.setText(R.string.add_task);
            llTaskContainer.setVisibility(View.VISIBLE);
            etAddList.setHint(R.string.enter_task_name);
        }
        // Called after the title text is set, so it aligns the final title.
        alignToolBarTitle(toolbar, tvToolbarTitle);
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        tvToolbarTitle = findViewById(R.id.tvToolBarTitle);
        etAddList = findViewById(R.id.etAddList);
        etTaskNotes = findViewById(R.id.etTaskNotes);
        llTaskContainer = findViewById(R.id.llTaskContainer);
    }

    public void onSaveClick(View view) {
        if (calledFrom.equals("List")) {
            // Only an empty field is rejected, so text made only of spaces passes this check.
            // addList then trims it to an empty name.
            if (etAddList.getText().toString().length() < 1) {
                showLongSnackBar(etAddList, getString(R.string.plz_enter_list_name), "Nothing");
            } else {
                if (isNetworkAvailable(toolbar, this, true))
                    addList();

            }
        } else {
            // A task needs both a name and notes, and the name is checked first, so only the first
            // missing field is reported.
            if (etAddList.getText().toString().length() < 1) {
                showLongSnackBar(etAddList, getString(R.string.plz_enter_task_name), "Nothing");
            } else if (etTaskNotes.getText().toString().length() < 1) {
                showLongSnackBar(etTaskNotes, getString(R.string.plz_enter_notes), "Nothing");
            } else {
                if (isNetworkAvailable(toolbar, this, true))
                    addTask();
            }

        }
    }

    public void onCancelClick(View view) {
        finish();
    }

    private void addList() {

        MyList list = new MyList();
        // The user id must be a decimal integer string, because Integer.parseInt throws on
        // anything else.
        list.setUserId(Integer.parseInt(appManager.user.getId()));
        // Trims the list name before sending.
        list.setListName(etAddList.getText().toString().trim());
        showProgressDialog(this);
        final Call<ResponseBody> addList = apiService.addList(list);
        addList.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(Tags.ACTIVITY_ADD_LIST, "Status Code: " + response.code());
                if (response.isSuccessful() && response.code() == 200) {
                    finish();
                } else {
                    Gson gson = new Gson();

                    // Only 400 and 401 have their error body parsed here. A 406, or any code not
                    // listed below, closes the dialog without a message.
                    if (response.code() == 400 || response.code() == 401) {
                        try {
                            ResponseErrorDescription errorDescription = gson.fromJson(response.errorBody().string(), ResponseErrorDescription.class);
                            showLongSnackBar(etAddList, errorDescription.getStatusMessage(), "Nothing");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    } else if (response.code() == 403 || response.code() == 404 || response.code() == 502 || response.code() == 500 || response.code() == 505 || response.code() == 504 || response.code() == 503) {
                        showLongSnackBar(etAddList, getString(R.string.internal_server_error), "Nothing");
                    }
                }
                // Reached after every response branch, so the dialog always closes after a
                // response.
                BaseActivity.stopProgressDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure is only logged, so the user sees no message.
                Log.e(Tags.ACTIVITY_ADD_LIST, "Error: " + t.toString());
                BaseActivity.stopProgressDialog();
            }
        });
    }

    private void addTask() {
        Task task = new Task();
        // Unlike the list name, the task name and notes are sent without trimming.
        task.setTaskName(etAddList.getText().toString());
        task.setComments(etTaskNotes.getText().toString());
        // The list id and user id are passed as strings here, while addList parses the user id
        // into an int.
        task.setListId(getIntent().getStringExtra(Constants.LIST_ID));
        task.setUserId(appManager.user.getId());
        showProgressDialog(this);
        final Call<ResponseBody> addTask = apiService.addTask(task);
        addTask.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(Tags.ACTIVITY_ADD_LIST, "Status Code: " + response.code());
                if (response.isSuccessful() && response.code() == 200) {
                    finish();
                } else {
                    Gson gson = new Gson();

                    // Uses the same status handling as addList, with the message anchored to the
                    // name field.
                    if (response.code() == 400 || response.code() == 401) {
                        try {
                            ResponseErrorDescription errorDescription = gson.fromJson(response.errorBody().string(), ResponseErrorDescription.class);
                            showLongSnackBar(etAddList, errorDescription.getStatusMessage(), "Nothing");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    } else if (response.code() == 403 || response.code() == 404 || response.code() == 502 || response.code() == 500 || response.code() == 505 || response.code() == 504 || response.code() == 503) {
                        showLongSnackBar(etAddList, getString(R.string.internal_server_error), "Nothing");
                    }
                }
                BaseActivity.stopProgressDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(Tags.ACTIVITY_ADD_LIST, "Error: " + t.toString());
                BaseActivity.stopProgressDialog();
            }
        });
    }
}
