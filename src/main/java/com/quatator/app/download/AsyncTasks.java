/*
 * A task implements three hooks. execute runs onPreExecute at once, queues doInBackground on a
 * static single-thread executor that all instances share, and posts onPostExecute to the main
 * looper only if doInBackground returned normally. Because the executor is shared, queued tasks
 * from anywhere in the app run one at a time, in the order they were submitted.
 */
package com.quatator.app.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small AsyncTask: onPreExecute on the caller's thread, doInBackground on one shared background
 * thread (so runs never overlap), onPostExecute on the main thread.
 */
public abstract class AsyncTasks {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public abstract void onPreExecute();

    public abstract void doInBackground();

    public abstract void onPostExecute();

    public void execute() {
        // Runs synchronously, before the background work is queued.
        onPreExecute();
        EXECUTOR.execute(() -> {
            try {
                doInBackground();
            } catch (Exception e) {
                // A failing run (a detached screen) must not end the shared thread or the app.
                Log.e("AsyncTasks", "doInBackground failed", e);
                return;
            }
            // Reached only on success, so a failed run never calls onPostExecute.
            new Handler(Looper.getMainLooper()).post(this::onPostExecute);
        });
    }
}
