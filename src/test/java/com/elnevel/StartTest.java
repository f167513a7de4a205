/*
 * Checks the splash screen in two cases. On a first start it signs the device up and passes the
 * messaging token to the backend. On a later start it opens My Lists on a timer and sends the
 * backend nothing.
 */
package com.elnevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elnevel.activities.BaseActivity;
import com.elnevel.activities.list.MyListActivity;
import com.elnevel.activities.splash.SplashScreenActivity;
import com.elnevel.classes.Constants;
import com.elnevel.firebase.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Start and sign-up of the device, with its messaging token. */
public class StartTest extends AppTest {

    @Test
    public void firstStartRegistersTheDeviceStoresTheUserAndSendsTheToken() throws Exception {
        SplashScreenActivity splash = launch("device-1");
        // The token comes in through the messaging service but is read back through the splash
        // screen, so both must use the same stored preferences.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        assertEquals("token-1", splash.getStringFromUserDefaults(Constants.REG_DEVICE_ID));

        Intent next = next(splash);
        assertEquals(MyListActivity.class.getName(), next.getComponent().getClassName());
        BaseActivity screen = open(next);
        assertTrue(screen.getBooleanFromUserDefaults(screen.getString(R.string.user_is_logged_in)));
        assertTrue(screen.getStringFromUserDefaults(screen.getString(R.string.user_details)).contains("device-1"));
        // The token reaches the backend asynchronously, so the test polls for it instead of
        // asserting at once.
        waitFor(() -> "token-1".equals(backend.tokenOf("device-1")));
    }

    @Test
    public void laterStartOpensMyListsAfterTwoSecondsWithNoRequest() {
        firstStart("device-1");
        waitFor(() -> backend.requestCount() == 2); // registerDevices and updateDeviceToken
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        pass(1900);
        // 1900 of 2000 milliseconds have passed, so nothing may have started yet. The next 100
        // bring the total to 2000, and only then may the next screen start.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        pass(100);
        assertEquals(MyListActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The count is still 2, so the later start sent no request of its own.
        assertEquals(2, backend.requestCount());
    }
}
