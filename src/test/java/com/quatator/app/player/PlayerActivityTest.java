/*
 * Starts PlayerActivity with the extras its calling screens put in the intent, and checks what it
 * plays and what it reports to the stub: stream token requests, watch activity events, the ad
 * policy and ad tracking, socket events and continue-watch records. setUp resets the socket
 * manager, starts a reset stub and connects the socket before any test runs. Every activity made
 * through start() is kept in started and torn down in tearDown, which then settles 500 ms so exit
 * requests reach the stub before the next reset. Titles come from the stub through the app's API
 * client, and links are signed by WebService before the intent is built.
 */
package com.quatator.app.player;

import static com.quatator.app.AppTestSupport.advance;
import static com.quatator.app.AppTestSupport.play;
import static com.quatator.app.AppTestSupport.settle;
import static com.quatator.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonObject;
import com.quatator.app.Api.Const;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.Api.TokenCreatPlayer;
import com.quatator.app.Api.WebService;
import com.quatator.app.ApiResponse.ContinueWatchListResponse;
import com.quatator.app.AppTestSupport;
import com.quatator.app.R;
import com.quatator.app.model.PosterMain;
import com.quatator.app.utils.PrefManager;
import com.quatator.app.utils.SocketManager;
import com.quatator.stub.StubServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** PlayerActivity started with the intents its callers build, against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * This is the request log's entry for storing a continue-watch record, method plus path, in
     * the form requests() lists it.
     */
    private static final String CONTINUE_WATCH_CREATE = "POST /api/movies/continue-watch/create";

    private StubServer stub;
    private Application app;
    private PrefManager prefs;
    /**
     * Holds the controllers made by start(), which tearDown destroys; tests that build their own
     * controller tear it down themselves.
     */
    private final List<ActivityController<PlayerActivity>> started = new ArrayList<>();

    @Before
    public void setUp() {
        AppTestSupport.resetSocketManager();
        stub = StubServer.start();
        stub.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = new PrefManager(app);
        // The socket is up long before anything plays (SplashActivity connects it).
        SocketManager.getInstance(app).connect();
        // The socket tests check play_movie and close_player, so the connection must be up before
        // the player starts.
        waitFor("socket", 10000, () -> SocketManager.getInstance(app).isConnected());
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy run in that order, the same path by which a user's exit sends
        // its reports.
        for (ActivityController<PlayerActivity> c : started) c.pause().stop().destroy();
        // What the exit sends lands on the stub before the next test resets it.
        settle(500);
    }

    @Test
    public void continueWatchPlaysTheSignedUrlFromItsPosition() throws IOException {
        PosterMain movie = detail(1);
        String link = movie.getVideos().get(0).getLinks().get(0).getLink();
        // ContinueWatchAdapter: WebService with "yui27vg12", the record's time as seek_to.
        Intent intent = intent("watchmovie", sign(link, "yui27vg12"), movie, "0");
        intent.putExtra("seek_to", "00:05:00");
        intent.putExtra("SubDomain", "localhost");
        PlayerActivity player = start(intent);

        // The first token request is the one WebService made while signing, under the endpoint key
        // passed to sign.
        StubServer.TokenRequest token = stub.streamTokenRequests().get(0);
        assertEquals("yui27vg12", token.endpoint());
        // The URL played is the link with the token as its only query parameter.
        assertEquals(link + "?token=" + token.token(), playing(player));
        // A seek_to of 00:05:00 is 5 minutes, so playback starts at 300000 ms.
        assertEquals(300_000, player(player).getCurrentPosition());
    }

    @Test
    public void aResumedMoviePlaysOnWithAHeartbeatToItsEnd() throws IOException {
        // markSubscribed and the subscription_status preference both mark the user as paid, so no
        // ad holds playback back.
        stub.markSubscribed(logIn());
        prefs.setString("subscription_status", "true");
        PosterMain movie = detail(1);
        Intent intent = intent("watchmovie", sign(movie.getVideos().get(0).getLinks().get(0).getLink(), "yui27vg12"), movie, "0");
        intent.putExtra("seek_to", "00:15:00");
        intent.putExtra("SubDomain", "s1");
        PlayerActivity player = start(intent);

        play(player(player), 3000);
        // 00:15:00 is 900000 ms, so 3000 ms of play should give 903000; the wait accepts 902000 to
        // allow for lag.
        waitFor("the position to run on", 5000, () -> player(player).getCurrentPosition() >= 902_000);
        play(player(player), 60_000);
        waitFor("heartbeat", 10000, () -> !events("heartbeat").isEmpty());
        // About 63 s after a start at 900 s is roughly 963 s, so requiring at least 955 leaves
        // some slack.
        assertTrue(events("heartbeat").get(0).get("position_sec").getAsLong() >= 955);
        play(player(player), 40_000);
        // 40 s more runs past the media's end; the complete event then carries position_sec 1000.
        waitFor("the end", 5000, () -> player(player).getPlaybackState() == Player.STATE_ENDED);
        waitFor("complete", 10000, () -> !events("complete").isEmpty());
        assertEquals(1000, events("complete").get(0).get("position_sec").getAsLong());
    }

    @Test
    public void preRollShowsItsClickIsTrackedAndItSkipsAfterSkipAfter() throws IOException {
        PlayerActivity player = start(movieOnline(detail(1)));
        View ad = player.findViewById(R.id.ad_container);
        waitFor("pre-roll", 10000, () -> ad.getVisibility() == View.VISIBLE);
        View skip = player.findViewById(R.id.ad_skip);
        assertFalse(skip.isEnabled());
        // The pre-roll comes before content, so the skip button is disabled and the player is held
        // paused.
        assertFalse(player(player).getPlayWhenReady());

        ad.performClick();
        waitFor("click tracked", 10000, () -> tracked("click", "preroll"));
        // Clicking the ad tracks a preroll click and opens the ad's click-through address in
        // another activity.
        assertEquals("https://ads.example/welcome", shadowOf(player).getNextStartedActivity().getDataString());

        // 5000 ms of looper time meets the ad's skip-after, which enables the skip button.
        advance(5000);
        assertTrue(skip.isEnabled());
        skip.performClick();
        assertEquals(View.GONE, ad.getVisibility());
        // Skipping hides the ad and resumes content playback.
        assertTrue(player(player).getPlayWhenReady());
        waitFor("impression and skip tracked", 10000, () -> tracked("impression", "preroll") && tracked("skip", "preroll"));
    }

    @Test
    public void contentStartReachesWatchActivityAndTheSocket() throws IOException {
        int user = logIn();
        // Row 1 of season 11 is its second episode, whose id is 1102.
        PlayerActivity player = start(seasonRow(detail(11), 1));
        skipPreroll(player);

        waitFor("play_start", 10000, () -> !events("play_start").isEmpty());
        JsonObject start = events("play_start").get(0);
        assertEquals(String.valueOf(user), start.get("user_id").getAsString());
        assertEquals("1102", start.get("episode_id").getAsString());
        assertEquals("series", start.get("movie_type").getAsString());

        waitFor("play_movie", 10000, () -> !stub.socketEvents("play_movie").isEmpty());
        JsonObject play = stub.socketEvents("play_movie").get(0).data().getAsJsonObject();
        // The socket's ip field carries the link's subdomain, s1 here.
        assertEquals("s1", play.get("ip").getAsString());
        assertEquals("11", play.get("movie_id").getAsString());
        assertEquals("1102", play.get("episode").getAsString());
    }

    @Test
    public void exitStoresContinueWatchForTheHomeStripAndClosesThePlayer() throws IOException {
        int user = logIn();
        PosterMain season = detail(11);
        // Index 2 is the third episode of season 11.
        PosterMain.PosterVideo episode = season.getVideos().get(2);
        // ContinueWatchAdapter on a series record: an Integer episode_id, its position, the list.
        Intent intent = intent("watchmovie", sign(episode.getLink_1(), "yui27vg12"), season, "1");
        intent.putExtra("seek_to", "00:12:34");
        intent.putExtra("SubDomain", "localhost");
        intent.putExtra("episode_id", episode.getId());
        // position is the episode's index in video_list and comes back as the record's episode
        // index.
        intent.putExtra("position", 2);
        intent.putParcelableArrayListExtra("video_list", season.getVideos());
        // This controller is built here rather than through start() because the test destroys it
        // itself halfway through.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        skipPreroll(controller.get());
        waitFor("play_movie", 10000, () -> !stub.socketEvents("play_movie").isEmpty());
        play(player(controller.get()), 5000);
        controller.pause();
        settle(500);
        // Pausing and then settling freezes the position that the exit will store, in whole
        // seconds.
        long reached = player(controller.get()).getCurrentPosition() / 1000;
        // 00:12:34 is 754 s, and 5 s of play should add at least 4 s after lag.
        assertTrue(reached >= 754 + 4);

        // Stopping and destroying sends the continue-watch record to the API and close_player to
        // the socket.
        controller.stop().destroy();
        waitFor("continue-watch", 10000, () -> stub.requests().contains(CONTINUE_WATCH_CREATE));
        waitFor("close_player", 10000, () -> !stub.socketEvents("close_player").isEmpty());

        // The list is read back through the app's API client, newest first by id, the way the home
        // strip reads it.
        ContinueWatchListResponse.ContinueWatchRecord record = ServiceGenerator.getApi()
                .getContinueWatchList("{\"sortColumn\":\"id\",\"sortOrder\":\"DESC\"}", Const.getHeadersWithToken(app))
                .execute().body().getData().getRecords().get(0);
        assertEquals(11, record.getId());
        assertEquals(1, record.getMovieType());
        // The stored time is the reached seconds written as 00:MM:SS; for example, 758 s gives
        // 00:12:38. The format here only holds for positions under an hour.
        assertEquals(String.format("00:%02d:%02d", reached / 60, reached % 60), record.getWatchingTime());
        assertEquals((int) episode.getId(), record.getEpisodeId());
        assertEquals(2, record.getEpisodeIndex());
        // Exactly one record for the user, so the exit stored it only once.
        assertEquals(1, stub.continueWatch(user).size());
    }

    @Test
    public void episodePickPlaysThatEpisodeOnTheLeastLoadedServer() throws IOException {
        logIn();
        // Server s2 has a load of 0 against s1's 3, so the episode that is picked is played from
        // s2.
        prefs.setString("ObjectServer", "{\"s1\":3,\"s2\":0}");
        PosterMain season = detail(11);
        PlayerActivity player = start(seasonRow(season, 0));
        skipPreroll(player);
        waitFor("play_movie", 10000, () -> !stub.socketEvents("play_movie").isEmpty());

        player.findViewById(R.id.player_episodes).performClick();
        RecyclerView list = player.findViewById(R.id.episode_list);
        advance(100);
        // 100 ms of looper time lays out the episode list so that the holder at position 1 exists.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        PosterMain.PosterVideo episode = season.getVideos().get(1);
        // Index 1 of the episode's links is the one the least loaded server serves.
        String link = episode.getLinks().get(1).getLink();
        waitFor("episode playing", 10000, () -> playing(player).startsWith(link));
        // The newest token request is the one made for the picked episode, under
        // TokenCreatPlayer's endpoint.
        StubServer.TokenRequest token = stub.streamTokenRequests().get(stub.streamTokenRequests().size() - 1);
        assertEquals(TokenCreatPlayer.ENDPOINT, token.endpoint());
        assertEquals(link + "?token=" + token.token(), playing(player));
        assertEquals(episode.getTitle(), ((TextView) player.findViewById(R.id.player_title)).getText().toString());

        waitFor("play_movie of the episode", 10000, () -> stub.socketEvents("play_movie").size() == 2);
        JsonObject play = stub.socketEvents("play_movie").get(1).data().getAsJsonObject();
        assertEquals(String.valueOf(episode.getId()), play.get("episode").getAsString());
        assertEquals("s2", play.get("ip").getAsString());
        // One close_player, for the first episode, is sent before the second play_movie for the
        // picked episode on s2.
        assertEquals(1, stub.socketEvents("close_player").size());
        // Switching episodes also stores the first episode's continue-watch and sends a new
        // play_start for the picked one.
        waitFor("continue-watch of the first episode", 10000, () -> stub.requests().contains(CONTINUE_WATCH_CREATE));
        waitFor("play_start of the episode", 10000,
                () -> events("play_start").stream().anyMatch(e -> e.get("episode_id").getAsString().equals(String.valueOf(episode.getId()))));
    }

    @Test
    public void scrubbingPastABreakShowsTheMidRollAndScrubbingBackShowsNone() throws IOException {
        PlayerActivity player = start(movieOnline(detail(1)));
        skipPreroll(player);
        View ad = player.findViewById(R.id.ad_container);

        // 601000 ms lies past the break, so the seek shows the mid-roll and pauses content.
        player(player).seekTo(601_000);
        advance(1000);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertFalse(player(player).getPlayWhenReady());
        waitFor("mid-roll impression", 10000, () -> tracked("impression", "midroll"));
        advance(10_000);
        // 10 s later the mid-roll has ended and is hidden.
        assertEquals(View.GONE, ad.getVisibility());

        // At 1 s, before the break, no ad shows.
        player(player).seekTo(1_000);
        advance(1000);
        assertEquals(View.GONE, ad.getVisibility());
        // The rewind re-armed the break: crossing it again plays it again.
        player(player).seekTo(602_000);
        advance(1000);
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    @Test
    public void aPaidUsersContentStartsWithoutAds() throws IOException {
        stub.markSubscribed(logIn());
        prefs.setString("subscription_status", "true");
        PlayerActivity player = start(movieOnline(detail(1)));

        waitFor("play_start", 10000, () -> !events("play_start").isEmpty());
        // The first ad policy request says subscribed, so the ad stays hidden and content plays at
        // once.
        assertTrue(stub.adPolicyRequests().get(0).get("subscribed").getAsBoolean());
        assertEquals(View.GONE, player.findViewById(R.id.ad_container).getVisibility());
        assertTrue(player(player).getPlayWhenReady());
    }

    @Test
    public void aTrailerPlaysAsItIsWithoutAdsOrReports() throws IOException {
        logIn();
        PosterMain movie = detail(1);
        // MovieDetailsActivity's trailer row: the raw trailer URL, no WebService.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                intent("watchtrailer", movie.getMovie_trailer(), movie, "0")).setup();
        // The trailer URL plays unsigned, and no pre-roll holds it back.
        assertEquals(movie.getMovie_trailer(), playing(controller.get()));
        assertTrue(player(controller.get()).getPlayWhenReady());
        advance(2000);
        controller.pause().stop().destroy();
        settle(500);

        // A trailer reports nothing, so each of the stub's logs stays empty even after the exit.
        assertTrue(stub.adPolicyRequests().isEmpty());
        assertTrue(stub.watchActivity().isEmpty());
        assertTrue(stub.socketEvents("play_movie").isEmpty() && stub.socketEvents("close_player").isEmpty());
        assertFalse(stub.requests().contains(CONTINUE_WATCH_CREATE));
    }

    @Test
    public void aDownloadPlaysItsContentUriAsItIs() {
        // DownloadsFragment: the FileProvider URI of the file and the downloaded record's extras.
        String file = "content://com.quatator.app.provider/downloads/iron-harbor.mp4";
        Intent intent = new Intent(app, PlayerActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.parse(file));
        intent.putExtra("Screen", "downloadwatch");
        intent.putExtra("is_downloaded", true);
        intent.putExtra("SubDomain", "download");
        intent.putExtra("movie_type", "0");
        intent.putExtra("movie_name", "Iron Harbor");
        intent.putExtra("movie_id", "1");
        PlayerActivity player = start(intent);

        // The content URI plays exactly as given, and no token is requested for it.
        assertEquals(file, playing(player));
        skipPreroll(player);
        waitFor("play_movie", 10000, () -> !stub.socketEvents("play_movie").isEmpty());
        // The SubDomain extra "download" reaches the socket as the ip.
        assertEquals("download", stub.socketEvents("play_movie").get(0).data().getAsJsonObject().get("ip").getAsString());
        assertTrue(stub.streamTokenRequests().isEmpty());
    }

    @Test
    public void aLinkWithAQueryTakesTheTokenAsOneMoreParameter() {
        String link = "http://localhost:8088/media/1.mp4?quality=hd";
        String signed = TokenCreatPlayer.buildUrlWithToken(link, TokenCreatPlayer.ENDPOINT, app);
        // The link already has a query, so quality=hd stays and the token is added after it with &
        // instead of ?.
        assertEquals(link + "&token=" + stub.streamTokenRequests().get(0).token(), signed);
    }

    // ------------------------------------------------------------------ the callers' intents

    private Intent intent(String screen, String url, PosterMain title, String movieType) {
        // Every caller sets the data URI, Screen, the title's id and name, movie_type and three
        // image extras; movie_thumb adds the Const.MovieThumbnailImage prefix to the thumbnail.
        Intent intent = new Intent(app, PlayerActivity.class).setData(Uri.parse(url));
        intent.putExtra("Screen", screen);
        intent.putExtra("movie_id", title.getId().toString());
        intent.putExtra("movie_name", title.getName());
        intent.putExtra("movie_type", movieType);
        intent.putExtra("movie_thumb", Const.MovieThumbnailImage + title.getMovie_thumbnail_image());
        intent.putExtra("movie_thumb_wifu_url", title.getMovie_thumbnail_image());
        intent.putExtra("movie_poster_wifu_url", title.getMovie_poster_image());
        return intent;
    }

    /** MovieDetailsActivity's Watch now: the first server's link through WebService. */
    private Intent movieOnline(PosterMain movie) {
        PosterMain.PosterVideo.Link link = movie.getVideos().get(0).getLinks().get(0);
        // Signs the first link with WebService under MovieDetailsActivity's key, and passes that
        // link's subdomain on.
        Intent intent = intent("Movieonline", sign(link.getLink(), "DECRYPTION_KEY_PLACEHOLDER"), movie, "0");
        intent.putExtra("SubDomain", link.getSubdomain());
        return intent;
    }

    /** WebShowDetailsActivity's episode row. */
    private Intent seasonRow(PosterMain season, int position) {
        PosterMain.PosterVideo video = season.getVideos().get(position);
        PosterMain.PosterVideo.Link link = video.getLinks().get(0);
        // The first link of the episode is signed under the web-show key; video_list and position
        // let the player move between episodes.
        Intent intent = intent("seasononline", sign(link.getLink(), "YOUR_WEB_SERVICE_KEY"), season, "1");
        intent.putParcelableArrayListExtra("video_list", season.getVideos());
        intent.putExtra("position", position);
        // This overwrites the movie_name set by intent() with the episode's title, and the
        // season's name goes into episod_name.
        intent.putExtra("movie_name", video.getTitle());
        intent.putExtra("episod_name", season.getName());
        intent.putExtra("SubDomain", link.getSubdomain());
        return intent;
    }

    // ------------------------------------------------------------------ helpers

    private PlayerActivity start(Intent intent) {
        // setup() starts the activity, so a caller gets it already playing or showing its
        // pre-roll.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private int logIn() {
        // Same session keys as HomeSupport.logIn; the id is returned for asserting the user's
        // records.
        StubServer.Account account = stub.createUser("Ana", "+919800000001");
        prefs.setString("LOGGED", "TRUE");
        prefs.setString("userid", String.valueOf(account.id()));
        prefs.setString("usertoken", account.token());
        return account.id();
    }

    private PosterMain detail(int id) throws IOException {
        // Fetches one title's details from the stub with a blocking execute() on the app's API
        // client.
        return ServiceGenerator.getApi()
                .getMovieDetails("{\"limit\":1,\"page\":1,\"movie_id\":\"" + id + "\"}", Const.getHeadersWithToken(app))
                .execute().body().getData().getMovieDetail();
    }

    private String sign(String link, String key) {
        // WebService delivers the signed URL to its callback; the one-element array lets the
        // lambda store it, and the wait polls until it is set.
        String[] result = new String[1];
        new WebService(app, link, key, url -> result[0] = url).POST();
        waitFor("signed url", 10000, () -> result[0] != null);
        return result[0];
    }

    private void skipPreroll(PlayerActivity player) {
        View ad = player.findViewById(R.id.ad_container);
        waitFor("pre-roll", 10000, () -> ad.getVisibility() == View.VISIBLE);
        // 5000 ms of looper time enables the skip button before the click, so content starts right
        // after this returns.
        advance(5000);
        player.findViewById(R.id.ad_skip).performClick();
    }

    private static Player player(PlayerActivity player) {
        // The player attached to the PlayerView, from which the tests drive and read playback.
        return ((PlayerView) player.findViewById(R.id.player_view)).getPlayer();
    }

    private static String playing(PlayerActivity player) {
        // The URI of the current media item, which is what the tests compare with the expected
        // link.
        return player(player).getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private boolean tracked(String event, String slot) {
        // An entry matches only when both its event and its slot fields are equal to the ones
        // given.
        return stub.adTracks().stream()
                .anyMatch(t -> event.equals(t.get("event").getAsString()) && slot.equals(t.get("slot").getAsString()));
    }

    private List<JsonObject> events(String event) {
        // Filters the stub's watch activity log by its event field and keeps the order in which
        // the events were logged.
        return stub.watchActivity().stream()
                .filter(e -> event.equals(e.get("event").getAsString())).collect(Collectors.toList());
    }
}
