/*
 * Sends suggestions from the suggestion screen to the stub. A sent text arrives trimmed, with its
 * type and the user's id, and the screen returns to main. Blank text is refused locally. With a
 * revoked token, the screen stores the logout and opens login, and the stub keeps nothing.
 */
package com.quatator.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quatator.app.R;
import com.quatator.app.activity.LoginActivity;
import com.quatator.app.activity.MainActivity;
import com.quatator.app.activity.SuggestionActivity;
import com.quatator.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SuggestionTest extends AccountTestBase {

    private SuggestionActivity open() {
        // The "t" extra becomes the screen's title, as it does when the main toolbar opens this
        // screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuggestionActivity.class).putExtra("t", "Suggestion");
        return Robolectric.buildActivity(SuggestionActivity.class, intent).setup().get();
    }

    private static void send(SuggestionActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.message)).setText(text);
        activity.findViewById(R.id.relative_layout_support_activity_send).performClick();
    }

    @Test
    public void aSuggestionReachesTheStub() {
        StubServer.Account account = loggedIn("Asha");
        SuggestionActivity suggestion = open();
        assertEquals("Suggestion", ((TextView) suggestion.findViewById(R.id.imageView)).getText().toString());
        // Leading and trailing spaces check that the text is trimmed before it is sent.
        send(suggestion, "  More Marathi films, please ");

        waitStarted(suggestion, MainActivity.class);
        assertTrue(ShadowToast.showedToast("Your suggestion was sent successfully"));
        JsonObject sent = stub.suggestions().get(0);
        // Only the surrounding spaces are removed; inner text and case are kept.
        assertEquals("More Marathi films, please", sent.get("message").getAsString());
        // The type is sent in lower case, unlike the title extra.
        assertEquals("suggestion", sent.get("type").getAsString());
        // The id comes from the seeded session, not from anything typed.
        assertEquals(account.id(), sent.get("user_id").getAsInt());
    }

    @Test
    public void blankTextIsRefusedAndAnEndedSessionGoesToLogin() {
        StubServer.Account account = loggedIn("Asha");
        SuggestionActivity suggestion = open();
        // Spaces alone count as blank once trimmed, so no request is made.
        send(suggestion, "   ");
        assertEquals("Please enter a suggestion", ShadowToast.getTextOfLatestToast());

        // The token is revoked only after the local refusal, so the second send is the one the
        // server refuses.
        stub.revokeTokens(account.id());
        send(suggestion, "Subtitles");
        waitStarted(suggestion, LoginActivity.class);
        assertTrue(ShadowToast.showedToast("Session expired, please login again"));
        assertEquals("FALSE", prefs.getString("LOGGED"));
        // Neither attempt left a suggestion on the stub.
        assertTrue(stub.suggestions().isEmpty());
    }
}
