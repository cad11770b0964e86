/*
 * Robolectric tests that open MovieDetailsActivity on a movie_id against a freshly reset stub.
 * They check what it renders, the screens and services it starts, its toasts, and what the stub
 * records. Most tests log in first, paid or unpaid, because login state decides whether play,
 * watch list and download go to the login, subscription or player screen. One test opens a second
 * raw socket client as another viewer to load a server; tearDown disconnects it if it was created.
 */
package com.quatator.app.details;

import static com.quatator.app.AppTestSupport.advance;
import static com.quatator.app.AppTestSupport.waitFor;
import static com.quatator.app.details.DetailsSupport.connectSocket;
import static com.quatator.app.details.DetailsSupport.logIn;
import static com.quatator.app.details.DetailsSupport.nextStarted;
import static com.quatator.app.details.DetailsSupport.rowTexts;
import static com.quatator.app.details.DetailsSupport.shown;
import static com.quatator.app.details.DetailsSupport.startedClass;
import static com.quatator.app.details.DetailsSupport.startedServices;
import static com.quatator.app.details.DetailsSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatator.app.Api.Const;
import com.quatator.app.R;
import com.quatator.app.activity.ActorDetailsActivity;
import com.quatator.app.activity.LoginActivity;
import com.quatator.app.activity.MovieDetailsActivity;
import com.quatator.app.activity.SubscriptionActivity;
import com.quatator.app.download.Download_Foregound_Service;
import com.quatator.app.download.Downloading_Data;
import com.quatator.app.player.PlayerActivity;
import com.quatator.app.utils.PrefManager;
import com.quatator.stub.StubServer;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MovieDetailsTest {

    private StubServer stub;
    /**
     * Set only by the server-ranking test; every other test leaves it null.
     */
    private Socket otherViewer;

    @Before
    public void setUp() {
        stub = DetailsSupport.freshStub();
    }

    @After
    public void tearDown() {
        if (otherViewer != null) {
            otherViewer.disconnect();
        }
    }

    /** Opens a movie's details and waits until the content is shown. */
    private MovieDetailsActivity open(String movieId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailsActivity.class).putExtra("movie_id", movieId);
        MovieDetailsActivity screen = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup().get();
        // A non-empty title is the wait condition. The content container's visibility is asserted
        // only after advance(1000) has run.
        waitFor("details", 10000, () -> !text(screen, R.id.text_view_activity_movie_title).isEmpty());
        advance(1000);
        assertTrue(shown(screen, R.id.moviealldata));
        return screen;
    }

    @Test
    public void detailsShowTheStubsTitleGenresCastAndRelated() {
        // The socket is connected first so the screen's recent_View report can reach the stub.
        connectSocket();
        MovieDetailsActivity screen = open("1");

        assertEquals("Iron Harbor", text(screen, R.id.text_view_activity_movie_title));
        assertEquals("2021-05-14", text(screen, R.id.text_view_activity_movie_year));
        assertEquals("7.4", text(screen, R.id.text_view_activity_movie_imdb));
        RecyclerView genres = screen.findViewById(R.id.recycle_view_activity_movie_genres);
        assertEquals(List.of("Action", "Thriller"), rowTexts(genres, R.id.text_view_item_genre_title));
        RecyclerView cast = screen.findViewById(R.id.recycle_view_activity_activity_movie_cast);
        assertEquals(List.of("Dev Arlen", "Tomas Reyes"), rowTexts(cast, R.id.text_view_item_actor_name));
        waitFor("related", 10000, () -> shown(screen, R.id.linear_layout_activity_movie_more_movies));
        RecyclerView related = screen.findViewById(R.id.recycle_view_activity_activity_movie_more_movies);
        // Four related titles are expected once the related section becomes visible.
        assertEquals(4, related.getAdapter().getItemCount());
        // Matched by id: an earlier test's recent_View may still land after the stub's reset.
        waitFor("recent_View of title 1", 10000, () -> stub.socketEvents("recent_View").stream()
                .anyMatch(e -> "1".equals(e.data().getAsJsonObject().get("id").getAsString())));

        // A cast member opens the actor's details; the share sheet carries the movie's link.
        cast.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping row 0 of the cast list starts the actor screen with the "actor" extra "2".
        Intent actor = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActorDetailsActivity.class.getName(), startedClass(actor));
        assertEquals("2", actor.getStringExtra("actor"));
        screen.findViewById(R.id.linear_layout_movie_activity_share).performClick();
        // The started intent is a chooser; the actual share intent, with its text, sits in its
        // EXTRA_INTENT extra.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://streaming.example/watch_movie=1"));
    }

    @Test
    public void loggedOutWatchListAndDownloadAskForLoginWhileTheTrailerPlays() {
        // No logIn here, so the screen is opened logged out.
        MovieDetailsActivity screen = open("1");

        // Play, watch list and download each start LoginActivity, and each start is popped before
        // the next click.
        for (int button : new int[]{R.id.movie_play, R.id.linear_layout_activity_movie_my_list, R.id.linear_layout_movie_activity_download}) {
            screen.findViewById(button).performClick();
            assertEquals(LoginActivity.class.getName(), startedClass(shadowOf(screen).getNextStartedActivity()));
        }
        screen.findViewById(R.id.linear_layout_movie_activity_trailer_clicked).performClick();
        Intent trailer = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), startedClass(trailer));
        assertEquals("watchtrailer", trailer.getStringExtra("Screen"));
        assertEquals(stub.baseUrl() + "media/trailers/iron-harbor.mp4", trailer.getDataString());
        // Playing the trailer must not be reported to the stub as a view.
        assertTrue(stub.views().isEmpty());
    }

    @Test
    public void myListTogglesTheTitleOnTheStub() {
        StubServer.Account me = logIn(stub, false);
        MovieDetailsActivity screen = open("2");
        ImageView icon = screen.findViewById(R.id.imageview_mylist);
        // ic_check marks a title not yet in the list, and ic_close one that is. The icon flips on
        // each toggle, together with the stub's favourites for this user.
        assertEquals(R.drawable.ic_check, shadowOf(icon.getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.linear_layout_activity_movie_my_list).performClick();
        waitFor("added", 10000, () -> "Added to favorites".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of(2), stub.favourites(me.id()));
        assertEquals(R.drawable.ic_close, shadowOf(icon.getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.linear_layout_activity_movie_my_list).performClick();
        waitFor("removed", 10000, () -> "Removed from favorites".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(stub.favourites(me.id()).isEmpty());
        assertEquals(R.drawable.ic_check, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void watchNowPlaysASignedLinkOnTheLeastBusyServer() throws Exception {
        // Another viewer is playing from s1, so the server status the socket sends ranks s2 first.
        otherViewer = IO.socket(Const.SOCKET_URL).connect();
        waitFor("other viewer", 10000, otherViewer::connected);
        // Playing title 2 from s1 raises the stub's count for s1 to 1. The wait below holds until
        // the stub shows that.
        otherViewer.emit("play_movie", new JSONObject().put("ip", "s1").put("t", "0").put("movie_id", "2"));
        waitFor("s1 busy", 10000, () -> stub.serverStatus().get("s1") == 1);
        StubServer.Account me = logIn(stub, false);
        MovieDetailsActivity screen = open("1");
        // Play is tapped only once the screen holds the server status. Otherwise the choice could
        // be made without it, and the s2 expectation would not hold.
        waitFor("server status", 10000, () -> serverStatusOf(screen) != null);

        screen.findViewById(R.id.movie_play).performClick();
        Intent play = nextStarted(screen, 15000);

        assertEquals(PlayerActivity.class.getName(), startedClass(play));
        List<StubServer.TokenRequest> tokens = stub.streamTokenRequests();
        assertEquals(1, tokens.size());
        // The played URL embeds the single token the stub issued. For example, token abc gives
        // media/s2/...mp4?token=abc on the stub's base URL.
        assertEquals(stub.baseUrl() + "media/s2/iron-harbor.mp4?token=" + tokens.get(0).token(), play.getDataString());
        assertEquals("s2", play.getStringExtra("SubDomain"));
        assertEquals("Movieonline", play.getStringExtra("Screen"));
        assertEquals("1", play.getStringExtra("movie_id"));
        // The details screen finishes after handing off to the player.
        assertTrue(screen.isFinishing());
        waitFor("view reported", 10000, () -> stub.viewCount(1) == 1);
        assertEquals(me.id(), stub.views().get(0).get("user_id").getAsInt());
    }

    /**
     * Reads the private ObjectServer field by reflection. If the field is renamed, this throws
     * IllegalStateException instead of waiting forever on null.
     */
    private static Object serverStatusOf(MovieDetailsActivity screen) {
        try {
            java.lang.reflect.Field field = MovieDetailsActivity.class.getDeclaredField("ObjectServer");
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aTitleWithoutVideosNeitherPlaysNorDownloads() {
        logIn(stub, true);
        // The test relies on the added filler title having id 9001 and no videos.
        stub.addFillerMovies(1);
        MovieDetailsActivity screen = open("9001");

        screen.findViewById(R.id.movie_play).performClick();
        assertEquals("No videos available to play.", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.linear_layout_movie_activity_download).performClick();
        assertEquals("Video not found", ShadowToast.getTextOfLatestToast());
        // Neither action may queue a download or ask the stub for a stream token.
        assertTrue(Downloading_Data.getArray(screen).isEmpty());
        assertTrue(stub.streamTokenRequests().isEmpty());
    }

    @Test
    public void anUnknownTitleShowsTheErrorView() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailsActivity.class).putExtra("movie_id", "999");
        MovieDetailsActivity screen = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup().get();
        // Id 999 is unknown to the stub, so only the error layout ends up visible.
        waitFor("error view", 10000, () -> shown(screen, R.id.linear_layout_page_error_home_fragment));
        assertFalse(shown(screen, R.id.moviealldata));
        assertFalse(shown(screen, R.id.linear_layout_load_home_fragment));
    }

    @Test
    public void downloadWhileUnpaidOpensTheSubscriptionScreen() {
        logIn(stub, false);
        MovieDetailsActivity screen = open("1");

        screen.findViewById(R.id.linear_layout_movie_activity_download).performClick();

        assertEquals(SubscriptionActivity.class.getName(), startedClass(shadowOf(screen).getNextStartedActivity()));
        assertTrue(Downloading_Data.getArray(screen).isEmpty());
        // An unpaid user is sent to the subscription screen, and nothing is queued locally or on
        // the stub.
        assertTrue(stub.downloads().isEmpty());
    }

    @Test
    public void paidDownloadIsQueuedOnceAndReported() {
        logIn(stub, true);
        MovieDetailsActivity screen = open("3");

        screen.findViewById(R.id.linear_layout_movie_activity_download).performClick();
        assertEquals("Added to download list.", ShadowToast.getTextOfLatestToast());
        List<HashMap<String, String>> queue = Downloading_Data.getArray(screen);
        assertEquals(1, queue.size());
        assertEquals(stub.baseUrl() + "media/download/laugh-track.mp4", queue.get(0).get("URL"));
        assertEquals("3", queue.get(0).get("movie_id"));
        // Type "0" marks a movie entry; episode entries use "1".
        assertEquals("0", queue.get(0).get("Type"));
        assertTrue(startedServices().contains(Download_Foregound_Service.class.getName()));
        // The stub counts this download against movie id 3.
        waitFor("download reported", 10000, () -> stub.downloadCount(3) == 1);

        screen.findViewById(R.id.linear_layout_movie_activity_download).performClick();
        // A second tap on the same title is refused, and the queue keeps one entry.
        assertEquals("Download already in progress", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Downloading_Data.getArray(screen).size());
    }

    @Test
    public void aRejectedSessionLogsTheUserOutToLogin() {
        StubServer.Account me = logIn(stub, true);
        MovieDetailsActivity screen = open("3");
        // Revoking the tokens makes the stub reject the next authenticated request, the download
        // tap below.
        stub.revokeTokens(me.id());

        screen.findViewById(R.id.linear_layout_movie_activity_download).performClick();
        Intent login = nextStarted(screen, 15000);

        assertEquals(LoginActivity.class.getName(), startedClass(login));
        // CLEAR_TASK makes login the only screen left; the details screen also finishes.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
        PrefManager prefs = new PrefManager(screen);
        assertEquals("FALSE", prefs.getString("LOGGED"));
        // Both the login flag and the subscription flag are cleared, as strings.
        assertEquals("false", prefs.getString("subscription_status"));
        assertEquals("You have been logged out because your account was logged in on another device.",
                ShadowToast.getTextOfLatestToast());
        // The logout is also announced to the stub as a disconnect-user socket event.
        waitFor("disconnect-user", 10000, () -> !stub.socketEvents("disconnect-user").isEmpty());
    }
}
