/*
 * Fires when a scheduled reminder alarm goes off. The Task arrives as JSON in the "taskObj" extra
 * and is kept in a field. A notification built from it opens TaskDetailsActivity with the task as
 * JSON. Afterward an empty string is stored under the task's id.
 */
package com.elnevel.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.elnevel.R;
import com.elnevel.activities.BaseActivity;
import com.elnevel.activities.list.TaskDetailsActivity;
import com.elnevel.models.Task;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Set by onReceive and read by buildLocalNotification, so the task must be parsed before the
     * builder runs.
     */
    Task task;

    @Override
    public void onReceive(Context context, Intent intent) {
        // JSON put here by NotificationHelper.scheduleRTCNotification.
        String taskObj = intent.getStringExtra("taskObj");
        task = new Gson().fromJson(taskObj, Task.class);

        Intent detailIntent = new Intent(context, TaskDetailsActivity.class);
        detailIntent.putExtra("task", new Gson().toJson(task));
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Uses request code ALARM_TYPE_RTC with FLAG_UPDATE_CURRENT, so a later reminder reuses
        // this PendingIntent and swaps in the newer task extra.
        PendingIntent intentDetails = PendingIntent.getActivity(context, NotificationHelper.ALARM_TYPE_RTC, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationCompat = buildLocalNotification(context, intentDetails);

        Notification notification = notificationCompat.build();
        // Every reminder uses the same notification id, so a new one replaces the one already
        // shown.
        NotificationHelper.getNotificationManager(context).notify(NotificationHelper.ALARM_TYPE_RTC, notification);
        BaseActivity.getInstance().storeStringInUserDefaults(String.valueOf(task.getTaskId()), "");


    }

    /**
     * The title is the task name; the comments fill both the collapsed text and the expanded
     * big-text view.
     */
    public NotificationCompat.Builder buildLocalNotification(Context context, PendingIntent pendingIntent) {
        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(context, "tick_do")
                .setContentIntent(pendingIntent)
                .setContentTitle(task.getTaskName())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(task.getComments()))
                .setContentText(task.getComments())
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationCompat.setSmallIcon(R.drawable.ic_notification);
        } else {
            notificationCompat.setSmallIcon(R.mipmap.ic_launcher);
        }
        return notificationCompat;
    }
}
