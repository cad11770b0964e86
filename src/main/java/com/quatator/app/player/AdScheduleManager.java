package com.quatator.app.player;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quatator.app.Api.Const;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client-side ad scheduler fed by the server playback policy
 * (Const.AD_PLAYBACK_POLICY): a pre-roll plus interval-based mid-rolls.
 *
 * Tick-based, not range-based: onPlaybackTick fires for every interval
 * boundary crossed between the last tick and this one, so a jump forward
 * can't step over a break unnoticed. A seek BACKWARD un-consumes the breaks
 * it rewound past.
 *
 * Breaks within {@code end_gap_sec} of the content end never trigger.
 */
public class AdScheduleManager {
    private static final String TAG = "AdScheduleManager";

    private final Context appContext;
    private final String deviceId;
    private final String movieId;
    private RequestQueue queue;

    /** Scheduling settings; the playback policy overrides them. */
    public long intervalMs;
    public int maxPerSession;
    public long minDurationMs = 0L;   // only schedule mid-rolls when content >= this
    public long endGapMs;
    private long contentDurationMs = 0L;

    public String sessionId = "";
    public int campaignId = 0;
    public String campaignName = "";

    public AdCreative preroll;
    public final List<AdCreative> midrollAds = new ArrayList<>();
    public boolean midrollEnabled;

    private int rotationIndex = 0;

    /** How many mid-rolls have fired this session (for the max_per_session cap). */
    private int midrollsPlayed = 0;

    /** False until the resume position is known; the player calls
     *  {@link #primeToPosition} first so resuming doesn't instantly fire the
     *  break the viewer resumed past (or every break below the resume point). */
    private boolean primed = false;
    /**
     * Position of the previous tick; it stays -1 until primeToPosition sets it.
     */
    private long lastTickMs = -1;

    /** Break indexes already fired or passed on this session. */
    private final Set<Long> consumedBreaks = new HashSet<>();

    /** A single creative as delivered by the policy endpoint. */
    public static class AdCreative {
        public int id;
        public String name;
        public String type;
        public String mediaUrl;
        public String clickUrl;
        public long durationMs;
        public long skipAfterMs;   // -1 when skip_after_sec is negative

        /**
         * id, type and media_url are required, so a missing one throws. Duration defaults to 15 s
         * and skip to 8 s.
         */
        static AdCreative fromJson(JSONObject o) throws JSONException {
            AdCreative c = new AdCreative();
            c.id = o.getInt("id");
            c.name = o.optString("name", "");
            c.type = o.getString("type");
            c.mediaUrl = o.getString("media_url");
            c.clickUrl = o.optString("click_url", "");
            c.durationMs = o.optLong("duration_sec", 15) * 1000L;
            long skip = o.optLong("skip_after_sec", 8);
            // Any negative skip value becomes -1. For example, skip_after_sec 5 becomes 5000.
            c.skipAfterMs = skip < 0 ? -1 : skip * 1000L;
            return c;
        }
    }

    public interface PolicyCallback {
        void onPolicy(AdScheduleManager manager);
        void onUnavailable();   // request failed or the policy was unusable
    }

    private AdScheduleManager(Context context, String deviceId, String movieId) {
        // Holding the application context keeps the request queue from holding on to an Activity.
        this.appContext = context.getApplicationContext();
        this.deviceId = deviceId != null ? deviceId : "";
        this.movieId = movieId != null ? movieId : "";
    }

    /** Defaults without a server policy: 10-minute mid-rolls, cap of 100. */
    public static AdScheduleManager createDefault(Context context, String deviceId, String movieId) {
        AdScheduleManager m = new AdScheduleManager(context, deviceId, movieId);
        m.intervalMs = 10 * 60 * 1000L;
        m.maxPerSession = 100;
        m.midrollEnabled = true;
        return m;
    }

    private RequestQueue getQueue() {
        if (queue == null) queue = Const.getRequestQueue(appContext);
        return queue;
    }

    /**
     * Fetch the server playback policy (apikey/app_type + x-device-id request
     * headers). On a network error, a false status or a malformed payload,
     * {@link PolicyCallback#onUnavailable()} fires.
     */
    public static void fetch(Context context, String deviceId, String movieId, String movieType, boolean isLogin,
                             PolicyCallback callback) {
        // The callback receives this same instance, which track uses later; all share the app's one queue.
        final AdScheduleManager manager = new AdScheduleManager(context, deviceId, movieId);

        JSONObject body = new JSONObject();
        try {
            body.put("device_id", deviceId);
            body.put("movie_id", movieId);
            // Only "1" maps to series. Any other value, null included, is sent as movie.
            body.put("movie_type", "1".equals(movieType) ? "series" : "movie");
            body.put("subscribed", isLogin);
        } catch (JSONException e) {
            callback.onUnavailable();
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                Const.AD_PLAYBACK_POLICY,
                body,
                response -> {
                    try {
                        // A missing status counts as false.
                        if (!response.optBoolean("status", false)) {
                            callback.onUnavailable();
                            return;
                        }
                        JSONObject data = response.getJSONObject("data");
                        manager.sessionId = data.optString("session_id", "");

                        JSONObject campaign = data.optJSONObject("campaign");
                        if (campaign != null) {
                            manager.campaignId = campaign.optInt("id");
                            manager.campaignName = campaign.optString("name", "");
                        }

                        JSONObject pre = data.optJSONObject("preroll");
                        if (pre != null) {
                            manager.preroll = AdCreative.fromJson(pre);
                        }

                        JSONObject mid = data.optJSONObject("midroll");
                        // Without an enabled midroll block, midrollEnabled stays false and
                        // intervalMs stays 0, so no break ever fires.
                        if (mid != null && mid.optBoolean("enabled", false)) {
                            manager.intervalMs = mid.optLong("interval_sec", 600) * 1000L;
                            manager.maxPerSession = mid.optInt("max_per_session", 6);
                            manager.minDurationMs = mid.optLong("min_duration_sec", 0) * 1000L;
                            manager.endGapMs = mid.optLong("end_gap_sec", 300) * 1000L;
                            JSONArray ads = mid.optJSONArray("ads");
                            if (ads != null) {
                                for (int i = 0; i < ads.length(); i++) {
                                    // One malformed creative throws and makes the whole policy
                                    // unavailable.
                                    manager.midrollAds.add(AdCreative.fromJson(ads.getJSONObject(i)));
                                }
                            }
                            // No creatives -> never resolve a break.
                            manager.midrollEnabled = manager.intervalMs > 0 && !manager.midrollAds.isEmpty();
                        }
                        callback.onPolicy(manager);
                    } catch (JSONException e) {
                        Log.e(TAG, "Bad policy payload", e);
                        callback.onUnavailable();
                    }
                },
                error -> {
                    Log.w(TAG, "Policy fetch failed: " + error);
                    callback.onUnavailable();
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("apikey", "YOUR_API_KEY");
                headers.put("x-device-id", deviceId);
                headers.put("app_type", Const.APP_TYPE);
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // 10 s timeout with one retry.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        manager.getQueue().add(request);
    }

    public boolean hasMidrolls() {
        // The minimum-duration check applies only once both the content duration and the minimum
        // are positive.
        return midrollEnabled
                && !midrollAds.isEmpty()
                && !(contentDurationMs > 0 && minDurationMs > 0 && contentDurationMs < minDurationMs);
    }

    /** Records the content duration once it is known. */
    public void applyContentDuration(long durationMs) {
        // Zero or negative durations are ignored, so the last known value is kept.
        if (durationMs > 0) contentDurationMs = durationMs;
    }

    public long getContentDuration() {
        return contentDurationMs;
    }

    /** True when break {@code breakIndex} sits at least {@code end_gap_sec} before the content
     *  end (or before a still-unknown end, which resolves on a later tick). */
    private boolean breakAllowed(long breakIndex) {
        if (contentDurationMs <= 0) return true;
        // With interval 600000, duration 5400000 and end gap 300000, the limit is 5100000, so
        // break 8 (4800000) is the last one allowed.
        return breakIndex * intervalMs <= contentDurationMs - endGapMs;
    }

    public boolean isPrimed() {
        return primed;
    }

    /**
     * Consume every break at/below the resume position so resuming doesn't
     * fire the breaks the viewer already passed.
     */
    public void primeToPosition(long positionMs) {
        if (intervalMs > 0) {
            // The intervalMs guard also keeps this loop finite. A break exactly at the resume
            // position counts as passed: resuming at 1200000 with a 600000 interval consumes
            // breaks 1 and 2.
            for (long n = 1; n * intervalMs <= positionMs; n++) {
                consumedBreaks.add(n);
            }
        }
        lastTickMs = positionMs;
        primed = true;
    }

    /**
     * Called every player tick with the current content position. Returns true
     * when at least one unplayed break was crossed since the last tick, or when
     * a backward seek un-consumed a break.
     */
    public boolean onPlaybackTick(long positionMs) {
        // With no mid-rolls the manager never primes, and lastTickMs stays -1.
        if (!hasMidrolls() || intervalMs <= 0) return false;
        if (!primed) {
            // Position arrived before primeToPosition: prime to where we are.
            primeToPosition(positionMs);
            return false;
        }
        long previous = lastTickMs;
        lastTickMs = positionMs;
        boolean fired = false;
        // A backward jump under one second is treated as jitter. It falls through to the forward
        // path, which fires nothing for it.
        if (positionMs < previous - 1000) {
            // Seek backward: un-consume breaks the viewer rewound into.
            for (long n = (long) Math.ceil(positionMs / (double) intervalMs);
                    n * intervalMs <= previous; n++) {
                // The n > 0 check skips the break-0 slot that a rewind to 0 produces.
                if (n > 0 && consumedBreaks.remove(n)) fired = true;
            }
            // True here only means a break was released. It fires when a later forward tick
            // crosses it again.
            return fired;
        }
        if (positionMs == previous) return false;
        // Starting at the boundary at or below previous re-marks that boundary without firing. For
        // example, previous 1250000 and position 1900000 start at break 2 and fire on break 3.
        for (long n = Math.max(1, previous / intervalMs); n * intervalMs <= positionMs; n++) {
            // Several breaks crossed in one tick still yield a single true.
            if (n * intervalMs > previous
                    && !consumedBreaks.contains(n)
                    && breakAllowed(n)) {
                fired = true;
            }
            // Every crossed boundary is marked, including those inside the end gap, so they are
            // never offered later.
            consumedBreaks.add(n);
        }
        return fired;
    }

    /**
     * Returns the next mid-roll in rotation and counts it as played.
     * Returns null when there are no mid-roll creatives.
     */
    public AdCreative nextMidrollAd() {
        if (midrollAds.isEmpty()) return null;
        // Creatives rotate in list order. With three creatives, the fourth call returns the first
        // again.
        AdCreative creative = midrollAds.get(rotationIndex % midrollAds.size());
        rotationIndex++;
        midrollsPlayed++;
        return creative;
    }

    /**
     * First break boundary after the playhead that hasn't been consumed yet.
     * Returns -1 when no further break is pending (cap reached, end gap
     * reached, or none within two intervals).
     */
    public long nextPendingBreakMs(long playerAbsMs) {
        // The session cap is checked here and in peekNextMidrollAd; onPlaybackTick does not
        // consult it.
        if (!hasMidrolls() || midrollsPlayed >= maxPerSession || intervalMs <= 0) return -1;
        long n = Math.max(1, playerAbsMs / intervalMs);
        while (breakAllowed(n)) {
            long breakMs = n * intervalMs;
            if (breakMs > playerAbsMs && !consumedBreaks.contains(n)) return breakMs;
            // With an unknown content duration, breakAllowed is always true, so this bound is what
            // ends the loop.
            if (breakMs > playerAbsMs + 2 * intervalMs) return -1; // too far ahead — give up
            n++;
        }
        return -1;
    }

    /**
     * Boundary positions for the timebar cue markers: every allowed break
     * (at most 30), with a flag telling whether it has been consumed.
     */
    public Object[] getCueMarkers() {
        // A known duration is required. Without it every break would be allowed, and only the
        // limit of 30 would end the list.
        if (!hasMidrolls() || intervalMs <= 0 || contentDurationMs <= 0) return null;
        List<Long> positions = new ArrayList<>();
        List<Boolean> fired = new ArrayList<>();
        long n = 1;
        while (breakAllowed(n) && positions.size() < 30) {
            positions.add(n * intervalMs);
            fired.add(consumedBreaks.contains(n));
            n++;
        }
        if (positions.isEmpty()) return null;
        long[] posArr = new long[positions.size()];
        boolean[] firedArr = new boolean[positions.size()];
        for (int i = 0; i < posArr.length; i++) {
            posArr[i] = positions.get(i);
            firedArr[i] = fired.get(i);
        }
        // Two parallel arrays: boundary positions in ms, then whether each has been consumed.
        return new Object[]{posArr, firedArr};
    }

    /** The mid-roll the next break would show, without consuming it; null once the cap is reached. */
    public AdCreative peekNextMidrollAd() {
        if (midrollAds.isEmpty() || midrollsPlayed >= maxPerSession) return null;
        // Returns the same creative the next nextMidrollAd call would, as long as the list is
        // unchanged.
        return midrollAds.get(rotationIndex % midrollAds.size());
    }

    /** Fire-and-forget analytics event. */
    public void track(String event, AdCreative ad, String slot, long positionMs) {
        try {
            JSONObject body = new JSONObject();
            body.put("session_id", sessionId);
            // ad_id is left out when no creative is given.
            if (ad != null) body.put("ad_id", ad.id);
            body.put("campaign_id", campaignId);
            body.put("event", event);
            body.put("slot", slot);
            body.put("device_id", deviceId);
            body.put("movie_id", movieId);
            // Truncated to whole seconds, so 1999 ms is sent as 1.
            body.put("position_sec", positionMs / 1000L);

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    Const.AD_TRACK,
                    body,
                    response -> {},
                    error -> Log.w(TAG, "track failed: " + error));
            // No retries. Failures are only logged, and a JSON error drops the event without a
            // trace.
            request.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1f));
            getQueue().add(request);
        } catch (JSONException ignored) {
        }
    }
}
