/*
 * Lets the user type a suggestion and posts it to MOVIE_SUGGESTION with type "suggestion".
 * onCreate reads the stored token and the device id before it binds views and attaches listeners,
 * because submitSuggestion needs them once a tap arrives. The progress bar also serves as the
 * in-flight flag. Success opens MainActivity. An "Unauthenticated." reply logs the user out and
 * opens LoginActivity. Every other result stays on this screen with a toast.
 */
package com.quatator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.quatator.app.Api.Const;
import com.quatator.app.R;
import com.quatator.app.utils.DeviceUtils;
import com.quatator.app.utils.PrefManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionActivity extends AppCompatActivity {

    private RelativeLayout sendButton;
    private EditText messageInput;
    private ProgressBar progressBar;
    private ImageView backButton;

    private RequestQueue requestQueue;
    private PrefManager prefManager;

    private String userId;
    /**
     * Read once in onCreate. A token that changes while this screen is open is not picked up.
     */
    private String userToken;
    private String deviceId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);

        configureWindow();
        initializeDependencies();
        initializeViews();
        setupListeners();
    }

    private void configureWindow() {
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    private void initializeDependencies() {
        prefManager = new PrefManager(getApplicationContext());
        requestQueue = Const.getRequestQueue(this);
        userId = prefManager.getString("userid");
        userToken = prefManager.getString("usertoken");
        deviceId = DeviceUtils.getDeviceId(this);
    }

    private void initializeViews() {
        sendButton = findViewById(R.id.relative_layout_support_activity_send);
        messageInput = findViewById(R.id.message);
        progressBar = findViewById(R.id.spin_kit);
        backButton = findViewById(R.id.back_activity);

        TextView title = findViewById(R.id.imageView);
        // The screen title comes from the launching intent's "t" extra.
        title.setText(getIntent().getStringExtra("t"));

        configureProgressBar();
    }


    private void configureProgressBar() {
        progressBar.setIndeterminateDrawable(new DoubleBounce());
        // Starts hidden so the first tap is not blocked by the in-flight check in
        // submitSuggestion.
        progressBar.setVisibility(View.GONE);
    }

    private void setupListeners() {
        backButton.setOnClickListener(v -> finish());

        sendButton.setOnClickListener(v -> submitSuggestion());
    }

    /**
     * Checks the input, shows the spinner, then queues the POST. Each reply, error and
     * request-building failure hides the spinner again, which allows the next send.
     */
    private void submitSuggestion() {
        // The spinner shows while a send is in flight: a tap then posts nothing more.
        if (progressBar.getVisibility() == View.VISIBLE) return;
        // Trimming means input made only of spaces counts as empty and sends nothing.
        String message = messageInput.getText().toString().trim();

        if (message.isEmpty()) {
            Toast.makeText(this, "Please enter a suggestion", Toast.LENGTH_SHORT).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        try {
            JSONObject params = new JSONObject();
            params.put("type", "suggestion");
            params.put("message", message);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Const.MOVIE_SUGGESTION, params,
                    response -> {
                        progressBar.setVisibility(View.GONE);
                        try {
                            // optString turns a JSON true into "true", so a boolean or a string
                            // true both count as success. A missing status counts as failure.
                            String status = response.optString("status", "false");
                            if ("true".equals(status)) {
                                Toast.makeText(SuggestionActivity.this,
                                        "Your suggestion was sent successfully", Toast.LENGTH_SHORT).show();

                                startActivity(new Intent(SuggestionActivity.this, MainActivity.class));
                                finish();
                            } else {
                                String errorMessage = response.optString("message", "Something went wrong");
                                // The match is exact, including case and the trailing period. Any
                                // other message is shown as it came.
                                if ("Unauthenticated.".equals(errorMessage)) {
                                    Toast.makeText(this, "Session expired, please login again", Toast.LENGTH_SHORT).show();
                                    // The stored session is cleared before LoginActivity opens,
                                    // and this screen finishes.
                                    prefManager.logout();
                                    startActivity(new Intent(SuggestionActivity.this, LoginActivity.class));
                                    finish();
                                } else {
                                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            // Catches anything thrown while showing toasts or starting the next
                            // screen. The spinner is already hidden.
                            Toast.makeText(SuggestionActivity.this, "Error processing response", Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        progressBar.setVisibility(View.GONE);
                        String errorMsg = "Something went wrong";
                        // The status code is added only when the server replied, for example
                        // "Something went wrong (Error 500)". Timeouts and lost connections have
                        // no networkResponse.
                        if (error != null && error.networkResponse != null) {
                            errorMsg += " (Error " + error.networkResponse.statusCode + ")";
                        }
                        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("AccessToken", userToken);
                    headers.put("apikey", "YOUR_API_KEY");
                    headers.put("x-device-id", deviceId);
                    headers.put("app_type", Const.APP_TYPE);
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };

            requestQueue.add(request);
        } catch (JSONException e) {
            // put can throw JSONException, so the spinner is hidden again here to unlock the send
            // button.
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, "Failed to create request", Toast.LENGTH_SHORT).show();
        }
    }
}
