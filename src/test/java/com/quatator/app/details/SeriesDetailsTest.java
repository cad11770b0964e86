/*
 * Robolectric tests for WebShowDetailsActivity, the series details screen, run against a freshly
 * reset stub. A series opens on its first season; picking another season in the spinner replaces
 * the title, year and episode list. The episode list's rows carry per-episode play and download
 * buttons. Tests check season switching, the player intent an episode's play button starts, and
 * the download queue entry an episode's download creates, including the ids the stub records.
 */
package com.quatator.app.details;

import static com.quatator.app.AppTestSupport.advance;
import static com.quatator.app.AppTestSupport.waitFor;
import static com.quatator.app.details.DetailsSupport.logIn;
import static com.quatator.app.details.DetailsSupport.nextStarted;
import static com.quatator.app.details.DetailsSupport.rowTexts;
import static com.quatator.app.details.DetailsSupport.shown;
import static com.quatator.app.details.DetailsSupport.startedClass;
import static com.quatator.app.details.DetailsSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.quatator.app.R;
import com.quatator.app.activity.WebShowDetailsActivity;
import com.quatator.app.download.Downloading_Data;
import com.quatator.app.player.PlayerActivity;
import com.quatator.stub.StubServer;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SeriesDetailsTest {

    private StubServer stub;

    @Before
    public void setUp() {
        stub = DetailsSupport.freshStub();
    }

    private WebShowDetailsActivity open(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebShowDetailsActivity.class).putExtra("movie_id", id);
        WebShowDetailsActivity screen = Robolectric.buildActivity(WebShowDetailsActivity.class, intent).setup().get();
        // The seasons section appearing marks the series as loaded. The episode adapter is
        // attached separately, so it is waited for too.
        waitFor("series", 10000, () -> shown(screen, R.id.linear_layout_activity_serie_seasons));
        advance(1000);
        waitFor("episodes", 10000, () -> episodes(screen).getAdapter() != null);
        return screen;
    }

    private static RecyclerView episodes(WebShowDetailsActivity screen) {
        return screen.findViewById(R.id.recycle_view_activity_activity_serie_episodes);
    }

    private static RecyclerView.ViewHolder episode(WebShowDetailsActivity screen, int position) {
        // Goes through the shared row helper, so the episode row is scrolled into view before use.
        return DetailsSupport.row(episodes(screen), position);
    }

    @Test
    public void aSeasonSwitchShowsThatSeasonsEpisodes() {
        WebShowDetailsActivity screen = open("11");
        Spinner seasons = screen.findViewById(R.id.spinner_activity_serie_season_list);
        // Series 11 has two seasons, and the spinner starts on the first.
        assertEquals(2, seasons.getCount());
        assertEquals("Season 1", seasons.getSelectedItem());
        assertEquals("Night Shift", text(screen, R.id.text_view_activity_serie_title));
        assertEquals(List.of("Admissions", "Triage", "Discharge"), rowTexts(episodes(screen), R.id.text_view_item_episode_title));
        assertTrue(shown(screen, R.id.linear_layout_activity_serie_cast));
        waitFor("related", 10000, () -> shown(screen, R.id.linear_layout_activity_movie_more_movies));

        // Selecting index 1 loads season 2. The title becomes "Night Shift S2", and the episodes
        // and year change with it.
        seasons.setSelection(1);
        waitFor("season 2", 5000, () -> "Night Shift S2".equals(text(screen, R.id.text_view_activity_serie_title)));
        assertEquals(List.of("Return", "Overtime"), rowTexts(episodes(screen), R.id.text_view_item_episode_title));
        assertEquals("2023-03-10", text(screen, R.id.text_view_activity_serie_year));
    }

    @Test
    public void anEpisodesPlayButtonOpensThePlayerAtThatEpisode() {
        logIn(stub, true);
        WebShowDetailsActivity screen = open("21");

        episode(screen, 1).itemView.findViewById(R.id.image_view_item_episode_play).performClick();
        Intent play = nextStarted(screen, 15000);

        assertEquals(PlayerActivity.class.getName(), startedClass(play));
        String token = stub.streamTokenRequests().get(0).token();
        // The test makes no server busy, so either s1 or s2 is accepted. The token must equal the
        // one the stub issued, quoted so that regex characters in it match literally.
        assertTrue(play.getDataString(), play.getDataString().matches(
                java.util.regex.Pattern.quote(stub.baseUrl() + "media/") + "s[12]/hd/tidewater-season1-episode2\\.mp4\\?token="
                        + java.util.regex.Pattern.quote(token)));
        // Row 1 was tapped, so the player starts at position 1 with that episode's name,
        // "Undertow".
        assertEquals(1, play.getIntExtra("position", -1));
        assertEquals("Undertow", play.getStringExtra("movie_name"));
        assertEquals("1", play.getStringExtra("movie_type"));
        // The player receives a list of two videos.
        assertEquals(2, play.getParcelableArrayListExtra("video_list").size());
        waitFor("view reported", 10000, () -> stub.viewCount(21) == 1);
    }

    @Test
    public void aPaidEpisodeDownloadIsQueuedUnderItsSeason() {
        logIn(stub, true);
        WebShowDetailsActivity screen = open("11");
        Spinner seasons = screen.findViewById(R.id.spinner_activity_serie_season_list);
        // Season 2 is chosen first so the queued entry must carry season 2's ids, not season 1's.
        seasons.setSelection(1);
        waitFor("season 2", 5000, () -> "Night Shift S2".equals(text(screen, R.id.text_view_activity_serie_title)));

        episode(screen, 0).itemView.findViewById(R.id.image_view_item_episode_download).performClick();

        assertEquals("Added to download list.", ShadowToast.getTextOfLatestToast());
        List<HashMap<String, String>> queue = Downloading_Data.getArray(screen);
        assertEquals(1, queue.size());
        HashMap<String, String> entry = queue.get(0);
        assertEquals(stub.baseUrl() + "media/download/night-shift-season2-episode1.mp4", entry.get("URL"));
        assertEquals("1", entry.get("Type"));
        // The entry records season 12 and episode 1201 rather than the series id 11.
        assertEquals("12", entry.get("season_id"));
        assertEquals("1201", entry.get("episode_id"));
        assertEquals("Return", entry.get("episode_name"));
        // The stub counts the download against season id 12, while movie downloads are counted by
        // movie id.
        waitFor("download reported", 10000, () -> stub.downloadCount(12) == 1);
    }
}
