/*
 * Gives every screen shared state and helpers. Each onCreate records the screen as the static
 * instance and takes the application object as ApplicationManager. The preference helpers use the
 * application's default SharedPreferences, so any screen reads what another stored. One static
 * progress dialog is replaced rather than stacked, and Yes in the Yes/No dialog calls the
 * overridable hook with the caller's id. The date helpers use fixed English-locale patterns and
 * fall back to the raw text, or to 0, when parsing fails.
 */
package com.elnevel.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.elnevel.R;
import com.elnevel.classes.ApplicationManager;
import com.elnevel.classes.Tags;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Base of every screen: the user defaults, messages, the progress dialog, the Yes/No dialog and
 * the date formats. getInstance() is the screen created last, through which the receivers and the
 * messaging service reach the user defaults.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Overwritten in each onCreate and never cleared here, so it is the screen created last,
     * possibly one already destroyed.
     */
    private static BaseActivity instance;
    private static ProgressDialog progressDialog;
    public ApplicationManager appManager;

    public static BaseActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The cast throws ClassCastException unless the application object is an
        // ApplicationManager.
        appManager = (ApplicationManager) getApplication();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's Up arrow act exactly like Back; returning true marks the navigation
        // handled.
        onBackPressed();
        return true;
    }

    private SharedPreferences userDefaults() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    public void storeStringInUserDefaults(String key, String value) {
        userDefaults().edit().putString(key, value).apply();
    }

    public String getStringFromUserDefaults(String key) {
        // A missing key reads as "", the same as a stored empty string.
        return userDefaults().getString(key, "");
    }

    public void storeBooleanInUserDefaults(String key, boolean value) {
        userDefaults().edit().putBoolean(key, value).apply();
    }

    public boolean getBooleanFromUserDefaults(String key) {
        return userDefaults().getBoolean(key, false);
    }

    public void showLongSnackBar(View view, String message, String action) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public boolean isNetworkAvailable(View view, Context context, boolean showMessage) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        if (showMessage) {
            showLongSnackBar(view, getString(R.string.no_internet), "");
        }
        return false;
    }

    public void showProgressDialog(Context context) {
        // Dismissing first stops an older dialog from lingering once the static field points at
        // the new one.
        stopProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.please_wait));
        // Not cancelable, so Back and outside taps leave it up; only stopProgressDialog closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void stopProgressDialog() {
        // Runs harmlessly when no dialog exists or it was already dismissed; the field is cleared
        // either way.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Centres the title view across the toolbar.
     */
    public void alignToolBarTitle(Toolbar toolbar, TextView title) {
        toolbar.setContentInsetsAbsolute(0, 0);
        title.setGravity(Gravity.CENTER);
    }

    public void showYesNoAlertDialog(String title, String message, String yes, String no, final int id) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The id lets a subclass with several dialogs tell which one was answered;
                        // No has a null listener and only closes the dialog.
                        yesNoAlertDialogPositiveResponse(id);
                    }
                })
                .setNegativeButton(no, null)
                .show();
    }

    /**
     * Called with the dialog's id when Yes is pressed in showYesNoAlertDialog.
     */
    public void yesNoAlertDialogPositiveResponse(int id) {
    }

    /**
     * A "dd-MM-yyyy" date, as due dates and reminders are written, in a readable form.
     */
    public String parseTaskDueDate(String date) {
        // Day and month numbers go in, and the month comes out as a three-letter English name; an
        // unreadable value comes back unchanged.
        return reformat(date, "dd-MM-yyyy", "dd MMM yyyy");
    }

    /**
     * The backend's created time ("yyyy-MM-dd HH:mm:ss") in a readable form.
     */
    public String parseTaskCreatedDate(String date) {
        // The 24-hour time becomes a 12-hour one with AM or PM, so hour 14, minute 05 shows as
        // 2:05 PM.
        return reformat(date, "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, h:mm a");
    }

    /**
     * A stored reminder, "dd-MM-yyyy h:m AM|PM", as epoch milliseconds.
     */
    public long parseAndReturnTime(String dateTime) {
        try {
            // Single-letter h and m accept one or two digits, and Locale.ENGLISH lets AM and PM
            // parse whatever the device language.
            return new SimpleDateFormat("dd-MM-yyyy h:m a", Locale.ENGLISH).parse(dateTime).getTime();
        } catch (ParseException e) {
            Log.e(Tags.ACTIVITY_BASE, "Unreadable reminder: " + dateTime);
            return 0;
        }
    }

    private String reformat(String date, String from, String to) {
        try {
            // Parsing is lenient by default, so an out-of-range field such as day 32 rolls into
            // the next month instead of failing.
            return new SimpleDateFormat(to, Locale.ENGLISH).format(new SimpleDateFormat(from, Locale.ENGLISH).parse(date));
        } catch (ParseException e) {
            Log.e(Tags.ACTIVITY_BASE, "Unreadable date: " + date);
            return date;
        }
    }
}
