/*
 * Drives the history screen through MainActivity's menu and checks its earnings and recharges tabs
 * in four cases. Both tabs fill after one earning and one recharge. Both show the no-internet
 * view, then the empty view after a refresh. A swipe spinner stops when the server answers with an
 * error. A history request with only an error listener set fails without crashing.
 */
package calvera.app;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import calvera.app.activity.HistoryActivity;
import calvera.app.activity.HistoryEarningsFragment;
import calvera.app.activity.HistoryRechargesFragment;
import calvera.app.activity.MainActivity;
import calvera.app.api.ApiUrls;
import calvera.app.api2.ApiClient;
import calvera.app.app.MyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppTest {
    private HistoryActivity history;

    /**
     * Opens history the way a user would, checks that the menu item starts HistoryActivity, and
     * then builds the activity from that same intent.
     */
    private void open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_history);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
        // A fast network: an answer already sent is delivered before the activity starts.
        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class, intent).create();
        // The main looper runs for one second between create and start, so a reply to the request
        // sent in create arrives before the tabs are visible.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        history = controller.start().postCreate(null).resume().visible().get();
    }

    /**
     * Looks up the id in the first fragment that is an instance of the tab class, and fails the
     * test if no fragment matches.
     */
    private View view(Class<?> tab, int id) {
        for (Fragment fragment : history.getSupportFragmentManager().getFragments())
            if (tab.isInstance(fragment))
                return fragment.getView().findViewById(id);
        throw new AssertionError("no tab " + tab);
    }

    private boolean bothShow(int id) {
        // Both tabs must show the view, not just one of them.
        return view(HistoryEarningsFragment.class, id).getVisibility() == View.VISIBLE
                && view(HistoryRechargesFragment.class, id).getVisibility() == View.VISIBLE;
    }

    private String firstTitle(Class<?> tab) {
        // Child 0 of the RecyclerView is the topmost row on screen.
        return ((TextView) ((RecyclerView) view(tab, R.id.recycleView)).getChildAt(0).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void showsEarningsAndRechargesInTheirTabs() throws Exception {
        signIn();
        ApiClient apiClient = new ApiClient(context);
        // Task 1001 is reported done. Waiting for a balance of 10 makes sure the credit has landed
        // before the recharge spends it and takes the balance back to 0.
        apiClient.updateTaskStatus("1001", "earn");
        waitFor(() -> MyApplication.getInstance().getPrefs().getWalletBalance() == 10);
        apiClient.submitRecharge("9876543210", 1, 1, 10, "recharge");
        waitFor(() -> MyApplication.getInstance().getPrefs().getWalletBalance() == 0);
        open();
        waitFor(() -> ((RecyclerView) view(HistoryEarningsFragment.class, R.id.recycleView)).getChildCount() == 1
                && ((RecyclerView) view(HistoryRechargesFragment.class, R.id.recycleView)).getChildCount() == 1);
        assertEquals("Install and keep Quick Notes", firstTitle(HistoryEarningsFragment.class));
        assertEquals("Recharge of 9876543210", firstTitle(HistoryRechargesFragment.class));
    }

    @Test
    public void offlineThenRefreshedToEmpty() throws Exception {
        signIn();
        // Nothing listens on port 1 of the loopback address, so every request fails to connect as
        // if the device were offline.
        ApiUrls.setBaseUrl("http://127.0.0.1:1/");
        open();
        waitFor(() -> bothShow(R.id.layout_no_no_internet));
        ApiUrls.setBaseUrl(server.getBaseUrl());
        // Only the earnings tab's refresh button is pressed, yet both tabs must reach the empty
        // view, so one refresh has to reload both tabs.
        view(HistoryEarningsFragment.class, R.id.btnRefresh).performClick();
        waitFor(() -> bothShow(R.id.layout_no_earn_recharge_offers));
        assertEquals("No recharges yet.", ((TextView) view(HistoryRechargesFragment.class, R.id.no_earnings_recharges_status)).getText().toString());
    }

    @Test
    public void aSwipeRefreshEndingInAServerErrorStopsItsSpinner() throws Exception {
        signIn();
        open();
        waitFor(() -> bothShow(R.id.layout_no_earn_recharge_offers));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(HistoryRechargesFragment.class, R.id.swipe_to_refresh);
        // This switches to a path on the running stub, so the request gets an error answer instead
        // of a failed connection.
        ApiUrls.setBaseUrl(server.getBaseUrl() + "gone/");
        ShadowToast.reset();
        // What the swipe does: its spinner shows and the history is requested again.
        swipe.setRefreshing(true);
        HistoryActivity.requestHistory();
        // The toast shows that the error was handled, and by then the spinner must have stopped.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void offlineHistoryWithNoListenerSetDoesNotCrash() throws Exception {
        ApiUrls.setBaseUrl("http://127.0.0.1:1/");
        ApiClient apiClient = new ApiClient(context);
        String[] failed = new String[1];
        // Only an error listener is set. The failed request must report the history URL to it
        // without crashing.
        apiClient.setErrorListener((url, error) -> failed[0] = url);
        apiClient.fetchEarningsSummary("t");
        waitFor(() -> failed[0] != null);
        assertEquals(ApiUrls.historyUrl, failed[0]);
    }
}
