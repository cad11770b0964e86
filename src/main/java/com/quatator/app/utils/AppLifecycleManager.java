/*
 * Counts started activities in a lazily created process-wide singleton, once it is registered as
 * activity lifecycle callbacks, and reports the transitions to SocketManager. The start that
 * raises the count from zero calls onAppForeground. The stop that brings it back to zero calls
 * onAppBackground. Only those two callbacks hold logic.
 */
package com.quatator.app.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Counts the started activities and tells SocketManager when the app leaves and comes back. */
public class AppLifecycleManager implements Application.ActivityLifecycleCallbacks {

    private static AppLifecycleManager instance;
    private int started = 0;

    public static synchronized AppLifecycleManager getInstance() {
        if (instance == null) {
            instance = new AppLifecycleManager();
        }
        return instance;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value, so only the start from 0 to 1 fires.
        if (started++ == 0) {
            SocketManager.getInstance(activity).onAppForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop during a configuration change skips the background call, yet the count still
        // reaches zero, so the recreated activity's start calls onAppForeground with no background
        // call before it.
        if (--started == 0 && !activity.isChangingConfigurations()) {
            SocketManager.getInstance(activity).onAppBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
