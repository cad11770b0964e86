/*
 * Exercises the login screen against the stub. A known number logs in, stores the session in
 * preferences and announces the user on the socket. Empty and short numbers are refused before any
 * request, and an unknown number is refused by the server. The register link opens registration
 * and closes this screen.
 */
package com.quatator.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.quatator.app.AppTestSupport;
import com.quatator.app.R;
import com.quatator.app.activity.LoginActivity;
import com.quatator.app.activity.MainActivity;
import com.quatator.app.activity.RegisterActivity;
import com.quatator.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AccountTestBase {

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * The login layout acts as the button; the number is set just before each tap.
     */
    private void tapLogin(LoginActivity login, String number) {
        ((EditText) login.findViewById(R.id.edit_number)).setText(number);
        login.findViewById(R.id.loginlayout).performClick();
    }

    @Test
    public void loginStoresTheUserAndLoggedThenOpensTheApp() {
        StubServer.Account account = stub.createUser("Asha", PHONE);
        LoginActivity login = open();
        // Only the ten local digits are typed, yet PHONE, with "+91", is what must be stored.
        tapLogin(login, "9876543210");

        Intent main = waitStarted(login, MainActivity.class);
        // Masking with both flags checks that each one is set while ignoring any other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(login.isFinishing());
        assertEquals("TRUE", prefs.getString("LOGGED"));
        assertEquals(String.valueOf(account.id()), prefs.getString("userid"));
        assertEquals("Asha", prefs.getString("username"));
        assertEquals(PHONE, prefs.getString("usermobile"));
        // The state and subscription status come from the server's answer; the stub's two-argument
        // user is in Maharashtra and not subscribed.
        assertEquals("Maharashtra", prefs.getString("userstate"));
        assertEquals("false", prefs.getString("subscription_status"));
        // The token's exact value is the stub's, so only its presence is checked.
        assertFalse(prefs.getString("usertoken").isEmpty());
        // The user is announced on the socket.
        AppTestSupport.waitFor("connect-user", 10_000, () -> stub.onlineUsers().contains(account.id()));
    }

    @Test
    public void emptyShortAndUnknownPhonesAreRefused() {
        LoginActivity login = open();
        tapLogin(login, "");
        // An empty field and a five-digit number get different messages.
        assertEquals("Enter your phone number", ShadowToast.getTextOfLatestToast());
        tapLogin(login, "98765");
        assertEquals("Enter a valid phone number", ShadowToast.getTextOfLatestToast());
        // Both refusals happen locally: the stub's request log holds no login call.
        assertTrue(stub.requests().stream().noneMatch(r -> r.contains("user/login")));

        // A well-formed but unknown number does reach the server, and the server's message is
        // shown as a toast.
        tapLogin(login, "9000000000");
        AppTestSupport.waitFor("the server's refusal", 10_000, () -> ShadowToast.showedToast("User not found"));
        assertEquals("", prefs.getString("LOGGED"));
        // The button is usable again after the failure, so the user can retry.
        assertTrue(login.findViewById(R.id.loginlayout).isEnabled());
    }

    @Test
    public void theLinkOpensRegister() {
        LoginActivity login = open();
        login.findViewById(R.id.register).performClick();
        waitStarted(login, RegisterActivity.class);
        assertTrue(login.isFinishing());
    }
}
