/*
 * Tests OfferDetailsActivity on offers fetched through ApiClient. fetchOffers signs in and waits
 * until the fetch has stored its data, offer reads a stored Offer back through AppContentProvider,
 * and status reads a task row's status text from the task ListView. The tests cover claiming a
 * review task, rebinding a recycled row for another task, and how task errors from the server are
 * shown, with code 102 removing the offer and its tasks.
 */
package calvera.app;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import calvera.app.activity.OfferDetailsActivity;
import calvera.app.api2.ApiClient;
import calvera.app.app.MyApplication;
import calvera.app.database.AppContentProvider;
import calvera.app.database.AppDatabase;
import calvera.app.database.data.Offer;
import calvera.app.database.data.OfferTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class OfferDetailsTest extends AppTest {

    /**
     * The last-fetch time leaves 0 only after the fetch has finished, so waiting on it orders the
     * test after the database writes.
     */
    private ApiClient fetchOffers() throws Exception {
        signIn();
        ApiClient apiClient = new ApiClient(context);
        apiClient.fetchOffers(false, "t");
        waitFor(() -> MyApplication.getInstance().getPrefs().getLastOffersFetchTime() > 0);
        return apiClient;
    }

    private Offer offer(String offerId) {
        // Returns null when no row has this offerId; try-with-resources closes the cursor in both
        // cases.
        try (Cursor c = context.getContentResolver().query(AppContentProvider.offerUri, Offer.COLUMNS, "offerId = ?", new String[]{offerId}, null)) {
            return c.moveToFirst() ? new Offer(c) : null;
        }
    }

    private static String status(ListView list, int position) {
        // populateItems builds the ListView's child rows, which are not laid out otherwise, so
        // getChildAt can find the row.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(R.id.task_status_text_view)).getText().toString();
    }

    @Test
    public void aReviewTaskIsCheckedClaimedAndCredited() throws Exception {
        fetchOffers();
        Intent intent = new Intent(context, OfferDetailsActivity.class).putExtra("offer", offer("1"));
        OfferDetailsActivity activity = Robolectric.buildActivity(OfferDetailsActivity.class, intent).setup().get();
        assertEquals("Quick Notes", ((TextView) activity.findViewById(R.id.offer_title)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.task_list);
        // Row 1 holds task 1002, the review task of offer 1; before it is claimed, its status line
        // shows the default review instruction.
        assertEquals(context.getString(R.string.default_review_instruction), status(list, 1));

        list.getChildAt(1).findViewById(R.id.btn_claim).performClick();
        waitFor(() -> context.getString(R.string.msg_task_claimed).equals(ShadowToast.getTextOfLatestToast()));
        // Claiming credits the wallet with 5, and task 1002 is stored with status 4, which the row
        // then shows as completed.
        assertEquals(5, MyApplication.getInstance().getPrefs().getWalletBalance());
        assertEquals(4, AppDatabase.getInstance(context).getTaskByTaskId("1002").getStatus());
        assertEquals(context.getString(R.string.task_status_completed), status(list, 1));
    }

    @Test
    public void anInstallTaskInUseShowsItsButtonAndACompletedTaskItsEarnedLabelInARecycledRow() throws Exception {
        fetchOffers();
        AppDatabase database = AppDatabase.getInstance(context);
        OfferTask install = database.getTaskByTaskId("1001"), review = database.getTaskByTaskId("1002");
        // Install task 1001 at status 3 is the state whose row shows the claim button; review task
        // 1002 at status 4 is completed.
        install.setStatus(3);
        review.setStatus(4);
        database.updateTask(install);
        database.updateTask(review);
        Intent intent = new Intent(context, OfferDetailsActivity.class).putExtra("offer", offer("1"));
        ListView list = (ListView) Robolectric.buildActivity(OfferDetailsActivity.class, intent).setup().get().findViewById(R.id.task_list);
        status(list, 0);
        View row = list.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_claim).getVisibility());

        // the completed review bound into the install task's row, as the list does when it scrolls
        row = list.getAdapter().getView(1, row, list);
        // The earned label must be visible even though the reused view last showed the install
        // task with its claim button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.task_amount_status_text_view).getVisibility());
    }

    @Test
    public void taskErrorsShowTheServerMessageAndCode102DropsTheOffer() throws Exception {
        ApiClient apiClient = fetchOffers();
        // Task 3002 is not part of offer 1, so the server's error message is toasted as received
        // and offer 1 stays stored.
        apiClient.requestReviewSuggestion("1", "3002", true, "t");
        waitFor(() -> "This task is not part of the offer".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(offer("1"));

        // Task 4001 of offer 4 gets error code 102, which deletes offer 4 and its task 4001 from
        // the database.
        apiClient.requestReviewSuggestion("4", "4001", true, "t");
        waitFor(() -> "This offer is no longer available".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(offer("4"));
        assertNull(AppDatabase.getInstance(context).getTaskByTaskId("4001"));
    }
}
