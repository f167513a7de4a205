/*
 * Decides at startup whether the device already has a stored user. If the saved logged-in flag is
 * set, the saved user JSON is parsed into the shared appManager, and the list screen opens after a
 * two-second pause. Otherwise the device registers with the server using its Android ID. A 200
 * reply becomes the stored user, and the flag and JSON are saved so the next launch takes the
 * first path. The list screen then opens and the push token is sent. Network failures are only
 * logged, and the splash stays on screen.
 */
package com.elnevel.activities.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.elnevel.R;
import com.elnevel.activities.BaseActivity;
import com.elnevel.activities.list.MyListActivity;
import com.elnevel.classes.Constants;
import com.elnevel.classes.Tags;
import com.elnevel.models.User;
import com.elnevel.rest.APIService;
import com.elnevel.rest.ApiUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashScreenActivity extends BaseActivity {

    /**
     * Set in onCreate before either path runs; the registration call and the token call both go
     * through it.
     */
    private APIService apiService;
    private Gson gson;
    private String android_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        apiService = ApiUtils.getAPIService();
        gson = new Gson();

        // The flag and the user JSON are written together in registerDevice, so a true flag goes
        // with JSON to parse.
        if (getBooleanFromUserDefaults(getString(R.string.user_is_logged_in))) {
            String user = getStringFromUserDefaults(getString(R.string.user_details));
            appManager.user = gson.fromJson(user, User.class);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashScreenActivity.this, MyListActivity.class);
                    startActivity(intent);
                    // finish() takes the splash off the back stack, so pressing Back from the list
                    // does not return here.
                    finish();
                }
            }, 2000);
        } else {
            registerDevice();
        }
    }

    private void registerDevice() {
        // The Android ID is sent in the iOS device id field, alongside the device value ANDROID.
        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.e(Tags.ACTIVITY_SPLASH, "Android_Id: " + android_id);

        User user = new User();
        user.setIos_device_id(android_id);
        user.setDevice("ANDROID");

        apiService.registerDevice(user).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                Log.e(Tags.ACTIVITY_SPLASH, "Response Code: " + response.code());

                if (response.isSuccessful()) {
                    // Only a 200 body is stored. Other success codes, such as 201, leave no stored
                    // user and keep the splash on screen.
                    if (response.code() == 200) {
                        appManager.user = response.body();

                        storeBooleanInUserDefaults(getString(R.string.user_is_logged_in), true);
                        String user = gson.toJson(appManager.user);
                        storeStringInUserDefaults(getString(R.string.user_details), user);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(SplashScreenActivity.this, MyListActivity.class);
                                startActivity(intent);
                                // Runs after appManager.user is set from the reply, because it
                                // reads that user's id.
                                sendTokenToServer();
                                finish();
                            }
                        }, 800);
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.e(Tags.ACTIVITY_SPLASH, "Error: " + t.toString());
            }
        });
    }

    private void sendTokenToServer() {
        User user = new User();
        user.setUser_id(appManager.user.getId());
        // The token is read from the REG_DEVICE_ID preference. The server reply below is only
        // logged, and the call is not retried.
        user.setDevice_id(getStringFromUserDefaults(Constants.REG_DEVICE_ID));

        apiService.updateDeviceToken(user).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(Tags.ACTIVITY_SPLASH, "Response Code: " + response.code());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(Tags.ACTIVITY_SPLASH, "Error: " + t.toString());
            }
        });
    }
}
