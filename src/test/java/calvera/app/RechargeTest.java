/*
 * Tests the recharge dialog fragment tagged recharge_dialog in MainActivity. start signs in, earns
 * a task on the server, waits for the balance, then sets the stored balance to 0 before building
 * the activity. view, text, type, pick and submit act on the fragment's views, and submit returns
 * the latest toast. The tests cover a failed recharge followed by a retry, trimmed input with a
 * wallet answer arriving mid-request, the notice shown under Rs. 10, and the order of form
 * validation.
 */
package calvera.app;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import calvera.app.activity.MainActivity;
import calvera.app.activity.RechargeFragment;
import calvera.app.api.ApiUrls;
import calvera.app.api2.ApiClient;
import calvera.app.app.MyApplication;
import calvera.app.app.PrefManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RechargeTest extends AppTest {
    private MainActivity activity;

    /** A user who earned the task on the stand-in, with the cached balance set back to 0 so only the fetch shows it. */
    private PrefManager start(String taskId, int balance) throws Exception {
        signIn();
        PrefManager prefs = MyApplication.getInstance().getPrefs();
        new ApiClient(context).updateTaskStatus(taskId, "earn");
        waitFor(() -> prefs.getWalletBalance() == balance);
        prefs.setWalletBalance(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return prefs;
    }

    private View view(int id) {
        // The fragment is looked up by tag on every call; if it has not been added, this throws a
        // NullPointerException.
        return activity.getSupportFragmentManager().findFragmentByTag("recharge_dialog").getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private void pick(int id) {
        // Focusing the field opens its list dialog, and clickOnItem(0) picks the first entry.
        view(id).requestFocus();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    private String submit() {
        view(R.id.btnRecharge).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void rechargesFromTheFetchedBalanceAndRetriesAfterAFailure() throws Exception {
        PrefManager prefs = start("1001", 10);
        // Position 3 opens the recharge dialog.
        activity.onItemSelected(null, 3);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> view(R.id.layout_recharge_form).getVisibility() == View.VISIBLE);
        // The stored balance was set to 0, so Rs.10 can only come from the balance fetched when
        // the dialog opened.
        assertEquals("Rs.10", text(R.id.lbl_amount_value));
        type(R.id.mobile_edit_text, "9876543210");
        pick(R.id.operator_edit_text);
        // Picking an operator opens a second list, the circle, and its first entry is taken too.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        type(R.id.amount_edit_text, "10");

        // With the base URL unreachable, the first submit fails and shows the retry button;
        // restoring the server URL lets the second submit succeed.
        ApiUrls.setBaseUrl("http://127.0.0.1:1/");
        submit();
        waitFor(() -> view(R.id.btnDismissRetry).getVisibility() == View.VISIBLE);
        ApiUrls.setBaseUrl(server.getBaseUrl());
        view(R.id.btnDismissRetry).performClick();
        submit();
        waitFor(() -> view(R.id.layout_progress).getVisibility() == View.GONE);
        assertEquals("Recharge of Rs 10 to 9876543210 was successful", text(R.id.msg_minimum_balance));
        // The balance of 10 minus the 10 recharged leaves 0.
        assertEquals(0, prefs.getWalletBalance());
    }

    @Test
    public void spacedInputIsRechargedAndAWalletAnswerLeavesThePendingRechargeAlone() throws Exception {
        start("1001", 10);
        activity.onItemSelected(null, 3);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> view(R.id.layout_recharge_form).getVisibility() == View.VISIBLE);
        type(R.id.mobile_edit_text, "9876543210");
        pick(R.id.operator_edit_text);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Spaces around the amount are trimmed, so " 10 " counts as 10.
        type(R.id.amount_edit_text, " 10 ");
        submit();
        // A balance answer arriving before the recharge's own answer.
        ((RechargeFragment) activity.getSupportFragmentManager().findFragmentByTag("recharge_dialog")).onWalletUpdated(true);
        // The wallet answer must not bring the form back while the recharge is still pending.
        assertEquals(View.GONE, view(R.id.layout_recharge_form).getVisibility());
        waitFor(() -> view(R.id.layout_progress).getVisibility() == View.GONE);
        assertEquals("Recharge of Rs 10 to 9876543210 was successful", text(R.id.msg_minimum_balance));
    }

    @Test
    public void balanceUnderTenShowsTheNotice() throws Exception {
        start("3001", 8);
        // The wallet menu item opens the same dialog.
        shadowOf(activity).clickMenuItem(R.id.action_wallet);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> text(R.id.lbl_amount_value).equals("Rs.8"));
        // A balance of 8 is under 10, so the form stays hidden and the notice shows instead.
        assertEquals(View.GONE, view(R.id.layout_recharge_form).getVisibility());
        assertEquals("You need at least Rs. 10 in your wallet to recharge.", text(R.id.msg_minimum_balance));
    }

    @Test
    public void validatesNumberOperatorCircleThenAmount() throws Exception {
        start("1001", 10);
        activity.onItemSelected(null, 3);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> view(R.id.layout_recharge_form).getVisibility() == View.VISIBLE);
        // An amount of 9 is typed first, yet the number error comes first, which fixes the order:
        // number, operator, circle, minimum amount, then balance.
        type(R.id.amount_edit_text, "9");
        assertEquals("Please enter a valid 10 digit mobile number.", submit());
        type(R.id.mobile_edit_text, "9876543210");
        assertEquals("Please select the operator.", submit());
        pick(R.id.operator_edit_text);
        assertEquals("Please select the circle.", submit());
        pick(R.id.operator_circle_text);
        assertEquals("The amount must be at least Rs.10.", submit());
        type(R.id.amount_edit_text, "11");
        // 11 passes the Rs.10 minimum but is more than the wallet balance of 10.
        assertEquals("Your wallet balance is too low for this amount.", submit());
    }
}
