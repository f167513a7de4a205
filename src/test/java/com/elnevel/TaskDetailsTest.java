/*
 * Exercises the task page that opens after tapping My Lists' To-do row and then a task row. It
 * covers the header, the comment bubbles, the status flip, the copy to Today's List, the due date,
 * notes editing, new comments, delete and the reminder alarm. Most tests start from page(), which
 * signs in, adds one task through the API and records listId and task so later checks can read the
 * backend directly. reopen() repeats the taps so a page can be rebuilt after data is changed
 * server-side. Answers arrive asynchronously, so checks on them poll with waitFor, and dialog
 * buttons are followed by idling the main looper.
 */
package com.elnevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elnevel.activities.authentication.RegistrationActivity;
import com.elnevel.activities.list.MyListActivity;
import com.elnevel.activities.list.TaskDetailsActivity;
import com.elnevel.activities.list.TasksActivity;
import com.elnevel.models.Task;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** A task's page, its reminder included. */
public class TaskDetailsTest extends AppTest {
    /**
     * Set by page() to To-do's id, the second of the user's lists, so tests can read its tasks
     * back from the API.
     */
    private int listId;
    /**
     * The task page() added, as the API returned it. Its id keys the device's stored reminder and
     * the comments posted by comment().
     */
    private Task task;

    /** Signs in, adds a task to To-do, and opens its page from the list's tasks as taps would. */
    private TaskDetailsActivity page() throws Exception {
        MyListActivity lists = myLists("device-1").get();
        // Index 1 of the user's lists is To-do; index 0 is Today's List, which the copy test reads
        // back.
        listId = api().getList(userId()).execute().body().get(1).getListId();
        addTask(listId, "Milk", "2 litres");
        // Reading the task back gives its server-made id and created date, which later assertions
        // compare against.
        task = api().getAllTasks(listId).execute().body().get(0);
        return reopen(lists);
    }

    private TaskDetailsActivity reopen(MyListActivity lists) throws Exception {
        // Tapping To-do's row only records the start of the tasks screen. The recorded intent is
        // then opened as its own activity, because Robolectric does not start it by itself.
        row(lists.findViewById(R.id.rvMyList), 1, 0).performClick();
        TasksActivity tasks = open(shadowOf(lists).getNextStartedActivity());
        RecyclerView rows = tasks.findViewById(R.id.rvTasks);
        // Rows arrive asynchronously, and until the adapter is set there is no row to tap.
        waitFor(() -> rows.getAdapter() != null);
        row(rows, 0, 0).performClick();
        TaskDetailsActivity page = open(shadowOf(tasks).getNextStartedActivity());
        // The page counts as ready once its comments list has an adapter, so callers can read
        // bubbles straight away.
        waitFor(() -> ((RecyclerView) page.findViewById(R.id.rvComments)).getAdapter() != null);
        return page;
    }

    private static String text(TaskDetailsActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Presses a dialog's positive button. */
    private static void ok(android.app.AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper, such as the next picker
        // dialog, before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Posts a comment through the API as the given user, not through the page's field, so the page
     * only shows it after a reload.
     */
    private void comment(String userId, String text) throws Exception {
        Task comment = new Task();
        comment.setUserId(userId);
        comment.setTaskId(task.getTaskId());
        comment.setComments(text);
        api().addTaskComments(comment).execute();
    }

    @Test
    public void showsTheTaskAndItsCommentsAsBubblesAndReloadsOnPull() throws Exception {
        TaskDetailsActivity first = page();
        // A second registered user, named Ravi, writes the comment that must appear as someone
        // else's.
        String friendId = otherUser("device-2", "+912222222222", "Ravi");
        comment(friendId, "Skimmed?");
        comment(userId(), "Full cream");
        task.setDueDate("24-12-2026");
        api().updateDueDate(task).execute();
        // The reminder lives only in the device's stored preferences, keyed by the task id as
        // text, in the form day-month-year h:m AM/PM. The page must show 25-12-2026 9:5 PM as 25
        // Dec 2026 9:5 PM, keeping the unpadded minute.
        first.storeStringInUserDefaults(String.valueOf(task.getTaskId()), "25-12-2026 9:5 PM");
        // A fresh My Lists screen and fresh taps are needed because the comments, due date and
        // reminder were all set after the first page loaded.
        TaskDetailsActivity page = reopen((MyListActivity) Robolectric.buildActivity(MyListActivity.class).setup().get());

        assertEquals("Milk", text(page, R.id.tvTaskName));
        assertEquals(page.parseTaskCreatedDate(task.getCreatedDate()), text(page, R.id.tvTime));
        // The server's 24-12-2026 is shown with a month name and the prefix Due Date.
        assertEquals("Due Date 24 Dec 2026", text(page, R.id.tvAddDueDate));
        assertEquals("25 Dec 2026 9:5 PM", text(page, R.id.tvRemindMe));
        RecyclerView bubbles = page.findViewById(R.id.rvComments);
        assertEquals(2, bubbles.getAdapter().getItemCount());
        // A comment from another user uses the left layout and hides the right one, while the
        // user's own comment at row 1 hides the left one.
        assertEquals(View.VISIBLE, row(bubbles, 0, R.id.llLeftMsgLayout).getVisibility());
        assertEquals(View.GONE, row(bubbles, 0, R.id.llRightMsgLayout).getVisibility());
        // The left bubble shows only the writer's initial: R from Ravi.
        assertEquals("R", rowText(bubbles, 0, R.id.tvName));
        assertEquals("Skimmed?", rowText(bubbles, 0, R.id.tvLeftMsg));
        assertEquals(View.GONE, row(bubbles, 1, R.id.llLeftMsgLayout).getVisibility());
        assertEquals("Full cream", rowText(bubbles, 1, R.id.tvRightMsg));

        comment(friendId, "OK");
        // Pulling the refresh layout must fetch the comments again, picking up the third one added
        // server-side.
        pull(page.findViewById(R.id.srlComments));
        waitFor(() -> ((RecyclerView) page.findViewById(R.id.rvComments)).getAdapter().getItemCount() == 3);
    }

    @Test
    public void theCheckIconFlipsTheStatusWithAMessage() throws Exception {
        TaskDetailsActivity page = page();
        TextView name = page.findViewById(R.id.tvTaskName);
        page.findViewById(R.id.ivTask).performClick();
        // The done state shows as a strike-through on the name. It is polled because it follows
        // the server's answer.
        waitFor(() -> (name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Task status updated", message(page));
        // The server now holds status 1 to match the struck-through name. The second tap must
        // clear the strike again.
        assertEquals(1, api().getAllTasks(listId).execute().body().get(0).getStatus());
        page.findViewById(R.id.ivTask).performClick();
        waitFor(() -> (name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) == 0);
    }

    @Test
    public void addToTodaysListCopiesTheTaskOnceAndAgainGivesTheServersMessage() throws Exception {
        TaskDetailsActivity page = page();
        page.findViewById(R.id.llAddToTodayList).performClick();
        // The copy goes to Today's List, index 0 of the user's lists, and the label changes to say
        // so.
        waitFor(() -> "Task added to Today's List".equals(message(page)));
        assertEquals("Added to Today's List", text(page, R.id.tvAddToTodayList));
        Integer todayId = api().getList(userId()).execute().body().get(0).getListId();
        assertEquals("Milk", api().getAllTasks(todayId).execute().body().get(0).getTaskName());

        // A second tap is sent again and refused by the server. The page shows the server's own
        // message, keeps its label, and Today's List still holds one task.
        page.findViewById(R.id.llAddToTodayList).performClick();
        waitFor(() -> "This task is already in Today's List".equals(message(page)));
        assertEquals("Added to Today's List", text(page, R.id.tvAddToTodayList));
        assertEquals(1, api().getAllTasks(todayId).execute().body().size());
    }

    @Test
    public void aDueDateIsPickedOnceAndSentAsDayMonthYear() throws Exception {
        TaskDetailsActivity page = page();
        page.findViewById(R.id.llAddDueDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0 here, so 0 is January. The picked 5 January 2031 must be sent as
        // 05-01-2031 and shown as 05 Jan 2031.
        picker.updateDate(2031, 0, 5);
        ok(picker);
        waitFor(() -> "Due Date 05 Jan 2031".equals(text(page, R.id.tvAddDueDate)));
        assertEquals("05-01-2031", api().getAllTasks(listId).execute().body().get(0).getDueDate());

        page.findViewById(R.id.llAddDueDate).performClick();
        assertEquals("Due date already set", message(page));
        // With a due date set, the tap only shows a message. The latest dialog is still a progress
        // dialog, not a new date picker.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
    }

    @Test
    public void editNotesSavesTheNewNotesRefusesEmptyOnesAndCancelCloses() throws Exception {
        TaskDetailsActivity page = page();
        View card = page.findViewById(R.id.cvEditTask);
        EditText notes = page.findViewById(R.id.etTaskNotes);
        page.findViewById(R.id.llEditNotes).performClick();
        assertEquals(View.VISIBLE, card.getVisibility());
        // The edit card opens filled with the task's current notes.
        assertEquals("2 litres", notes.getText().toString());
        notes.setText("");
        // onSaveClick is called directly with a null view, so the page's save must not depend on
        // its argument.
        page.onSaveClick(null);
        assertEquals("Please enter notes", message(page));
        page.onCancelClick(null);
        assertEquals(View.GONE, card.getVisibility());

        page.findViewById(R.id.llEditNotes).performClick();
        notes.setText("1 litre");
        page.onSaveClick(null);
        waitFor(() -> "Notes updated".equals(message(page)));
        assertEquals("1 litre", api().getAllTasks(listId).execute().body().get(0).getComments());
        page.findViewById(R.id.llEditNotes).performClick();
        // Reopening the card shows the saved notes, so the page updates its own copy of the task
        // as well as the server's.
        assertEquals("1 litre", notes.getText().toString());
    }

    @Test
    public void aCommentNeedsTextAndARegisteredWriter() throws Exception {
        TaskDetailsActivity page = page();
        EditText field = page.findViewById(R.id.etAddComments);
        // The empty-field check comes first, before registration is looked at.
        page.findViewById(R.id.ivAddComments).performClick();
        assertEquals("Please enter a comment", message(page));

        field.setText("Skimmed?");
        page.findViewById(R.id.ivAddComments).performClick();
        // A writer who is not registered is sent to RegistrationActivity with calledFrom set to
        // Task. No comment is sent.
        Intent registration = shadowOf(page).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());
        assertEquals("Task", registration.getStringExtra("calledFrom"));

        // The page reads user_is_registered from stored preferences, so the number is registered
        // on the server and the flag is set before the third tap.
        registerNumber(userId(), "+911111111111", "Asha");
        page.storeBooleanInUserDefaults(page.getString(R.string.user_is_registered), true);
        page.findViewById(R.id.ivAddComments).performClick();
        RecyclerView bubbles = page.findViewById(R.id.rvComments);
        waitFor(() -> bubbles.getAdapter().getItemCount() == 1);
        // After sending, the field is cleared, and the new comment shows as the user's own
        // right-hand bubble.
        assertEquals("", field.getText().toString());
        assertEquals("Skimmed?", rowText(bubbles, 0, R.id.tvRightMsg));
    }

    @Test
    public void deleteAsksYesOrNoThenDeletesAndCloses() throws Exception {
        TaskDetailsActivity page = page();
        page.findViewById(R.id.ivDelete).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing yes deletes the task on the server and the page finishes itself.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(page::isFinishing);
        assertEquals(0, api().getAllTasks(listId).execute().body().size());
    }

    /** A reminder is set through the pickers, and its alarm notifies. */
    @Test
    public void aReminderIsStoredShownAndScheduledOnceAndItsAlarmNotifies() throws Exception {
        TaskDetailsActivity page = page();
        String key = String.valueOf(task.getTaskId());
        // A reminder takes two steps: a date picker, and after its OK a time picker.
        page.findViewById(R.id.llRemindMe).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2031, 0, 5);
        ok(date);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 21:05 is stored as 9:5 PM: the hour turns into 12-hour form and the minute is not
        // zero-padded.
        time.updateTime(21, 5);
        ok(time);
        assertEquals("05-01-2031 9:5 PM", page.getStringFromUserDefaults(key));
        assertEquals("05 Jan 2031 9:5 PM", text(page, R.id.tvRemindMe));
        AlarmManager alarms = (AlarmManager) page.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm is set for the instant parseAndReturnTime gives for the stored text, so
        // scheduling and parsing share one format.
        assertEquals(page.parseAndReturnTime("05-01-2031 9:5 PM"), alarm.getTriggerAtMs());
        // With a reminder stored, a second tap only shows a message.
        page.findViewById(R.id.llRemindMe).performClick();
        assertEquals("Reminder already set", message(page));

        // Sending the alarm's pending intent runs what the alarm would run. Idling then lets the
        // result post its notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Milk", shadowOf(notification).getContentTitle());
        assertEquals("2 litres", shadowOf(notification).getContentText());
        // The notification's channel must be registered, because newer Android versions drop
        // notifications posted to a missing channel.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        // Tapping the notification opens this task's page, which shows the same task name.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TaskDetailsActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Milk", text(open(opens), R.id.tvTaskName));
        // Firing the alarm empties the stored reminder for this task.
        assertEquals("", page.getStringFromUserDefaults(key));
    }

    @Test
    public void aPastReminderTimeIsRefused() throws Exception {
        TaskDetailsActivity page = page();
        page.findViewById(R.id.llRemindMe).performClick();
        // The date picker is accepted unchanged, and the time below is taken from the current
        // clock.
        ok((DatePickerDialog) ShadowDialog.getLatestDialog());
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // One minute before now, on the picked day, must be refused as a past time.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        time.updateTime(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE));
        ok(time);
        assertEquals("Please select valid time", message(page));
        // A refused time leaves nothing stored for the task.
        assertEquals("", page.getStringFromUserDefaults(String.valueOf(task.getTaskId())));
    }
}
