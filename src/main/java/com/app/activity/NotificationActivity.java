package com.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.app.R;
import com.app.constant.AppConstant;
import com.app.services.Util;

/**
 * Launcher activity, which starts the voucher polls, and the page that a voucher notification
 * opens ("pushNotifURL"); opened without it, it shows the site.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        // Runs on every open, including a notification tap; it schedules nothing while
        // Util.isScheduled is set.
        Util.scheduleJob(getApplicationContext());

        String url = getIntent().getStringExtra("pushNotifURL");
        // The launcher intent has no extra, so a plain launch loads the site root over https.
        if (url == null) {
            url = "https://" + AppConstant.BASED_URL;
        }
        ((WebView) findViewById(R.id.webView)).loadUrl(url);
    }
}
