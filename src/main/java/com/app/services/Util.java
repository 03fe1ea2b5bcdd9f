package com.app.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Schedules the next run of BackgroundService.
 */
public class Util {

    // Set once a run is scheduled; BackgroundService clears it before scheduling the next one
    public static boolean isScheduled = false;

    public static void scheduleJob(Context context) {
        // Only the first call in a process schedules. Later calls do nothing until isScheduled is
        // reset, whether by BackgroundService or by a test.
        if (!isScheduled) {
            // Waits the timeout that the last answer gave (0 before the first one); the fixed job
            // id makes a new schedule replace the pending one.
            int timeout_seconds = PreferenceManager.getDefaultSharedPreferences(context).getInt("timeout_seconds", 0);
            JobInfo job = new JobInfo.Builder(12, new ComponentName(context, BackgroundService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(timeout_seconds * 1000L)
                    .build();
            context.getSystemService(JobScheduler.class).schedule(job);
            isScheduled = true;
        }
    }
}
