/*
 * Describes the backend's HTTP endpoints for Retrofit. Each method returns a Call that is sent
 * only when executed or enqueued. Paths are the relative names in ApiUtils, resolved against its
 * base URL. @Body arguments are serialized as the request body, and @Query arguments become URL
 * parameters. Lists and tasks come back as model objects; other calls return a raw ResponseBody
 * for the caller to read.
 */
package com.elnevel.rest;

import com.elnevel.models.MyList;
import com.elnevel.models.Task;
import com.elnevel.models.User;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface APIService {
    @POST(ApiUtils.REGISTER_USER)
    Call<ResponseBody> registerUser(@Body User user);  //register

    @POST(ApiUtils.REGISTER_DEVICE)
    Call<User> registerDevice(@Body User user);  //register

    @POST(ApiUtils.UPDATE_DEVICE_TOKEN)
    Call<ResponseBody> updateDeviceToken(@Body User user);

    @POST(ApiUtils.ADD_LIST)
    Call<ResponseBody> addList(@Body MyList myList);  //AddList

    /**
     * The user id is sent as a String here, while the other calls take Integer ids.
     */
    @GET(ApiUtils.GET_LIST)
    Call<List<MyList>> getList(@Query("user_id") String user_id);  //GetList

    /**
     * The change is requested with GET, carrying the task and user ids as query parameters.
     */
    @GET(ApiUtils.CHANGE_TASK_STATUS)
    Call<ResponseBody> changeTaskStatus(@Query("task_id") Integer task_id,
                                        @Query("user_id") Integer user_id);  //change status of task

    @GET(ApiUtils.GET_TASK)
    Call<List<Task>> getAllTasks(@Query("list_id") Integer list_id);  //getTasks

    /**
     * Comments are decoded as Task objects.
     */
    @GET(ApiUtils.GET_COMMENTS)
    Call<List<Task>> getTaskComments(@Query("task_id") Integer task_id);  //getComments

    /**
     * Both the list id and the user id are sent as query parameters.
     */
    @GET(ApiUtils.DELETE_LIST)
    Call<ResponseBody> deleteList(@Query("list_id") Integer list_id,
                                  @Query("user_id") Integer user_id);  //deleteList

    @GET(ApiUtils.DELETE_TASK)
    Call<ResponseBody> deleteTask(@Query("task_id") Integer task_id);  //deleteTask

    @POST(ApiUtils.ADD_TASK)
    Call<ResponseBody> addTask(@Body Task task);  //AddTask

    /**
     * Maps to the "copyTask" path on the server.
     */
    @POST(ApiUtils.ADD_TO_TODAY_LIST)
    Call<ResponseBody> addToTodayList(@Body Task task);  //AddTodaylist

    @POST(ApiUtils.ADD_TASK_COMMENTS)
    Call<ResponseBody> addTaskComments(@Body Task task);  //insertComment

    @POST(ApiUtils.UPDATE_TASK_COMMENTS)
    Call<ResponseBody> updateTaskComments(@Body Task task);  //updateComment

    @POST(ApiUtils.SHARE_LIST)
    Call<ResponseBody> shareList(@Body MyList myList);  //shareList

    @POST(ApiUtils.UPDATE_DUE_DATE)
    Call<ResponseBody> updateDueDate(@Body Task task);
}
