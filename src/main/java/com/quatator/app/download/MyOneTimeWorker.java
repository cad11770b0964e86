/*
 * Runs as a one-shot WorkManager job that starts the download foreground service from the
 * application context and reports success once that call returns.
 */
package com.quatator.app.download;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyOneTimeWorker extends Worker {

    public MyOneTimeWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Code to be executed in the background
        Download_Foregound_Service.startMyForeground(getApplicationContext());

        // Return success
        return Result.success();
    }
}
