/*
 * Shared helpers for the details-screen tests. freshStub must run first in each test: it resets
 * the app's socket singleton and the stub. logIn then drives the real LoginActivity against that
 * stub. The other helpers read views, RecyclerView rows and Robolectric's queues of started
 * activities and services. Started intents are popped as they are read, so each helper consumes
 * what it returns and a later read sees only newer starts.
 */
package com.quatator.app.details;

import static com.quatator.app.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hbb20.CountryCodePicker;
import com.quatator.app.AppTestSupport;
import com.quatator.app.R;
import com.quatator.app.activity.LoginActivity;
import com.quatator.app.utils.PrefManager;
import com.quatator.stub.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The stub, a login through LoginActivity, and reading what a screen shows. */
final class DetailsSupport {

    private DetailsSupport() {
    }

    static StubServer freshStub() {
        // The socket singleton is reset before the stub restarts, so no connection from an earlier
        // test carries over.
        AppTestSupport.resetSocketManager();
        // The manifest's Picasso provider, which a device creates at start and Robolectric does not.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        StubServer stub = StubServer.start();
        // The stub is cleared here so that lists the tests assert empty, such as views, downloads
        // and token requests, start out empty.
        stub.reset();
        return stub;
    }

    /** Registers a user on the stub (paid through markSubscribed when asked) and logs in as it. */
    static StubServer.Account logIn(StubServer stub, boolean paid) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The number is built from the picker's selected code plus the digits typed below. This
        // makes the stub's account match what LoginActivity sends, whatever the default country
        // is.
        String cc = ((CountryCodePicker) login.findViewById(R.id.countryCodePickerLogin)).getSelectedCountryCode();
        StubServer.Account account = stub.createUser("Mira Vale", "+" + cc + "9876543210");
        if (paid) {
            stub.markSubscribed(account.id());
        }
        ((EditText) login.findViewById(R.id.edit_number)).setText("9876543210");
        login.findViewById(R.id.loginlayout).performClick();
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        // Login counts as done only when the LOGGED preference reads "TRUE"; the click alone
        // returns before the request completes.
        waitFor("login", 15000, () -> "TRUE".equals(prefs.getString("LOGGED")));
        // Login goes on to MainActivity: take that start off the record.
        nextStarted(login, 5000);
        // The returned account lets callers check user ids recorded by the stub, such as a view's
        // user_id.
        return account;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row at position, scrolled into view. */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // A row's holder exists only after it is laid out, so the list is scrolled first and then
        // polled until the holder appears.
        list.scrollToPosition(position);
        waitFor("row " + position, 5000, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The text of view textId in each row of a list, in order. */
    static List<String> rowTexts(RecyclerView list, int textId) {
        List<String> out = new ArrayList<>();
        // Each position goes through row, so off-screen rows are scrolled in; an empty adapter
        // gives an empty list.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) row(list, i).itemView.findViewById(textId)).getText().toString());
        }
        return out;
    }

    /** Taps the poster at each position and returns the started screen's intent. */
    static Intent tapPoster(Activity activity, RecyclerView list, int position) {
        row(list, position).itemView.findViewById(R.id.image_view_item_poster_image).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The movie_id extras the first n posters open, in grid order. */
    static List<String> posterIds(Activity activity, RecyclerView list, int n) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ids.add(tapPoster(activity, list, i).getStringExtra("movie_id"));
        }
        return ids;
    }

    /** The next screen the activity started (a permission prompt is no screen), waiting for it. */
    static Intent nextStarted(Activity activity, long timeoutMs) {
        // A one-element array because the lambda can only capture an effectively final local.
        Intent[] next = new Intent[1];
        waitFor("a started screen", timeoutMs, () -> {
            // Each poll pops one intent. Intents without a component, such as a permission prompt,
            // are discarded, so only an explicit screen start ends the wait.
            next[0] = shadowOf(activity).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null;
        });
        return next[0];
    }

    /** The class names of the services started so far (and not yet read). */
    static List<String> startedServices() {
        List<String> out = new ArrayList<>();
        // Drains the service queue: a second call returns only services started after the first.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            out.add(i.getComponent().getClassName());
        }
        return out;
    }

    /** The app's socket connected, as after the app's start. */
    static void connectSocket() {
        com.quatator.app.utils.SocketManager socket = com.quatator.app.utils.SocketManager.getInstance(RuntimeEnvironment.getApplication());
        socket.connect();
        // Callers that need socket events, such as recent_View, connect before opening a screen.
        waitFor("socket", 10000, socket::isConnected);
    }

    static String startedClass(Intent intent) {
        // A null intent maps to null, so assertEquals reports the mismatch instead of throwing.
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
