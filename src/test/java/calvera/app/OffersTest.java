/*
 * Tests the offer list end to end. Signing in and opening MainActivity queues an app_install job
 * and requests a sync on the calvera.app.provider authority; calling AppSyncAdapter.onPerformSync
 * directly does what Android's sync manager would do, clearing the job and filling the list, and a
 * tap on a row opens OfferDetailsActivity. The other tests check which fetched tasks are stored,
 * that a newer-only fetch does not bring back a dropped offer, and that a failed fetch reaches an
 * update listener.
 */
package calvera.app;

import android.accounts.Account;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.Arrays;

import calvera.app.activity.MainActivity;
import calvera.app.activity.OfferDetailsActivity;
import calvera.app.api2.ApiClient;
import calvera.app.app.MyApplication;
import calvera.app.database.AppContentProvider;
import calvera.app.database.AppDatabase;
import calvera.app.database.data.Offer;
import calvera.app.database.data.OfferTask;
import calvera.app.sync.AppSyncAdapter;
import calvera.app.util.AccountUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OffersTest extends AppTest {

    /**
     * Returns the text of the TextView with the given id inside one list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void syncsTheAppListThenListsOffersAndOpensOne() throws Exception {
        signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Account account = AccountUtil.getFirstAccount(context);
        // The app_install job exists before the sync and is gone after it, which ties its removal
        // to onPerformSync.
        assertNotNull(AppDatabase.getInstance(context).getJobByKey("app_install"));
        // ShadowContentResolver records requestSync calls, so a count above zero shows the
        // activity asked for a sync of this account.
        assertTrue(ShadowContentResolver.getStatus(account, "calvera.app.provider").syncRequests > 0);

        // Android's sync manager would run the adapter now
        new AppSyncAdapter(context, true).onPerformSync(account, new Bundle(), "calvera.app.provider", null, new SyncResult());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycleView);
        // Three offers must be in the list once the sync has stored them.
        waitFor(() -> list.getChildCount() == 3);
        assertNull(AppDatabase.getInstance(context).getJobByKey("app_install"));
        assertFalse(MyApplication.getInstance().getPrefs().isAppSyncPending());
        View row = list.getChildAt(0);
        assertEquals("Word Quest", text(row, R.id.title));
        assertEquals("Rs.20", text(row, R.id.amount));
        assertEquals("Refer Word Quest to a friend", text(row, R.id.task));
        // The multiplier text starts with a space so that it reads on from the amount.
        assertEquals(" x 2", text(row, R.id.amount_multiplier));

        // A point 5 pixels inside the first row's top-left corner, so the touch lands on that row.
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        // A DOWN and an UP at the same point make a tap; idling the looper for 100 ms then lets
        // the click handler run.
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfferDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The offer reaches OfferDetailsActivity as a Serializable extra under the key "offer".
        assertEquals("Word Quest", ((Offer) next.getSerializableExtra("offer")).getTitle());
    }

    @Test
    public void completedTasksAndInstallTasksOfInstalledAppsAreNotStored() throws Exception {
        signIn();
        ApiClient apiClient = new ApiClient(context);
        // Waiting for the balance of 8 makes sure task 3001 is completed before the fetch that
        // follows.
        apiClient.updateTaskStatus("3001", "t");
        waitFor(() -> MyApplication.getInstance().getPrefs().getWalletBalance() == 8);
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.quicknotes";
        // Registering com.example.quicknotes with the package manager makes its app count as
        // installed.
        shadowOf(context.getPackageManager()).installPackage(app);

        apiClient.fetchOffers(false, "t");
        waitFor(() -> MyApplication.getInstance().getPrefs().getLastOffersFetchTime() > 0);
        OfferTask[] tasks = AppDatabase.getInstance(context).getTasks(null, null, "taskId");
        String[] ids = new String[tasks.length];
        for (int i = 0; i < tasks.length; i++)
            ids[i] = tasks[i].getTaskId();
        // Sorted by taskId, the stored set lacks 1001, the install task of the installed app, and
        // 3001, which was completed.
        assertEquals(Arrays.asList("1002", "2001", "3002", "4001"), Arrays.asList(ids));
    }

    @Test
    public void onlyOffersNewerThanTheStoredOnesAreFetched() throws Exception {
        signIn();
        ApiClient apiClient = new ApiClient(context);
        // With the first argument true, only offers newer than the stored ones are requested.
        apiClient.fetchOffers(true, "t");
        waitFor(() -> MyApplication.getInstance().getPrefs().getLastOffersFetchTime() > 0);
        // dropped here, as a task error with code 102 does
        AppDatabase.getInstance(context).deleteOfferById("1");
        // Resetting the fetch time to 0 lets the next wait detect when the second fetch finishes.
        MyApplication.getInstance().getPrefs().setLastOffersFetchTime(0);
        apiClient.fetchOffers(true, "t");
        waitFor(() -> MyApplication.getInstance().getPrefs().getLastOffersFetchTime() > 0);
        // Offer 1 is not newer than the offers still stored, so the second fetch does not bring it
        // back and the count stays 0.
        assertEquals(0, context.getContentResolver().query(AppContentProvider.offerUri, null, "offerId = ?", new String[]{"1"}, null).getCount());
    }

    @Test
    public void aFailedFetchIsReportedToAClientWithoutAnActivity() throws Exception {
        ApiClient apiClient = new ApiClient(context);
        // A one-element array lets the lambda record the result, since captured locals must be
        // effectively final; null means the listener has not run yet.
        Boolean[] result = new Boolean[1];
        apiClient.setUpdateListener(ok -> result[0] = ok);
        // not signed in: the server answers with a failure status
        apiClient.fetchOffers(true, "t");
        waitFor(() -> result[0] != null);
        assertFalse(result[0]);
    }
}
