/*
 * validateInputs decides whether login runs; login builds the JSON body and posts it on Const's
 * shared Volley queue with a two-minute timeout. The success listener checks status and data.user,
 * then storeUser writes the preference keys that Const later reads for token headers and view
 * reports; failureMessage picks the text shown when status is false. The login layout and spinner
 * are reset in every outcome, by the success path's finally block or by the error listener.
 * getHeaders builds its own map instead of calling Const.getHeaders, so it sends this screen's
 * deviceId and no AccessToken.
 */
package com.quatator.app.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.hbb20.CountryCodePicker;
import com.quatator.app.Api.Const;
import com.quatator.app.R;
import com.quatator.app.utils.DeviceUtils;
import com.quatator.app.utils.PrefManager;
import com.quatator.app.utils.SocketManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with the phone number the account was registered with (dial code from the picker plus
 * ten digits) and this device's id. It stores the user as RegisterActivity does, marks the
 * session LOGGED, announces the user on the socket and opens the app on a fresh task.
 */
public class LoginActivity extends AppCompatActivity {

    CountryCodePicker countryCodePicker;
    EditText etMobileNumber;
    RelativeLayout layoutLogin;
    TextView tvRegister;
    ProgressBar progressBar;
    PrefManager prf;
    /**
     * Read once in onCreate; if it is empty, validateInputs blocks the login.
     */
    private String deviceId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        prf = new PrefManager(getApplicationContext());
        // Read before any tap can happen, so validateInputs and the request headers see the same
        // value.
        deviceId = DeviceUtils.getDeviceId(this);
        progressBar = findViewById(R.id.spin_kit);
        progressBar.setIndeterminateDrawable(new DoubleBounce());
        countryCodePicker = findViewById(R.id.countryCodePickerLogin);
        etMobileNumber = findViewById(R.id.edit_number);
        layoutLogin = findViewById(R.id.loginlayout);
        tvRegister = findViewById(R.id.register);
        // RegisterActivity's login link opens a new LoginActivity and finishes itself: finish here
        // too, so the two never pile up.
        tvRegister.setOnClickListener(view -> {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
        });
        // The whole layout acts as the login button; it is disabled while a request is in flight,
        // so a second tap cannot start another one.
        layoutLogin.setOnClickListener(view -> {
            if (validateInputs()) {
                login();
            }
        });
    }

    /** The phone and device checks of RegisterActivity, in its order, one toast each. */
    private boolean validateInputs() {
        String phone = etMobileNumber.getText().toString().trim();
        if (phone.isEmpty()) {
            Toast.makeText(this, "Enter your phone number", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Exactly ten ASCII digits, with no spaces, dashes or dial code: "0123456789" passes,
        // while "01234 56789" and "+10123456789" fail.
        if (!phone.matches("^[0-9]{10}$")) {
            Toast.makeText(this, "Enter a valid phone number", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Checked last, so the phone-number messages take precedence.
        if (deviceId.isEmpty()) {
            Toast.makeText(this, "Device ID is missing", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void login() {
        // Set before the body is built; the catch below undoes both if building fails.
        progressBar.setVisibility(View.VISIBLE);
        layoutLogin.setEnabled(false);
        JSONObject postData = new JSONObject();
        try {
            String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The picker's code gets a + in front: code 91 with number 0123456789 sends phone
            // "+910123456789" and countrycode "+91".
            String dialCode = "+" + countryCodePicker.getSelectedCountryCode();
            postData.put("phone", dialCode + etMobileNumber.getText().toString().trim());
            postData.put("countrycode", dialCode);
            postData.put("device_id", deviceId);
            postData.put("c_version", appVersion);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            progressBar.setVisibility(View.GONE);
            layoutLogin.setEnabled(true);
            Toast.makeText(this, "Error preparing request", Toast.LENGTH_SHORT).show();
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Const.LOGIN_URL, postData,
                response -> {
                    try {
                        // A missing status counts as failure; the finally block still re-enables
                        // the button after this return.
                        if (!response.optBoolean("status", false)) {
                            Toast.makeText(this, failureMessage(response), Toast.LENGTH_LONG).show();
                            return;
                        }
                        JSONObject dataObj = response.optJSONObject("data");
                        // Both levels are read with optJSONObject, so a missing data or user
                        // object shows a specific toast instead of throwing.
                        JSONObject userObj = dataObj == null ? null : dataObj.optJSONObject("user");
                        if (userObj == null) {
                            Toast.makeText(this, dataObj == null ? "Invalid response: data missing"
                                    : "Invalid response: user missing", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // A missing jwt is stored as an empty usertoken.
                        storeUser(dataObj.optString("jwt", ""), userObj);
                        SocketManager socketManager = SocketManager.getInstance(this);
                        socketManager.connect();
                        // Uses the values storeUser has just written, so it must come after that
                        // call.
                        socketManager.emitConnect(prf.getString("username"), prf.getString("userid"),
                                prf.getString("usermobile"));
                        Toast.makeText(this, "Logged in successfully", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(this, MainActivity.class);
                        // Clears the back stack, so Back from MainActivity does not return to this
                        // screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        Toast.makeText(this, "Error parsing response", Toast.LENGTH_LONG).show();
                    } finally {
                        progressBar.setVisibility(View.GONE);
                        layoutLogin.setEnabled(true);
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    layoutLogin.setEnabled(true);
                    // The default covers failures with no HTTP response, such as a timeout or no
                    // connection.
                    String errMsg = "Network error, please try again";
                    if (error.networkResponse != null) {
                        // Other status codes, for example 403 or 404, keep the network error text.
                        switch (error.networkResponse.statusCode) {
                            case 400: errMsg = "Bad request"; break;
                            case 401: errMsg = "Unauthorized request"; break;
                            case 422: errMsg = "Validation error"; break;
                            case 500: errMsg = "Server error"; break;
                            case 502: errMsg = "Bad Gateway"; break;
                        }
                    }
                    Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("apikey", "YOUR_API_KEY");
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // A 120000 ms initial timeout with Volley's default retries and backoff, the same policy
        // as Const.sendMovieViewResponse.
        request.setRetryPolicy(new DefaultRetryPolicy(120_000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Const.getRequestQueue(getApplicationContext()).add(request);
    }

    /** RegisterActivity's precedence: message, then a non-empty error.message, then a string data. */
    private static String failureMessage(JSONObject response) {
        // Each later rule overrides the earlier ones: message "A", error.message "B" and string
        // data "C" give "C"; with none of the three present, the text is "Login failed".
        String msg = response.optString("message", "Login failed");
        JSONObject error = response.optJSONObject("error");
        if (error != null && !error.optString("message", "").trim().isEmpty()) {
            msg = error.optString("message");
        }
        Object data = response.opt("data");
        // Only a non-blank string data counts; an object data, as a success reply has, is ignored.
        if (data instanceof String && !((String) data).trim().isEmpty()) {
            msg = (String) data;
        }
        return msg;
    }

    /** The keys RegisterActivity stores, plus LOGGED. */
    private void storeUser(String jwt, JSONObject userObj) {
        // userid is stored as a decimal string, "0" when id is missing;
        // Const.sendMovieViewResponse checks that it is all digits and parses it back.
        prf.setString("usertoken", jwt);
        prf.setString("userid", String.valueOf(userObj.optInt("id", 0)));
        prf.setString("username", userObj.optString("first_name", ""));
        prf.setString("usermobile", userObj.optString("phone", ""));
        prf.setString("useremail", userObj.optString("email", ""));
        prf.setString("usercountry", userObj.optString("country", ""));
        prf.setString("usercity", userObj.optString("city", ""));
        prf.setString("userstate", userObj.optString("state", ""));
        // Without a subscription object the subscription keys are not written at all.
        JSONObject subscription = userObj.optJSONObject("subscription");
        if (subscription != null) {
            // Booleans and ints are stored as strings, so true becomes "true" and 30 becomes "30".
            prf.setString("subscription_status", String.valueOf(subscription.optBoolean("status", false)));
            prf.setString("subscription_name", subscription.optString("name", ""));
            prf.setString("subscription_price", subscription.optString("package_price", ""));
            prf.setString("subscription_duration", String.valueOf(subscription.optInt("package_duration", 0)));
            prf.setString("subscription_description", subscription.optString("package_description", ""));
            prf.setString("subscription_start", subscription.optString("package_start", ""));
            prf.setString("subscription_end", subscription.optString("package_end", ""));
            prf.setString("subscription_remaining_days", String.valueOf(subscription.optInt("remaining_days", 0)));
        }
        // Written last, after all the user keys.
        prf.setString("LOGGED", "TRUE");
    }
}
