/*
 * Holds the API and image URLs built from HOST, a static device id, the single Volley request
 * queue and two helpers. initializeDeviceId fills the device id that getHeaders sends;
 * getHeadersWithToken reads it itself when that step has not run, then adds the stored usertoken.
 * sendMovieViewResponse builds its body from the stored userid and posts it through
 * getRequestQueue with those token headers. makeTextViewResizable does not touch the network: it
 * switches a TextView between a shortened and a full text, each ending in a tappable link.
 */
package com.quatator.app.Api;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quatator.app.BuildConfig;
import com.quatator.app.utils.DeviceUtils;
import com.quatator.app.utils.PrefManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Const {

    /** The backend on this machine (stubs/ serves it); the system property points it elsewhere. */
    public static final String HOST = System.getProperty("quatator.host", "http://localhost");
    public static final String BASE_URL = HOST + ":8088/api/";
    public static final String SOCKET_URL = HOST + ":8089";
    public static final String APP_TYPE = "android";

    /**
     * PROFILE_GET_USER and UPDATE_PROFILE resolve to the same URL, user/profile.
     */
    public static final String PROFILE_GET_USER = BASE_URL + "user/profile";
    public static final String REFRESH_TOKEN = BASE_URL + "user/refresh-token";
    public static final String LOGIN_URL = BASE_URL + "user/login";
    public static final String REGISTER_URL = BASE_URL + "user/register";
    public static final String UPDATE_PROFILE = BASE_URL + "user/profile";
    public static final String COUNTRIES_API = BASE_URL + "geo/countries";
    public static final String STATES_API = BASE_URL + "geo/states";
    public static final String CITIES_API = BASE_URL + "geo/cities";
    public static final String ALL_PLAN_GET = BASE_URL + "plans";
    public static final String SUBSCRITION_HISTORY = BASE_URL + "user/subscription-history";
    public static final String MOVIE_SUGGESTION = BASE_URL + "suggestions";
    public static final String VIEW_MOVIE = BASE_URL + "movies/view";
    public static final String DOWNLOAD_MOVIE = BASE_URL + "movies/download";
    public static final String AD_PLAYBACK_POLICY = BASE_URL + "ads/playback-policy";
    public static final String AD_TRACK = BASE_URL + "ads/track";
    public static final String AD_ACTIVITY = BASE_URL + "ads/activity";

    /**
     * Images come from the same host and port as the API, but under images/ instead of api/; each
     * kind below adds its own folder to that path.
     */
    public static final String IMAGE_URL = HOST + ":8088/images/";
    public static final String MovieThumbnailImage = IMAGE_URL + "movie-thumbnail/";
    public static final String MoviePosterImage = IMAGE_URL + "movie-poster/";
    public static final String VideoThumbnailImage = IMAGE_URL + "video-thumbnail/";
    public static final String ActorImg = IMAGE_URL + "actor/";
    public static final String OttImage = IMAGE_URL + "ott/";
    public static final String CategoryImage = IMAGE_URL + "category/";
    public static final String SliderImage = IMAGE_URL + "slider/";

    /**
     * Empty until initializeDeviceId or getHeadersWithToken sets it; getHeaders sends whatever it
     * holds, so headers built before either call carry an empty x-device-id.
     */
    private static String deviceId = "";
    /**
     * Created on first use by getRequestQueue and then kept for the life of the process.
     */
    private static RequestQueue requestQueue;

    /** The app's one Volley queue: its dispatcher threads are started once and serve every screen. */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // The method is synchronized, so the null check and the creation happen as one step and
        // two threads cannot each build a queue; the application context keeps the queue from
        // holding on to an Activity.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Must run before getHeaders can be relied on for x-device-id; it also initializes
     * TokenCreatPlayer with the same context, and WebService later uses that class to sign links.
     */
    public static void initializeDeviceId(Context context) {
        deviceId = DeviceUtils.getDeviceId(context);
        TokenCreatPlayer.initialize(context);
    }

    /**
     * Builds a new mutable map on every call, so getHeadersWithToken and other callers can add
     * keys without affecting anyone else's headers; this map has no access token.
     */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("apikey", BuildConfig.API_KEY);
        headers.put("x-device-id", deviceId);
        headers.put("app_type", APP_TYPE);
        headers.put("Content-Type", "application/json");
        return headers;
    }

    public static Map<String, String> getHeadersWithToken(Context context) {
        // Fills the device id on demand, so token headers carry it even if initializeDeviceId
        // never ran; the value stays in the static field and later getHeaders calls reuse it.
        if (deviceId.isEmpty()) {
            deviceId = DeviceUtils.getDeviceId(context);
        }
        Map<String, String> headers = getHeaders();
        // Reads usertoken from preferences on every call, so a token that LoginActivity just
        // stored is used by the very next request.
        headers.put("AccessToken", new PrefManager(context).getString("usertoken"));
        return headers;
    }

    /** Reports a view of a movie or an episode (type "movie" or "episode"); fire and forget. */
    public static void sendMovieViewResponse(Context context, String id, String type) {
        String userId = new PrefManager(context).getString("userid");
        // Returns without sending when there is no id or the stored userid is not all digits: ""
        // or "a1" stop here, while "42" passes and goes out as the integer 42; "0", which
        // LoginActivity stores when the response has no id, also passes.
        if (id == null || id.trim().isEmpty() || !userId.matches("\\d+")) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("movie_id", id).put("user_id", Integer.parseInt(userId)).put("view", 1).put("type", type);
        } catch (JSONException e) {
            return;
        }
        // Both listeners are empty, so the response and any error are dropped. getHeaders is
        // overridden so each attempt, retries included, reads the current token through
        // getHeadersWithToken.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, VIEW_MOVIE, body, r -> { }, e -> { }) {
            @Override
            public Map<String, String> getHeaders() {
                return getHeadersWithToken(context);
            }
        };
        // A 120000 ms (two minute) initial timeout with Volley's default retry count and backoff
        // multiplier, the same policy LoginActivity uses.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue(context).add(request);
    }

    /**
     * Collapses the text now in tv to maxLine lines ending in "... " + expandText (viewMore), or
     * shows it whole ending in " Less"; a tap on the link switches. Runs once tv is laid out.
     */
    public static void makeTextViewResizable(final TextView tv, final int maxLine, final String expandText, final boolean viewMore) {
        // The full text is captured once and also stored as the view's tag; a later call stores a
        // different object there, and that is how an older listener knows it is out of date.
        final CharSequence full = tv.getText();
        tv.setTag(full);
        tv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Layout layout = tv.getLayout();
                // Compares by identity: if another call has since tagged tv with a different text,
                // this listener is out of date and removes itself without touching the view.
                if (tv.getTag() != full) {
                    tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }
                // The layout is null until the first measure pass; the listener stays registered
                // and tries again on the next global layout.
                if (layout == null) return;
                tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // When shortening, a text that already fits in maxLine lines is left as it is,
                // with no link.
                if (viewMore && layout.getLineCount() <= maxLine) return;
                CharSequence shown = viewMore
                        ? full.subSequence(0, Math.max(0, layout.getLineEnd(maxLine - 1) - expandText.length() - 4)) + "... "
                        : full + " ";
                SpannableStringBuilder text = new SpannableStringBuilder(shown).append(viewMore ? expandText : "Less");
                // The link covers only the added expandText or "Less". A tap puts back the full
                // text and calls this method again with viewMore flipped, so each tap switches
                // between the two forms.
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        tv.setText(full);
                        makeTextViewResizable(tv, maxLine, expandText, !viewMore);
                    }
                }, shown.length(), text.length(), 0);
                tv.setText(text, TextView.BufferType.SPANNABLE);
                tv.setTag(full);
                // LinkMovementMethod is what lets the ClickableSpan receive taps.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }
}
