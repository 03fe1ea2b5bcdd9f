/*
 * Drives the app end to end under Robolectric against VoucherServer, fed from stubs/vouchers.txt.
 * It opens the launcher activity, runs four polls and prints each notification posted under id 12.
 * It then sends the newest notification's content intent and prints the page it opens. poll runs
 * BackgroundService as JobScheduler would, and open builds NotificationActivity from an intent;
 * AppTest calls both.
 */
package com.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.app.activity.NotificationActivity;
import com.app.services.BackgroundService;
import com.app.stubs.VoucherServer;

import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app with Robolectric as its Android host and the voucher stand-in as its server:
 * `mvn -q test -Dtest=AppStart`. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        VoucherServer.start(Paths.get("stubs/vouchers.txt"));
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Launcher opens " + open(app.getPackageManager().getLaunchIntentForPackage("com.app")));

        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification newest = null;
        for (int run = 1; run <= 4; run++) {
            Thread.sleep(1100);
            // Assumes a job is pending, as the launch or the previous poll schedules one; with
            // none, get(0) throws.
            JobInfo job = jobs.getAllPendingJobs().get(0);
            System.out.print("Poll " + run + " (" + job.getService().getShortClassName() + "): ");
            poll();
            Notification posted = shadowOf(notifications).getNotification(12);
            // The shadow hands back the same object until a new notification is posted, so
            // identity tells a new post apart; when nothing has been posted yet, both sides are
            // null.
            if (posted == newest) {
                System.out.println("no notification");
            } else {
                newest = posted;
                System.out.println(posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                        + posted.extras.getCharSequence(Notification.EXTRA_TEXT) + " / "
                        + shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("pushNotifURL"));
            }
        }
        // Needs at least one notification from the four polls, otherwise newest is still null
        // here.
        newest.contentIntent.send();
        System.out.println("Tapping it opens " + open(shadowOf(app).getNextStartedActivity()));
        VoucherServer.stop();
    }

    /**
     * Runs BackgroundService as JobScheduler does, waits for its fetch and tells whether the job
     * then reported that it had finished.
     */
    public static boolean poll() throws Exception {
        BackgroundService service = Robolectric.setupService(BackgroundService.class);
        service.onStartJob(null);
        // AsyncTask.execute runs its runnables one at a time in order, so this empty task finishes
        // only after work queued before it, such as the fetch; get gives up after 10 seconds.
        FutureTask<Void> fetched = new FutureTask<>(() -> { }, null);
        AsyncTask.execute(fetched);
        fetched.get(10, TimeUnit.SECONDS);
        // True when the service called jobFinished.
        return shadowOf(service).getIsJobFinished();
    }

    /** Opens NotificationActivity with the intent and gives the page it loads. */
    public static String open(Intent intent) {
        // setup drives the activity through onCreate, so the page is loaded and a poll scheduled
        // before the WebView is read.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }
}
