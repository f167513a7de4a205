/*
 * Receives push-messaging events: a refreshed device token is logged and saved as a stored string,
 * and each incoming data message becomes a local notification. Tapping that notification opens
 * MyListActivity. The token goes into storage through the BaseActivity singleton, so the stored
 * value is only as current as the latest onNewToken call.
 */
package com.elnevel.firebase;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elnevel.R;
import com.elnevel.activities.BaseActivity;
import com.elnevel.activities.list.MyListActivity;
import com.elnevel.classes.Constants;
import com.elnevel.rest.APIService;
import com.elnevel.rest.ApiUtils;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Log tag taken from the class's simple name.
     */
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    private APIService apiService;

    /**
     * Runs when the messaging service issues a new token; the token is kept under
     * Constants.REG_DEVICE_ID for later reads.
     */
    @Override
    public void onNewToken(String token) {

        super.onNewToken(token);
        Log.i(TAG, "FireBase Token: " + token);
        apiService = ApiUtils.getAPIService();
        storeRegIdInPref(token);
    }

    /**
     * Writes through whatever instance BaseActivity.getInstance() returns at that moment.
     */
    private void storeRegIdInPref(String token) {
        BaseActivity.getInstance().storeStringInUserDefaults(Constants.REG_DEVICE_ID, token);
    }

    /**
     * Builds the text as the "mobile" value, a space, then the "message" value; a missing key
     * gives null from the map, which string concatenation prints as "null".
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.i(TAG, "From: " + remoteMessage.getFrom());
        Log.i(TAG, "remoteMessage: " + remoteMessage.getData());
        String message = null;
        if (remoteMessage == null) {
            return;
        } else {
            message = remoteMessage.getData().get("mobile") + " " + remoteMessage.getData().get("message");
        }
        showNotification(message);
    }

    @SuppressLint("RestrictedApi")
    private void showNotification(String message) {
        // The id is random in 0..99, so successive messages usually appear as separate
        // notifications instead of replacing each other.
        int notificationId = new Random().nextInt(100);
        final String NOTIFICATION_CHANNEL_ID = "tick_do";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id matches the one ApplicationManager creates; creating a channel with an
        // existing id does not make a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = NOTIFICATION_CHANNEL_ID;
            String channelName = getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MyFirebaseMessagingService.this, NOTIFICATION_CHANNEL_ID);
        Log.d(TAG, "Message : " + message);


        // Picks the small icon by API level: the dedicated notification drawable from Lollipop on,
        // the launcher icon below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        Intent intent = new Intent(MyFirebaseMessagingService.this, MyListActivity.class);

        // On tap, an existing MyListActivity is brought forward, activities above it are cleared,
        // and it is reused if it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, intent, 0);
        notificationBuilder.setContentIntent(contentIntent);

        notificationBuilder.setContentTitle(getString(R.string.app_name));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setContentText(message);
        // The notification is dismissed when the user taps it.
        notificationBuilder.setAutoCancel(true);
        notificationManager.notify(notificationId, notificationBuilder.build());


    }
}
