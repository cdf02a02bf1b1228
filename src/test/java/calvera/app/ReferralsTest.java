/*
 * Tests the referral level shown in MainActivity's toolbar and the referral page. After a task is
 * earned, the toolbar shows the level and badge, and position 1 shows a six-character code that is
 * copied with a toast and then shared through the general, WhatsApp and Facebook buttons. The
 * second test stores a newer profile through OfferSyncHandler.saveReferralData and checks that the
 * toolbar follows it.
 */
package calvera.app;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import calvera.app.activity.MainActivity;
import calvera.app.api2.ApiClient;
import calvera.app.api2.OfferSyncHandler;
import calvera.app.app.MyApplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ReferralsTest extends AppTest {
    private MainActivity activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheLevelThenCopiesAndSharesTheCode() throws Exception {
        signIn();
        new ApiClient(context).updateTaskStatus("1001", "earn");
        // The earning is complete before the activity starts, so the profile it loads already
        // reflects it.
        waitFor(() -> MyApplication.getInstance().getPrefs().getWalletBalance() == 10);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(R.id.txtLevelName).equals("Starter"));
        assertEquals("Level 1 of 5, 0 referrals", text(R.id.txtLevelStage));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ico_badge).getVisibility());

        activity.onItemSelected(null, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The code is six uppercase letters or digits; waiting for that shape skips any text shown
        // before it loads.
        waitFor(() -> text(R.id.txtReferralCode).matches("[A-Z0-9]{6}"));
        String code = text(R.id.txtReferralCode);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Opening the page copies the code to the clipboard and toasts it without any click.
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Your referral code " + code + " is copied.", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnShareGeneral).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String message = "Earn talk time with me! Sign up with my code " + code + " and get Rs 10 on your first offer.";
        assertEquals(message, share.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.btnWhatsappShare).performClick();
        // No WhatsApp package is installed, so the button shows a toast instead of starting an
        // activity.
        assertEquals("WhatsApp is not installed.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnFbShare).performClick();
        // The Facebook button opens the sharer URL with the message appended as is, with no URL
        // encoding.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + message, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theToolbarFollowsANewerStoredProfile() throws Exception {
        signIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(R.id.txtLevelStage).equals("Level 1 of 5, 0 referrals"));
        // Waiting past one second makes the profile stored next newer than the one already shown.
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        // A friend signed up: the next profile, stored as the app stores the server's answer.
        JSONObject profile = new JSONObject().put("badgeName", "Starter").put("subtitle", "Level 1 of 5, 1 referrals")
                .put("currentLevel", 1).put("currentProgress", 20);
        // The profile is wrapped with a status of true, in the same form as the server's answer.
        new OfferSyncHandler(context).saveReferralData(new JSONObject().put("status", true).put("profile", profile));
        waitFor(() -> text(R.id.txtLevelStage).equals("Level 1 of 5, 1 referrals"));
    }
}
