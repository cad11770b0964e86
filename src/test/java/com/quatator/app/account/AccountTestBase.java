/*
 * Shared setup for the account-screen tests. Before each test it starts and resets the stub
 * backend and opens the app's preferences. Its helpers seed a logged-in session, open a location
 * picker and pick from it, and wait for the next started activity. Subclasses use stub and prefs
 * directly, both to seed state and to check what the screens stored.
 */
package com.quatator.app.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quatator.app.AppTestSupport;
import com.quatator.app.R;
import com.quatator.app.utils.PrefManager;
import com.quatator.stub.StubServer;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The stub backend, the app's settings and the picker dialog, for the account screens' tests. */
abstract class AccountTestBase {

    /**
     * Full form with the "+91" dial code; the login and register tests type only the ten local
     * digits and expect this form to be stored.
     */
    static final String PHONE = "+919876543210";

    /**
     * Replaced before every test, so data never crosses tests through this field.
     */
    StubServer stub;
    PrefManager prefs;

    @Before
    public void startStub() {
        AppTestSupport.resetSocketManager();
        // The reset follows the start, so each test sees only the data it creates itself, whatever
        // state start returns in.
        stub = StubServer.start();
        stub.reset();
        prefs = new PrefManager(RuntimeEnvironment.getApplication());
    }

    /** A registered user whose session the app holds, as after a login. */
    StubServer.Account loggedIn(String name) {
        return loggedIn(name, PHONE);
    }

    /**
     * Creates the user on the stub, then writes the same preference keys that LoginTest checks
     * after a real login. Only the id and token come from the stub; the name and phone are the
     * ones passed in.
     */
    StubServer.Account loggedIn(String name, String phone) {
        StubServer.Account account = stub.createUser(name, phone, "asha@example.com", "India", "Maharashtra", "Mumbai");
        prefs.setString("LOGGED", "TRUE");
        prefs.setString("userid", String.valueOf(account.id()));
        prefs.setString("usertoken", account.token());
        prefs.setString("username", name);
        prefs.setString("usermobile", phone);
        return account;
    }

    /** Taps a location field until its search dialog opens (the list loads first). */
    static AlertDialog open(Activity activity, int field) {
        // The dialog showing before the tap is remembered, so an older dialog still on screen is
        // not taken for the new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The click is repeated inside the wait because a tap made before the list has loaded
        // opens nothing. The loop ends once a new dialog is showing, or fails after 10 s.
        AppTestSupport.waitFor("the picker", 10_000, () -> {
            activity.findViewById(field).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && d.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens a location field's search dialog and taps the row. */
    static void pick(Activity activity, int field, String name) {
        ListView list = open(activity, field).findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        // Items are compared with equals, so the name must match exactly. The first match is
        // clicked with its own row view and with an id equal to its position.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(adapter.getItem(i))) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        // A missing name fails the test instead of leaving the field silently unset.
        throw new AssertionError(name + " is not in the list");
    }

    /** Waits until the activity has started another one, and returns its intent. */
    static Intent waitStarted(Activity activity, Class<? extends Activity> next) {
        // A one-element array lets the lambda store the intent, because a lambda can only capture
        // effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is polled until one appears;
        // that first started activity is the one whose class is checked.
        AppTestSupport.waitFor(next.getSimpleName(), 10_000,
                () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(next.getName(), started[0].getComponent().getClassName());
        return started[0];
    }
}
