/*
 * Feeds one data message straight to the messaging service and checks the notification it posts.
 * Its text is the mobile field, a space, then the message field, and its tap intent opens My
 * Lists.
 */
package com.elnevel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.elnevel.activities.list.MyListActivity;
import com.elnevel.firebase.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Being notified of a message. */
public class MessagingTest extends AppTest {

    @Test
    public void aMessageIsNotifiedWithTheSendersNumberAndOpensMyLists() {
        // The service is set up by Robolectric and called directly, so no messaging server is
        // involved.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("to")
                .addData("mobile", "+912222222222").addData("message", "shared Groceries with you").build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Taking the first notification relies on it being the only one posted in this test.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("+912222222222 shared Groceries with you", shadowOf(notification).getContentText());
        assertEquals(MyListActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
