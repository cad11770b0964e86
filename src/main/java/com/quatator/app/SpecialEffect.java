/*
 * Sets up process-wide services at app start and turns any uncaught exception into a crash report
 * file and a crash screen. onCreate installs the security provider, preferences, user agent,
 * Firebase and lifecycle tracking, then sets a default handler. The handler writes the stack trace
 * with device and version details, starts CrashReportActivity with the file's path and ends the
 * process.
 */
package com.quatator.app;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.google.android.exoplayer2.util.Util;
import com.google.firebase.FirebaseApp;
import com.quatator.app.activity.CrashReportActivity;
import com.quatator.app.utils.AppLifecycleManager;
import com.quatator.app.utils.PrefManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Security;

import org.conscrypt.Conscrypt;

public class SpecialEffect extends Application {
    PrefManager prefManager;
    protected String userAgent;

    @Override
    public void onCreate() {
        super.onCreate();

        // Inserting Conscrypt at position 1 makes it the first provider consulted. Only security
        // lookups made after this call resolve to it, so it comes first in onCreate.
        Security.insertProviderAt(Conscrypt.newProvider(), 1);

        prefManager = new PrefManager(this);
        this.userAgent = Util.getUserAgent(this, "SpecialEffect");

        FirebaseApp.initializeApp(this);

        registerActivityLifecycleCallbacks(AppLifecycleManager.getInstance());

        // The lambda ignores which thread failed, so a crash on any thread produces the same
        // report.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handleUncaughtException(throwable));

    }

    private void handleUncaughtException(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        String stackTrace = stringWriter.toString();

        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "crash_report.txt");
        // A previous report is removed, so the file holds only the latest crash.
        if (file.exists()) {
            file.delete();
        }

        try (FileWriter writer = new FileWriter(file)) {
            writer.write("App Crash Report\n");
            writer.write("================\n");
            writer.write("Device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\n");
            writer.write("Android Version: " + android.os.Build.VERSION.RELEASE + "\n");
            writer.write("SDK Level: " + android.os.Build.VERSION.SDK_INT + "\n");
            writer.write("App Version: " + BuildConfig.VERSION_NAME + "\n\n");
            writer.write("Crash Log:\n");
            writer.write(stackTrace);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(getApplicationContext(), CrashReportActivity.class);
        intent.putExtra("crash_file_path", file.getAbsolutePath());
        // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
        // removes the crashed activities from that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // Ends the process so the failed state cannot continue, with System.exit(1) as a further
        // stop.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

}
