/*
 * Fills in the registration form against the stub, then checks what the server received and what
 * the app stored. Registering stores the new user's id but no session. A second test checks that
 * the pickers depend on each other: state is refused before a country is picked, and a new country
 * clears state and city.
 */
package com.quatator.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.quatator.app.R;
import com.quatator.app.activity.LoginActivity;
import com.quatator.app.activity.RegisterActivity;
import com.quatator.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AccountTestBase {

    private static void type(RegisterActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void registerCreatesTheUserOnTheStubThenOpensLogin() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.edit_name, "Ravi");
        // Digits, a hyphen, capitals and two dotted parts in the domain: an ordinary valid address.
        type(register, R.id.edit_email_address, "Ravi@Mail-2.example.co.in");
        // Ten local digits; the user is later found by PHONE, so the dial code of the picked
        // country is added to them.
        type(register, R.id.edit_number, "9876543210");
        pick(register, R.id.edit_country, "India");
        pick(register, R.id.edit_state, "Karnataka");
        pick(register, R.id.edit_city, "Mysuru");
        register.findViewById(R.id.registerlayout).performClick();

        waitStarted(register, LoginActivity.class);
        assertTrue(ShadowToast.showedToast("Registered Successfully"));
        // Looking the user up by the full number proves the "+91" prefix was added.
        StubServer.User user = stub.userByPhone(PHONE);
        assertEquals("Ravi", user.name);
        assertEquals("Ravi@Mail-2.example.co.in", user.email);
        // The dial code is also sent on its own, taken from India.
        assertEquals("+91", user.countrycode);
        assertEquals("India/Karnataka/Mysuru", user.country + "/" + user.state + "/" + user.city);
        // The app's own version is sent as the client version.
        assertEquals("1.2.27", user.cVersion);
        // The id the server assigned is stored even though no session is.
        assertEquals(String.valueOf(user.id), prefs.getString("userid"));
        // Registering is not logging in: LoginActivity does that.
        assertNotEquals("TRUE", prefs.getString("LOGGED"));
    }

    @Test
    public void aNewCountryClearsStateAndCity() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Tapping state before any country shows a toast and opens no picker.
        register.findViewById(R.id.edit_state).performClick();
        assertEquals("Select country first", ShadowToast.getTextOfLatestToast());
        pick(register, R.id.edit_country, "India");
        pick(register, R.id.edit_state, "Maharashtra");
        pick(register, R.id.edit_city, "Pune");
        // Changing the country must empty both fields below it.
        pick(register, R.id.edit_country, "United States");
        assertEquals("", ((TextView) register.findViewById(R.id.edit_state)).getText().toString());
        assertEquals("", ((TextView) register.findViewById(R.id.edit_city)).getText().toString());
        // The state picker now lists the new country's states; pick fails unless Texas is found.
        pick(register, R.id.edit_state, "Texas");
    }
}
