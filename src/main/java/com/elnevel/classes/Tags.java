/*
 * Holds fixed string labels, each spelling out the class-style name of an activity, service or
 * model. Every field is a public static final String, so the values cannot change at run time.
 */
package com.elnevel.classes;

public class Tags {
    public static final String ACTIVITY_BASE = "BaseActivity";
    public static final String ACTIVITY_WELCOME = "WelcomeActivity";
    public static final String ACTIVITY_REGISTER = "RegisterActivity";
    public static final String ACTIVITY_MY_LIST = "MyListActivity";
    public static final String ACTIVITY_ADD_LIST = "AddListActivity";
    public static final String ACTIVITY_TASKS = "TasksActivity";
    public static final String ACTIVITY_TASK_DETAILS = "TaskDetailsActivity";


    public static final String ACTIVITY_SPLASH = "SplashScreenActivity";



    /**
     * Labels for the service layer and its response handling.
     */
    public static final String SERVICE = "ServiceBase";
    public static final String SERVICE_RESPONSE_HANDLER = "ServiceResponseHandler";

    /**
     * Labels for the model layer.
     */
    public static final String MODEL_BASE = "ModelBase";
    public static final String MODEL_LOCATION =  "LocationModel";
}
