/*
 * Tests the profile screen against the stub, using a seeded session. One test loads the user,
 * edits it through the three location pickers and saves it back. Another checks that a search with
 * no match does not leave the country list filtered. Two tests check logout: when the server
 * refuses a revoked token, and when no user is stored at all.
 */
package com.quatator.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quatator.app.AppTestSupport;
import com.quatator.app.R;
import com.quatator.app.activity.LoginActivity;
import com.quatator.app.activity.MainActivity;
import com.quatator.app.activity.ProfileActivity;
import com.quatator.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AccountTestBase {

    @Test
    public void profileLoadsTheUserAndSaveChangesIt() {
        // A one-digit dial code: the phone check must take what registration stored.
        String phone = "+15551234567";
        StubServer.Account account = loggedIn("Asha", phone);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView name = profile.findViewById(R.id.edit_name);
        // The profile arrives asynchronously; the name field showing the stored name marks the
        // answer.
        AppTestSupport.waitFor("the profile", 10_000, () -> name.getText().toString().equals("Asha"));
        // The number is shown exactly as stored, dial code included.
        assertEquals(phone, ((TextView) profile.findViewById(R.id.edit_number)).getText().toString());
        assertEquals("Mumbai", ((TextView) profile.findViewById(R.id.edit_city)).getText().toString());

        name.setText("Asha Rao");
        // A plus sign, capitals, a subdomain and a hyphen with digits: an ordinary valid address.
        ((EditText) profile.findViewById(R.id.edit_email_address)).setText("Asha.Rao+tv@Mail.example-2.co.in");
        // Country, then state, then city: each picker lists only what fits the choice above it.
        pick(profile, R.id.edit_country, "United States");
        pick(profile, R.id.edit_state, "California");
        pick(profile, R.id.edit_city, "San Diego");
        profile.findViewById(R.id.register_layout_btn).performClick();

        waitStarted(profile, MainActivity.class);
        assertTrue(ShadowToast.showedToast("Profile updated successfully"));
        StubServer.User user = stub.user(account.id());
        assertEquals("Asha Rao", user.name);
        assertEquals("Asha.Rao+tv@Mail.example-2.co.in", user.email);
        assertEquals("United States/California/San Diego", user.country + "/" + user.state + "/" + user.city);
        // The phone is sent back unchanged, so a one-digit dial code survives the save.
        assertEquals(phone, user.phone);
    }

    @Test
    public void aSearchWithNoMatchLeavesTheFullCountryListForTheNextPicker() {
        loggedIn("Asha");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        AlertDialog dialog = open(profile, R.id.edit_country);
        ListView list = dialog.findViewById(R.id.list_view);
        // The full list's size, taken before any search text is typed.
        int all = list.getAdapter().getCount();
        ((EditText) dialog.findViewById(R.id.edit_search)).setText("zzz");
        // Filtering follows the text change, so the empty count is polled.
        AppTestSupport.waitFor("no match", 10_000, () -> list.getAdapter().getCount() == 0);
        // The dialog is cancelled with the filter still applied; that is the case under test.
        dialog.cancel();

        ListView again = open(profile, R.id.edit_country).findViewById(R.id.list_view);
        // The reopened picker must show the whole list again, not the empty result.
        assertEquals(all, again.getAdapter().getCount());
    }

    @Test
    public void aSessionEndedElsewhereLogsOut() {
        StubServer.Account account = loggedIn("Asha");
        // The token stays in preferences, but the stub no longer accepts it.
        stub.revokeTokens(account.id());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        // The server refuses the token with its "Unauthenticated." body.
        waitStarted(profile, LoginActivity.class);
        assertEquals("You have been logged out", ShadowToast.getTextOfLatestToast());
        // Logging out both writes FALSE and clears the stored token.
        assertEquals("FALSE", prefs.getString("LOGGED"));
        assertEquals("", prefs.getString("usertoken"));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void withoutAUserItLogsOutAtOnce() {
        // No loggedIn call here, so preferences hold no user and the screen logs out without
        // waiting for a server answer.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitStarted(profile, LoginActivity.class);
        assertEquals("You have been logged out", ShadowToast.getTextOfLatestToast());
        // showedToast searches every toast shown, so it still finds the earlier message after the
        // logout toast became the latest.
        assertTrue(ShadowToast.showedToast("User not logged in"));
    }
}
