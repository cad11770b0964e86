/*
 * Drives MainActivity's category, movies, search and My List tabs with Robolectric, against a stub
 * that the field starts fresh for each test. Each test builds the activity, opens a tab with
 * HomeSupport.tab and polls the tab's views until the stub's data has arrived, then clicks and
 * reads the started intent. asked() counts the stub's logged requests per API path, which lets a
 * test tell a new load from one already shown. snackbar() reads the message shown in the tab's
 * root. Some tests delay the stub or take it down, to cover answers that arrive late, fail, or
 * land after the screen has gone.
 */
package com.quatator.app.home;

import static com.quatator.app.AppTestSupport.advance;
import static com.quatator.app.AppTestSupport.settle;
import static com.quatator.app.AppTestSupport.waitFor;
import static com.quatator.app.home.HomeSupport.count;
import static com.quatator.app.home.HomeSupport.item;
import static com.quatator.app.home.HomeSupport.shown;
import static com.quatator.app.home.HomeSupport.started;
import static com.quatator.app.home.HomeSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatator.app.R;
import com.quatator.app.activity.GenreActivity;
import com.quatator.app.activity.MainActivity;
import com.quatator.app.activity.MovieDetailsActivity;
import com.quatator.app.fragments.CategoryFragment;
import com.quatator.app.fragments.MovieFragment;
import com.quatator.app.fragments.MyListFragment;
import com.quatator.app.fragments.SearchFragment;
import com.quatator.stub.StubServer;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** MainActivity's other tabs against the stub: categories, movies, search and My List. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * JUnit makes a new instance for every test method, so every test starts with its own reset
     * stub.
     */
    private final StubServer stub = HomeSupport.stub();

    private MainActivity main() {
        // setup() runs the activity through create, start and resume, so the tabs exist before a
        // test selects one.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void aCategoryOpensItsTitles() {
        MainActivity main = main();
        View categories = tab(main, 1, CategoryFragment.class);
        // The wait needs both the four categories and the visible refresh layout, so it ends only
        // once loading has finished, not merely once the list is filled.
        waitFor("categories", 10000, () -> count(categories, R.id.category) == 4
                && shown(categories, R.id.swipe_refresh_layout_list_genre_search));
        // Position 1 is the second category; its extras carry the source "category", the name
        // Drama and the id 2.
        item(categories, R.id.category, 1).performClick();
        Intent genre = started(main);
        assertEquals(GenreActivity.class.getName(), genre.getComponent().getClassName());
        assertEquals("category", genre.getStringExtra("from"));
        assertEquals("Drama", genre.getStringExtra("genre"));
        assertEquals("2", genre.getStringExtra("id"));
    }

    /** Opens the first poster of the movies grid and returns the id its details screen gets. */
    private String firstMovie(MainActivity main, View movies) {
        // The click goes to the poster image inside the cell; the id returned is the movie_id
        // extra of the details screen that was started.
        item(movies, R.id.recycler_view_activity_genre, 0).findViewById(R.id.image_view_item_poster_image).performClick();
        Intent detail = started(main);
        assertEquals(MovieDetailsActivity.class.getName(), detail.getComponent().getClassName());
        return detail.getStringExtra("movie_id");
    }

    @Test
    public void moviesGridSortsAndAsksForTheNextPage() {
        MainActivity main = main();
        View movies = tab(main, 2, MovieFragment.class);
        // With the stub's default data the grid holds 5 items, and in the default order the first
        // is movie 4.
        waitFor("movies", 10000, () -> count(movies, R.id.recycler_view_activity_genre) == 5 && shown(movies, R.id.main_layout));
        assertEquals("4", firstMovie(main, movies));

        movies.findViewById(R.id.relative_layout_movies_fragement_filtres_button).performClick();
        assertTrue(shown(movies, R.id.card_view_movies_fragement_filtres_layout));
        // The request count is taken before the order changes, so the wait below can tell the new
        // order's request from the first load.
        long sorted = asked("movies/movies");
        ((Spinner) movies.findViewById(R.id.spinner_fragement_movies_orders_list)).setSelection(2, false);
        // With the third order selected without animation, the first poster becomes movie 2.
        waitFor("top rated", 10000, () -> asked("movies/movies") > sorted
                && count(movies, R.id.recycler_view_activity_genre) == 5 && shown(movies, R.id.main_layout));
        assertEquals("2", firstMovie(main, movies));

        long asked = asked("movies/movies");
        ((RecyclerView) movies.findViewById(R.id.recycler_view_activity_genre)).scrollBy(0, 2000);
        // Scrolling 2000 px reaches the end of the 5 items and asks for the next page; the stub
        // has no more data, so the snackbar reports it and the count stays at 5.
        waitFor("next page", 10000, () -> asked("movies/movies") > asked && snackbar(movies) != null);
        assertEquals("No more data", snackbar(movies));
        assertEquals(5, count(movies, R.id.recycler_view_activity_genre));
    }

    /** 55 movies: page 1 shows 40 posters and 2 ad rows. */
    private View fullMoviesTab(MainActivity main) {
        // The 50 fillers join the stub's 5 default titles, which makes 55.
        stub.addFillerMovies(50);
        View movies = tab(main, 2, MovieFragment.class);
        // 42 is 40 posters plus 2 ad rows; the visible main layout means loading has ended.
        waitFor("movies", 10000, () -> count(movies, R.id.recycler_view_activity_genre) == 42 && shown(movies, R.id.main_layout));
        return movies;
    }

    private static void scrollToEnd(View root) {
        RecyclerView grid = root.findViewById(R.id.recycler_view_activity_genre);
        // Jumping to the top and advancing 20 ms lays the grid out from position 0 first, so the
        // 100000 px scroll always runs from the top to the last row and triggers the next page.
        grid.scrollToPosition(0);
        advance(20);
        grid.scrollBy(0, 100000);
    }

    @Test
    public void moviesGridPagesAShuffleWithoutRepeats() {
        MainActivity main = main();
        View movies = fullMoviesTab(main);
        long asked = asked("movies/movies");
        ((Spinner) movies.findViewById(R.id.spinner_fragement_movies_orders_list)).setSelection(4, false);
        waitFor("shuffle", 10000, () -> asked("movies/movies") > asked
                && count(movies, R.id.recycler_view_activity_genre) == 42 && shown(movies, R.id.main_layout));
        scrollToEnd(movies);
        // This waits for either outcome, page 2 (more than 42 items) or a snackbar, and leaves the
        // assertion below to tell which one came.
        waitFor("page 2", 10000, () -> count(movies, R.id.recycler_view_activity_genre) > 42 || snackbar(movies) != null);

        // Each of the 55 titles once: page 2 holds the 15 that page 1 did not.
        RecyclerView grid = movies.findViewById(R.id.recycler_view_activity_genre);
        Set<String> ids = new HashSet<>();
        // Every adapter position is scrolled into view so that item() finds its holder; ad rows
        // have no poster image and are skipped, so only movie cells add an id.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            View poster = item(movies, R.id.recycler_view_activity_genre, i).findViewById(R.id.image_view_item_poster_image);
            if (poster != null) {
                poster.performClick();
                ids.add(started(main).getStringExtra("movie_id"));
            }
        }
        assertEquals(55, ids.size());
    }

    @Test
    public void moviesGridDropsAPageOfTheOldOrderAndRetriesAFailedPage() {
        View movies = fullMoviesTab(main());
        // Page 2 is still on its way when the order changes: only the new order's page 1 shows.
        stub.setDelay(500);
        // With the 500 ms delay, asked + 1 is page 2 of the old order and asked + 2 is page 1 of
        // the new order, and both are sent before either answer returns.
        long asked = asked("movies/movies");
        scrollToEnd(movies);
        waitFor("page 2", 5000, () -> asked("movies/movies") == asked + 1);
        ((Spinner) movies.findViewById(R.id.spinner_fragement_movies_orders_list)).setSelection(2, false);
        waitFor("top rated", 5000, () -> asked("movies/movies") == asked + 2);
        // Settling for 1000 ms lets both delayed answers in; if the old order's page 2 had been
        // appended, the count would be above 42.
        settle(1000);
        // The delay is cleared so the retry checks below run without it.
        stub.setDelay(0);
        assertEquals(42, count(movies, R.id.recycler_view_activity_genre));

        // A page that fails is asked for again by the next scroll.
        stub.setDown(true);
        scrollToEnd(movies);
        // While the stub is down, the page 2 request fails and the snackbar reports it.
        waitFor("the failure", 10000, () -> "Failed to load data".equals(snackbar(movies)));
        stub.setDown(false);
        scrollToEnd(movies);
        // 58 items, up from 42, show that the scroll after the failure asked for page 2 again and
        // appended it.
        waitFor("page 2", 10000, () -> count(movies, R.id.recycler_view_activity_genre) == 58);
    }

    @Test
    public void leavingWhileAMoviesPageIsOnItsWayIsQuiet() {
        // The activity is kept as a controller so the test can pause, stop and destroy it itself.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View movies = tab(main.get(), 2, MovieFragment.class);
        waitFor("movies", 10000, () -> count(movies, R.id.recycler_view_activity_genre) == 5 && shown(movies, R.id.main_layout));
        // A 1000 ms delay holds the next page's answer until after the destruction below.
        stub.setDelay(1000);
        long asked = asked("movies/movies");
        scrollToEnd(movies);
        waitFor("next page", 5000, () -> asked("movies/movies") > asked);
        // Its empty answer lands after the screen is gone.
        main.pause().stop().destroy();
        // The test passes as long as nothing throws during the 1500 ms settle, which is long
        // enough for the delayed answer to arrive.
        settle(1500);
    }

    private long asked(String path) {
        // Matching by suffix counts requests to this path whatever their method.
        return stub.requests().stream().filter(r -> r.endsWith("/api/" + path)).count();
    }

    private static String snackbar(View root) {
        // The tab's root must be a ViewGroup; each direct child is searched for the Material
        // snackbar text, and the result is null when no snackbar is shown.
        ViewGroup coordinator = (ViewGroup) root;
        for (int i = 0; i < coordinator.getChildCount(); i++) {
            TextView text = coordinator.getChildAt(i).findViewById(com.google.android.material.R.id.snackbar_text);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }

    @Test
    public void searchListsTheMatchesOpensOneAndClears() {
        MainActivity main = main();
        View search = tab(main, 4, SearchFragment.class);
        TextView box = search.findViewById(R.id.edit_text_home_activity_search);
        box.setText("l");
        advance(600);
        // A single letter sends no search request, even after 600 ms of looper time.
        assertEquals(0, asked("movies/search-movies-sessions"));

        box.setText("la");
        // 500 ms of looper time after the second letter lets the search go out; the stub has two
        // matches for la.
        advance(500);
        waitFor("matches", 10000, () -> shown(search, R.id.search_list) && count(search, R.id.search_list) == 2);
        View first = item(search, R.id.search_list, 0);
        assertEquals("Laugh Track", ((TextView) first.findViewById(R.id.text_view_name)).getText().toString());
        first.findViewById(R.id.poster_layout).performClick();
        Intent detail = started(main);
        assertEquals(MovieDetailsActivity.class.getName(), detail.getComponent().getClassName());
        // The first match's poster opens movie 3.
        assertEquals("3", detail.getStringExtra("movie_id"));

        // The close icon empties the box and the list and shows the no-data view.
        search.findViewById(R.id.image_view_activity_home_close_search).performClick();
        assertEquals("", box.getText().toString());
        assertEquals(0, count(search, R.id.search_list));
        assertTrue(shown(search, R.id.no_data));
    }

    @Test
    public void aNewSearchDropsTheAnswerStillOnItsWay() {
        View search = tab(main(), 4, SearchFragment.class);
        TextView box = search.findViewById(R.id.edit_text_home_activity_search);
        // The answer for "la" (two titles) is still on its way when "lau" (one) goes out.
        stub.setDelay(500);
        box.setText("la");
        advance(500);
        // Counting the requests proves that the first search had left before the second text was
        // typed.
        waitFor("the first search", 5000, () -> asked("movies/search-movies-sessions") == 1);
        box.setText("lau");
        advance(500);
        waitFor("the second search", 5000, () -> asked("movies/search-movies-sessions") == 2);
        // Settling lets both delayed answers in; a single row means the answer for the earlier
        // text was dropped.
        settle(1000);
        assertEquals(1, count(search, R.id.search_list));
    }

    @Test
    public void myListShowsTheFavouritesAndARemovalReachesTheStub() throws Exception {
        StubServer.Account user = HomeSupport.logIn(stub);
        // Three favourites are added as the user through the stub's own API, in the order 1, 11,
        // 2.
        HomeSupport.post(stub, "movies/favourites/create", "{\"movie_id\":1}", user.token());
        HomeSupport.post(stub, "movies/favourites/create", "{\"movie_id\":11}", user.token());
        HomeSupport.post(stub, "movies/favourites/create", "{\"movie_id\":2}", user.token());
        MainActivity main = main();
        // The count is taken before the tab opens, so the wait counts only the tab's own loads.
        long before = asked("movies/favourites");
        View list = tab(main, 5, MyListFragment.class);
        // The tab loads page 1 on create, start and resume: let the three answers come back first.
        waitFor("my list", 10000, () -> asked("movies/favourites") >= before + 3);
        // 300 ms more of real time lets the third answer arrive after its request has been logged.
        Thread.sleep(300);
        waitFor("my list", 10000, () -> count(list, R.id.recycler_view_activity_genre) == 3
                && shown(list, R.id.recycler_view_activity_genre));

        // Four columns on a phone: the poster takes its cell's width, and the remove X shows whole.
        View cell = item(list, R.id.recycler_view_activity_genre, 0);
        View remove = cell.findViewById(R.id.image_view_item_poster_delete);
        // The poster is as wide as the cell minus the cell's left and right padding.
        assertEquals(cell.getWidth() - cell.getPaddingLeft() - cell.getPaddingRight(),
                cell.findViewById(R.id.image_view_item_poster_image).getWidth());
        Rect visible = new Rect();
        // The remove icon's visible rectangle is as wide as the icon, so no part of it is clipped.
        assertTrue(remove.getGlobalVisibleRect(visible) && visible.width() == remove.getWidth());
        // Two removals (2, then 11: newest first) tapped before either answer is handled: each drops its own row.
        View second = item(list, R.id.recycler_view_activity_genre, 1).findViewById(R.id.image_view_item_poster_delete);
        // The first row is movie 2, the newest favourite.
        remove.performClick();
        // stubReaches does not run the looper, so the app has not yet handled the first answer
        // when the second tap is sent.
        HomeSupport.stubReaches("first removal", () -> stub.favourites(user.id()).size() == 2);
        second.performClick();
        waitFor("removal", 10000, () -> stub.favourites(user.id()).size() == 1
                && count(list, R.id.recycler_view_activity_genre) == 1);
        // Only movie 1 remains, the first favourite added.
        assertEquals(Integer.valueOf(1), stub.favourites(user.id()).get(0));
        item(list, R.id.recycler_view_activity_genre, 0).findViewById(R.id.image_view_item_poster_image).performClick();
        assertEquals("1", started(main).getStringExtra("movie_id"));
    }
}
