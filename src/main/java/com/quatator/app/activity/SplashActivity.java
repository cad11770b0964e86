/*
 * Runs the launch screen: it plays a short scale-and-fade animation, then after a fixed delay
 * decides where the user goes next. If there is a network, it connects the socket, fetches app
 * image URLs into preferences in the background, and for a logged-in user chains a profile fetch
 * and a token refresh over Volley. Every branch of that chain, including failures, ends in goNext.
 * The exception is an "Unauthenticated." error, which goes through logoutUser first. goNext opens
 * the intro screen on the first run and the main screen after that, then finishes the splash.
 */
package com.quatator.app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quatator.app.R;
import com.quatator.app.Api.Const;
import com.quatator.app.Api.ResponseListener;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.utils.DeviceUtils;
import com.quatator.app.utils.PrefManager;
import com.quatator.app.utils.SocketManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity implements ResponseListener {

    private static final String TAG = "SplashActivity";
    private RequestQueue requestQueue;
    private PrefManager prefManager;

    /**
     * These fields are read from preferences once at start and used as socket event arguments and
     * request headers. Later responses overwrite the stored values but not these fields, except
     * for accessToken after a refresh.
     */
    private String username = "";
    private String userid = "";
    private String usermobile = "";
    private String deviceId = "";
    private String accessToken = "";
    private SocketManager socketManager;
    /**
     * This handler is kept as a field so onDestroy can cancel the delayed step it posted.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        
        // Initialize device ID for the app
        Const.initializeDeviceId(this);

        // initializeVariables posts the delayed navigation step, so the animation and the wait run
        // at the same time.
        initializeVariables();
        startSimpleAnimation();
    }

    private void initializeVariables() {
        prefManager = new PrefManager(this);

        // Initialize Volley request queue
        requestQueue = Const.getRequestQueue(this);

        // Get user data from preferences
        userid = prefManager.getString("userid");
        username = prefManager.getString("username");
        usermobile = prefManager.getString("usermobile");
        accessToken = prefManager.getString("usertoken");
        deviceId = DeviceUtils.getDeviceId(this);

        // Continue after the splash delay
        handler.postDelayed(this::checkInternetConnection, 3500);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash before the delay ends: the next steps do not run.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * With no network, no socket or HTTP work is started at all. Otherwise the socket, the image
     * URL fetch and the login chain all start here without waiting on one another.
     */
    private void checkInternetConnection() {
        // First check if internet is available
        if (!isInternetAvailable()) {
            // Skip all network calls if no internet
            goNext();
            return;
        }

        // Initialize Socket manager only if internet is available
        socketManager = SocketManager.getInstance(this);
        // The connect event is emitted 1000 ms after connect, on a separate handler, which gives
        // the socket time to open first.
        socketManager.connect();

        // Emit connect event to socket after a delay
        new Handler().postDelayed(() -> {
            socketManager.emitConnect(username, userid, usermobile);
        }, 1000);

        // The image URL fetch is not awaited. Navigation proceeds whether or not its result
        // arrives first.
        loadAppImageUrls();
        loginlogoutcheck();
    }



    /**
     * Putting the literal first makes the comparison false, not an exception, when no status is
     * stored.
     */
    private void loginlogoutcheck() {
        // Check if user is logged in
        if (!"TRUE".equals(prefManager.getLoggedStatus())) {
            // User not logged in, go to next activity
            goNext();
        } else {
            // User is logged in, get user details to check for updates
            getUserDetails();
        }
    }
    
    /**
     * This is the first step of the logged-in chain: profile fetch, then token refresh, then
     * goNext.
     */
    private void getUserDetails() {
        if (userid == null || userid.isEmpty()) {
            // No user ID, fall through to the token refresh
            refreshToken();
            return;
        }
        
        // Create request parameters
        JSONObject params = new JSONObject();
        try {
            // A stored id such as "abc" throws NumberFormatException here and goes to
            // refreshToken. That method parses it again, fails the same way and calls goNext.
            params.put("userId", Integer.parseInt(userid));
        } catch (JSONException | NumberFormatException e) {
            // Invalid user ID, fall through to the token refresh
            refreshToken();
            return;
        }
        
        // Make the API call
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                Const.PROFILE_GET_USER,
                params,
                response -> {
                    try {
                        // A missing "status", "data", "subscription" or any field read below
                        // throws JSONException, which goes to goNext. In that case preferences may
                        // already hold some of the new values.
                        boolean status = response.getBoolean("status");
                        
                        if (status) {
                            JSONObject data = response.getJSONObject("data");
                            JSONObject subscription = data.getJSONObject("subscription");
                            
                            // Update SharedPreferences with new data
                            prefManager.setString("userid", String.valueOf(data.getInt("id")));
                            prefManager.setString("username", data.getString("first_name"));
                            prefManager.setString("usermobile", data.getString("phone"));
                            prefManager.setString("useremail", data.getString("email"));
                            prefManager.setString("usercountry", data.getString("country"));
                            
                            // Update subscription data
                            boolean subscriptionStatus = subscription.getBoolean("status");
                            prefManager.setString("subscription_status", String.valueOf(subscriptionStatus));
                            prefManager.setString("subscription_name", subscription.getString("name"));
                            prefManager.setString("subscription_price", String.valueOf(subscription.getInt("package_price")));
                            prefManager.setString("subscription_duration", String.valueOf(subscription.getInt("package_duration")));
                            prefManager.setString("subscription_description", subscription.getString("package_description"));
                            prefManager.setString("subscription_start", subscription.getString("package_start"));
                            prefManager.setString("subscription_end", subscription.getString("package_end"));
                            prefManager.setString("subscription_remaining_days", String.valueOf(subscription.getInt("remaining_days")));
                            
                            // Emit socket connect event
                            socketManager.emitConnect(username, userid, usermobile);
                            
                            // Refresh the access token
                            refreshToken();
                        } else {
                            // If API call failed, check for authentication error
                            if (response.has("error")) {
                                JSONObject errorObj = response.getJSONObject("error");
                                // Logout happens only when the code is 500 and the message is
                                // exactly "Unauthenticated.". Every other failure shape continues
                                // with the stored login left in place.
                                if (errorObj.has("code") && errorObj.getInt("code") == 500 && errorObj.has("message")) {
                                    String errorMsg = errorObj.getString("message");

                                    if ("Unauthenticated.".equals(errorMsg)) {
                                        // User is unauthenticated, logout
                                        logoutUser();

                                    } else {
                                        // Other error, go to next activity
                                        goNext();
                                    }
                                } else {
                                    // No error code or different error, go to next activity
                                    goNext();
                                }
                            } else {
                                // No error object, go to next activity
                                goNext();
                            }
                        }
                    } catch (JSONException e) {
                        goNext();
                    }
                },
                error -> {
                    // A network or HTTP error also continues with the stored login untouched.
                    goNext();
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers when it sends the request, so they carry accessToken as
                // it stands at that moment.
                return getCommonHeaders();
            }
        };
        
        // Set before the request is queued, since a dispatcher thread may take it at once
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add request to queue
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * This is the last step of the logged-in chain. Every outcome reaches goNext, either directly
     * or through logoutUser.
     */
    private void refreshToken() {
        if (userid == null || userid.isEmpty()) {
            // No user ID, go to next activity
            goNext();
            return;
        }

        // Create request parameters
        JSONObject params = new JSONObject();
        try {
            // The parsed user id is sent as an integer under "refreshToken", along with the device
            // id.
            params.put("refreshToken", Integer.parseInt(userid));
            params.put("device_id", deviceId);
        } catch (JSONException | NumberFormatException e) {
            // Invalid user ID, go to next activity
            goNext();
            return;
        }

        // Make the API call
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                Const.REFRESH_TOKEN,
                params,
                response -> {
                    try {
                        boolean status = response.getBoolean("status");

                        if (status) {
                            JSONObject data = response.getJSONObject("data");
                            // A missing "jwt" throws and goes to goNext, leaving the stored token
                            // unchanged.
                            String newToken = data.getString("jwt");

                            // Update SharedPreferences with new token
                            prefManager.setString("usertoken", newToken);

                            // Update local variables with new data
                            accessToken = newToken;

                            // Token refreshed successfully, go to next activity
                            goNext();
                        } else {
                            // If API call failed, check for authentication error
                            if (response.has("error")) {
                                JSONObject errorObj = response.getJSONObject("error");
                                if (errorObj.has("code") && errorObj.getInt("code") == 500 && errorObj.has("message")) {
                                    String errorMsg = errorObj.getString("message");

                                    if ("Unauthenticated.".equals(errorMsg)) {
                                        // User is unauthenticated, logout
                                        logoutUser();
                                    } else {
                                        // Other error, go to next activity
                                        goNext();
                                    }
                                } else {
                                    // No error code or different error, go to next activity
                                    goNext();
                                }
                            } else {
                                // No error object, go to next activity
                                goNext();
                            }
                        }
                    } catch (JSONException e) {
                        goNext();
                    }
                },
                error -> {
                    goNext();
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getCommonHeaders();
            }
        };

        // Set before the request is queued, since a dispatcher thread may take it at once
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add request to queue
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Clears all stored user and subscription keys and marks the user logged out.
     * subscription_status is written back as "false" right after its removal, so later readers
     * find an explicit value. "first" is set to "true" so goNext opens MainActivity, not the
     * intro.
     */
    private void logoutUser() {
        // Clear user data
        prefManager.remove("userid");
        prefManager.remove("username");
        prefManager.remove("usermobile");
        prefManager.remove("useremail");
        prefManager.remove("usercountry");
        prefManager.remove("usertoken");
        prefManager.remove("subscription_status");
        prefManager.remove("subscription_name");
        prefManager.remove("subscription_price");
        prefManager.remove("subscription_duration");
        prefManager.remove("subscription_description");
        prefManager.remove("subscription_start");
        prefManager.remove("subscription_end");
        prefManager.remove("subscription_remaining_days");
        prefManager.setString("LOGGED", "FALSE");
        prefManager.setString("subscription_status", "false");
        prefManager.setString("first", "true");
        
        // Disconnect socket if connected
        if (socketManager != null) {
            // The disconnect event is sent with the start-up field values, which still hold the
            // logged-out user's details.
            socketManager.emitDisconnectUser(username, userid, usermobile);
        }
        
        // Go to next activity
        goNext();
    }
    
    /**
     * A new map is built on each call, so each request gets the current accessToken and deviceId
     * fields.
     */
    private Map<String, String> getCommonHeaders() {
        Map<String, String> params = new HashMap<>();
        params.put("apikey", "YOUR_API_KEY");
        params.put("AccessToken", accessToken);
        params.put("x-device-id", deviceId);
        params.put("app_type", Const.APP_TYPE);
        params.put("Content-Type", "application/json");
        return params;
    }

    /**
     * Each view is null-checked, so the animation still runs for whichever of the three views the
     * layout contains.
     */
    private void startSimpleAnimation() {
        View logo = findViewById(R.id.logo);
        View appName = findViewById(R.id.b);
        View background = findViewById(R.id.backgoundlayout);

        // Set initial states for animation (hidden)
        if (logo != null) {
            logo.setAlpha(0f);
            logo.setScaleX(0f);
            logo.setScaleY(0f);
        }

        if (appName != null) {
            appName.setAlpha(0f);
            appName.setScaleX(0f);
            appName.setScaleY(0f);
        }

        // Start with background small
        if (background != null) {
            background.setScaleX(0.1f);
            background.setScaleY(0.1f);
            background.setAlpha(0.3f);
        }

        // Background animation - grows and becomes visible
        if (background != null) {
            background.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .alpha(1f)
                    .setDuration(1500)
                    .setStartDelay(200)
                    .start();
        }

        
        // Logo animation
        if (logo != null) {
            logo.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(1000)
                    .setStartDelay(800)
                    .start();
        }

        // App name animation
        if (appName != null) {
            // Timing trace: the background runs from 200 ms to 1700 ms, the logo from 800 ms to
            // 1800 ms and the name from 1200 ms to 2200 ms. All of them finish before the 3500 ms
            // navigation delay.
            appName.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(1000)
                    .setStartDelay(1200)
                    .start();
        }

    }
    /**
     * finish() removes the splash, so Back from the next screen does not return here.
     */
    private void goNext(){
        // "first" holds "true" once any earlier goNext or a logout has run. On the very first
        // launch, the flag is set before the intro starts, so the intro is shown only once.
        if (prefManager.getString("first").equals("true")) {
            Intent i = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(i);
        } else {
            prefManager.setString("first", "true");
            Intent i = new Intent(SplashActivity.this, IntroActivity.class);
            startActivity(i);
        }
        finish();
    }

    private void loadAppImageUrls() {
        request(new JSONObject().toString(), this);
    }

    /**
     * Code 9 carries the parsed image URL body, and code 111 carries an HTTP error message or a
     * failure message.
     */
    private void request(String req, final ResponseListener listener) {
        Call<ImageBaseRS> call = ServiceGenerator.getApi().getAppImageUrl(req, getCommonHeaders());
        call.enqueue(new Callback<ImageBaseRS>() {
            @Override
            public void onResponse(Call<ImageBaseRS> call, final Response<ImageBaseRS> response) {
                if (response.isSuccessful()) {
                    listener.onResponseReceived(response.body(), 9);
                } else {
                    listener.onResponseReceived(response.message(), 111);
                }
            }

            @Override
            public void onFailure(Call<ImageBaseRS> call, Throwable t) {
                listener.onResponseReceived(t.getMessage(), 111);
            }
        });
    }

    @Override
    public void onResponseReceived(Object responseObject, int requestType) {
        // Only a code 9 response with a true status is stored. Failures are ignored, and the
        // splash shows no error for this fetch.
        if (responseObject != null) {
            if (requestType == 9) {
                ImageBaseRS imageBase = (ImageBaseRS) responseObject;
                if (imageBase.getStatus()) {
                    PrefManager prefs = new PrefManager(this);
                    prefs.setJson("APP_IMAGE_URLS", imageBase.getDatas());
                }
            }
        }
    }

    /**
     * Returns false when the connectivity service is missing or there is no connected active
     * network. That false sends checkInternetConnection straight to goNext.
     */
    private boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);


        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }


}
