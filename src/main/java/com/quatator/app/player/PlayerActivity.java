/*
 * onCreate reads the intent, builds the content player and prepares it paused. It then starts
 * playback at once (for trailers, or when no ad schedule can be fetched) or waits for
 * AdScheduleManager's policy and plays its pre-roll first. startContent begins playback, announces
 * it and starts a one-second tick that feeds the duration and cue markers to the ad manager and
 * breaks in with mid-roll ads. showScheduledAd pauses the content behind an overlay, and endAd
 * resumes it or starts it for the first time. An episode pick ends the current session and
 * replaces the media in the same player; onDestroy ends the last session. The flags adShowing,
 * contentStarted and released coordinate these paths.
 */
package com.quatator.app.player;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.quatator.app.Api.Const;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.Api.TokenCreatPlayer;
import com.quatator.app.Api.WebService;
import com.quatator.app.ApiResponse.ContinueWatchResponse;
import com.quatator.app.R;
import com.quatator.app.model.PosterMain;
import com.quatator.app.utils.DeviceUtils;
import com.quatator.app.utils.PrefManager;
import com.quatator.app.utils.SocketManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Plays the intent's URI (a signed stream, a trailer, or a downloaded file's content:// URI) with
 * the server's ads around it, and reports the watching: the tracker's events, the socket's
 * play_movie/close_player and, for a logged-in user, the continue-watch position.
 */
public class PlayerActivity extends AppCompatActivity implements EpisodeAdapters.OnClick {

    private static final String TAG = "PlayerActivity";
    /**
     * Period of the content tick, which is also how often the ad schedule is checked.
     */
    private static final long TICK_MS = 1000;

    private PlayerView playerView;
    private PlayerView adPlayerView;
    private View adContainer;
    private ImageView adImage;
    private Button adSkip;
    private TextView titleView;

    private SimpleExoPlayer player;
    private SimpleExoPlayer adPlayer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the ad timers, so endAd can clear all of them without stopping the content tick
     * on the other handler.
     */
    private final Handler adHandler = new Handler(Looper.getMainLooper());

    private PrefManager prefs;
    private SocketManager socket;
    private AdScheduleManager adManager;
    private WatchActivityTracker tracker;

    private String deviceId;
    private String movieId;
    private String movieType;
    private String movieName;
    private String showName;
    private String episodeId;
    private String subDomain;
    private String thumbPath;
    private String posterPath;
    private ArrayList<PosterMain.PosterVideo> videoList;
    /**
     * Index in videoList of the episode now playing; it is also saved as episode_index.
     */
    private int position;
    /**
     * Start offset parsed from "seek_to"; it is also passed to the ad manager's primeToPosition.
     */
    private long resumeMs;
    /**
     * Last position the tick saw, used to tell forward play from a backward seek.
     */
    private long lastTickMs;
    private boolean isTrailer;
    /**
     * True once startContent has run. endAd uses it to choose between resuming and a first start,
     * and endSession uses it to skip when nothing was watched.
     */
    private boolean contentStarted;
    /**
     * True while an ad overlay is up: the tick skips its ad checks and onResume leaves the content
     * paused.
     */
    private boolean adShowing;
    /**
     * Set first in onDestroy, so async callbacks that arrive after the screen is gone do nothing.
     */
    private boolean released;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        playerView = findViewById(R.id.player_view);
        adPlayerView = findViewById(R.id.ad_player_view);
        adContainer = findViewById(R.id.ad_container);
        adImage = findViewById(R.id.ad_image);
        adSkip = findViewById(R.id.ad_skip);
        titleView = findViewById(R.id.player_title);
        findViewById(R.id.player_back).setOnClickListener(v -> finish());

        prefs = new PrefManager(this);
        socket = SocketManager.getInstance(this);
        deviceId = DeviceUtils.getDeviceId(this);

        Intent intent = getIntent();
        // Trailers skip the ad-policy fetch and all watch reporting.
        isTrailer = "watchtrailer".equals(intent.getStringExtra("Screen"));
        movieId = intent.getStringExtra("movie_id");
        movieType = intent.getStringExtra("movie_type");
        movieName = intent.getStringExtra("movie_name");
        showName = intent.getStringExtra("episod_name");
        subDomain = intent.getStringExtra("SubDomain");
        thumbPath = intent.getStringExtra("movie_thumb_wifu_url");
        posterPath = intent.getStringExtra("movie_poster_wifu_url");
        videoList = intent.getParcelableArrayListExtra("video_list");
        position = intent.getIntExtra("position", 0);
        // ContinueWatchAdapter puts the episode id as an Integer, DownloadsFragment as a String.
        Object episode = intent.getExtras() != null ? intent.getExtras().get("episode_id") : null;
        episodeId = episode != null ? String.valueOf(episode) : null;
        // With no episode extra, takes the id of the episode at position, but only when that index
        // is valid.
        if (episodeId == null && videoList != null && position >= 0 && position < videoList.size()) {
            episodeId = String.valueOf(videoList.get(position).getId());
        }
        // Example: "01:02:03" gives 3723000 ms.
        resumeMs = parseTimeToMillis(intent.getStringExtra("seek_to"));
        titleView.setText(movieName);

        // Movie type "1" is a series; the episode strip and its toggle appear only then, and only
        // with a list.
        if ("1".equals(movieType) && videoList != null) {
            RecyclerView episodes = findViewById(R.id.episode_list);
            episodes.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            episodes.setAdapter(new EpisodeAdapters(this, videoList, intent.getStringExtra("movie_thumb"), this));
            episodes.scrollToPosition(position);
            View toggle = findViewById(R.id.player_episodes);
            toggle.setVisibility(View.VISIBLE);
            toggle.setOnClickListener(v -> episodes.setVisibility(
                    episodes.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        }

        // DefaultDataSource reads http(s) and the downloads' content:// URI alike.
        player = new SimpleExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        new DefaultDataSourceFactory(this, Util.getUserAgent(this, "SpecialEffect"))))
                .build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.w(TAG, "content error", error);
                Toast.makeText(PlayerActivity.this, R.string.player_error, Toast.LENGTH_SHORT).show();
            }
        });
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(intent.getData()));
        // Seeking before prepare makes buffering start at the resume point.
        if (resumeMs > 0) player.seekTo(resumeMs);
        // Buffers behind the pre-roll; playback starts in startContent.
        player.prepare();

        if (isTrailer) {
            // Trailers get the default schedule too, because startContent and the tick call
            // adManager without null checks.
            adManager = AdScheduleManager.createDefault(this, deviceId, movieId);
            startContent();
            return;
        }
        // The stored subscription status counts as subscribed only when it equals "true", in any
        // case.
        boolean subscribed = "true".equalsIgnoreCase(prefs.getSubscriptionStatus());
        AdScheduleManager.fetch(this, deviceId, movieId, movieType, subscribed, new AdScheduleManager.PolicyCallback() {
            @Override
            public void onPolicy(AdScheduleManager manager) {
                // The policy can arrive after the screen has closed.
                if (released) return;
                adManager = manager;
                if (manager.preroll != null) {
                    // The pre-roll is shown at position 0. contentStarted is still false, so endAd
                    // calls startContent when the ad finishes.
                    showScheduledAd(manager.preroll, "preroll", 0);
                } else {
                    startContent();
                }
            }

            @Override
            public void onUnavailable() {
                if (released) return;
                adManager = AdScheduleManager.createDefault(PlayerActivity.this, deviceId, movieId);
                startContent();
            }
        });
    }

    private void startContent() {
        contentStarted = true;
        adManager.primeToPosition(resumeMs);
        lastTickMs = resumeMs;
        player.setPlayWhenReady(true);
        // Trailers are neither announced to the socket nor tracked.
        if (!isTrailer) announcePlay();
        // Posted only here; the tick reposts itself until onDestroy clears the handler.
        handler.postDelayed(tick, TICK_MS);
    }

    /** The socket's server-load accounting and the watch tracker, for the content now playing. */
    private void announcePlay() {
        socket.resetClosePlayerFlag();
        boolean series = "1".equals(movieType);
        // For a series with a show name, the show name is sent in place of the title, and
        // movieName is still sent as the last argument.
        socket.emitPlayMovie(subDomain, movieType, movieId, series && showName != null ? showName : movieName,
                thumbPath, posterPath, episodeId, movieName);
        // A new tracker for each announced content; endSession detaches the previous one first.
        tracker = new WatchActivityTracker(this, deviceId, prefs.getString("userid"), movieId, episodeId,
                movieName, movieType);
        tracker.attach(player);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!adShowing) {
                long duration = player.getDuration();
                // The duration stays unknown until the media is prepared, so it is passed on every
                // tick.
                if (duration != C.TIME_UNSET) adManager.applyContentDuration(duration);
                Object[] cues = adManager.getCueMarkers();
                // The array holds the marker positions and their played flags, in the two types
                // cast here.
                if (cues != null) playerView.setExtraAdGroupMarkers((long[]) cues[0], (boolean[]) cues[1]);
                long pos = player.getCurrentPosition();
                // A backward seek also returns true (it re-arms a break); only a forward tick plays one.
                if (adManager.onPlaybackTick(pos) && pos > lastTickMs && adManager.peekNextMidrollAd() != null) {
                    showScheduledAd(adManager.nextMidrollAd(), "midroll", pos);
                }
                // Updated even when no ad plays, so each tick compares against the one before it.
                lastTickMs = pos;
            }
            // Reposted while an ad shows as well; only the checks are skipped then.
            handler.postDelayed(this, TICK_MS);
        }
    };

    void showScheduledAd(AdScheduleManager.AdCreative creative, String slot, long positionMs) {
        // Set before pausing, so the next tick already skips its ad checks.
        adShowing = true;
        player.setPlayWhenReady(false);
        adContainer.setVisibility(View.VISIBLE);
        // The whole overlay is the click target of the ad.
        adContainer.setOnClickListener(new ScheduledAdClickListener(this, creative, slot, positionMs));
        if ("video".equalsIgnoreCase(creative.type)) {
            adImage.setVisibility(View.GONE);
            adPlayerView.setVisibility(View.VISIBLE);
            // A new ad player for each video ad; endAd releases it through releaseAdPlayer.
            adPlayer = new SimpleExoPlayer.Builder(this).build();
            adPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // A natural end reports "complete"; endAd's guard turns the later duration
                    // timer into a no-op.
                    if (state == Player.STATE_ENDED) endAd(creative, slot, positionMs, "complete");
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // The ad keeps its slot until its duration runs out.
                    adManager.track("error", creative, slot, positionMs);
                }
            });
            adPlayerView.setPlayer(adPlayer);
            adPlayer.setMediaItem(MediaItem.fromUri(creative.mediaUrl));
            adPlayer.prepare();
            adPlayer.play();
        } else {
            adPlayerView.setVisibility(View.GONE);
            adImage.setVisibility(View.VISIBLE);
            Glide.with(this).load(creative.mediaUrl).into(adImage);
        }
        // Counted once for each ad shown, image or video.
        adManager.track("impression", creative, slot, positionMs);

        // A negative skipAfterMs means the ad cannot be skipped. Example: 5000 shows a disabled
        // button reading "skip in 5", enabled after 5 s.
        if (creative.skipAfterMs >= 0) {
            adSkip.setVisibility(View.VISIBLE);
            adSkip.setEnabled(false);
            adSkip.setText(getString(R.string.ad_skip_in, creative.skipAfterMs / 1000));
            adSkip.setOnClickListener(v -> endAd(creative, slot, positionMs, "skip"));
            adHandler.postDelayed(() -> {
                adSkip.setEnabled(true);
                adSkip.setText(R.string.ad_skip);
            }, creative.skipAfterMs);
        } else {
            adSkip.setVisibility(View.GONE);
        }
        // Ends the ad after durationMs at the latest, whatever the ad player does, for example
        // when its media fails to load.
        adHandler.postDelayed(() -> endAd(creative, slot, positionMs, "complete"), creative.durationMs);
    }

    /** The ad view's click (ScheduledAdClickListener): counts it and opens the advertiser's link. */
    public void onScheduledAdClick(
            AdScheduleManager.AdCreative creative, String slot, long positionMs, View v) {
        // The click is counted even when there is no link to open.
        adManager.track("click", creative, slot, positionMs);
        if (creative.clickUrl != null && !creative.clickUrl.isEmpty()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(creative.clickUrl)));
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no app opens " + creative.clickUrl);
            }
        }
    }

    private void endAd(AdScheduleManager.AdCreative creative, String slot, long positionMs, String event) {
        // Playback end, the skip button and the duration timer can all call this; only the first
        // call acts.
        if (!adShowing) return;
        adShowing = false;
        // Cancels this ad's pending skip-enable and duration timers.
        adHandler.removeCallbacksAndMessages(null);
        adManager.track(event, creative, slot, positionMs);
        releaseAdPlayer();
        adContainer.setVisibility(View.GONE);
        adContainer.setOnClickListener(null);
        if (contentStarted) {
            player.setPlayWhenReady(true);
        } else {
            // A pre-roll ends by starting the content for the first time.
            startContent();
        }
    }

    private void releaseAdPlayer() {
        if (adPlayer != null) {
            adPlayerView.setPlayer(null);
            adPlayer.release();
            adPlayer = null;
        }
    }

    /** An episode from video_list: its link is signed like the detail screens' and played here. */
    @Override
    public void onEpisodeClick(int index) {
        // Out-of-range picks are ignored.
        if (index < 0 || index >= videoList.size()) return;
        PosterMain.PosterVideo video = videoList.get(index);
        String link = video.getLink_1();
        String sub = "";
        // Subscribers choose from links_3 and others from links; link_1 is used only when that
        // list is null or empty.
        List<PosterMain.PosterVideo.Link> links = "true".equalsIgnoreCase(prefs.getSubscriptionStatus())
                ? video.getLinks_3() : video.getLinks();
        if (links != null && !links.isEmpty()) {
            // The least loaded server of the last get_server_status, else a random one.
            PosterMain.PosterVideo.Link chosen = links.get(new Random().nextInt(links.size()));
            try {
                JSONObject loads = new JSONObject(prefs.getString("ObjectServer"));
                int least = Integer.MAX_VALUE;
                for (PosterMain.PosterVideo.Link l : links) {
                    int load = loads.optInt(l.getSubdomain(), Integer.MAX_VALUE);
                    if (load < least) {
                        least = load;
                        chosen = l;
                    }
                }
            } catch (JSONException ignored) {
            }
            link = chosen.getLink();
            sub = chosen.getSubdomain();
        }
        if (link == null || link.isEmpty()) {
            Toast.makeText(this, R.string.player_no_link, Toast.LENGTH_SHORT).show();
            return;
        }
        // An effectively final copy, so the lambda can use it.
        String server = sub;
        // The signed URL arrives in the callback; until then the current episode keeps playing.
        new WebService(this, link, TokenCreatPlayer.ENDPOINT, url -> {
            if (released) return;
            // Runs before the fields change, so the position saved is the one of the old episode.
            endSession();
            position = index;
            episodeId = String.valueOf(video.getId());
            movieName = video.getTitle();
            subDomain = server;
            titleView.setText(movieName);
            // The new media starts at 0, so the tick's forward check starts again from there.
            lastTickMs = 0;
            player.setMediaItem(MediaItem.fromUri(url));
            player.prepare();
            player.setPlayWhenReady(true);
            announcePlay();
        }).POST();
    }

    /** Ends the watching of the content now playing: position saved, tracker off, server told. */
    private void endSession() {
        // Nothing is reported for trailers, or before the content has started.
        if (!contentStarted || isTrailer) return;
        saveContinueWatch();
        if (tracker != null) {
            tracker.detach();
            tracker = null;
        }
        socket.emitClosePlayer();
    }

    /** Stores the position in the shape of a ContinueWatchRecord, for the home screen's strip. */
    private void saveContinueWatch() {
        // Only saved when the logged status is exactly "TRUE".
        if (!"TRUE".equals(prefs.getLoggedStatus())) return;
        String body;
        try {
            JSONObject json = new JSONObject();
            // movieId and movieType must parse as integers; a null or non-numeric id throws
            // NumberFormatException, which is caught below.
            json.put("movie_id", Integer.parseInt(movieId));
            json.put("movie_type", Integer.parseInt(movieType));
            // Example: 3723000 ms is stored as "01:02:03", the same form parseTimeToMillis reads
            // back from seek_to.
            json.put("watching_time", formatTime(player.getCurrentPosition()));
            json.put("device_id", deviceId);
            if ("1".equals(movieType) && episodeId != null) {
                json.put("episode_id", Integer.parseInt(episodeId));
                if (videoList != null) {
                    json.put("episode_index", position);
                    // episode_number is the index counted from 1.
                    json.put("episode_number", position + 1);
                }
            }
            body = json.toString();
        } catch (NumberFormatException | JSONException e) {
            // A download without its record has no title id to store.
            Log.w(TAG, "continue-watch not saved: " + e);
            return;
        }
        // Sent without waiting; the reply is only logged.
        ServiceGenerator.getApi().createContinueWatch(body, Const.getHeadersWithToken(this))
                .enqueue(new Callback<ContinueWatchResponse>() {
                    @Override
                    public void onResponse(Call<ContinueWatchResponse> call, Response<ContinueWatchResponse> response) {
                        if (response.body() == null || !response.body().isStatus()) {
                            Log.w(TAG, "continue-watch refused: " + response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<ContinueWatchResponse> call, Throwable t) {
                        Log.w(TAG, "continue-watch failed", t);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adPlayer != null) adPlayer.play();
        // The content resumes only if it has started and no ad is covering it; the ad player is
        // resumed separately above.
        if (contentStarted && !adShowing) player.setPlayWhenReady(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adPlayer != null) adPlayer.pause();
        // Both players pause, so nothing plays while the screen is hidden.
        player.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        // Set first, so callbacks still in flight see the screen as gone.
        released = true;
        // Runs before the player is released, because saving the position reads it.
        endSession();
        handler.removeCallbacksAndMessages(null);
        adHandler.removeCallbacksAndMessages(null);
        releaseAdPlayer();
        playerView.setPlayer(null);
        player.release();
        super.onDestroy();
    }

    /** "H:M:S", "M:S" or "S" to milliseconds; anything else, or none, is 0. */
    private static long parseTimeToMillis(String time) {
        if (time == null || time.isEmpty()) return 0;
        long seconds = 0;
        try {
            // The split limit of 3 leaves any extra colons in the last part, which then fails to
            // parse. Example: "2:30" gives 150 s, while "1:2:3:4" splits into "1", "2", "3:4" and
            // returns 0.
            for (String part : time.split(":", 3)) {
                seconds = seconds * 60 + Long.parseLong(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds * 1000;
    }

    private static String formatTime(long ms) {
        // Negative times print as zero, and hours have no upper limit.
        long s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
