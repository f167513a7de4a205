/*
 * Holds the backend base URL and the relative endpoint paths used by APIService, and builds the
 * service proxy.
 */
package com.elnevel.rest;

public class ApiUtils {
    /**
     * A private constructor keeps the class from being instantiated.
     */
    private ApiUtils() {
    }

    /**
     * Retrofit needs a base URL that ends with "/" so the relative paths below resolve beneath it.
     */
    public static final String DOMAIN_NAME = "https://www.app-backend.example/rest/index.php/";

    public static final String REGISTER_USER = "registerMobileNoFromId";
    public static final String REGISTER_DEVICE = "registerDevices";
    /**
     * The only path with a leading controller segment, so it resolves one level deeper than the
     * rest.
     */
    public static final String UPDATE_DEVICE_TOKEN = "RestController/updateDeviceToken";

    public static final String ADD_LIST = "addList";
    public static final String GET_LIST = "getList";
    public static final String ADD_TASK = "addTask";
    public static final String ADD_TO_TODAY_LIST = "copyTask";
    public static final String GET_TASK = "getTaskList";
    public static final String CHANGE_TASK_STATUS = "taskStatus";
    public static final String GET_COMMENTS = "getComments";
    public static final String DELETE_LIST = "deleteList";
    public static final String DELETE_TASK = "deleteTask";
    public static final String UPDATE_TASK_COMMENTS = "updateComment";
    public static final String ADD_TASK_COMMENTS = "insertComments";
    public static final String SHARE_LIST = "shareList";
    public static final String UPDATE_DUE_DATE = "updateDueDate";


    /**
     * Creates an APIService proxy from the client that ApiClient returns for DOMAIN_NAME.
     */
    public static APIService getAPIService() {

        return ApiClient.getClient(DOMAIN_NAME).create(APIService.class);
    }


}
