/*
 * Schedules one wall-clock reminder that broadcasts to AlarmReceiver with the task as JSON, and
 * can cancel the alarm it last set.
 */
package com.elnevel.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.elnevel.models.Task;

public class NotificationHelper {

    /**
     * Serves as the alarm's request code and, in AlarmReceiver, as the notification id.
     */
    public static int ALARM_TYPE_RTC = 100;

    /**
     * These statics hold the last scheduled alarm so that cancelAlarmRTC can find it.
     */
    private static AlarmManager alarmManagerRTC;
    private static PendingIntent alarmIntentRTC;


    /**
     * alarmTime is epoch milliseconds, and RTC_WAKEUP wakes the device. With a fixed request code,
     * each call replaces any pending reminder.
     */
    public static void scheduleRTCNotification(Context ctx, long alarmTime, Task task) {

        Intent intent = new Intent(ctx, AlarmReceiver.class);
        intent.putExtra("taskObj", new Gson().toJson(task));
        alarmIntentRTC = PendingIntent.getBroadcast(ctx, ALARM_TYPE_RTC, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManagerRTC = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManagerRTC.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntentRTC);
    }


    /**
     * Does nothing if no alarm has been scheduled in this process.
     */
    public static void cancelAlarmRTC() {
        if (alarmManagerRTC != null) {
            alarmManagerRTC.cancel(alarmIntentRTC);
        }
    }


    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
