package com.elnevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elnevel.activities.list.AddListActivity;
import com.elnevel.activities.list.MyListActivity;
import com.elnevel.activities.list.TasksActivity;
import com.elnevel.models.Task;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** See a list's tasks, add a task, tick a task and delete a task in the list. */
public class TasksTest extends AppTest {
    private int listId;

    /** Signs in, adds these tasks to To-do and opens it from My Lists as a tap on its row would. */
    private ActivityController<TasksActivity> todo(String... names) throws Exception {
        MyListActivity lists = myLists("device-1").get();
        // Index 1 of the user's lists is To-do, the list the tasks go into.
        listId = api().getList(userId()).execute().body().get(1).getListId();
        for (String name : names) {
            // Each task's notes are its name plus " notes", so Milk gets "Milk notes".
            addTask(listId, name, name + " notes");
        }
        row(lists.findViewById(R.id.rvMyList), 1, 0).performClick();
        Intent intent = shadowOf(lists).getNextStartedActivity();
        // Built through a controller rather than open(), so the add-task test can pause and resume
        // this same screen.
        ActivityController<TasksActivity> controller = Robolectric.buildActivity(TasksActivity.class, intent).setup();
        TasksActivity screen = controller.get();
        // Loading is done either when the empty text shows, for no tasks, or when the rows get an
        // adapter.
        waitFor(() -> screen.findViewById(R.id.tvNoTaskFound).getVisibility() == View.VISIBLE
                || ((RecyclerView) screen.findViewById(R.id.rvTasks)).getAdapter() != null);
        return controller;
    }

    @Test
    public void showsTheTasksWithNotesDueDateAndStatusAndReloadsOnPull() throws Exception {
        TasksActivity screen = todo("Milk").get();
        assertEquals("To-do", ((TextView) screen.findViewById(R.id.tvToolBarTitle)).getText().toString());
        RecyclerView rows = screen.findViewById(R.id.rvTasks);
        assertEquals("Milk", rowText(rows, 0, R.id.tvTaskName));
        assertEquals("Milk notes", rowText(rows, 0, R.id.tvTaskDesc));
        // A task with no due date hides the due-date part of its row.
        assertEquals(View.GONE, row(rows, 0, R.id.rlDueDate).getVisibility());

        Task task = api().getAllTasks(listId).execute().body().get(0);
        task.setDueDate("24-12-2026");
        api().updateDueDate(task).execute();
        // Changing the status on the server as well means that, after the pull, the row must show
        // both the date and the strike-through.
        api().changeTaskStatus(task.getTaskId(), Integer.valueOf(userId())).execute();
        pull(screen.findViewById(R.id.srlTask));
        waitFor(() -> "24-12-2026".equals(rowText(rows, 0, R.id.tvDueDate)));
        assertEquals(View.VISIBLE, row(rows, 0, R.id.rlDueDate).getVisibility());
        TextView name = row(rows, 0, R.id.tvTaskName);
        assertTrue((name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void deletingTheLastTaskShowsTheNoTaskText() throws Exception {
        TasksActivity screen = todo("Milk").get();
        // Deleting the only task must swap the list for the empty text.
        swipeRight(screen.findViewById(R.id.rvTasks), 0);
        waitFor(() -> screen.findViewById(R.id.tvNoTaskFound).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.rvTasks).getVisibility());
    }

    @Test
    public void aRowThatTakesAnUndatedTaskAfterADeleteShowsNoDueDate() throws Exception {
        TasksActivity screen = todo("Milk", "Bread").get();
        Task milk = api().getAllTasks(listId).execute().body().get(0);
        milk.setDueDate("24-12-2026");
        api().updateDueDate(milk).execute();
        pull(screen.findViewById(R.id.srlTask));
        RecyclerView rows = screen.findViewById(R.id.rvTasks);
        waitFor(() -> "24-12-2026".equals(rowText(rows, 0, R.id.tvDueDate)));
        // Rows are reused. Once Milk, which had a due date, is deleted, Bread moves into its row
        // view, and that view must hide the due date instead of keeping Milk's.
        swipeRight(rows, 0);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals("Bread", rowText(rows, 0, R.id.tvTaskName));
        assertEquals(View.GONE, row(rows, 0, R.id.rlDueDate).getVisibility());
    }

    @Test
    public void aDeleteThatCannotReachTheServerPutsTheSwipedRowBack() throws Exception {
        TasksActivity screen = todo("Milk").get();
        RecyclerView rows = screen.findViewById(R.id.rvTasks);
        // With the backend stopped, the delete request cannot be answered.
        backend.stop();
        // The shown-dialog count before the swipe lets the wait below spot a new dialog that has
        // been shown and closed again.
        int dialogs = ShadowDialog.getShownDialogs().size();
        swipeAway(rows, 0);
        waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs && !ShadowDialog.getLatestDialog().isShowing());
        // A translationX of 0 means the swiped foreground slid back, so the row looks as it did
        // before.
        assertEquals(0f, row(rows, 0, R.id.view_foreground).getTranslationX(), 0f);
        assertEquals("Milk", rowText(rows, 0, R.id.tvTaskName));
    }

    @Test
    public void aTaskSwipedWhileAnotherIsTickedIsTheOneDeletedAndTheTickStays() throws Exception {
        TasksActivity screen = todo("Milk", "Bread", "Eggs").get();
        RecyclerView rows = screen.findViewById(R.id.rvTasks);
        // Milk's tick is sent, and answerWaits returns once its answer is queued but not yet run.
        // The swipe on Bread therefore happens while the tick is pending.
        row(rows, 0, R.id.ivTask).performClick();
        answerWaits();
        swipeRight(rows, 1);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        // Bread's removal shifts Eggs up to row 1. The pending tick must still apply to Milk.
        assertEquals("Eggs", rowText(rows, 1, R.id.tvTaskName));

        // Now Milk's delete is left pending, so Eggs is still at row 1 when ticked. Once both
        // answers run, Eggs must be the survivor and must carry the tick.
        swipeRight(rows, 0);
        answerWaits();
        row(rows, 1, R.id.ivTask).performClick();
        waitFor(() -> rows.getAdapter().getItemCount() == 1 && (rowFlags(rows) & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("Eggs", rowText(rows, 0, R.id.tvTaskName));
        assertEquals(1, api().getAllTasks(listId).execute().body().get(0).getStatus());
    }

    /** Waits until a request's answer is queued to be shown, and leaves it queued. */
    private static void answerWaits() throws InterruptedException {
        // Polls every 10 ms for up to 1000 rounds, about 10 seconds. It stops as soon as the main
        // looper holds work, and does not run that work.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void addTaskSendsNameNotesListAndUserAndNeedsBoth() throws Exception {
        // With no names given, To-do opens empty.
        ActivityController<TasksActivity> controller = todo();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.tvNoTaskFound).getVisibility());
        controller.get().findViewById(R.id.fab).performClick();
        AddListActivity add = open(shadowOf(controller.get()).getNextStartedActivity());
        EditText name = add.findViewById(R.id.etAddList);
        EditText notes = add.findViewById(R.id.etTaskNotes);

        // The name is checked before the notes: with neither filled the name message shows, with
        // only the name the notes message.
        add.onSaveClick(null);
        assertEquals("Please enter a task name", message(add));
        name.setText("Milk");
        add.onSaveClick(null);
        assertEquals("Please enter notes", message(add));
        // The request count shows that the valid save sends exactly one request and then closes
        // the screen.
        int requests = backend.requestCount();
        notes.setText("2 litres");
        add.onSaveClick(null);
        waitFor(add::isFinishing);
        assertEquals(requests + 1, backend.requestCount());

        // The new task must show after a resume, with no pull.
        controller.pause().resume();
        RecyclerView rows = controller.get().findViewById(R.id.rvTasks);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        assertEquals("2 litres", rowText(rows, 0, R.id.tvTaskDesc));
    }

    @Test
    public void theCheckIconFlipsTheStatusAndTheStrikeThrough() throws Exception {
        TasksActivity screen = todo("Milk").get();
        RecyclerView rows = screen.findViewById(R.id.rvTasks);
        row(rows, 0, R.id.ivTask).performClick();
        // Status 1 on the server goes with a struck-through name, and status 0 with none.
        waitFor(() -> (rowFlags(rows) & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(1, api().getAllTasks(listId).execute().body().get(0).getStatus());

        row(rows, 0, R.id.ivTask).performClick();
        waitFor(() -> (rowFlags(rows) & Paint.STRIKE_THRU_TEXT_FLAG) == 0);
        assertEquals(0, api().getAllTasks(listId).execute().body().get(0).getStatus());
    }

    /**
     * Reads the paint flags of row 0's name only.
     */
    private static int rowFlags(RecyclerView rows) {
        return ((TextView) row(rows, 0, R.id.tvTaskName)).getPaintFlags();
    }

    @Test
    public void swipeRightDeletesATaskAndARefusedDeletePutsItBack() throws Exception {
        TasksActivity screen = todo("Milk", "Bread").get();
        RecyclerView rows = screen.findViewById(R.id.rvTasks);
        Task bread = api().getAllTasks(listId).execute().body().get(1);
        api().deleteTask(bread.getTaskId()).execute(); // gone behind the screen's back
        swipeRight(rows, 1);
        // Deleting a task the server no longer has is refused. The screen shows the
        // internal_server_error text and keeps Bread in row 1.
        waitFor(() -> screen.getString(R.string.internal_server_error).equals(message(screen)));
        assertEquals("Bread", rowText(rows, 1, R.id.tvTaskName));

        swipeRight(rows, 0);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        // The success message puts the task's name before a fixed text.
        assertEquals("Milk Task deleted successfully", message(screen));
        assertEquals(0, api().getAllTasks(listId).execute().body().size());
    }
}
