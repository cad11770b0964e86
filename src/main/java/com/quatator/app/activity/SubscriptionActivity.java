/*
 * Shows a horizontally scrolling list of plans that can be bought and, above it, the user's
 * current plan. Each part is filled by its own POST request on the shared Volley queue from Const.
 * onCreate starts both loads. onResume then re-reads the user profile, caches its subscription
 * fields in PrefManager, and reloads the current plan, so on first open the current-plan request
 * can run twice. Both loads share LoadingLayout and the noplantxt view, so whichever response
 * arrives last decides what is shown. Every request sends the device id captured in onCreate and
 * the app type as headers.
 */
package com.quatator.app.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quatator.app.Api.Const;
import com.quatator.app.R;
import com.quatator.app.adapter.SubscriptionsAdapter;
import com.quatator.app.model.Subscription;
import com.quatator.app.utils.DeviceUtils;
import com.quatator.app.utils.PrefManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionActivity extends AppCompatActivity {

    private static final String TAG = "SubscriptionActivity";

    RecyclerView recyclerView;
    /**
     * Passed to mAdapter in onCreate. fetchSubscriptions clears and refills this same instance,
     * then calls notifyDataSetChanged.
     */
    List<Subscription> subscriptionList = new ArrayList<>();
    SubscriptionsAdapter mAdapter;
    LinearLayout LoadingLayout;
    /**
     * noplantxt holds the status message written by whichever current-plan response ran last. The
     * other four views show the plan's details.
     */
    TextView noplantxt,planTitle, planPrice, planExpireDate, remainingDays;
    private ImageView back;
    PrefManager prefmanager;
    /**
     * Set in onCreate before any request is queued. The getHeaders overrides read the field when
     * the request is sent.
     */
    String deviceId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        prefmanager = new PrefManager(getApplicationContext());
        recyclerView = findViewById(R.id.recycler_view);
        back = findViewById(R.id.back_activity);
        LoadingLayout = findViewById(R.id.linear_layout_loading_subscription);
        planTitle = findViewById(R.id.running_plan_title);
        planPrice = findViewById(R.id.running_plan_price);
        planExpireDate = findViewById(R.id.running_plan_expiredate);
        remainingDays = findViewById(R.id.text_view_remaing_days);
        noplantxt = findViewById(R.id.no_plan);
        // Stays hidden until a load reports a missing, expired or failed plan.
        noplantxt.setVisibility(View.GONE);
        deviceId = DeviceUtils.getDeviceId(this);
        mAdapter = new SubscriptionsAdapter(this, subscriptionList);

        recyclerView.setHasFixedSize(true);

        // Horizontal and not reversed, so plans run left to right.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setHorizontalScrollBarEnabled(true);
        recyclerView.setScrollBarSize(5);
        // Invalidates the list on each scroll-state change so it redraws when scrolling starts,
        // settles or stops.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                recyclerView.invalidate();
            }
        });
        recyclerView.setAdapter(mAdapter);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Both requests are queued together and either reply can come first. Each one hides
        // LoadingLayout when it finishes, so the spinner can vanish while the other request is
        // still pending.
        fetchSubscriptions();
        fetchSubscriptionsrunning();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first open a profile request is sent next
        // to the two from onCreate.
        refreshUserSubscriptionStatus();
    }

    /**
     * Reads the profile and copies its subscription block into PrefManager under subscription_*
     * keys, then reloads the current-plan header. It sends nothing when the token or user id is
     * null or empty. A failing request or a reply with false status changes nothing.
     */
    private void refreshUserSubscriptionStatus() {
        String usertoken = prefmanager.getString("usertoken");
        String userId = prefmanager.getString("userid");
        if (usertoken == null || usertoken.isEmpty() || userId == null || userId.isEmpty()) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            // The id is sent as a JSON number: a stored "42" becomes 42. A non-numeric value
            // throws NumberFormatException and the method returns with no request.
            params.put("userId", Integer.parseInt(userId));
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Const.PROFILE_GET_USER, params,
                response -> {
                    try {
                        // A missing status counts as failure, so nothing is cached and the header
                        // is not reloaded.
                        boolean success = response.optBoolean("status", false);
                        if (success) {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null) {
                                JSONObject subscription = data.optJSONObject("subscription");
                                if (subscription != null) {
                                    boolean status = subscription.optBoolean("status", false);
                                    // Every value is stored as text. Missing duration or
                                    // remaining_days are saved as "0", and missing text fields are
                                    // saved as "".
                                    prefmanager.setString("subscription_status", String.valueOf(status));
                                    prefmanager.setString("subscription_name", subscription.optString("name", ""));
                                    // opt returns null when package_price is absent, and
                                    // String.valueOf then stores the text "null".
                                    prefmanager.setString("subscription_price", String.valueOf(subscription.opt("package_price")));
                                    prefmanager.setString("subscription_duration", String.valueOf(subscription.optInt("package_duration", 0)));
                                    prefmanager.setString("subscription_description", subscription.optString("package_description", ""));
                                    prefmanager.setString("subscription_start", subscription.optString("package_start", ""));
                                    prefmanager.setString("subscription_end", subscription.optString("package_end", ""));
                                    prefmanager.setString("subscription_remaining_days", String.valueOf(subscription.optInt("remaining_days", 0)));
                                }else
                                {
                                    // Only the status key is rewritten here. The other
                                    // subscription_* values from an earlier reply stay as they
                                    // were.
                                    prefmanager.setString("subscription_status","false");
                                }
                                // Runs whenever data is present, with or without a subscription
                                // object, so the header follows the history endpoint's view of the
                                // plan.
                                fetchSubscriptionsrunning();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while parsing, storing or starting the reload is printed
                        // and dropped, and the screen is left unchanged.
                        e.printStackTrace();
                    }
                },
                error -> {}
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("AccessToken", usertoken);
                headers.put("apikey", "YOUR_API_KEY");
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Each attempt times out after 120000 ms, which is two minutes. Retry count and backoff
        // stay at Volley's defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Const.getRequestQueue(this).add(request);
    }


    /**
     * Fills the header from the first entry of data.current_plan in the history reply.
     * LoadingLayout is shown first. Every outcome hides it again: the early return, the finally
     * block and the error listener.
     */
    private void fetchSubscriptionsrunning() {
        LoadingLayout.setVisibility(View.VISIBLE);
        
        RequestQueue queue = Const.getRequestQueue(this);

        String usertoken = prefmanager.getString("usertoken");
        // Without a token no request is made and the message replaces the header at once.
        if (usertoken == null || usertoken.isEmpty()) {
            LoadingLayout.setVisibility(View.GONE);
            noplantxt.setVisibility(View.VISIBLE);
            noplantxt.setText("User not authenticated");
            return;
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Const.SUBSCRITION_HISTORY, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getBoolean throws JSONException when status is absent or cannot be
                            // read as a boolean, which leads to the parsing-error message.
                            boolean status = response.getBoolean("status");
                            if (status) {
                                JSONObject data = response.getJSONObject("data");
                                JSONArray currentPlanArray = data.getJSONArray("current_plan");
                                // An empty current_plan array hides all four plan fields and
                                // reports the plan as expired.
                                if (!(currentPlanArray.length() > 0)) {
                                    planTitle.setVisibility(View.GONE);
                                    planPrice.setVisibility(View.GONE);
                                    planExpireDate.setVisibility(View.GONE);
                                    remainingDays.setVisibility(View.GONE);
                                    noplantxt.setVisibility(View.VISIBLE);
                                    noplantxt.setText("Subscription Expired");
                                } else {
                                    // Only index 0 is read. Each get call throws on a missing key,
                                    // so one absent field turns the whole reply into the
                                    // parsing-error message.
                                    JSONObject currentPlan = currentPlanArray.getJSONObject(0);
                                    String id = String.valueOf(currentPlan.getInt("id"));
                                    String name = currentPlan.getString("name");
                                    // getInt truncates a fractional price, so 199.5 is shown as
                                    // ₹199.
                                    String packagePrice = String.valueOf(currentPlan.getInt("package_price"));
                                    String packageStart = currentPlan.getString("package_start");
                                    String packageEnd = currentPlan.getString("package_end");
                                    int planstatus = currentPlan.getInt("status");
                                    // getString also accepts a number, so 12 becomes "12".
                                    String remaining_days = currentPlan.getString("remaining_days");

                                    planTitle.setText(name);
                                    planPrice.setText("₹" + packagePrice);
                                    planExpireDate.setText("Plan Will Expire On: " + packageEnd);
                                    // The texts are set before the status check, so they are
                                    // already filled when the views become visible.
                                    remainingDays.setText(remaining_days);
                                    // A present entry with status 0 is still shown as expired. Any
                                    // other number shows the four fields and hides noplantxt.
                                    if (planstatus==0)
                                    {
                                        planTitle.setVisibility(View.GONE);
                                        planPrice.setVisibility(View.GONE);
                                        planExpireDate.setVisibility(View.GONE);
                                        remainingDays.setVisibility(View.GONE);
                                        noplantxt.setVisibility(View.VISIBLE);
                                        noplantxt.setText("Your Plan Has Expired.");
                                    }
                                    else
                                    {
                                        planTitle.setVisibility(View.VISIBLE);
                                        planPrice.setVisibility(View.VISIBLE);
                                        planExpireDate.setVisibility(View.VISIBLE);
                                        remainingDays.setVisibility(View.VISIBLE);
                                        noplantxt.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                // Handle failure
                                noplantxt.setVisibility(View.VISIBLE);
                                // The plan fields keep whatever visibility an earlier response
                                // gave them. Only the message changes.
                                noplantxt.setText("Failed to load subscription data");
                            }

                        } catch (JSONException e) {
                            noplantxt.setVisibility(View.VISIBLE);
                            // Same as the false-status case: the message is shown and the plan
                            // fields are left as they were.
                            noplantxt.setText("Error parsing subscription data");
                        } finally {
                            // Runs on success and on a parsing error alike, so the spinner never
                            // stays up after a reply.
                            LoadingLayout.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts, lost connections and HTTP error codes all end here with one message.
                LoadingLayout.setVisibility(View.GONE);
                noplantxt.setVisibility(View.VISIBLE);
                noplantxt.setText("Network error loading subscription data");
            }
        }) {
            // Sends the stored token as AccessToken. The body is null, so Content-Type describes
            // an empty body.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("apikey", "YOUR_API_KEY");
                headers.put("AccessToken", usertoken);
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        queue.add(jsonObjectRequest);
    }

    /**
     * Loads the full plan catalogue from ALL_PLAN_GET into subscriptionList. Its headers carry no
     * access token, so this call runs even when the user is not logged in.
     */
    private void fetchSubscriptions() {
        LoadingLayout.setVisibility(View.VISIBLE);

        RequestQueue queue = Const.getRequestQueue(this);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Const.ALL_PLAN_GET, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            boolean status = response.getBoolean("status");
                            if (status) {
                                JSONObject data = response.getJSONObject("data");
                                JSONArray records = data.getJSONArray("records");

                                // Clearing first means a repeated successful load replaces the
                                // list instead of appending to it.
                                subscriptionList.clear();
                                for (int i = 0; i < records.length(); i++) {
                                    JSONObject obj = records.getJSONObject(i);
                                    Subscription subscription = new Subscription();
                                    // Numeric fields are turned into text through getInt. A price
                                    // of 499 becomes "499", and a fractional value loses its
                                    // decimals.
                                    subscription.setPlanid(String.valueOf(obj.getInt("id")));
                                    subscription.setTitle(obj.getString("title"));
                                    subscription.setPrice(String.valueOf(obj.getInt("price")));
                                    subscription.setDuration(String.valueOf(obj.getInt("duration")));
                                    subscription.setDescription(obj.getString("description"));
                                    subscription.setDiscount(String.valueOf(obj.getInt("discount")));
                                    subscriptionList.add(subscription);
                                }
                                // Called once after the whole list is built, so the adapter
                                // redraws all cards in one pass.
                                mAdapter.notifyDataSetChanged();
                            } else {
                                // Handle failure
                                Toast.makeText(SubscriptionActivity.this, "Failed to load subscription plans", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // A missing key or a wrongly typed value in any record ends the loop
                            // here.
                            Toast.makeText(SubscriptionActivity.this, "Error parsing subscription data", Toast.LENGTH_SHORT).show();
                        } finally {
                            LoadingLayout.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure the list keeps whatever plans an earlier load put there.
                Toast.makeText(SubscriptionActivity.this, "Network error loading subscription plans", Toast.LENGTH_SHORT).show();
                LoadingLayout.setVisibility(View.GONE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("apikey", "YOUR_API_KEY");
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                return headers;
            }
        };

        queue.add(jsonObjectRequest);
    }

}
