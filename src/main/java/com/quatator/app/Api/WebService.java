/*
 * Each POST call runs one signing job on a shared cached pool and posts its result back through a
 * Handler on the main looper.
 */
package com.quatator.app.Api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Signs a stream link for the player: TokenCreatPlayer does the blocking token request on a
 * worker thread with the given key as its endpoint, and the listener gets the playable URL on
 * the main thread (the link unchanged when no token came).
 */
public class WebService {

    public interface onResultListener {
        void onResult(String result);
    }

    /**
     * Shared by all instances; a cached pool starts threads as needed and reuses idle ones, so
     * POST calls running at the same time do not wait for each other.
     */
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();

    private final Context context;
    private final String url;
    private final String key;
    private final onResultListener listener;

    public WebService(Context context, String url, String key, onResultListener listener) {
        // Only the application context is kept, because the job may outlive the screen that
        // created this object.
        this.context = context.getApplicationContext();
        this.url = url;
        this.key = key;
        this.listener = listener;
    }

    public void POST() {
        // Created on the calling thread but bound to the main looper, so onResult runs on the main
        // thread.
        Handler main = new Handler(Looper.getMainLooper());
        WORKER.execute(() -> {
            String result = TokenCreatPlayer.buildUrlWithToken(url, key, context);
            main.post(() -> listener.onResult(result));
        });
    }
}
