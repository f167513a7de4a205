package com.elnevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnevel.activities.BaseActivity;
import com.elnevel.activities.list.MyListActivity;
import com.elnevel.activities.splash.SplashScreenActivity;
import com.elnevel.models.Task;
import com.elnevel.models.User;
import com.elnevel.rest.APIService;
import com.elnevel.rest.ApiClient;
import com.elnevel.rest.ApiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

/**
 * Test base: the backend stand-in on a free port of this machine, ApiClient pointed at it, and the
 * steps a user's run goes through.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public abstract class AppTest {
    protected BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStandIn().start(0);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, backend.baseUrl());
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
    }

    /** Runs the main looper until the condition holds, while the requests go to the stand-in. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the app from its launcher screen on a device with this ANDROID_ID. */
    protected static SplashScreenActivity launch(String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(SplashScreenActivity.class.getName(), launcher.activityInfo.name);
        return Robolectric.buildActivity(SplashScreenActivity.class, main).setup().get();
    }

    /** Waits, as the clock runs, for the screen that this one starts. */
    protected static Intent next(Activity activity) {
        waitFor(() -> {
            pass(100);
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A first start: the device signs up, and the splash opens My Lists. */
    protected static Intent firstStart(String androidId) {
        return next(launch(androidId));
    }

    /** Opens the activity that this intent starts, as the system would. */
    protected static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A signed-in user's My Lists screen, its lists loaded. */
    protected static ActivityController<MyListActivity> myLists(String androidId) {
        ActivityController<MyListActivity> controller = Robolectric.buildActivity(MyListActivity.class, firstStart(androidId)).setup();
        RecyclerView rows = controller.get().findViewById(R.id.rvMyList);
        waitFor(() -> rows.getAdapter() != null);
        return controller;
    }

    protected static APIService api() {
        return ApiUtils.getAPIService();
    }

    /** The id of the signed-in user. */
    protected static String userId() {
        return BaseActivity.getInstance().appManager.user.getId();
    }

    /** Adds a task to a list through the app's REST interface. */
    protected static void addTask(int listId, String name, String notes) throws IOException {
        Task task = new Task();
        task.setTaskName(name);
        task.setComments(notes);
        task.setListId(String.valueOf(listId));
        task.setUserId(userId());
        api().addTask(task).execute();
    }

    /** Registers a user's number and name through the app's REST interface; returns the HTTP code. */
    protected static int registerNumber(String userId, String mobile, String name) throws IOException {
        User user = new User();
        user.setUser_id(userId);
        user.setMobile_no(mobile);
        user.setUser_name(name);
        return api().registerUser(user).execute().code();
    }

    /** Another device's user, signed up and registered with this number and name; returns its id. */
    protected static String otherUser(String androidId, String mobile, String name) throws IOException {
        User user = new User();
        user.setIos_device_id(androidId);
        user.setDevice("ANDROID");
        String id = api().registerDevice(user).execute().body().getId();
        registerNumber(id, mobile, name);
        return id;
    }

    /** A view of a row, with the rows laid out as the screen shows them. */
    protected static <T extends View> T row(RecyclerView rows, int position, int id) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        View item = rows.findViewHolderForAdapterPosition(position).itemView;
        return id == 0 ? (T) item : item.findViewById(id);
    }

    protected static String rowText(RecyclerView rows, int position, int id) {
        return ((TextView) row(rows, position, id)).getText().toString();
    }

    /** A swipe of a row to the right, as the screen's ItemTouchHelper takes it. */
    protected static void swipeRight(RecyclerView rows, int position) throws Exception {
        row(rows, position, 0);
        ItemTouchHelper helper = null;
        for (int i = 0; i < rows.getItemDecorationCount(); i++) {
            if (rows.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) rows.getItemDecorationAt(i);
        }
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(rows.findViewHolderForAdapterPosition(position), ItemTouchHelper.RIGHT);
    }

    /**
     * A finger's swipe of a row to the right, lifted three quarters across, drawn frame by frame as
     * the screen's ItemTouchHelper moves it.
     */
    protected static void swipeAway(RecyclerView rows, int position) {
        View item = row(rows, position, 0);
        float y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(rows, down, MotionEvent.ACTION_DOWN, 0, y);
        for (int x = 40; x <= rows.getWidth() * 3 / 4; x += 40) {
            touch(rows, down, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(rows, down, MotionEvent.ACTION_UP, rows.getWidth() * 3 / 4, y);
        for (int frame = 0; frame < 60; frame++) {
            frame(rows);
        }
    }

    private static void touch(RecyclerView rows, long down, int action, float x, float y) {
        rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        frame(rows);
    }

    private static void frame(RecyclerView rows) {
        pass(16);
        rows.draw(new Canvas(Bitmap.createBitmap(rows.getWidth(), rows.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A pull to refresh. */
    protected static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The text of the message (snackbar) shown last, or null. */
    protected static String message(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView found = find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return found == null ? null : found.getText().toString();
    }

    private static TextView find(View view, int id) {
        TextView found = view.getId() == id ? (TextView) view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView child = find(((ViewGroup) view).getChildAt(i), id);
                if (child != null) found = child;
            }
        }
        return found;
    }
}
