package com.elnevel.classes;

import android.app.Application;

import com.elnevel.models.User;

/**
 * Process-wide fields that live only as long as the app process does.
 */
public class ApplicationManager extends Application {
     public String todayListId;
    public  User user;

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
