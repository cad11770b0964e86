package com.quatator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.activity.SplashActivity;
import com.quatator.app.utils.PrefManager;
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
        AppTestSupport.resetSocketManager();
        server = StubServer.start();
        server.reset();
    }

    @Test
    public void splashFetchesTheImageBasesAndConnectsTheSocket() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppTestSupport.advance(3600);
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        AppTestSupport.waitFor("image bases", 10000, () -> !prefs.getString("APP_IMAGE_URLS").isEmpty());
        Map<String, ImageBaseRS.ImageData> images = prefs.getJsonMap("APP_IMAGE_URLS");
        assertNotNull(images.get("mti"));
        assertTrue(images.get("mti").getUrl().startsWith("http://localhost:8088/"));
        AppTestSupport.waitFor("socket connection", 10000, server::socketConnected);
        AppTestSupport.waitFor("query event", 10000, () -> !server.socketEvents("query").isEmpty());
        assertEquals(1, server.socketConnections());
    }
}
