/*
 * Reports viewing activity for one title to the Const.AD_ACTIVITY endpoint as JSON POSTs. attach
 * resets the sampling state, posts play_start and starts a one-second loop on the main looper.
 * Each tick compares the player's position and playing flag with the previous sample to emit seek,
 * pause/resume, heartbeat and complete events. detach stops the loop and posts exit unless
 * playback completed. Send failures are only logged, and tick exceptions are caught, so playback
 * is never interrupted.
 */
package com.quatator.app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.quatator.app.Api.Const;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suivi du visionnage. Envoie en POST (fire &amp; forget, best-effort) vers
 * Const.AD_ACTIVITY :
 *   - lecture démarrée / pause / reprise
 *   - position + durée
 *   - seek (avance/recul), heartbeat périodique, fin de lecture, sortie
 *
 * Connecté à l'ExoPlayer du lecteur ; échantillonne la position chaque seconde.
 */
public class WatchActivityTracker {

    private static final String TAG = "WatchActivityTracker";
    private static final long TICK_MS = 1000;          // échantillonnage position
    /**
     * Counts playing ticks, not wall time, so a heartbeat is sent after about 60 seconds of actual
     * playback.
     */
    private static final int HEARTBEAT_TICKS = 60;     // 1 heartbeat / 60 ticks de lecture
    /**
     * Normal playback advances about 1000 ms per tick, so a jump larger than 5000 ms between two
     * samples is treated as a seek.
     */
    private static final long SEEK_THRESHOLD_MS = 5000; // saut > 5s = seek

    private final Context appContext;
    private final String deviceId;
    private final String userId;
    private final String movieId;
    private final String episodeId;
    private final String movieTitle;
    private final String movieType;    // "movie" | "series"

    private SimpleExoPlayer player;
    private Handler handler;
    private RequestQueue queue;

    /**
     * -1 means "no sample yet". It suppresses seek detection on the first tick and makes exit fall
     * back to the live position.
     */
    private long lastPosMs = -1;
    private int playingTicks = 0;
    /**
     * Starts true, so a player that is not yet playing at the first tick produces a "pause" event.
     */
    private boolean lastPlaying = true;
    private boolean completed = false;

    public WatchActivityTracker(Context context, String deviceId, String userId,
                                String movieId, String episodeId,
                                String movieTitle, String movieType) {
        // Contexte applicatif : les envois ne doivent pas être liés au cycle d'activité.
        this.appContext = context.getApplicationContext();
        // null becomes "", so the isEmpty checks in send cannot throw.
        this.deviceId = nz(deviceId);
        this.userId = nz(userId);
        this.movieId = nz(movieId);
        this.episodeId = nz(episodeId);
        this.movieTitle = nz(movieTitle);
        // "1" maps to "series". Any other value, including null, maps to "movie".
        this.movieType = "1".equals(movieType) ? "series" : "movie";
    }

    private static String nz(String value) { return value == null ? "" : value; }

    /** Branche le player : premier POST (play_start) + boucle de tick. */
    public void attach(SimpleExoPlayer player) {
        // Stops any previous loop without posting exit for the old player.
        detach(false);
        this.player = player;
        this.lastPosMs = -1;
        this.playingTicks = 0;
        this.lastPlaying = true;
        this.completed = false;

        send("play_start", currentPos(), currentDur(), -1);

        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try { tick(); } catch (Exception e) { Log.w(TAG, "tick error", e); }
                // Reposts only while the field is non-null. detach clears it and removes pending
                // callbacks, which ends the loop.
                if (handler != null) handler.postDelayed(this, TICK_MS);
            }
        }, TICK_MS);
    }

    /** Sortie : POST exit (sauf si la lecture est terminée) puis libère. */
    public void detach() {
        detach(true);
    }

    private void detach(boolean sendExit) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (player != null) {
            if (sendExit && !completed) {
                // Prefers the last sampled position, for example 125400 ms becomes 125 s. It uses
                // the live position only if no tick has run yet.
                send("exit", lastPosMs >= 0 ? lastPosMs / 1000 : currentPos(),
                        currentDur(), -1);
            }
            player = null;
        }
    }

    private long currentPos() {
        try { return player != null ? player.getCurrentPosition() / 1000 : 0; }
        catch (Exception e) { return 0; }
    }

    private long currentDur() {
        try {
            if (player == null) return 0;
            long d = player.getDuration();
            // C.TIME_UNSET : durée inconnue
            return d == C.TIME_UNSET ? 0 : d / 1000;
        } catch (Exception e) { return 0; }
    }

    private void tick() {
        if (player == null) return;
        long posMs = player.getCurrentPosition();
        boolean playing = player.isPlaying();

        // Seek : écart important par rapport au tick précédent.
        if (lastPosMs >= 0 && Math.abs(posMs - lastPosMs) > SEEK_THRESHOLD_MS) {
            send("seek", posMs / 1000, currentDur(), lastPosMs / 1000);
        }

        // Pause / reprise (transition d'état).
        if (playing != lastPlaying) {
            send(playing ? "resume" : "pause", posMs / 1000, currentDur(), -1);
            lastPlaying = playing;
        }

        // Heartbeat périodique pendant la lecture.
        if (playing) {
            // The counter is not reset on pause, so playing time accumulates across pauses toward
            // the next heartbeat.
            playingTicks++;
            if (playingTicks >= HEARTBEAT_TICKS) {
                playingTicks = 0;
                send("heartbeat", posMs / 1000, currentDur(), -1);
            }
        }

        // Fin de lecture.
        if (!completed && player.getPlaybackState() == Player.STATE_ENDED) {
            completed = true;
            send("complete", posMs / 1000, currentDur(), -1);
        }

        // Updated after all checks, so the seek test always compares against the previous tick's
        // sample.
        lastPosMs = posMs;
    }

    private void send(String event, long posSec, long durSec, long seekFromSec) {
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", deviceId);
            // Empty optional identifiers are omitted rather than sent as "".
            if (!userId.isEmpty()) body.put("user_id", userId);
            body.put("movie_id", movieId);
            if (!episodeId.isEmpty()) body.put("episode_id", episodeId);
            body.put("movie_title", movieTitle);
            body.put("movie_type", movieType);
            body.put("event", event);
            body.put("position_sec", posSec);
            // An unknown duration (0) and the -1 "no seek" marker are left out of the body.
            if (durSec > 0) body.put("duration_sec", durSec);
            if (seekFromSec >= 0) body.put("seek_from_sec", seekFromSec);

            // The queue is fetched lazily on the first send and reused afterwards.
            if (queue == null) queue = Const.getRequestQueue(appContext);
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST, Const.AD_ACTIVITY, body,
                    response -> { /* best-effort, pas d'UI */ },
                    error -> Log.w(TAG, "activity send failed: " + error));
            // Best-effort : pas de retry.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    8000, 0, 1f));
            queue.add(request);
        } catch (JSONException e) {
            // Silencieux : l'observation ne doit jamais impacter la lecture.
        }
    }
}
