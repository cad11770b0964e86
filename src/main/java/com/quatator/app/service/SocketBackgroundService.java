/*
 * Runs as a started service whose onCreate registers a get_server_status listener on the shared
 * SocketManager and saves each event's first argument, as a string, under the ObjectServer
 * preference. The static helpers start and stop it. START_STICKY lets the system recreate it after
 * killing it, and onBind returns null, so it cannot be bound.
 */
package com.quatator.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.quatator.app.utils.PrefManager;
import com.quatator.app.utils.SocketManager;

/**
 * Keeps the process, and with it the socket, while the app is in the background. It keeps the
 * last get_server_status payload in pref ObjectServer, where the continue-watch strip reads it.
 */
public class SocketBackgroundService extends Service {

    public static void startService(Context context) {
        context.startService(new Intent(context, SocketBackgroundService.class));
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, SocketBackgroundService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PrefManager prefManager = new PrefManager(this);
        SocketManager.getInstance(this).on("get_server_status", args -> {
            // An event with no argument, or with a null first argument, leaves the stored value as
            // it was.
            if (args.length > 0 && args[0] != null) {
                prefManager.setString("ObjectServer", args[0].toString());
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
