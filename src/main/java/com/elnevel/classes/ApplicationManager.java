package com.elnevel.classes;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.elnevel.R;
import com.elnevel.models.User;
import com.elnevel.notification.NotificationHelper;

/**
 * Process-wide fields that live only as long as the app process does.
 */
public class ApplicationManager extends Application {
     public String todayListId;
    public  User user;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel that reminders and messages are posted on; from API 26 a notification on a
        // channel that does not exist is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.getNotificationManager(this).createNotificationChannel(new NotificationChannel(
                    "tick_do", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
