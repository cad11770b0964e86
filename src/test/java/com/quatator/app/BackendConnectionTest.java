/*
 * Drives the splash screen and SocketManager under Robolectric against a StubServer. It checks the
 * image-base fetch and socket connection, the logout of a user whose tokens the server revoked,
 * and that a forced disconnect is not followed by a reconnect. Every test counts socket
 * connections from a clean state.
 */
package com.quatator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.activity.MainActivity;
import com.quatator.app.activity.SplashActivity;
import com.quatator.app.utils.PrefManager;
import com.quatator.app.utils.SocketManager;
import com.quatator.stub.StubServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackendConnectionTest {

    private StubServer server;

    @Before
    public void setUp() {
        // The previous test's socket is dropped before the stub starts and its counters reset.
        AppTestSupport.resetSocketManager();
        server = StubServer.start();
        server.reset();
    }

    @Test
    public void splashFetchesTheImageBasesAndConnectsTheSocket() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Moves the fake clock 3600 ms, so delayed posts of up to that length run.
        AppTestSupport.advance(3600);
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        // getString's "" default is what shows that nothing has been stored yet.
        AppTestSupport.waitFor("image bases", 10000, () -> !prefs.getString("APP_IMAGE_URLS").isEmpty());
        Map<String, ImageBaseRS.ImageData> images = prefs.getJsonMap("APP_IMAGE_URLS");
        assertNotNull(images.get("mti"));
        assertTrue(images.get("mti").getUrl().startsWith("http://localhost:8088/"));
        AppTestSupport.waitFor("socket connection", 10000, server::socketConnected);
        AppTestSupport.waitFor("query event", 10000, () -> !server.socketEvents("query").isEmpty());
        // Waiting for the query event must not have opened a second connection.
        assertEquals(1, server.socketConnections());
    }

    @Test
    public void splashLogsOutAUserWhoseTokenTheServerNoLongerAccepts() {
        StubServer.Account account = server.createUser("Asha", "+919876543210");
        server.revokeTokens(account.id());
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        // Builds a logged-in session with the revoked token and the intro flag, to see which keys
        // logout keeps.
        prefs.setString("first", "true");
        prefs.setString("LOGGED", "TRUE");
        prefs.setString("userid", String.valueOf(account.id()));
        prefs.setString("usertoken", account.token());
        prefs.setString("username", "Asha");
        prefs.setString("subscription_status", "true");
        prefs.setString("subscription_name", "Monthly");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppTestSupport.advance(3600);
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent; the wait ends on the first
        // activity the splash starts.
        AppTestSupport.waitFor("the next screen", 10000, () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("FALSE", prefs.getString("LOGGED"));
        // Joining the three values checks, in one assertion, that logout left them all empty.
        assertEquals("", prefs.getString("userid") + prefs.getString("usertoken") + prefs.getString("subscription_name"));
        assertEquals("false", prefs.getString("subscription_status"));
        // The stub must also receive a disconnect-user event.
        AppTestSupport.waitFor("disconnect-user", 10000, () -> !server.socketEvents("disconnect-user").isEmpty());
    }

    @Test
    public void aForcedDisconnectOfALoggedInUserStaysDisconnected() {
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        prefs.setString("LOGGED", "TRUE");
        SocketManager socket = SocketManager.getInstance(RuntimeEnvironment.getApplication());
        socket.connect();
        AppTestSupport.waitFor("socket connection", 10000, socket::isConnected);

        socket.forceDisconnect();
        // Real time, then 60 s of fake clock, then real time again, so a delayed reconnect would
        // have run and connected.
        AppTestSupport.settle(500);
        AppTestSupport.advance(60_000);
        AppTestSupport.settle(1000);
        assertFalse(socket.isConnected());
        // The count stays at the single connection that connect() made.
        assertEquals(1, server.socketConnections());
    }
}
