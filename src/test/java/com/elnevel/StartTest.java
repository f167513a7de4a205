package com.elnevel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elnevel.activities.list.MyListActivity;
import com.elnevel.activities.splash.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: start and sign-up of the device. */
public class StartTest extends AppTest {

    @Test
    public void firstStartRegistersTheDeviceAndOpensMyLists() {
        Intent next = firstStart("device-1");
        assertEquals(MyListActivity.class.getName(), next.getComponent().getClassName());
    }
}
