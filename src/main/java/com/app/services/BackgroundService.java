/*
 * Runs as a scheduled job that polls a web endpoint for a voucher notification and posts it as a
 * high-priority system notification. onStartJob makes sure the channel exists, hands
 * getNotification to a background thread and asks for the next run. getNotification sends the IDs
 * already shown and parses the JSON reply. If enough time has passed since the last shown
 * notification, it calls showVoucherNotification. Shown IDs, the last timestamp and the timeout
 * persist in default SharedPreferences between runs, and a static flag stops overlapping fetches.
 */
package com.app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.app.R;
import com.app.activity.NotificationActivity;
import com.app.constant.AppConstant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class BackgroundService extends JobService {

    /**
     * Loaded at the start of each getNotification call; it holds shownIDS, lastTimestamp and
     * timeout_seconds between runs.
     */
    private SharedPreferences prefs;
    // context using in this service
    public Context context = this;
    /**
     * Static guard shared within the process: while true, getNotification returns without
     * fetching. Every path that ends a fetch, including both catch blocks, sets it back to false.
     */
    public static Boolean isAjaxNotificationFetch_inProgress = false;

    @Override
    public boolean onStartJob(JobParameters params) {

        MakeLog.Log(getApplicationContext(), "BackgroundService(onStartJob)");
        Log.i("appDebug", "BackgroundService(onStartJob)");

        // The channel must exist before showVoucherNotification posts to "CH12" on API 26+.
        // Registering an existing channel again does not create a duplicate, so this runs on each
        // job start.
        createNotificationChannel();

        // Try to get notification
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // onStartJob is called on the main thread, where network I/O is not allowed, so
                // the fetch and jobFinished run on AsyncTask's executor. Passing false to
                // jobFinished asks for no retry.
                getNotification();
                jobFinished(params, false);
            }
        });

        // Schedule next notification fetch
        Util.isScheduled = false;
        // The next run is requested immediately, before the background fetch completes, with
        // Util.isScheduled cleared first.
        Util.scheduleJob(getApplicationContext());

        // Returning true tells JobScheduler that work continues on another thread after this
        // returns, until jobFinished.
        return true;
    }

    // Try to get notification
    private void getNotification() {

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // When an earlier fetch is still marked in progress, this call does nothing and the job
        // simply finishes.
        if (!isAjaxNotificationFetch_inProgress) {

            isAjaxNotificationFetch_inProgress = true;

            BufferedReader in = null;
            StringBuilder result = new StringBuilder();

            try {

                MakeLog.Log(context, "BackgroundService(getNotification)");

                String requestor = AppConstant.BASED_URL.replace("https://", "");
                // The comma-separated list of IDs already shown is sent with each request. On the
                // first run it is empty, which gives "shownIDS=" with no value.
                String shownIDS = prefs.getString("shownIDS", "");
                String shownIDSParam = "shownIDS=" + shownIDS;

                String paramRequestor = "requestor=" + requestor;

                String params = shownIDSParam + "&" + paramRequestor;

                String urlToFetch = AppConstant.WEB_SERVICES + "/?" + params;

                Log.i("appDebug", "shownIDSParam : " + shownIDS);
                Log.i("appDebug", urlToFetch);

                URL obj = new URL(urlToFetch);
                HttpURLConnection client = (HttpURLConnection) obj.openConnection();

                // Any status other than 200 counts as no result: the flag is cleared and nothing
                // is stored.
                if (client.getResponseCode() == 200) {

                    Log.i("appDebug", "success");

                    in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        result.append(line);
                    }
                    in.close();

                    String content = result.toString();

                    // An empty body means nothing to show. A non-empty body must be a JSON object
                    // with timeout_minutes, timestamp, notificationID, brandName and
                    // notificationMessage; a missing field or bad JSON throws into the generic
                    // catch.
                    if (content.length() > 0) {

                        JSONObject jsonObj = new JSONObject(content);

                        int timeout_seconds = jsonObj.getInt("timeout_minutes");
                        // Converted to seconds so it can be compared with the timestamp gap; for
                        // example, 30 minutes gives 1800.
                        timeout_seconds = timeout_seconds * 60;
                        int timestamp = jsonObj.getInt("timestamp");

                        // Defaults to 0 on the first run, so any timestamp larger than the timeout
                        // passes the check below.
                        int prevTimestamp = prefs.getInt("lastTimestamp", 0);

                        MakeLog.Log(context, "new:" + timestamp + " - prev:" + prevTimestamp + " - timeout: " + timeout_seconds);
                        Log.i("appDebug", "timestamp compare -- new:" + timestamp + " - prev: " + prevTimestamp + " - timeout: " + timeout_seconds);

                        // Saved after every successful parse, whether or not a notification is
                        // shown.
                        prefs.edit().putInt("timeout_seconds", timeout_seconds).commit();

                        // Only show a notification once the timeout since the last one has passed
                        if ((timestamp - prevTimestamp) > timeout_seconds) {

                            // Example: timestamp 10000, lastTimestamp 8000 and timeout 1800 give a
                            // gap of 2000, which exceeds 1800, so this branch runs. With
                            // lastTimestamp 8500 the gap would be 1500 and the notification would
                            // be skipped.
                            MakeLog.Log(context, "timestamp valid");

                            int intNotifId = jsonObj.getInt("notificationID");
                            // Read from the same notificationID field as intNotifId, so the link
                            // and the shown-ID list carry the same number.
                            int intVoucherID = jsonObj.getInt("notificationID");
                            String brandName = jsonObj.getString("brandName");
                            String notificationText = jsonObj.getString("notificationMessage");
                            String linkaction = AppConstant.BASED_URL + "/vouchers/?id=" + intVoucherID;
                            Log.i("appDebug", "linkaction:" + linkaction);

                            String notif_header = "Get your " + brandName + " Voucher";
                            showVoucherNotification(notif_header, notificationText, linkaction);

                            //Update shownIDS
                            String newShownIDS = "";
                            // Appends with a comma unless the list is empty: "" becomes "5", and
                            // "5" becomes "5,7".
                            if (shownIDS != null && shownIDS.length() > 0) {
                                newShownIDS = shownIDS + "," + intNotifId;
                            } else {
                                newShownIDS = Integer.toString(intNotifId);
                            }
                            // showVoucherNotification rethrows its exceptions, so these are saved
                            // only once the notification is posted.
                            prefs.edit().putString("shownIDS", newShownIDS).commit();
                            // commit() writes synchronously, which is acceptable on this
                            // background thread. The timestamp saved here becomes prevTimestamp
                            // for the next run's timeout check.
                            prefs.edit().putInt("lastTimestamp", timestamp).commit();

                            Log.i("appDebug", "done showing notification");

                        } else {
                            Log.i("appDebug", "skip notification");
                        }

                        isAjaxNotificationFetch_inProgress = false;

                    } else {
                        //No records found
                        isAjaxNotificationFetch_inProgress = false;
                        Log.i("appDebug", "no available notification");
                    }

                } else {
                    isAjaxNotificationFetch_inProgress = false;
                    Log.i("appDebug", "else error");
                }

                client.disconnect();

            } catch (IOException e1) {
                // Connection and read failures land here; clearing the flag lets the next job
                // fetch again.
                isAjaxNotificationFetch_inProgress = false;
                Log.i("appDebug", "IO error : " + e1.getMessage());
            } catch (Exception e) {
                isAjaxNotificationFetch_inProgress = false;
                Log.i("appDebug", "Unknown error : " + e.getMessage());
            }
        }
    }

    /**
     * Builds a notification whose tap opens NotificationActivity with the full link in the
     * pushNotifURL extra. Exceptions are logged and rethrown, so getNotification skips saving the
     * ID and timestamp.
     */
    private void showVoucherNotification(String msgTitle, String newMessage, String linkaction) {
        try {
            Log.d("appDebug", "show voucher notification");
            // Construct an Intent pointing to NotificationActivity.
            Intent pushNotificationIntent = new Intent(context, NotificationActivity.class);
            pushNotificationIntent.putExtra("pushNotifURL", "https://" + linkaction);
            // CLEAR_TOP clears activities above an existing NotificationActivity in the task.
            // Because the PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, each new one
            // replaces the extras of the existing one, so the tap opens the latest link.
            pushNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            //Wrap in a pending intent.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, pushNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // "CH12" must match the channel registered in createNotificationChannel. On API 26+
            // the channel's importance applies, and setPriority covers older versions.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "CH12")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                            .setContentTitle(msgTitle)
                            .setContentText(newMessage)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setContentIntent(contentIntent);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // With the fixed ID 12, a newer voucher notification replaces one that is still
            // showing instead of adding a second.
            notificationManager.notify(12, mBuilder.build());
        } catch (Exception e) {
            Log.d("appDebug", e.getMessage());
            throw e;
        }
    }

    private void createNotificationChannel() {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "voucherNotification";
            String description = "VoucherNotification";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("CH12", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false tells JobScheduler not to reschedule this run if the system stops it
        // before jobFinished is called.
        return false;
    }
}
