/*
 * Drives the My Lists screen against the test backend. Each test signs up a device, which starts
 * with the two fixed lists, then changes lists through the REST interface and makes the screen
 * reload by a pull or by a pause and resume. It checks the row order, task counts, share icon,
 * empty and offline states, adding a list, and deleting by swipe. It also checks that the two
 * fixed rows never send a delete and that a refused delete leaves the row in place.
 */
package com.elnevel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.elnevel.activities.list.AddListActivity;
import com.elnevel.activities.list.MyListActivity;
import com.elnevel.models.MyList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** See my lists, add a list, delete a list. */
public class MyListTest extends AppTest {

    /**
     * Body for addList; setUserId parses the id, so userId() must be numeric.
     */
    private static MyList list(String userId, String name) {
        MyList list = new MyList();
        list.setUserId(Integer.parseInt(userId));
        list.setListName(name);
        return list;
    }

    @Test
    public void showsTheListsFixedOnesFirstWithTaskCountsAndReloadsOnPull() throws Exception {
        MyListActivity screen = myLists("device-1").get();
        RecyclerView rows = screen.findViewById(R.id.rvMyList);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Today's List", rowText(rows, 0, R.id.tvListName));
        assertEquals("To-do", rowText(rows, 1, R.id.tvListName));
        // A fixed list shows no share icon; row 2 later checks that an added list shows one.
        assertEquals(View.GONE, row(rows, 0, R.id.ivShare).getVisibility());

        // Index 1 is To-do as the server lists them after sign-up; its id receives the task that
        // the count check reads.
        Integer todoId = api().getList(userId()).execute().body().get(1).getListId();
        api().addList(list(userId(), "Groceries")).execute();
        addTask(todoId, "Milk", "2 litres");
        pull(screen.findViewById(R.id.srlList));
        // The pull reloads asynchronously, so the test waits for the third row before reading
        // counts.
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        assertEquals("1", rowText(rows, 1, R.id.tvCount));
        assertEquals("Groceries", rowText(rows, 2, R.id.tvListName));
        assertEquals(View.VISIBLE, row(rows, 2, R.id.ivShare).getVisibility());
    }

    @Test
    public void noListsShowsTheNoDataTextAndNoNetworkAMessage() throws Exception {
        ActivityController<MyListActivity> controller = myLists("device-1");
        // Deleting every list, the fixed ones too, leaves the user with none.
        for (MyList list : api().getList(userId()).execute().body()) {
            api().deleteList(list.getListId(), Integer.parseInt(userId())).execute();
        }
        // Pause and resume makes the screen fetch its lists again.
        controller.pause().resume();
        View noData = controller.get().findViewById(R.id.tvNoDataAvailable);
        waitFor(() -> noData.getVisibility() == View.VISIBLE);

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen report offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        int requests = backend.requestCount();
        controller.pause().resume();
        assertEquals("No internet connection", message(controller.get()));
        // An unchanged request count shows the offline resume sent nothing to the backend.
        assertEquals(requests, backend.requestCount());
    }

    @Test
    public void theFixedListsComeFirstWhereverTheServerSendsThem() throws Exception {
        ActivityController<MyListActivity> controller = myLists("device-1");
        RecyclerView rows = controller.get().findViewById(R.id.rvMyList);
        // Each pass recreates the lists in a different order, fixed ones last, to show the screen
        // reorders them itself.
        for (String[] order : new String[][]{{"To-do", "Today's List"}, {"Groceries", "To-do", "Today's List"}}) {
            for (MyList list : api().getList(userId()).execute().body()) {
                api().deleteList(list.getListId(), Integer.parseInt(userId())).execute();
            }
            for (String name : order) {
                api().addList(list(userId(), name)).execute();
            }
            // The reload installs a new adapter, so waiting for a different instance marks the end
            // of this pass's load.
            RecyclerView.Adapter<?> shown = rows.getAdapter();
            controller.pause().resume();
            waitFor(() -> rows.getAdapter() != shown);
            assertEquals("Today's List", rowText(rows, 0, R.id.tvListName));
            assertEquals("To-do", rowText(rows, 1, R.id.tvListName));
        }
        assertEquals("Groceries", rowText(rows, 2, R.id.tvListName));
    }

    @Test
    public void addListSendsTheTrimmedNameClosesAndTheListShows() throws Exception {
        ActivityController<MyListActivity> controller = myLists("device-1");
        controller.get().findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("List", intent.getStringExtra("calledFrom"));
        AddListActivity add = open(intent);

        // A null view is accepted; an empty field is refused with a message before any request.
        add.onSaveClick(null);
        assertEquals("Please enter a list name", message(add));
        ((EditText) add.findViewById(R.id.etAddList)).setText("  Groceries ");
        add.onSaveClick(null);
        waitFor(add::isFinishing);

        controller.pause().resume();
        RecyclerView rows = controller.get().findViewById(R.id.rvMyList);
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        assertEquals("Groceries", rowText(rows, 2, R.id.tvListName));
    }

    @Test
    public void swipeRightDeletesAListButNeverTheFirstTwo() throws Exception {
        MyListActivity screen = myLists("device-1").get();
        api().addList(list(userId(), "Groceries")).execute();
        pull(screen.findViewById(R.id.srlList));
        RecyclerView rows = screen.findViewById(R.id.rvMyList);
        waitFor(() -> rows.getAdapter().getItemCount() == 3);

        // Swipes on the two fixed rows must leave the backend's request count unchanged.
        int requests = backend.requestCount();
        swipeRight(rows, 0);
        swipeRight(rows, 1);
        assertEquals(requests, backend.requestCount());

        swipeRight(rows, 2);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals("Groceries List deleted successfully", message(screen));
        assertEquals(2, api().getList(userId()).execute().body().size());
    }

    @Test
    public void aRefusedDeletePutsTheRowBackWithTheServersOrTheGenericMessage() throws Exception {
        MyListActivity screen = myLists("device-1").get();
        String me = userId();
        registerNumber(me, "+911111111111", "Asha");
        String friendId = otherUser("device-2", "+912222222222", "Ravi");
        api().addList(list(friendId, "Trip")).execute();
        MyList shared = list(friendId, "Trip");
        // Index 2 is Trip, after the friend's two fixed lists.
        shared.setListId(api().getList(friendId).execute().body().get(2).getListId());
        shared.setMobile_no("+911111111111");
        api().shareList(shared).execute();
        api().addList(list(me, "Old")).execute();
        pull(screen.findViewById(R.id.srlList));
        RecyclerView rows = screen.findViewById(R.id.rvMyList);
        // Four rows: my two fixed lists, then Old and the shared Trip, as the assertions on rows 2
        // and 3 expect.
        waitFor(() -> rows.getAdapter().getItemCount() == 4);
        assertEquals("Trip", rowText(rows, 3, R.id.tvListName));

        swipeRight(rows, 3);
        // Deleting a list owned by someone else is refused; the server's own message is shown and
        // the row count stays four.
        waitFor(() -> "Only the owner of Trip can delete it".equals(message(screen)));
        assertEquals(4, rows.getAdapter().getItemCount());

        MyList old = api().getList(me).execute().body().get(2);
        // Removing Old on the server first makes the swipe's delete fail in a way the screen
        // reports with its generic internal_server_error text, and Old is back at row 2.
        api().deleteList(old.getListId(), Integer.parseInt(me)).execute();
        swipeRight(rows, 2);
        waitFor(() -> screen.getString(R.string.internal_server_error).equals(message(screen)));
        assertEquals("Old", rowText(rows, 2, R.id.tvListName));
    }
}
