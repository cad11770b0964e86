/*
 * Drives the download feature end to end under Robolectric against a local stub server. A test
 * queues a movie entry the way the details screen does, runs the foreground service that the app
 * asked to start, then checks the Downloads screen's two list pages, the files on disk and the
 * stored download records. The stub's media rate slows transfers so that progress, pause and
 * cancel can be seen mid-download. Every service controller built goes into services so tearDown
 * can destroy it. Helpers poll with AppTestSupport.waitFor instead of assuming any timing.
 */
package com.quatator.app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.tabs.TabLayout;
import com.quatator.app.AppTestSupport;
import com.quatator.app.Api.Const;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.R;
import com.quatator.app.activity.MainActivity;
import com.quatator.app.adapter.DownloadManagerAdapter;
import com.quatator.app.fragments.DownloadMangerFragment;
import com.quatator.app.model.PosterMain;
import com.quatator.app.player.PlayerActivity;
import com.quatator.app.utils.DeviceUtils;
import com.quatator.app.utils.PrefManager;
import com.quatator.stub.StubServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The download jobs end to end against the stub: queue, service, both tabs, pause, cancel, play, worker. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {

    private StubServer server;
    private Application app;
    /**
     * Every controller built by runStartedService, including ones a test restarts with a second
     * start command; tearDown destroys each one in turn.
     */
    private final ArrayList<ServiceController<Download_Foregound_Service>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSocketManager();
        server = StubServer.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // On a device the manifest's providers start with the process; Robolectric starts them on
        // first use, and keeps library singletons from earlier tests: start both afresh here.
        clearStatic(Class.forName("com.squareup.picasso.Picasso"), "singleton");
        // Both WorkManager instance fields and the startup initializer are cleared, so acquiring
        // the startup provider below builds a new WorkManager for this test's application instead
        // of finding the previous one.
        clearStatic(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance");
        clearStatic(androidx.startup.AppInitializer.class, "sInstance");
        // Acquiring a client is what makes Robolectric create the provider; the client itself is
        // not needed and is closed at once. These calls must come after the clearing above, or the
        // providers would meet the old singletons.
        app.getContentResolver().acquireContentProviderClient("com.quatator.app.com.squareup.picasso").close();
        app.getContentResolver().acquireContentProviderClient("com.quatator.app.androidx-startup").close();
    }

    @After
    public void tearDown() throws Exception {
        // The media rate goes back to 0 before the services are destroyed.
        server.setMediaRate(0);
        for (ServiceController<Download_Foregound_Service> service : services) {
            service.destroy();
        }
        // Cleared again so the WorkManager built for this test's application is not handed to the
        // next test.
        clearStatic(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance");
        clearStatic(androidx.startup.AppInitializer.class, "sInstance");
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void queuedMovieDownloadsShowsProgressThenAppearsInDownloads() throws Exception {
        // queueMovie has already stored the entry and asked for the service to start; it returns
        // the video link that the service downloads.
        String url = queueMovie();
        // The reference copy is fetched before the rate is set, so only the service's transfer is
        // slowed.
        byte[] whole = media(url);
        // Slowing the stub's media lets the Downloading tab be seen while the transfer is still
        // under way.
        server.setMediaRate(8 * 1024);
        DownloadMangerFragment manager = downloadsScreen(Robolectric.buildActivity(MainActivity.class).setup());
        // Page 0 of the manager's pager is the Downloading list and page 1 the Downloads list.
        ListView downloading = list(manager, 0);
        ServiceController<Download_Foregound_Service> service = runStartedService();

        // Only the total and the percentage form are fixed: the total is P_Download.formatFileSize
        // of the full body length, and any text before the slash is accepted.
        AppTestSupport.waitFor("progress in the Downloading tab", 10000,
                () -> rowText(downloading, R.id.text_view_item_download_duration).matches(".*/" + P_Download.formatFileSize(whole.length) + " \\(\\d+%\\)"));
        assertEquals("Iron Harbor", rowText(downloading, R.id.text_view_item_download_title));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the transfer runs, the service has a notification posted under id 7301.
        assertNotNull(shadowOf(notifications).getNotification(7301));

        AppTestSupport.waitFor("the download to finish", 15000, this::finished);
        AppTestSupport.waitFor("the row to leave the Downloading tab", 5000, () -> downloading.getAdapter().getCount() == 0);
        // The finished file holds the full body and no temp file remains beside it.
        File file = new File(P_Download.getFilePath(app, url));
        assertEquals(whole.length, file.length());
        assertFalse(new File(P_Download.getTempFilePath(app, url)).exists());
        AppTestSupport.waitFor("the service to stop", 5000, () -> shadowOf(service.get()).isStoppedBySelf());

        ListView downloaded = showTab(manager, 1);
        AppTestSupport.waitFor("the Downloads tab row", 5000, () -> "Iron Harbor".equals(rowText(downloaded, R.id.text_view_item_download_title)));
        // The completed record's id is the movie_id "1" that movie() asked the details call for.
        assertEquals("1", completedRecord(url).get("id"));
    }

    @Test
    public void pauseKeepsThePartialFileAndResumeFinishesWithARangeRequest() throws Exception {
        // The rate is set before queueing, so the service is slow from its first byte; media() is
        // only called after the rate is back to 0.
        server.setMediaRate(4 * 1024);
        String url = queueMovie();
        DownloadMangerFragment manager = downloadsScreen(Robolectric.buildActivity(MainActivity.class).setup());
        ListView downloading = list(manager, 0);
        ServiceController<Download_Foregound_Service> service = runStartedService();
        AppTestSupport.waitFor("some progress", 10000, () -> rowText(downloading, R.id.text_view_item_download_duration).contains("%"));

        // In the Downloading row the play button toggles pause, and the first tap stores IsPause
        // "1" on the queue entry.
        row(downloading, R.id.image_view_item_download_play).performClick();
        assertEquals("1", Downloading_Data.getMap(app, url).get("IsPause"));
        AppTestSupport.waitFor("the service to stop", 10000, () -> shadowOf(service.get()).isStoppedBySelf());
        File temp = new File(P_Download.getTempFilePath(app, url));
        long partial = temp.length();
        assertTrue(partial > 0);
        assertFalse(new File(P_Download.getFilePath(app, url)).exists());
        // So far the stub has seen exactly one media request, the first full one.
        assertEquals(1, server.mediaRanges().size());

        server.setMediaRate(0);
        // The second tap stores IsPause "0". The test itself then delivers the restart as start id
        // 2 on the same controller.
        row(downloading, R.id.image_view_item_download_play).performClick();
        assertEquals("0", Downloading_Data.getMap(app, url).get("IsPause"));
        service.startCommand(0, 2);
        AppTestSupport.waitFor("the download to finish", 10000, this::finished);
        // The resumed request starts at the partial length. For example, a 5000-byte partial gives
        // "bytes=5000-".
        assertEquals("bytes=" + partial + "-", server.mediaRanges().get(1));
        byte[] whole = media(url);
        assertTrue(partial < whole.length);
        // A byte-for-byte match with the stub's body shows the resume appended to the partial file
        // rather than starting the file again.
        assertTrue(java.util.Arrays.equals(whole, java.nio.file.Files.readAllBytes(new File(P_Download.getFilePath(app, url)).toPath())));
    }

    @Test
    public void cancelRemovesTheEntryAndItsFiles() throws Exception {
        server.setMediaRate(4 * 1024);
        String url = queueMovie();
        DownloadMangerFragment manager = downloadsScreen(Robolectric.buildActivity(MainActivity.class).setup());
        ListView downloading = list(manager, 0);
        ServiceController<Download_Foregound_Service> service = runStartedService();
        AppTestSupport.waitFor("some progress", 10000, () -> rowText(downloading, R.id.text_view_item_download_duration).contains("%"));

        // Deleting from the Downloading list empties the queue and the list at once, and stops the
        // service through the context.
        row(downloading, R.id.image_view_item_download_delete).performClick();
        assertTrue(Downloading_Data.getArray(app).isEmpty());
        assertEquals(0, downloading.getAdapter().getCount());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(Download_Foregound_Service.class.getName(), stopped.getComponent().getClassName());
        // The service notices the removal at its next progress save and drops its partial file.
        AppTestSupport.waitFor("the service to give up", 10000, () -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(new File(P_Download.getTempFilePath(app, url)).exists());
        assertFalse(new File(P_Download.getFilePath(app, url)).exists());
        // A cancelled entry never reaches the finished downloads.
        assertTrue(Downloaded_Data.getArray(app).isEmpty());
    }

    @Test
    public void deletingAFinishedDownloadRemovesItAndItsFile() throws Exception {
        String url = downloadMovie();
        DownloadMangerFragment manager = downloadsScreen(Robolectric.buildActivity(MainActivity.class).setup());
        ListView downloaded = showTab(manager, 1);
        AppTestSupport.waitFor("the Downloads tab row", 5000, () -> downloaded.getAdapter() != null && downloaded.getAdapter().getCount() == 1);

        // On the Downloads tab the delete button removes the finished record and its file.
        row(downloaded, R.id.image_view_item_download_delete).performClick();
        assertTrue(Downloaded_Data.getArray(app).isEmpty());
        assertEquals(0, downloaded.getAdapter().getCount());
        assertFalse(new File(P_Download.getFilePath(app, url)).exists());
    }

    @Test
    public void playOpensThePlayerWithTheFilesContentUri() throws Exception {
        String url = downloadMovie();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView downloaded = showTab(downloadsScreen(main), 1);
        AppTestSupport.waitFor("the Downloads tab row", 5000, () -> downloaded.getAdapter() != null && downloaded.getAdapter().getCount() == 1);

        row(downloaded, R.id.image_view_item_download_play).performClick();
        // The intent comes from the activity's shadow because the adapter starts the player from
        // MainActivity.
        Intent player = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        Uri uri = player.getData();
        // The player gets a content URI from the app's provider, not a file path.
        assertEquals("content", uri.getScheme());
        assertEquals("com.quatator.app.provider", uri.getAuthority());
        assertEquals("downloadwatch", player.getStringExtra("Screen"));
        assertTrue(player.getBooleanExtra("is_downloaded", false));
        assertEquals("1", player.getStringExtra("movie_id"));
        // movie_type "0" is the Type that queueEntry stored.
        assertEquals("0", player.getStringExtra("movie_type"));
        File file = new File(P_Download.getFilePath(app, url));
        // Offline: the player reads the file through the provider, and its position runs on.
        server.setDown(true);
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class, player).setup();
        Player content = ((PlayerView) screen.get().findViewById(R.id.player_view)).getPlayer();
        AppTestSupport.play(content, 3000);
        AppTestSupport.waitFor("the position to run on", 5000, () -> content.getCurrentPosition() >= 3000);
        server.setDown(false);
        // The player is torn down first, and then the provider is queried directly for the same
        // URI.
        screen.pause().stop().destroy();
        try (android.database.Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The provider reports the file's own name and byte length in the standard
            // OpenableColumns.
            assertEquals(file.getName(), row.getString(row.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), row.getLong(row.getColumnIndex(android.provider.OpenableColumns.SIZE)));
        }
    }

    @Test
    public void workerAtAppStartStartsTheServiceForAQueuedEntry() throws Exception {
        // Unlike queueMovie, this only stores the entry and never calls
        // Download_Foregound_Service.start, so any service start has to come from app start-up.
        queueEntry(movie());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.waitFor("the worker to start the service", 10000, () -> {
            // peek leaves the intent queued, so the predicate can be polled again without using it
            // up.
            Intent started = shadowOf(app).peekNextStartedService();
            return started != null && Download_Foregound_Service.class.getName().equals(started.getComponent().getClassName());
        });
        // The home feed may still be answering: without its window, a late answer lays out nothing in the next test.
        main.pause().stop().destroy();
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void serverDownLeavesTheEntryQueuedAndANewStartFinishesIt() throws Exception {
        String url = queueMovie();
        // The stub goes down only after queueMovie, which itself needs the stub for the login
        // setup and the details call.
        server.setDown(true);
        ServiceController<Download_Foregound_Service> service = runStartedService();
        AppTestSupport.waitFor("the service to stop", 10000, () -> shadowOf(service.get()).isStoppedBySelf());
        // The failed attempt leaves the entry queued with the same URL and adds nothing to the
        // finished list.
        assertEquals(url, Downloading_Data.getArray(app).get(0).get("URL"));
        assertTrue(Downloaded_Data.getArray(app).isEmpty());

        server.setDown(false);
        // The same controller gets start id 2 once the stub is up again.
        service.startCommand(0, 2);
        AppTestSupport.waitFor("the download to finish", 10000, this::finished);
    }

    @Test
    public void leavingTheDownloadsScreenUnregistersItsReceivers() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for page 1's view means the Downloads screen has registered its receivers before
        // the activity is torn down.
        list(downloadsScreen(main), 1);
        main.pause().stop().destroy();
        // After destroy no receiver remains for the Wi-Fi state action.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)));
    }

    @Test
    public void reopenedDownloadsScreenBuildsItsOwnPages() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        downloadsScreen(main);
        DownloadMangerFragment again = new DownloadMangerFragment();
        main.get().getSupportFragmentManager().beginTransaction().replace(R.id.main_container, again).commitNow();
        // A fresh manager fragment replacing the first one must build its own two pages.
        AppTestSupport.waitFor("the pages", 5000, () -> again.downloadManagerAdapter.Fragment_Array.size() == 2);
        // Page 0's view sits in the new fragment's pager vp, not in the pager of the screen it
        // replaced.
        assertSame(again.downloadManagerAdapter.Fragment_Array.get(0).getView().getParent(), again.getView().findViewById(R.id.vp));
        // loadAgain rebuilds the pages on the same adapter.
        again.loadAgain();

        // Pages built again replace the ones at their index.
        DownloadManagerAdapter adapter = again.downloadManagerAdapter;
        Object downloads = adapter.getItem(1);
        assertEquals(2, adapter.Fragment_Array.size());
        assertSame(downloads, adapter.Fragment_Array.get(1));
    }

    // ------------------------------------------------------------------ helpers

    /** The catalogue's first movie, read through the app's own details call. */
    private PosterMain movie() throws Exception {
        // The request body that the details call expects: limit, page, movie_id and the device id.
        JSONObject body = new JSONObject().put("limit", 1).put("page", 1).put("movie_id", "1")
                .put("device_id", DeviceUtils.getDeviceId(app));
        // The call is executed synchronously on the test thread, and the first catalogue movie's
        // detail object is taken from its body.
        return ServiceGenerator.getApi().getMovieDetails(body.toString(), Const.getHeadersWithToken(app))
                .execute().body().getData().getMovieDetail();
    }

    /** A logged-in user whom the stub made paid, queued as MovieDetailsActivity's Download does. */
    private String queueMovie() throws Exception {
        StubServer.Account account = server.createUser("Asha", "9876543210");
        // The stub marks the new account subscribed; the prefs below store its id, token and
        // subscription flag under the keys the app reads.
        server.markSubscribed(account.id());
        PrefManager prefs = new PrefManager(app);
        prefs.setString("LOGGED", "TRUE");
        prefs.setString("userid", String.valueOf(account.id()));
        prefs.setString("usertoken", account.token());
        prefs.setString("subscription_status", String.valueOf(server.user(account.id()).isSubscribed()));
        // The stored flag is the string form of the stub's isSubscribed, which has to read "true"
        // here.
        assertEquals("true", prefs.getSubscriptionStatus());
        PosterMain movie = movie();
        // The first video's link_2 is both the download URL and the key for every later lookup.
        String link = movie.getVideos().get(0).getLink_2();
        // isAllowDownload must accept the link against both the queue and the finished list before
        // it is queued.
        assertTrue(P_Download.isAllowDownload(link, Downloading_Data.getArray(app)));
        assertTrue(P_Download.isAllowDownload(link, Downloaded_Data.getArray(app)));
        queueEntry(movie);
        // This only asks for the service to start; runStartedService picks up that intent and runs
        // it.
        Download_Foregound_Service.start(app);
        return link;
    }

    /** MovieDetailsActivity.queueDownload's entry. */
    private void queueEntry(PosterMain item) {
        HashMap<String, String> entry = new HashMap<>();
        // The entry's ID is the current time in milliseconds, and Size is left empty.
        entry.put("ID", String.valueOf(System.currentTimeMillis()));
        entry.put("Title", item.getName());
        entry.put("URL", item.getVideos().get(0).getLink_2());
        entry.put("Size", "");
        entry.put("IsPause", "0");
        entry.put("ImageURL", Const.MovieThumbnailImage + item.getMovie_thumbnail_image());
        entry.put("movie_id", item.getId().toString());
        entry.put("Name", item.getName());
        entry.put("movieThumbnailImage", item.getMovie_thumbnail_image());
        entry.put("moviePosterImage", item.getMovie_poster_image());
        // Type "0" comes back later as the player's movie_type extra.
        entry.put("Type", "0");
        Downloading_Data.addDownload(app, entry);
    }

    /** The service moved the entry from the queue to the finished downloads. */
    private boolean finished() {
        // Both conditions are needed: an entry removed by cancel empties the queue but never
        // reaches the finished list.
        return Downloading_Data.getArray(app).isEmpty() && !Downloaded_Data.getArray(app).isEmpty();
    }

    private String downloadMovie() throws Exception {
        String url = queueMovie();
        runStartedService();
        AppTestSupport.waitFor("the download to finish", 10000, this::finished);
        return url;
    }

    /** Runs the service that the app asked to start. */
    private ServiceController<Download_Foregound_Service> runStartedService() {
        // getNextStartedService takes the intent off the shadow's queue; if nothing was started it
        // is null and the test fails here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Download_Foregound_Service.class.getName(), started.getComponent().getClassName());
        ServiceController<Download_Foregound_Service> service =
                Robolectric.buildService(Download_Foregound_Service.class, started).create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    private static DownloadMangerFragment downloadsScreen(ActivityController<MainActivity> main) {
        TabLayout tabs = main.get().findViewById(R.id.main_tabs);
        // The main tab is found by its text "Downloads"; contentEquals is used because tab text is
        // a CharSequence.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Downloads".contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        // Selecting the tab does not show the fragment at once, so this polls for a visible
        // DownloadMangerFragment.
        AppTestSupport.waitFor("the downloads screen", 5000, () -> main.get().getSupportFragmentManager()
                .getFragments().stream().anyMatch(f -> f instanceof DownloadMangerFragment && f.isVisible()));
        return (DownloadMangerFragment) main.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DownloadMangerFragment && f.isVisible()).findFirst().get();
    }

    private static ListView list(DownloadMangerFragment manager, int page) {
        // The adapter builds its pages and their views later, so this waits until the requested
        // index exists and has a view.
        AppTestSupport.waitFor("page " + page, 5000, () -> manager.downloadManagerAdapter.Fragment_Array.size() > page
                && manager.downloadManagerAdapter.Fragment_Array.get(page).getView() != null);
        return manager.downloadManagerAdapter.Fragment_Array.get(page).getView().findViewById(R.id.listView);
    }

    private static ListView showTab(DownloadMangerFragment manager, int page) {
        ((TabLayout) manager.getView().findViewById(R.id.tl)).getTabAt(page).select();
        return list(manager, page);
    }

    /** A view of the list's first row, after a frame has laid the list out. */
    private static View row(ListView list, int id) {
        // Advancing 20 ms lets a frame lay the list out before its first child is read.
        AppTestSupport.advance(20);
        View row = list.getChildAt(0);
        // With no rows yet this returns null, and rowText turns that into "" so waitFor predicates
        // keep polling instead of throwing.
        return row == null ? null : row.findViewById(id);
    }

    private static String rowText(ListView list, int id) {
        View view = row(list, id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    /** What the stub serves at the URL. */
    private static byte[] media(String url) throws Exception {
        // A plain URL connection, outside the app, gives the bytes the service should end up
        // writing.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private HashMap<String, String> completedRecord(String url) {
        // Completed records use a lowercase "url" key; get() throws when no record matches.
        return com.quatator.app.utils.DownloadDataManager.getCompletedDownloads(app).stream()
                .filter(r -> url.equals(r.get("url"))).findFirst().get();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField only finds a field declared on that exact class, and a null receiver
        // sets it as a static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
