/*
 * Each start enters the foreground and queues one full pass over the queue on the service's single
 * worker thread. runQueue keeps asking next for the first runnable entry and downloads it; a
 * failing URL goes into failed so the loop moves past it. download streams into the temp file and,
 * about once a second, checks through stillWanted whether the entry is still active, then hands
 * the finished file to complete. Because passes run on one thread, a later start waits for the
 * current pass and then picks up any entries added meanwhile.
 */
package com.quatator.app.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quatator.app.R;
import com.quatator.app.utils.DownloadDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Works through the Downloading_Data queue in the foreground, one entry at a time: downloads its
 * URL into the entry's temp file (resuming with a Range request where the server allows it),
 * stops when the Downloading tab pauses or removes the entry, and on completion moves the entry
 * to Downloaded_Data and DownloadDataManager's record. Progress goes out as the broadcast
 * "com.download.listener" (URL, PER) and in the notification.
 */
public class Download_Foregound_Service extends Service {

    public static final String ACTION_LISTENER = "com.download.listener";
    private static final String CHANNEL_ID = "downloads";
    private static final int NOTIFICATION_ID = 7301;
    /**
     * One second in nanoseconds: the spacing of progress saves, pause or cancel checks,
     * notifications and broadcasts.
     */
    private static final long TICK_NANOS = 1_000_000_000L;
    private static final String TAG = "DownloadService";

    /**
     * Single thread: each onStartCommand queues a whole pass, and passes never overlap. onDestroy
     * calls shutdownNow on it.
     */
    private ExecutorService worker;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** URLs that failed in this run of the queue; each start tries them again. */
    private final Set<String> failed = new HashSet<>();

    /** Starts (or wakes) the service; it reads its work from Downloading_Data. */
    public static void start(Context context) {
        // On Android 8 and later, a service started this way must call startForeground soon;
        // onStartCommand does that before anything else.
        ContextCompat.startForegroundService(context, new Intent(context, Download_Foregound_Service.class));
    }

    /** Started from MyOneTimeWorker: a background start of a foreground service may be refused. */
    public static void startMyForeground(Context context) {
        try {
            start(context);
        } catch (RuntimeException e) {
            // If the start is refused, the queue stays in storage until something starts the
            // service again.
            Log.e(TAG, "could not start the download service: " + e.getMessage());
        }
    }

    public static void stopForegroundService(Context context) {
        context.stopService(new Intent(context, Download_Foregound_Service.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        // Notification channels exist only from API 26. Low importance keeps the repeated updates
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.download_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An indeterminate "waiting" bar, replaced by the first progress tick.
        startForeground(NOTIFICATION_ID, notification(getString(R.string.download_waiting), 0, true));
        worker.execute(() -> {
            // Each pass first clears the failures, so URLs that failed in an earlier pass are
            // tried again.
            synchronized (failed) {
                failed.clear();
            }
            runQueue();
            mainHandler.post(() -> {
                // Only the newest start stops the service, so a start that came in meanwhile
                // keeps it running for its own turn.
                if (stopSelfResult(startId)) {
                    stopForeground(true);
                }
            });
        });
        // If the process is killed, the system may recreate the service with a null intent; the
        // intent is never read here, so that case behaves like any other start.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void runQueue() {
        HashMap<String, String> entry;
        // The loop ends when next finds nothing runnable. Every failure adds its URL to failed, so
        // a URL that keeps failing is picked at most once per pass.
        while ((entry = next()) != null) {
            String url = entry.get("URL");
            try {
                download(url);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "download failed: " + url + ": " + e);
                synchronized (failed) {
                    failed.add(url);
                }
            }
        }
    }

    /** The first entry that is not paused and has not failed in this run. */
    private HashMap<String, String> next() {
        for (HashMap<String, String> entry : Downloading_Data.getArray(this)) {
            // A missing URL becomes "", and the isEmpty check below skips it.
            String url = P_Download.isNull(entry.get("URL"));
            boolean skip;
            synchronized (failed) {
                skip = failed.contains(url);
            }
            // IsPause "1" means paused; any other value, or none, counts as active.
            if (!url.isEmpty() && !"1".equals(entry.get("IsPause")) && !skip) {
                return entry;
            }
        }
        return null;
    }

    private void download(String url) throws IOException {
        // Both paths come from a hash of the URL, so a later pass finds the same partial file to
        // resume.
        File temp = new File(P_Download.getTempFilePath(this, url));
        File target = new File(P_Download.getFilePath(this, url));
        // The bytes already on disk set the start of the range. Example: 1048576 bytes give
        // "Range: bytes=1048576-".
        long have = temp.exists() ? temp.length() : 0;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (have > 0) {
            connection.setRequestProperty("Range", "bytes=" + have + "-");
        }
        try {
            int code = connection.getResponseCode();
            long length = connection.getContentLengthLong();
            boolean append;
            // 206 means the server honoured the range, so the new bytes are appended to the
            // partial file.
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                append = true;
                Downloading_Data.updateIsResumable(this, url, "1");
            } else if (code == HttpURLConnection.HTTP_OK) {
                append = false;
                // A 200 response carries the whole body from byte 0, and the file is opened
                // without append, so the count starts again at zero.
                have = 0;
                String ranges = connection.getHeaderField("Accept-Ranges");
                // The entry is marked resumable only when the server advertises byte ranges.
                Downloading_Data.updateIsResumable(this, url, "bytes".equalsIgnoreCase(ranges) ? "1" : "0");
            } else {
                // Any other status, 416 included, fails this URL for the rest of the pass.
                throw new IOException("HTTP " + code);
            }
            // For a 206, Content-Length is only the remainder. Example: have 40 MB and length 60
            // MB give a total of 100 MB. An unknown length (-1) leaves total at -1, so the
            // percentage stays 0 and the bar stays indeterminate.
            long total = length >= 0 ? have + length : -1;
            if (total > 0) {
                Downloading_Data.updateFileSize(this, url, String.valueOf(total));
            }

            // Read once, as the notification text for this download.
            String title = P_Download.isNull(Downloading_Data.getMap(this, url).get("Title"));
            byte[] buffer = new byte[64 * 1024];
            long lastTick = System.nanoTime();
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(temp, append)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    have += read;
                    // Checked after every buffer, but acts at most once a second: it saves the
                    // size, checks for pause or removal, then reports progress.
                    if (System.nanoTime() - lastTick >= TICK_NANOS) {
                        lastTick = System.nanoTime();
                        if (!stillWanted(url, temp, have)) {
                            // Stopping here keeps the partial file when the entry is paused;
                            // stillWanted has already deleted it when the entry is gone. The
                            // finally block still disconnects.
                            return;
                        }
                        progress(url, title, have, total);
                    }
                }
            }
            // The stream ended early. If the entry is still active, the IOException marks it
            // failed, and the bytes kept on disk let a later pass resume from there.
            if (total > 0 && have < total) {
                if (!stillWanted(url, temp, have)) {
                    return;
                }
                throw new IOException("connection closed at " + have + " of " + total);
            }
            // With an unknown total, whatever arrived counts as the complete file.
            complete(url, temp, target, have);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Saves the progress and reads back the entry: gone means the Downloading tab cancelled it
     * (its files go), paused means stop here and keep the partial file.
     */
    private boolean stillWanted(String url, File temp, long have) {
        // An empty map is read as the entry being gone from the queue.
        HashMap<String, String> entry = Downloading_Data.updateDownloadedSize(this, url, String.valueOf(have));
        if (entry.isEmpty()) {
            temp.delete();
            return false;
        }
        return !"1".equals(entry.get("IsPause"));
    }

    private void complete(String url, File temp, File target, long size) throws IOException {
        HashMap<String, String> entry = Downloading_Data.getMap(this, url);
        // The entry was removed while the last bytes were arriving, so the file is thrown away
        // instead of recorded.
        if (entry.isEmpty()) {
            temp.delete();
            return;
        }
        // Any older file at the target path is deleted before the rename.
        target.delete();
        if (!temp.renameTo(target)) {
            throw new IOException("could not move " + temp + " to " + target);
        }
        // Both sizes are set to the bytes actually written, so the finished record matches the
        // file on disk.
        entry.put("Size", String.valueOf(size));
        entry.put("DownloadedSize", String.valueOf(size));
        // The record goes into Downloaded_Data and DownloadDataManager before the entry leaves the
        // queue; the 100% broadcast comes last.
        Downloaded_Data.addDownload(this, entry);
        DownloadDataManager.saveCompletedDownload(this, entry);
        Downloading_Data.removeDownload(this, url);
        broadcast(url, 100);
    }

    private void progress(String url, String title, long have, long total) {
        // Example: 25 MB of 100 MB gives 25. The multiplication is done in long, so large files do
        // not overflow.
        int per = total > 0 ? (int) (have * 100 / total) : 0;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification(title, per, total <= 0));
        broadcast(url, per);
    }

    private void broadcast(String url, int per) {
        // setPackage limits delivery to this app's receivers.
        Intent intent = new Intent(ACTION_LISTENER).setPackage(getPackageName())
                .putExtra("URL", url).putExtra("PER", per);
        // Sent from the main thread, like the rest of the service's UI work.
        mainHandler.post(() -> sendBroadcast(intent));
    }

    /**
     * The same ID is reused with only-alert-once set, so each update silently replaces the
     * previous notification.
     */
    private android.app.Notification notification(String text, int per, boolean indeterminate) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle(getString(R.string.download_notification_title))
                .setContentText(text)
                .setProgress(100, per, indeterminate)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build();
    }
}
