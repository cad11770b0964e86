/*
 * Exercises MainActivity's home tab under Robolectric against the stub from HomeSupport.stub().
 * Each test builds the activity, waits for the home fragment's scroll view to show, then checks
 * row counts, click targets and the intents they start. Logged-in tests seed favourites and
 * continue-watch records through HomeSupport.post before the activity opens, so the strips load
 * with data. The other tests cover detach and attach, leaving while the stub delays its answers, a
 * down server, and offline state set through the ConnectivityManager shadow.
 */
package com.quatator.app.home;

import static com.quatator.app.AppTestSupport.advance;
import static com.quatator.app.AppTestSupport.settle;
import static com.quatator.app.AppTestSupport.waitFor;
import static com.quatator.app.home.HomeSupport.count;
import static com.quatator.app.home.HomeSupport.item;
import static com.quatator.app.home.HomeSupport.shown;
import static com.quatator.app.home.HomeSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quatator.app.R;
import com.quatator.app.activity.ActorsActivity;
import com.quatator.app.activity.AppUpdteActivity;
import com.quatator.app.activity.GenreActivity;
import com.quatator.app.activity.MainActivity;
import com.quatator.app.activity.MovieActivity;
import com.quatator.app.activity.MovieDetailsActivity;
import com.quatator.app.activity.OttActivity;
import com.quatator.app.activity.WebShowActivity;
import com.quatator.app.fragments.HomePageFragment;
import com.quatator.app.player.PlayerActivity;
import com.quatator.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** MainActivity's home tab against the stub: the feed, its links, the user's strips, the server check. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    private final StubServer stub = HomeSupport.stub();

    /**
     * The one-element array hands the built activity back to the caller, while the method returns
     * the home fragment's view.
     */
    private View openHome(MainActivity[] main) {
        main[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = HomeSupport.fragment(main[0], HomePageFragment.class).getView();
        // The feed is loaded once the scroll view shows; until then the screen has nothing to
        // count.
        waitFor("home feed", 10000, () -> shown(home, R.id.scroll_view));
        return home;
    }

    @Test
    public void feedShowsTheStubsSlidersAndRows() {
        MainActivity[] main = new MainActivity[1];
        View home = openHome(main);
        ViewPager slides = home.findViewById(R.id.view_pager_slide);
        // The three slides and the row counts below are what the stub's feed returns.
        assertEquals(3, slides.getAdapter().getCount());
        assertEquals(3, count(home, R.id.recycle_view_item_ott));
        assertEquals(4, count(home, R.id.recycle_view_actors_item_actors));
        assertEquals(3, count(home, R.id.recycler_view_home_fragment));
        View row = item(home, R.id.recycler_view_home_fragment, 0);
        assertEquals("Trending Now", ((TextView) row.findViewById(R.id.text_view_item_genre_title)).getText().toString());

        // Tapping the first slide opens the details screen for movie_id "4".
        slides.getChildAt(0).performClick();
        Intent detail = started(main[0]);
        assertEquals(MovieDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("4", detail.getStringExtra("movie_id"));
        // A row's more button opens the genre list with the row's title and "movie" as its source.
        row.findViewById(R.id.image_view_item_genre_more).performClick();
        Intent genre = started(main[0]);
        assertEquals(GenreActivity.class.getName(), genre.getComponent().getClassName());
        assertEquals("Trending Now", genre.getStringExtra("genre"));
        assertEquals("movie", genre.getStringExtra("from"));
    }

    @Test
    public void seeAllLinksAndTheFloatingMenuOpenTheirScreens() {
        MainActivity[] main = new MainActivity[1];
        View home = openHome(main);
        home.findViewById(R.id.image_view_item_ott_more).performClick();
        assertEquals(OttActivity.class.getName(), started(main[0]).getComponent().getClassName());
        home.findViewById(R.id.image_view_item_actors_more).performClick();
        assertEquals(ActorsActivity.class.getName(), started(main[0]).getComponent().getClassName());

        View menu = home.findViewById(R.id.bottom_floting_menu);
        // At the top of the feed the floating menu is hidden, and scrolling 400 px down brings it
        // into view.
        assertFalse(menu.isShown());
        ((NestedScrollView) home.findViewById(R.id.scroll_view)).scrollTo(0, 400);
        waitFor("floating menu", 2000, menu::isShown);
        home.findViewById(R.id.bottom_floting_menu_movies).performClick();
        assertEquals(MovieActivity.class.getName(), started(main[0]).getComponent().getClassName());
        home.findViewById(R.id.bottom_floting_menu_web_series).performClick();
        assertEquals(WebShowActivity.class.getName(), started(main[0]).getComponent().getClassName());
    }

    @Test
    public void loggedInUserRemovesAFavouriteAndResumesContinueWatching() throws Exception {
        StubServer.Account user = HomeSupport.logIn(stub);
        HomeSupport.post(stub, "movies/favourites/create", "{\"movie_id\":2}", user.token());
        // Watched in the order 3, 2, 1; the strip shows them newest first, so item 0 is movie 1,
        // as the player extras below confirm.
        for (int id : new int[] {3, 2, 1}) {
            HomeSupport.post(stub, "movies/continue-watch/create", "{\"movie_id\":" + id + ",\"watching_time\":\"00:10:00\"}", user.token());
        }
        MainActivity[] main = new MainActivity[1];
        View home = openHome(main);
        waitFor("both strips", 5000, () -> shown(home, R.id.linear_layout_favorites_section)
                && shown(home, R.id.linear_layout_continue_watch_section));
        assertEquals("1 item", ((TextView) home.findViewById(R.id.text_view_favorites_count)).getText().toString());
        assertEquals(3, count(home, R.id.recycler_view_continue_watch));

        // The strip keeps the rows' fixed poster (110 dp, at Robolectric's mdpi), unlike My List's grid cells.
        advance(100);
        assertEquals(110, item(home, R.id.recycler_view_favorites, 0).findViewById(R.id.image_view_item_poster_image).getWidth());
        item(home, R.id.recycler_view_favorites, 0).findViewById(R.id.image_view_item_poster_delete).performClick();
        // Both the stub's records and the strip's rows must be empty before the section is
        // checked.
        waitFor("favourite removed", 5000, () -> stub.favourites(user.id()).isEmpty()
                && count(home, R.id.recycler_view_favorites) == 0);
        // Advancing 200 ms lets the section be hidden once it is empty.
        advance(200);
        assertFalse(shown(home, R.id.linear_layout_favorites_section));

        item(home, R.id.recycler_view_continue_watch, 0).findViewById(R.id.image_view_item_poster_image).performClick();
        Intent[] player = new Intent[1];
        waitFor("player", 10000, () -> (player[0] = shadowOf(main[0]).getNextStartedActivity()) != null);
        assertEquals(PlayerActivity.class.getName(), player[0].getComponent().getClassName());
        // The player resumes at the watching_time that was seeded, and its data URL carries a
        // token query.
        assertEquals("00:10:00", player[0].getStringExtra("seek_to"));
        assertEquals("1", player[0].getStringExtra("movie_id"));
        assertTrue(player[0].getData().toString().contains("token="));

        // Two removals tapped before either answer is handled (1, then 2): each answer drops its own record.
        View second = item(home, R.id.recycler_view_continue_watch, 1).findViewById(R.id.image_view_item_poster_delete);
        item(home, R.id.recycler_view_continue_watch, 0).findViewById(R.id.image_view_item_poster_delete).performClick();
        // The second tap waits until the stub has handled the first removal, leaving two records.
        HomeSupport.stubReaches("first removal", () -> stub.continueWatch(user.id()).size() == 2);
        second.performClick();
        waitFor("two continue-watch removed", 5000, () -> stub.continueWatch(user.id()).size() == 1
                && count(home, R.id.recycler_view_continue_watch) == 1);
        // Removing movies 1 and 2 leaves movie 3, now the strip's only row.
        assertEquals(3, stub.continueWatch(user.id()).get(0).titleId);
        assertEquals("new", ((TextView) item(home, R.id.recycler_view_continue_watch, 0).findViewById(R.id.text_view_item_tag)).getText().toString());
        item(home, R.id.recycler_view_continue_watch, 0).findViewById(R.id.image_view_item_poster_delete).performClick();
        waitFor("continue-watch removed", 5000, () -> stub.continueWatch(user.id()).isEmpty()
                && count(home, R.id.recycler_view_continue_watch) == 0);
        advance(200);
        assertFalse(shown(home, R.id.linear_layout_continue_watch_section));
    }

    @Test
    public void aRecreatedHomeViewLoadsTheFeedAgain() {
        MainActivity[] main = new MainActivity[1];
        openHome(main);
        Fragment home = HomeSupport.fragment(main[0], HomePageFragment.class);
        // Detach and attach destroy and rebuild the fragment's view; the feed must be requested
        // again for the new view.
        main[0].getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        main[0].getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        waitFor("home feed again", 10000, () -> shown(home.getView(), R.id.scroll_view));
        assertEquals(3, count(home.getView(), R.id.recycler_view_home_fragment));
    }

    @Test
    public void leavingHomeWhileItLoadsLeavesNoWorkBehind() {
        // With the stub delaying answers by 3000, the server check is still pending when the
        // activity is destroyed.
        stub.setDelay(3000);
        // The server check is still on its way: nothing is loaded for the screen that is gone.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // Settling for 4000 outlasts the delay, so any late answer has been handled by the time
        // the slider requests are counted.
        settle(4000);
        assertEquals(0, stub.requests().stream().filter(r -> r.endsWith("/api/sliders")).count());

        // The slider is still on its way: no timer starts to turn its pages.
        long timers = timerThreads();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity is destroyed only once the slider request has reached the stub, so its
        // answer arrives after the screen is gone.
        waitFor("the slider request", 10000, () -> stub.requests().stream().anyMatch(r -> r.endsWith("/api/sliders")));
        main.pause().stop().destroy();
        settle(4000);
        assertEquals(timers, timerThreads());
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void unreachableServerOpensTheUpdateScreen() {
        // With the stub down, the server check fails and MainActivity opens the update screen
        // instead of the feed.
        stub.setDown(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent[] next = new Intent[1];
        waitFor("update screen", 10000, () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(AppUpdteActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void offlineShowsTheErrorAndTryAgainLoadsTheFeed() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected state is kept so it can be restored before tapping Try again.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = HomeSupport.fragment(main, HomePageFragment.class).getView();
        // Offline, the error layout is already shown right after setup, with no wait.
        assertTrue(shown(home, R.id.linear_layout_page_error_home_fragment));
        assertEquals("No Internet Connection", ((TextView) home.findViewById(R.id.errortext)).getText().toString());
        // AppTheme's button: white text on the accent fill, not black on the black screen.
        TextView tryAgain = home.findViewById(R.id.button_try_again);
        assertEquals(Color.WHITE, tryAgain.getCurrentTextColor());
        // The tint is read for the button's current drawable state; Color.BLACK is returned only
        // if no state matches.
        assertEquals(main.getColor(R.color.accent),
                tryAgain.getBackgroundTintList().getColorForState(tryAgain.getDrawableState(), Color.BLACK));

        shadowOf(cm).setActiveNetworkInfo(online);
        // With the connection restored, one tap loads the full feed into the same view.
        home.findViewById(R.id.button_try_again).performClick();
        waitFor("home feed", 10000, () -> shown(home, R.id.scroll_view));
        assertEquals(3, count(home, R.id.recycler_view_home_fragment));
    }
}
