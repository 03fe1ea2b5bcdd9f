/*
 * Checks the app against VoucherServer serving two vouchers with a 30-minute timeout. The tests
 * cover the launcher's page and first schedule, the notification a poll posts and the page it
 * opens, and how shownIDS and lastTimestamp hold back later vouchers. They also check that an
 * empty or failed answer posts nothing. Each test gets a fresh server and cleared static flags.
 */
package com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.app.activity.NotificationActivity;
import com.app.services.BackgroundService;
import com.app.services.Util;
import com.app.stubs.VoucherServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences, the same store Util.scheduleJob reads timeout_seconds from.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void startServer() throws Exception {
        // Static fields outlive each test while Robolectric gives each a fresh application; left
        // set, isScheduled would keep scheduleJob from scheduling and pendingJob would find no
        // job.
        Util.isScheduled = false;
        BackgroundService.isAjaxNotificationFetch_inProgress = false;
        Path file = folder.newFile().toPath();
        // The 30 minutes come back from a poll as 1800 in timeout_seconds; each voucher line is
        // id|brand|message.
        Files.write(file, List.of("timeout_minutes=30", "1|Northwind|10% off", "2|Bluebell|Free delivery"));
        VoucherServer.start(file);
    }

    @After
    public void stopServer() {
        VoucherServer.stop();
    }

    private Notification posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(12);
    }

    private JobInfo pendingJob() {
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Exactly one job, because the fixed job id makes each new schedule replace the pending
        // one.
        assertEquals(1, jobs.size());
        assertEquals(BackgroundService.class.getName(), jobs.get(0).getService().getClassName());
        return jobs.get(0);
    }

    @Test
    public void launcherOpensTheSiteAndSchedulesTheFirstPoll() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.app");
        assertEquals(NotificationActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("https://main-site.example", AppStart.open(launch));
        pendingJob();
    }

    @Test
    public void pollPostsVoucherThatOpensItsPageAndSchedulesNextRun() throws Exception {
        assertTrue(AppStart.poll());

        Notification notification = posted();
        assertEquals("CH12", notification.getChannelId());
        assertEquals("Get your Northwind Voucher", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("10% off", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Voucher 1 comes first since nothing was shown yet, and its id is then stored.
        assertEquals("1", prefs.getString("shownIDS", null));
        assertEquals(1800, prefs.getInt("timeout_seconds", 0));
        assertTrue(prefs.getInt("lastTimestamp", 0) > 0);
        pendingJob();

        // The content intent starts NotificationActivity with pushNotifURL pointing at voucher 1's
        // page.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://main-site.example/vouchers/?id=1", AppStart.open(opened));
    }

    @Test
    public void pollSendsShownIdsAndPostsNothingWithinTheTimeout() throws Exception {
        AppStart.poll();
        Notification first = posted();
        // Removing timeout_seconds lets the later assertion show that the second poll fetched an
        // answer and stored its timeout again, though it posted nothing.
        prefs.edit().remove("timeout_seconds").commit();

        AppStart.poll();
        // Voucher 2 was answered, but fewer than 1800 seconds have passed since lastTimestamp, so
        // the first notification stays the newest and shownIDS is unchanged.
        assertSame(first, posted());
        assertEquals("1", prefs.getString("shownIDS", null));
        assertEquals(1800, prefs.getInt("timeout_seconds", 0));

        // The last voucher now lies further back than the timeout; the request carries "1"
        prefs.edit().putInt("lastTimestamp", prefs.getInt("lastTimestamp", 0) - 1801).commit();
        // Now 1801 seconds have passed, one more than the timeout, so voucher 2 is posted and its
        // id appended.
        AppStart.poll();
        assertEquals("Get your Bluebell Voucher", posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("1,2", prefs.getString("shownIDS", null));
        // The next run waits timeout_seconds times 1000 ms, here 1800 * 1000 = 1,800,000.
        assertEquals(1800 * 1000, pendingJob().getMinLatencyMillis());
    }

    @Test
    public void emptyBodyOrUnreachableServerPostsNothingAndLetsTheNextPollRun() throws Exception {
        // The request carries "1,2": no voucher is left and the answer is empty
        prefs.edit().putString("shownIDS", "1,2").commit();
        AppStart.poll();
        assertNull(posted());
        // The flag is clear again after an empty answer, so it does not hold back the next poll.
        assertFalse(BackgroundService.isAjaxNotificationFetch_inProgress);

        VoucherServer.stop();
        // With the server stopped the request fails; clearing shownIDS means a reachable server
        // would have offered voucher 1, so null here shows the failure path posts nothing.
        prefs.edit().remove("shownIDS").commit();
        AppStart.poll();
        assertNull(posted());
        assertFalse(BackgroundService.isAjaxNotificationFetch_inProgress);
    }
}
