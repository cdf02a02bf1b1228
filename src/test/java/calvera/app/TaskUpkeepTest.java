/*
 * Checks the database upkeep for offer tasks: overdue tasks are expired, offers whose tasks waited
 * too long are marked, notifications are written, and KeepAppService tracks installed apps for
 * install tasks. Rows go in through AppContentProvider and are read back through AppDatabase, so
 * both paths work on the same store. Timestamps far in the past or future keep the results
 * independent of the clock.
 */
package calvera.app;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import calvera.app.activity.MainActivity;
import calvera.app.api2.ApiClient;
import calvera.app.app.MyApplication;
import calvera.app.database.AppContentProvider;
import calvera.app.database.AppDatabase;
import calvera.app.database.data.NotificationEntry;
import calvera.app.database.data.OfferTask;
import calvera.app.service.KeepAppService;

import static calvera.app.ProviderTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class TaskUpkeepTest extends AppTest {
    /**
     * Uses the database's "yyyy-MM-dd HH:mm:ss" form, so a task with this expiry counts as overdue
     * and one with this updated_at counts as long pending.
     */
    private static final String PAST = "2000-01-01 00:00:00";

    /**
     * Inserts an offer with the given offerId and title "T" + offerId and returns the new row id.
     * task() stores that row id in its offerId column, not the offerId string.
     */
    private long offer(String offerId) {
        return ContentUris.parseId(context.getContentResolver().insert(AppContentProvider.offerUri, values("offerId", offerId, "title", "T" + offerId)));
    }

    /**
     * When updatedAt is null the column is left out of the insert, so whatever the provider fills
     * in applies.
     */
    private void task(long offer, String taskId, int status, String expiry, String updatedAt) {
        ContentValues v = values("offerId", offer, "taskId", taskId, "status", status, "expiry_time", expiry);
        if (updatedAt != null)
            v.put("updated_at", updatedAt);
        context.getContentResolver().insert(AppContentProvider.taskUri, v);
    }

    private Integer offerStatus(long offer) {
        // Returns null once the offer row is gone, which the tests use to see that an offer was
        // removed.
        try (Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(AppContentProvider.offerUri, offer), new String[]{"status"}, null, null, null)) {
            return c.moveToFirst() ? c.getInt(0) : null;
        }
    }

    private static String[] notifications() {
        // Ordered by _id, so index 0 is the oldest notification; a null result becomes an empty
        // array.
        NotificationEntry[] entries = AppDatabase.getInstance(MyApplication.getInstance()).getNotifications(null, null, "_id");
        String[] texts = new String[entries == null ? 0 : entries.length];
        for (int i = 0; i < texts.length; i++)
            texts[i] = entries[i].getNotification();
        return texts;
    }

    @Test
    public void resumingExpiresTasksAndMarksTimedOutOffers() throws Exception {
        signIn();
        long expired = offer("1"), pending = offer("2");
        task(expired, "a", 0, PAST, null);
        task(pending, "b", 2, null, PAST);
        // Starting MainActivity runs the upkeep. Task "a" is deleted along with its offer, the
        // stale pending offer gets status -1 and a notification with its title "T2" in place of
        // __APP_NAME__, and KeepAppService is started.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(AppDatabase.getInstance(context).getTaskByTaskId("a"));
        assertNull(offerStatus(expired));
        assertEquals(-1, (int) offerStatus(pending));
        assertEquals(context.getString(R.string.affiliate_pending_notification_messgae).replace("__APP_NAME__", "T2"), notifications()[0]);
        assertEquals(KeepAppService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void expiryAndPendingRules() {
        long two = offer("1"), done = offer("2"), later = offer("3");
        task(two, "a1", 0, PAST, null);
        task(two, "a2", 0, null, null);
        task(done, "b", 4, PAST, null);
        task(later, "c", 0, "2999-01-01 00:00:00", null);
        // Only a1 counts: a status-4 task past expiry is kept, a null expiry never expires, and a
        // future one stays. Four tasks minus one leaves 3.
        assertEquals(1, AppDatabase.getInstance(context).expireTasks());
        assertNull(AppDatabase.getInstance(context).getTaskByTaskId("a1"));
        assertEquals(3, AppDatabase.getInstance(context).getTasks(null, null, null).length);

        long pair = offer("4"), recent = offer("5"), single = offer("6");
        task(pair, "d1", 2, null, PAST);
        task(pair, "d2", 2, null, PAST);
        task(recent, "e", 2, null, AppDatabase.getInstance(context).getCurrentTimestamp());
        task(single, "f", 2, null, PAST);
        // Only the offer with one stale pending task is marked -1. Two pending tasks, or one
        // updated just now, leave status 0. The second run finds nothing new, and a single
        // notification results.
        assertEquals(1, AppDatabase.getInstance(context).processPendingTasks());
        assertEquals(0, AppDatabase.getInstance(context).processPendingTasks());
        assertEquals(0, (int) offerStatus(pair));
        assertEquals(0, (int) offerStatus(recent));
        assertEquals(-1, (int) offerStatus(single));
        assertEquals(1, notifications().length);
    }

    @Test
    @Config(qualifiers = "ar")
    public void aLaterExpiryStaysUnderALocaleWithOtherDigits() {
        task(offer("1"), "a", 0, "2999-01-01 00:00:00", null);
        assertEquals(0, AppDatabase.getInstance(context).expireTasks());
    }

    @Test
    public void installTasksAreTrackedAndReportedWhenKept() throws Exception {
        signIn();
        // Offers come from the test server; the last fetch time becomes positive once the fetch
        // has finished.
        new ApiClient(context).fetchOffers(false, "t");
        waitFor(() -> MyApplication.getInstance().getPrefs().getLastOffersFetchTime() > 0);
        install("com.example.quicknotes");
        install("com.example.dailysteps");
        // The first start command marks the tasks of both installed packages with status 5; task
        // 2001 belongs to Daily Steps and 1001 to Quick Notes, as the later notifications show.
        ServiceController<KeepAppService> service = Robolectric.buildService(KeepAppService.class).create().startCommand(0, 1);
        assertEquals(5, task("1001").getStatus());
        assertEquals(5, task("2001").getStatus());

        // One app is removed before its time, the other is kept long enough
        shadowOf(context.getPackageManager()).deletePackage("com.example.dailysteps");
        Uri row = ContentUris.withAppendedId(AppContentProvider.taskUri, task("1001").getId());
        // Moves the install time of task 1001 eleven minutes back so the next run treats it as
        // kept long enough.
        context.getContentResolver().update(row, values("app_install_timestamp", System.currentTimeMillis() - 11 * 60 * 1000), null, null);
        // The second run resets the removed app's task to 0 at once and notifies. Task 1001
        // reaches status 4 only after reporting to the server, which is why it is awaited. Its
        // offer then has status 1, and the wallet shows the server's balance of 10.
        service.startCommand(0, 2);
        assertEquals(0, task("2001").getStatus());
        assertEquals(context.getString(R.string.keep_app_uninstalled, "Daily Steps"), notifications()[0]);
        waitFor(() -> task("1001").getStatus() == 4);
        assertEquals(1, AppDatabase.getInstance(context).getOfferForTask(task("1001")).getStatus());
        assertEquals(10, MyApplication.getInstance().getPrefs().getWalletBalance());
        assertEquals(context.getString(R.string.keep_app_task_complete, "Quick Notes"), notifications()[1]);
    }

    private void install(String packageName) {
        // A bare PackageInfo with only the package name is enough for the shadow package manager
        // to report the app as installed.
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(app);
    }

    private OfferTask task(String taskId) {
        return AppDatabase.getInstance(context).getTaskByTaskId(taskId);
    }
}
