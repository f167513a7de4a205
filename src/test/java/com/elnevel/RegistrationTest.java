/*
 * Drives the registration screen in its two modes and the contacts picker. Registration needs a
 * name, then a number, both checked in that order before any request, and stores the
 * user_is_registered flag once the server accepts. A number held by another user keeps the screen
 * open with the server's message. The share icon on a list row opens registration until that flag
 * is set, and after that a share screen that sends the list to the owner of the typed number. A
 * small ContentProvider serves the contacts and phone queries that the picker flow makes.
 */
package com.elnevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.elnevel.activities.authentication.RegistrationActivity;
import com.elnevel.activities.list.MyListActivity;
import com.elnevel.models.MyList;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Share a list, register name and number, take a number from contacts. */
public class RegistrationTest extends AppTest {

    /**
     * Opens the screen directly with the calledFrom extra that My Lists would pass.
     */
    private static RegistrationActivity registration(String calledFrom) {
        return Robolectric.buildActivity(RegistrationActivity.class,
                new Intent().putExtra("calledFrom", calledFrom)).setup().get();
    }

    private static void enter(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void registerSendsNameAndNumberWithTheCountryCodeAndSetsTheFlag() throws Exception {
        // Signs up the device first, so a signed-in user exists when registering.
        firstStart("device-1");
        RegistrationActivity screen = registration("Task");
        // Checks run in order: name first, then number.
        screen.onNextShareClick(null);
        assertEquals("Please enter your name", message(screen));
        enter(screen, R.id.etUserName, "Asha");
        screen.onNextShareClick(null);
        assertEquals("Please enter a mobile number", message(screen));
        enter(screen, R.id.etMobileNumber, "1111111111");
        screen.onNextShareClick(null);
        waitFor(screen::isFinishing);
        // The flag is read back through the screen's own preference helper.
        assertTrue(screen.getBooleanFromUserDefaults(screen.getString(R.string.user_is_registered)));
        // A second user claiming +911111111111 gets 400, showing the ten typed digits were stored
        // with the +91 prefix.
        assertEquals(400, registerNumber(otherUser("device-2", "+912222222222", "Ravi"), "+911111111111", "Ravi"));
    }

    @Test
    public void aNumberThatAnotherUserHoldsGetsTheServersMessage() throws Exception {
        firstStart("device-1");
        otherUser("device-2", "+911111111111", "Ravi");
        RegistrationActivity screen = registration("Task");
        enter(screen, R.id.etUserName, "Asha");
        enter(screen, R.id.etMobileNumber, "1111111111");
        screen.onNextShareClick(null);
        waitFor(() -> "This mobile number is already registered by another user".equals(message(screen)));
        // A refusal keeps the screen open for another try.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theShareIconSharesAListWithARegisteredNumberOrSendsToRegistrationFirst() throws Exception {
        MyListActivity lists = myLists("device-1").get();
        MyList groceries = new MyList();
        groceries.setUserId(Integer.valueOf(userId()));
        groceries.setListName("Groceries");
        api().addList(groceries).execute();
        pull(lists.findViewById(R.id.srlList));
        RecyclerView rows = lists.findViewById(R.id.rvMyList);
        waitFor(() -> rows.getAdapter().getItemCount() == 3);

        // Without the registered flag, the share icon sends the user to registration in Task mode.
        row(rows, 2, R.id.ivShare).performClick();
        Intent intent = shadowOf(lists).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Task", intent.getStringExtra("calledFrom"));

        // Setting the flag directly makes the next tap open the share screen.
        lists.storeBooleanInUserDefaults(lists.getString(R.string.user_is_registered), true);
        row(rows, 2, R.id.ivShare).performClick();
        RegistrationActivity share = open(shadowOf(lists).getNextStartedActivity());
        share.onNextShareClick(null);
        // An empty number is refused before any request.
        assertEquals("Please enter a mobile number", message(share));
        enter(share, R.id.etMobileNumber, "2222222222");
        share.onNextShareClick(null);
        // No user holds this number yet, so the server refuses the share.
        waitFor(() -> "No user is registered with this mobile number".equals(message(share)));

        String friendId = otherUser("device-2", "+912222222222", "Ravi");
        // The same screen, retried after the friend registers, now succeeds and closes.
        share.onNextShareClick(null);
        waitFor(share::isFinishing);
        // Groceries arrives as the friend's third list, after their two fixed ones.
        assertEquals("Groceries", api().getList(friendId).execute().body().get(2).getListName());
    }

    /** The host's contacts, as the picker and the phone numbers query them. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Queries under the phone content URI get numbers for the selection; anything else is
         * treated as the picked contact.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                // The selection must match this text exactly, the contact id column equal to the
                // id, or the cursor comes back empty.
                if ((ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = 7").equals(selection)) {
                    phones.addRow(new Object[]{"040-123"});
                    // Contact 7 has two numbers; the test expects the last one in the field.
                    phones.addRow(new Object[]{"+91 98765-43210"});
                } else if ((ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = 8").equals(selection)) {
                    phones.addRow(new Object[]{"098765 43210"});
                }
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            // The picked contact URI's last segment becomes the _ID, so the phone query that
            // follows asks for that same id, and HAS_PHONE_NUMBER is "1".
            contact.addRow(new Object[]{uri.getLastPathSegment(), "1"});
            return contact;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPickedContactsLastNumberFillsTheFieldAndADeniedPermissionDisablesTheIcon() {
        firstStart("device-1");
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        RegistrationActivity screen = registration("Task");
        // The screen asks for READ_CONTACTS as soon as it is created.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        screen.findViewById(R.id.ivContacts).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns contact 7 to the screen as the picker would.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // The expected value is the final ten digits of "+91 98765-43210".
        assertEquals("9876543210", ((EditText) screen.findViewById(R.id.etMobileNumber)).getText().toString());
        // a number written with a leading zero keeps its ten digits
        screen.findViewById(R.id.ivContacts).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8")));
        assertEquals("9876543210", ((EditText) screen.findViewById(R.id.etMobileNumber)).getText().toString());

        // Denial is delivered as the result of request 1; the icon is then disabled and a message
        // explains why.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(screen.findViewById(R.id.ivContacts).isEnabled());
        assertEquals("Without the contacts permission you can not select a contact", message(screen));
    }
}
