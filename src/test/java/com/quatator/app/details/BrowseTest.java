/*
 * Tests the browse grids, the movie, series, genre and actor screens, against the stub's
 * catalogue. Content and order are compared through the ids carried by the intents that tapping
 * posters starts. The tests cover paging on scroll, with ad rows for unpaid users, and the
 * end-of-list and failure snackbars. They also cover sort orders and shuffle pages without
 * repeats, an order picked while the first page is pending, error views with try-again, and which
 * details screen a poster opens. Each test gets a fresh stub.
 */
package com.quatator.app.details;

import static com.quatator.app.AppTestSupport.waitFor;
import static com.quatator.app.details.DetailsSupport.posterIds;
import static com.quatator.app.details.DetailsSupport.shown;
import static com.quatator.app.details.DetailsSupport.startedClass;
import static com.quatator.app.details.DetailsSupport.tapPoster;
import static com.quatator.app.details.DetailsSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.quatator.app.AppTestSupport;
import com.quatator.app.R;
import com.quatator.app.activity.ActorDetailsActivity;
import com.quatator.app.activity.GenreActivity;
import com.quatator.app.activity.MainActivity;
import com.quatator.app.activity.MovieActivity;
import com.quatator.app.activity.MovieDetailsActivity;
import com.quatator.app.activity.WebShowActivity;
import com.quatator.app.activity.WebShowDetailsActivity;
import com.quatator.stub.StubServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Replaced before every test, so catalogue changes such as filler titles never carry over.
     */
    private StubServer stub;

    @Before
    public void setUp() {
        stub = DetailsSupport.freshStub();
    }

    /**
     * All these screens use the same recycler id, so one helper serves them all.
     */
    private static RecyclerView grid(Activity screen) {
        return screen.findViewById(R.id.recycler_view_activity_genre);
    }

    private static void waitForGrid(Activity screen, int items) {
        // Counts adapter items, ad rows included.
        waitFor(items + " grid items", 10000, () -> grid(screen).getAdapter().getItemCount() == items);
    }

    private static String snackbar(Activity screen) {
        // Looked up by the material library's id; null means no snackbar is in the screen's
        // hierarchy.
        TextView bar = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        return bar == null ? null : bar.getText().toString();
    }

    @Test
    public void theMovieGridSortsAndPagesWithAnAdSlotForUnpaidUsers() {
        stub.addFillerMovies(40);
        MovieActivity screen = Robolectric.buildActivity(MovieActivity.class).setup().get();
        // 40 posters of page 1, an ad row after the 15th and after the 30th.
        waitForGrid(screen, 42);
        assertEquals(List.of("4", "3", "1"), posterIds(screen, grid(screen), 3));

        // Posters fill positions 0 to 14, so position 15 is the first ad row.
        RecyclerView.ViewHolder ad = DetailsSupport.row(grid(screen), 15);
        // The ad's content loads on its own, so the wait lasts until its layout is visible.
        waitFor("ad shown", 10000, () -> ad.itemView.findViewById(R.id.ad_layout).getVisibility() == View.VISIBLE);
        ad.itemView.findViewById(R.id.ad_call_to_action).performClick();
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The call to action opens the ad's link outside the app.
        assertTrue(link.getDataString().startsWith("https://ads.example/"));

        scrollToEnd(screen);
        // The first scroll to the end brings page 2, six more items, for 48.
        waitForGrid(screen, 48);
        scrollToEnd(screen);
        // A second scroll finds no page 3: the snackbar shows, and the count stays at 48.
        waitFor("end of the list", 10000, () -> "No more data".equals(snackbar(screen)));
        assertEquals(48, grid(screen).getAdapter().getItemCount());

        Spinner order = screen.findViewById(R.id.spinner_fragement_movies_orders_list);
        // The spinner offers five orders.
        assertEquals(5, order.getCount());
        // Back at the top first: a grid left at its end asks for the next page as soon as it refills.
        grid(screen).scrollToPosition(0);
        waitFor("top", 5000, () -> true);
        // Requests counted now let the wait tell the new page-1 request from earlier ones.
        long asked = moviePages();
        // Index 3 is the name order; the false argument calls the listener once, as a tap does.
        order.setSelection(3, false);
        // A new request, a grid refilled to at least a first page, and 4 as the first poster must
        // all hold before the order is checked.
        waitFor("sorted by name", 10000, () -> moviePages() > asked && grid(screen).getAdapter().getItemCount() >= 42
                && "4".equals(tapPoster(screen, grid(screen), 0).getStringExtra("movie_id")));
        // In name order 1 comes before 3, the reverse of the default order.
        assertEquals(List.of("4", "1", "3"), posterIds(screen, grid(screen), 3));
    }

    @Test
    public void theMovieGridsShufflePagesRepeatNoTitle() {
        // Fifty filler titles give the shuffle more than one page to send.
        stub.addFillerMovies(50);
        MovieActivity screen = Robolectric.buildActivity(MovieActivity.class).setup().get();
        waitForGrid(screen, 42);
        // Robolectric's setSelection(int) calls the listener at once and the spinner's layout calls it
        // again, two page-1 loads whose pages both land; setSelection(int, boolean) calls it once, as a tap.
        ((Spinner) screen.findViewById(R.id.spinner_fragement_movies_orders_list)).setSelection(4, false);
        // At least two movie requests: the default first page and the shuffled one.
        waitFor("the first shuffled page", 10000, () -> grid(screen).getAdapter().getItemCount() >= 42
                && moviePages() >= 2);
        // A grid that shows all its rows may ask for page 2 at once: let it come back too.
        AppTestSupport.settle(1000);

        // Page 2 of the shuffle holds only titles that no earlier page sent.
        scrollToEnd(screen);
        // The grid either grows or shows the end snackbar; both outcomes are accepted, and only
        // repeats fail.
        waitFor("page 2", 10000, () -> grid(screen).getAdapter().getItemCount() > 42 || "No more data".equals(snackbar(screen)));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < grid(screen).getAdapter().getItemCount(); i++) {
            // Only rows with a poster image are read, which skips the ad rows.
            if (DetailsSupport.row(grid(screen), i).itemView.findViewById(R.id.image_view_item_poster_image) != null) {
                ids.add(tapPoster(screen, grid(screen), i).getStringExtra("movie_id"));
            }
        }
        // A repeated id shrinks the set, so equal sizes mean no title was sent twice.
        assertEquals(ids.size(), new HashSet<>(ids).size());
    }

    @Test
    public void aFailedPageIsAskedForAgainOnTheNextScroll() {
        stub.addFillerMovies(40);
        MovieActivity screen = Robolectric.buildActivity(MovieActivity.class).setup().get();
        waitForGrid(screen, 42);
        // Taken down after page 1, so only the page-2 request fails.
        stub.setDown(true);
        scrollToEnd(screen);
        waitFor("page 2 failed", 10000, () -> "Failed to load data".equals(snackbar(screen)));

        stub.setDown(false);
        // The next scroll asks for page 2 again.
        scrollToEnd(screen);
        // The grid reaches 48, the same count as when page 2 never failed.
        waitForGrid(screen, 48);
    }

    @Test
    public void anOrderPickedWhileTheFirstPageIsPendingShowsThatOrderAlone() {
        GenreActivity genre;
        WebShowActivity series;
        // Holding the stub's lock keeps its answers back, as a slow server would, while the name
        // order is picked on both screens.
        synchronized (stub) {
            genre = openGenre("1", "Action", "0", "category");
            series = Robolectric.buildActivity(WebShowActivity.class).setup().get();
            for (Activity screen : List.of(genre, series)) {
                ((Spinner) screen.findViewById(R.id.spinner_fragement_movies_orders_list)).setSelection(3, false);
            }
        }
        // Outside the lock the held answers can land; this gives them time before the grids are
        // read.
        AppTestSupport.settle(1500);
        // The genre's three titles in name order.
        assertEquals(List.of("4", "1", "21"), posterIds(genre, grid(genre), 3));
        // One page's worth on each screen, the same counts the plain loads in other tests reach. A
        // default page landing beside the name page would raise these counts.
        assertEquals(3, grid(genre).getAdapter().getItemCount());
        assertEquals(2, grid(series).getAdapter().getItemCount());
    }

    @Test
    public void aRefusedFirstPageShowsTheErrorAndTryAgainShowsTheList() {
        // A refusal, rather than a downed server, is what this test sets up for the first requests
        // of both screens.
        stub.setRefusing(true);
        GenreActivity genre = openGenre("1", "Action", "0", "category");
        // The genre screen shows its empty layout for a refused page.
        waitFor("genre error", 10000, () -> shown(genre, R.id.linear_layout_page_empty));
        WebShowActivity series = Robolectric.buildActivity(WebShowActivity.class).setup().get();
        // The series screen shows its error layout for the same refusal.
        waitFor("series error", 10000, () -> shown(series, R.id.linear_layout_page_error_home_fragment));

        stub.setRefusing(false);
        // Try again fetches the first page again on each screen.
        genre.findViewById(R.id.button_try_again).performClick();
        series.findViewById(R.id.button_try_again).performClick();
        waitForGrid(genre, 3);
        waitForGrid(series, 2);
        // The grids are visible again, not just filled behind the error views.
        assertTrue(grid(genre).isShown());
        assertTrue(grid(series).isShown());
    }

    private long moviePages() {
        // Counts the logged stub requests that end in /movies, the movie list's page requests.
        return stub.requests().stream().filter(r -> r.endsWith("/movies")).count();
    }

    private static void scrollToEnd(Activity screen) {
        // Back to the top first, then a scroll far longer than any list here, so the grid reaches
        // its last row whatever it holds.
        grid(screen).scrollToPosition(0);
        waitFor("top", 5000, () -> true);
        grid(screen).scrollBy(0, 100000);
    }

    @Test
    public void theSeriesGridShowsTheErrorViewAndRetries() {
        stub.setDown(true);
        WebShowActivity screen = Robolectric.buildActivity(WebShowActivity.class).setup().get();
        waitFor("error view", 10000, () -> shown(screen, R.id.linear_layout_page_error_home_fragment));
        // The error view replaces the main layout instead of sitting on top of it.
        assertFalse(shown(screen, R.id.main_layout));

        stub.setDown(false);
        screen.findViewById(R.id.button_try_again).performClick();
        // The stub's series list has two titles.
        waitForGrid(screen, 2);
        assertTrue(shown(screen, R.id.main_layout));
        assertFalse(shown(screen, R.id.linear_layout_page_error_home_fragment));
        Intent details = tapPoster(screen, grid(screen), 0);
        assertEquals(WebShowDetailsActivity.class.getName(), startedClass(details));
        // The first poster is series 11, passed to details as movie_id.
        assertEquals("11", details.getStringExtra("movie_id"));
    }

    private GenreActivity openGenre(String id, String name, String type, String from) {
        // The extras are the ones the screen reads; "from" is category, ott or movie in these
        // tests.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenreActivity.class)
                .putExtra("id", id).putExtra("genre", name).putExtra("type", type).putExtra("from", from);
        return Robolectric.buildActivity(GenreActivity.class, intent).setup().get();
    }

    @Test
    public void genreListsTheTitlesOfACategory() {
        // As the category tiles open it.
        GenreActivity screen = openGenre("1", "Action", "0", "category");
        waitForGrid(screen, 3);

        // The toolbar title is the genre extra.
        assertEquals("Action", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // A category list offers the sort button.
        assertTrue(shown(screen, R.id.relative_layout_movies_fragement_filtres_button));
        assertEquals(List.of("4", "21", "1"), posterIds(screen, grid(screen), 3));
        // The list mixes movies and series, and each poster opens its own kind of details screen.
        assertEquals(MovieDetailsActivity.class.getName(), startedClass(tapPoster(screen, grid(screen), 0)));
        assertEquals(WebShowDetailsActivity.class.getName(), startedClass(tapPoster(screen, grid(screen), 1)));
    }

    @Test
    public void genreListsAnOttsTitlesAndAFixedOrderHomeRowWithoutTheSortButton() {
        // The same screen, listing the titles of the OTT with id 2.
        GenreActivity ott = openGenre("2", "Cinevault", "0", "ott");
        waitForGrid(ott, 3);
        assertEquals(List.of("4", "11", "2"), posterIds(ott, grid(ott), 3));

        // A home row of type "1" keeps its own order: no sort button.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenreActivity.class).putExtra("id", "3")
                .putExtra("genre", "Editor's Picks").putExtra("type", "1").putExtra("genretype", "1").putExtra("from", "movie");
        // A home row, type "1" with genretype "1", keeps the server's order.
        GenreActivity row = Robolectric.buildActivity(GenreActivity.class, intent).setup().get();
        waitForGrid(row, 3);
        assertEquals(List.of("2", "21", "5"), posterIds(row, grid(row), 3));
        assertFalse(shown(row, R.id.relative_layout_movies_fragement_filtres_button));
    }

    @Test
    public void actorDetailsListTheActorsTitles() {
        // The "actor" extra holds the actor's id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActorDetailsActivity.class).putExtra("actor", "2");
        ActorDetailsActivity screen = Robolectric.buildActivity(ActorDetailsActivity.class, intent).setup().get();
        // The data layout becoming visible marks the answer as applied.
        waitFor("actor", 10000, () -> shown(screen, R.id.allDataShowLayout));

        assertEquals("Dev Arlen", text(screen, R.id.actor_fullname));
        assertEquals("(Actor)", text(screen, R.id.actor_type));
        assertEquals("Male", text(screen, R.id.actor_gender));
        assertEquals("1982-07-30", text(screen, R.id.actor_born));
        RecyclerView titles = screen.findViewById(R.id.rv_actor_more_movie);
        assertEquals(List.of("1", "4", "21"), posterIds(screen, titles, 3));
        // The third title, 21, is a series, so it opens series details.
        assertEquals(WebShowDetailsActivity.class.getName(), startedClass(tapPoster(screen, titles, 2)));

        // The back layout starts main and finishes this screen.
        screen.findViewById(R.id.back_layout).performClick();
        assertEquals(MainActivity.class.getName(), startedClass(shadowOf(screen).getNextStartedActivity()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void actorDetailsLeftBeforeTheAnswerLoadNothing() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActorDetailsActivity.class).putExtra("actor", "2");
        // Created and destroyed at once, so the answer can only land after destroy.
        ActorDetailsActivity screen = Robolectric.buildActivity(ActorDetailsActivity.class, intent).create().destroy().get();
        // The answer lands on the destroyed screen: no image load starts there, nothing is shown.
        AppTestSupport.settle(1000);
        // The loading layout still showing means the answer was never applied.
        assertTrue(shown(screen, R.id.loading_layout));
    }
}
