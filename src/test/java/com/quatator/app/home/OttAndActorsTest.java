/*
 * Starts OttActivity and ActorsActivity with Robolectric against a stub that is started fresh for
 * each test instance, and reads their grids from the window's decor view with HomeSupport's
 * helpers. The tests cover the loaded grids and the screens their rows open, the error layout and
 * its retry when the stub is down or refuses, and a search sent while the first page is still held
 * back. Every check polls until the stub's answers have reached the views.
 */
package com.quatator.app.home;

import static com.quatator.app.AppTestSupport.advance;
import static com.quatator.app.AppTestSupport.waitFor;
import static com.quatator.app.home.HomeSupport.count;
import static com.quatator.app.home.HomeSupport.item;
import static com.quatator.app.home.HomeSupport.shown;
import static com.quatator.app.home.HomeSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.quatator.app.AppTestSupport;

import com.quatator.app.R;
import com.quatator.app.activity.ActorDetailsActivity;
import com.quatator.app.activity.ActorsActivity;
import com.quatator.app.activity.GenreActivity;
import com.quatator.app.activity.OttActivity;
import com.quatator.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The OTT and actor grids the home "See all" links open, against the stub. */
@RunWith(RobolectricTestRunner.class)
public class OttAndActorsTest {

    /**
     * JUnit makes a new instance per test, so every test gets its own reset stub.
     */
    private final StubServer stub = HomeSupport.stub();

    @Test
    public void ottGridListsTheProvidersAndOpensOnesTitles() {
        OttActivity ott = Robolectric.buildActivity(OttActivity.class).setup().get();
        // The decor view is the root from which the activity's views are looked up.
        View root = ott.getWindow().getDecorView();
        // The stub has 3 providers; the OTT grid uses the same recycler id as the actors grid.
        waitFor("providers", 10000, () -> count(root, R.id.recycler_view_activity_actors) == 3
                && shown(root, R.id.recycler_view_activity_actors));
        View first = item(root, R.id.recycler_view_activity_actors, 0);
        assertEquals("StreamOne", ((TextView) first.findViewById(R.id.text_view_item_actor_name)).getText().toString());

        // Clicking the row's layout starts GenreActivity with from set to ott and the provider's
        // id, 1.
        first.findViewById(R.id.linear_layout_item_ott).performClick();
        Intent genre = started(ott);
        assertEquals(GenreActivity.class.getName(), genre.getComponent().getClassName());
        assertEquals("ott", genre.getStringExtra("from"));
        assertEquals("1", genre.getStringExtra("id"));
    }

    @Test
    public void actorGridListsTheActorsAndASearchNarrowsIt() {
        ActorsActivity actors = Robolectric.buildActivity(ActorsActivity.class).setup().get();
        View root = actors.getWindow().getDecorView();
        // The stub holds 4 actors.
        waitFor("actors", 10000, () -> count(root, R.id.recycler_view_activity_actors) == 4);

        ((TextView) root.findViewById(R.id.edit_text_actors_activity_actors)).setText("kova");
        // 300 ms of looper time lets the typed search go out; exactly one actor matches kova, and
        // the close icon appears once text is typed.
        advance(300);
        waitFor("search result", 10000, () -> count(root, R.id.recycler_view_activity_actors) == 1);
        View only = item(root, R.id.recycler_view_activity_actors, 0);
        assertEquals("Sana Kovac", ((TextView) only.findViewById(R.id.text_view_item_actor_name)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.image_view_activity_actors_close).getVisibility());

        only.findViewById(R.id.linear_layout_item_actor).performClick();
        Intent detail = started(actors);
        assertEquals(ActorDetailsActivity.class.getName(), detail.getComponent().getClassName());
        // The actor id, 3, travels as a string extra.
        assertEquals("3", detail.getStringExtra("actor"));
    }

    @Test
    public void bothGridsShowTheErrorLayoutWithItsRetryWhenALoadFails() {
        // With the stub down from the start, the first load of both activities fails.
        stub.setDown(true);
        OttActivity ott = Robolectric.buildActivity(OttActivity.class).setup().get();
        ActorsActivity actors = Robolectric.buildActivity(ActorsActivity.class).setup().get();
        View ottRoot = ott.getWindow().getDecorView();
        View actorsRoot = actors.getWindow().getDecorView();
        waitFor("error layouts", 10000, () -> shown(ottRoot, R.id.linear_layout_layout_error)
                && shown(actorsRoot, R.id.linear_layout_layout_error));

        // An answer whose status is not true ends the loading view too, with the retry shown.
        stub.setDown(false);
        stub.setRefusing(true);
        ottRoot.findViewById(R.id.button_try_again).performClick();
        // The error layout was already showing, so the test waits instead for the loading view to
        // go, which tells it the refused answer has been handled.
        waitFor("refused", 10000, () -> !shown(ottRoot, R.id.linear_layout_load_actors_activity));
        assertTrue(shown(ottRoot, R.id.linear_layout_layout_error));

        stub.setRefusing(false);
        // With the stub answering normally, both retries load 3 and 4 items and hide both error
        // layouts.
        ottRoot.findViewById(R.id.button_try_again).performClick();
        actorsRoot.findViewById(R.id.button_try_again).performClick();
        waitFor("both grids", 10000, () -> count(ottRoot, R.id.recycler_view_activity_actors) == 3
                && count(actorsRoot, R.id.recycler_view_activity_actors) == 4);
        assertFalse(shown(ottRoot, R.id.linear_layout_layout_error));
        assertFalse(shown(actorsRoot, R.id.linear_layout_layout_error));
    }

    @Test
    public void aSearchSentWhileThePageIsPendingShowsItsResultAlone() {
        View root;
        // Holding the stub's lock keeps the first page back, as a slow server would.
        synchronized (stub) {
            // The activity is set up and the search sent with the done action while the lock is
            // held, so the search request leaves while the first page is still pending.
            root = Robolectric.buildActivity(ActorsActivity.class).setup().get().getWindow().getDecorView();
            TextView box = root.findViewById(R.id.edit_text_actors_activity_actors);
            box.setText("kova");
            box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        // Once the lock is released, 1500 ms lets both answers in; a single row means the first
        // page's answer neither replaced nor joined the search result.
        AppTestSupport.settle(1500);
        assertEquals(1, count(root, R.id.recycler_view_activity_actors));
        assertEquals("Sana Kovac", ((TextView) item(root, R.id.recycler_view_activity_actors, 0)
                .findViewById(R.id.text_view_item_actor_name)).getText().toString());
    }
}
