/*
 * Runs one screen in two modes picked by the CALLED_FROM extra. With "List" it shares an existing
 * list with a mobile number. With anything else it registers a user from a name and a mobile
 * number. In both modes the number is prefixed with the dial code from the country picker, sent
 * through APIService with an asynchronous Retrofit call, and a progress dialog is shown before the
 * call and stopped in its callbacks. A contact picker, which needs READ_CONTACTS and is requested
 * on start, can fill the mobile number field from a phone contact.
 */
package com.elnevel.activities.authentication;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rilixtech.CountryCodePicker;
import com.elnevel.R;
import com.elnevel.activities.BaseActivity;
import com.elnevel.classes.Constants;
import com.elnevel.classes.Tags;
import com.elnevel.models.MyList;
import com.elnevel.models.ResponseErrorDescription;
import com.elnevel.models.User;
import com.elnevel.rest.APIService;
import com.elnevel.rest.ApiUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistrationActivity extends BaseActivity {

    private EditText etUserName, etMobileNumber;
    private TextView tvCancel, tvNextShare;
    private View divider1;
    private ImageView ivClose, ivContacts;
    /**
     * Starts as "" but onCreate overwrites it with the intent extra, and the mode checks in
     * onCreate and onNextShareClick then compare it to "List".
     */
    private String calledFrom = "";
    private Gson gson;
    private APIService apiService;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int READ_CONTACT_PERMISSIONS = 1;
    private CountryCodePicker ccp;

    /**
     * Holds a single entry, so the result handler only needs to check the first grant result.
     */
    String[] permissions = new String[]{
            Manifest.permission.READ_CONTACTS};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        initView();
        // The caller must put this extra, because calledFrom.equals is called on the value without
        // a null check.
        calledFrom = getIntent().getStringExtra(Constants.CALLED_FROM);
        gson = new Gson();
        apiService = ApiUtils.getAPIService();
        // Preselects dial code 91 with the flag hidden, so only the code text is shown next to the
        // number field.
        ccp.setCountryForPhoneCode(91);
        ccp.showFlag(false);
        // Asks only when the permission is not yet held, and the answer comes back in
        // onRequestPermissionsResult.
        if (!hasPermissions(this, permissions))
            ActivityCompat.requestPermissions(this, permissions, READ_CONTACT_PERMISSIONS);

        // List mode hides the name field and its divider and shows Cancel and "share". Register
        // mode shows the name field and "next" and hides Cancel.
        if (calledFrom.equals("List")) {
            tvCancel.setVisibility(View.VISIBLE);
            tvNextShare.setText(getString(R.string.share));
            etUserName.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);

        } else {
            tvCancel.setVisibility(View.GONE);
            tvNextShare.setText(getString(R.string.next));
            etUserName.setVisibility(View.VISIBLE);
            divider1.setVisibility(View.VISIBLE);
        }

        ivContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // 1001 is the request code that onActivityResult checks before it reads the picked
                // contact.
                startActivityForResult(intent, 1001);
            }
        });
    }


    private void initView() {
        ccp = findViewById(R.id.ccp);
        etMobileNumber = findViewById(R.id.etMobileNumber);
        etUserName = findViewById(R.id.etUserName);
        tvCancel = findViewById(R.id.tvCancel);
        tvNextShare = findViewById(R.id.tvNextShare);
        divider1 = findViewById(R.id.divider1);
        ivClose = findViewById(R.id.ivClose);
        ivContacts = findViewById(R.id.ivContacts);
    }

    /**
     * Returns false as soon as any permission is not granted. Below Android M, or when context or
     * permissions is null, the loop is skipped and the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_CONTACT_PERMISSIONS:
                // Enables the contacts button only when the first result is a grant. An empty
                // result array, as with a cancelled request, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ivContacts.setEnabled(true);
                } else {
                    ivContacts.setEnabled(false);
                    showLongSnackBar(tvNextShare, getString(R.string.you_can_not_select_contact), null);
                }
                break;
        }
    }

    public void onNextShareClick(View view) {
        if (calledFrom.equals("List")) {
            // Only an empty field is rejected, so a field holding just spaces passes. In list mode
            // the name field is hidden and is not checked.
            if (etMobileNumber.getText().toString().length() < 1) {
                showLongSnackBar(etMobileNumber, getString(R.string.plz_enter_mob_no), "");
            } else {
                if (isNetworkAvailable(etUserName, this, true)) {
                    shareList();
                }
            }
        } else {
            // The name is checked before the mobile number, so only the first missing field is
            // reported.
            if (etUserName.getText().toString().length() < 1) {
                showLongSnackBar(etUserName, getString(R.string.plz_enter_name), "");
            } else if (etMobileNumber.getText().toString().length() < 1) {
                showLongSnackBar(etMobileNumber, getString(R.string.plz_enter_mob_no), "");
            } else {
                // The request is sent only when isNetworkAvailable returns true.
                if (isNetworkAvailable(etUserName, this, true)) {
                    registerUser();
                }
            }
        }

    }

    public void onCancelClick(View view) {
        finish();
    }

    private void registerUser() {
        User user = new User();
        user.setUser_id(appManager.user.getId());
        // Joins the picker's dial code with the typed digits, so "+91" and "9876543210" give
        // "+919876543210". The typed text is not trimmed or checked for digits.
        user.setMobile_no(ccp.getSelectedCountryCodeWithPlus() + etMobileNumber.getText().toString());
        user.setUser_name(etUserName.getText().toString());
        Log.e(Tags.ACTIVITY_REGISTER, "User Obj: " + gson.toJson(user));

        showProgressDialog(this);
        Call<ResponseBody> responseBodyCall = apiService.registerUser(user);
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(Tags.ACTIVITY_REGISTER, "Response Code: " + response.code());
                // On success the registered flag is stored before finish(), so it is saved before
                // the screen closes.
                if (response.isSuccessful() && response.code() == 200) {
                    storeBooleanInUserDefaults(getString(R.string.user_is_registered), true);
                    finish();
                } else if (response.code() == 400 || response.code() == 401 || response.code() == 406) {
                    try {
                        // For these codes the error body is parsed as JSON into
                        // ResponseErrorDescription and its status message is shown. If reading the
                        // body throws IOException, only the stack trace is printed.
                        ResponseErrorDescription errorDescription = gson.fromJson(response.errorBody().string(), ResponseErrorDescription.class);
                        showLongSnackBar(etUserName, errorDescription.getStatusMessage(), "Nothing");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                } else if (response.code() == 403 || response.code() == 404 || response.code() == 502 || response.code() == 500 || response.code() == 505 || response.code() == 504 || response.code() == 503) {
                    showLongSnackBar(etUserName, getString(R.string.internal_server_error), "Nothing");
                }
                // Reached on every path through onResponse, so the dialog closes whether or not
                // the call succeeded.
                BaseActivity.stopProgressDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure is only logged, and the user sees the dialog close with no
                // message.
                Log.e(Tags.ACTIVITY_REGISTER, "Error: " + t.toString());
                BaseActivity.stopProgressDialog();
            }
        });
    }

    private void shareList() {

        MyList list = new MyList();
        // Both the user id and the LIST_ID extra must be decimal integer strings, because
        // Integer.parseInt throws on anything else.
        list.setUserId(Integer.parseInt(appManager.user.getId()));
        list.setListId(Integer.parseInt(getIntent().getStringExtra(Constants.LIST_ID)));
        list.setMobile_no(ccp.getSelectedCountryCodeWithPlus() + etMobileNumber.getText().toString());

        showProgressDialog(this);
        Call<ResponseBody> responseBodyCall = apiService.shareList(list);
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(Tags.ACTIVITY_REGISTER, "Status Code: " + response.code());
                if (response.isSuccessful() && response.code() == 200) {
                    // A toast, as the screen closes at once and a snackbar would go with it.
                    Toast.makeText(RegistrationActivity.this, "List shared successfully", Toast.LENGTH_LONG).show();
                    finish();
                } else if (response.code() == 400 || response.code() == 401 || response.code() == 406) {
                    try {
                        ResponseErrorDescription errorDescription = gson.fromJson(response.errorBody().string(), ResponseErrorDescription.class);
                        // Uses the same error handling as registerUser, but anchors the snackbar
                        // to the button because the name field is hidden in this mode.
                        showLongSnackBar(tvNextShare, errorDescription.getStatusMessage(), "Nothing");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                } else if (response.code() == 403 || response.code() == 404 || response.code() == 502 || response.code() == 500 || response.code() == 505 || response.code() == 504 || response.code() == 503) {
                    showLongSnackBar(tvNextShare, getString(R.string.internal_server_error), "Nothing");
                }
                BaseActivity.stopProgressDialog();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(Tags.ACTIVITY_REGISTER, "Error: " + t.toString());
                BaseActivity.stopProgressDialog();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {

                Cursor cursor = null;
                Cursor cursor1 = null;
                // data is read only after RESULT_OK, which the picker sends together with the
                // chosen contact's URI.
                Uri uri = data.getData();
                cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    // HAS_PHONE_NUMBER is read as a string and parsed, and only the value 1 leads
                    // to the phone lookup.
                    int hasNumber = Integer.valueOf(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                    if (hasNumber == 1) {
                        // Selects that contact's phone rows by appending the contact id to the
                        // selection string.
                        cursor1 = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                        // Each number overwrites the field, so when a contact has several numbers
                        // the last row returned is the one left shown.
                        while (cursor1.moveToNext()) {
                            String number = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Removes spaces, dashes and brackets before the length check, so "+91
                            // 98765-43210" counts as 13 characters.
                            number = PhoneNumberUtils.stripSeparators(number);
                            Log.i(Tags.ACTIVITY_REGISTER,"Number : "+number);
                            // Longer numbers are assumed to carry a country code or a leading zero
                            if (number.length() > 10) {
                                // Keeps the last ten digits. E.g. "+919876543210" and "09876543210"
                                // both become "9876543210".
                                etMobileNumber.setText(number.substring(number.length() - 10));
                            } else {
                                etMobileNumber.setText(number);
                            }

                        }
                    }
                }
                // Both cursors are closed after the lookup, and cursor1 stays null when the
                // contact has no phone number.
                if (cursor != null)
                    cursor.close();

                if (cursor1 != null)
                    cursor1.close();
            }
        }
    }
}
