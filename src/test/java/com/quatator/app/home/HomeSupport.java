/*
 * Sets up and reads the state that the home-tab tests share. stub() gives each test a freshly
 * reset stub server, and logIn() and post() then give it a logged-in user whose data was created
 * the way another client would create it. tab() selects a MainActivity tab and polls through
 * fragment() until that fragment has a view; count(), item() and shown() then read that view's
 * lists and visibility. stubReaches waits in real time without running the main looper, so app
 * answers stay queued while the stub moves on. started() consumes one recorded activity start per
 * call.
 */
package com.quatator.app.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.quatator.app.AppTestSupport;
import com.quatator.app.R;
import com.quatator.app.activity.MainActivity;
import com.quatator.app.utils.PrefManager;
import com.quatator.stub.StubServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Helpers of the home and tab tests: the stub, a logged-in user, the tabs' views, started screens. */
final class HomeSupport {

    private HomeSupport() {
    }

    static StubServer stub() {
        // The socket manager is reset before the stub starts, so nothing from an earlier test's
        // connection is carried into this one.
        AppTestSupport.resetSocketManager();
        StubServer stub = StubServer.start();
        // Each returned stub has just been reset, so a test never sees users, favourites or data
        // left by another test.
        stub.reset();
        return stub;
    }

    /** A stub user whose session the app holds, as after a login. */
    static StubServer.Account logIn(StubServer stub) {
        StubServer.Account account = stub.createUser("Asha", "+919800000001");
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        // These three keys are what the app reads as a session: LOGGED set to TRUE, the user id as
        // a decimal string, and the token.
        prefs.setString("LOGGED", "TRUE");
        prefs.setString("userid", String.valueOf(account.id()));
        prefs.setString("usertoken", account.token());
        return account;
    }

    /** Sends a request to the stub as another client of the user would (to set up its state). */
    static void post(StubServer stub, String path, String json, String token) throws Exception {
        // The path is appended after baseUrl and "api/", so baseUrl must end in a slash; for
        // example, movies/favourites/create goes to the base followed by
        // api/movies/favourites/create.
        HttpURLConnection c = (HttpURLConnection) new URL(stub.baseUrl() + "api/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The token travels in the AccessToken header, the way the user's own requests would carry
        // it.
        c.setRequestProperty("AccessToken", token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the setup at once, naming the path and the status.
        if (c.getResponseCode() != 200) {
            throw new AssertionError(path + " answered " + c.getResponseCode());
        }
        c.disconnect();
    }

    /** Selects the tab and returns the view of its fragment once added. */
    static View tab(MainActivity main, int index, Class<? extends Fragment> type) {
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(index).select();
        // Selecting the tab does not add the fragment at once, so this polls fragment() for up to
        // 5000 ms until it returns one.
        AppTestSupport.waitFor(type.getSimpleName(), 5000, () -> fragment(main, type) != null);
        return fragment(main, type).getView();
    }

    /**
     * Returns the first fragment that matches the type and already has a view, or null; a fragment
     * whose view is not yet created is skipped, so callers can use getView() straight away.
     */
    static Fragment fragment(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return f;
            }
        }
        return null;
    }

    static int count(View root, int recyclerId) {
        RecyclerView list = root.findViewById(recyclerId);
        // A list with no adapter yet counts as 0, so a wait can poll the count before the data has
        // arrived.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The item view at the adapter position, laid out. */
    static View item(View root, int recyclerId, int position) {
        RecyclerView list = root.findViewById(recyclerId);
        // A view holder exists only once the list has laid out that position, so this polls for up
        // to 5000 ms; a position far off screen may need a scroll first.
        AppTestSupport.waitFor("item " + position, 5000, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Waits in real time for the stub to reach a state, without running the main looper: the app's
     * answers stay queued in the order they came, then 300 ms more for the last one to arrive.
     */
    static void stubReaches(String what, BooleanSupplier condition) throws InterruptedException {
        // The 5000 ms deadline is wall-clock time, checked every 20 ms, because looper time does
        // not pass here.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
        // The extra 300 ms after the condition holds lets the last app answer arrive and queue up
        // before the caller goes on.
        Thread.sleep(300);
    }

    static Intent started(Activity activity) {
        // Each call takes the next started intent off the shadow's queue, so two calls return two
        // different starts.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no screen was started");
        }
        return next;
    }

    static boolean shown(View root, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both give false; an id missing from the root
        // throws.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
