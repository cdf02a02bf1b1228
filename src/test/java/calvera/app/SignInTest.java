/*
 * Drives LoginActivity under Robolectric and checks what it does: a toast for each kind of bad
 * number, a confirmation dialog whose positive button saves the number and referrer code and moves
 * on to SmsVerificationActivity, and the redirect the screen makes at start from stored account
 * state. Each case builds a fresh activity and reads the next started activity from its shadow.
 * The main looper is idled after clicks so that posted work, including the dialog, has run before
 * the assertions.
 */
package calvera.app;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import calvera.app.activity.LoginActivity;
import calvera.app.activity.MainActivity;
import calvera.app.activity.SmsVerificationActivity;
import calvera.app.app.MyApplication;
import calvera.app.app.PrefManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {

    /**
     * Consumes the next started intent from the activity's shadow and returns its target class
     * name; a second call sees the start after it, and if nothing was started this throws
     * NullPointerException instead of failing an assertion.
     */
    private static String nextActivity(LoginActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void termsConfirmStoresNumberAndReferrerAndOpensSmsVerification() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        String mobile = newMobileNumber();
        ((EditText) activity.findViewById(R.id.inputMobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.inputrefererCode)).setText("ABC234");
        // A valid number does not leave the screen on this click; idling lets the dialog appear so
        // getLatestDialog can find it.
        activity.findViewById(R.id.btnVerify).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled again so the work started by the positive button has saved the prefs and started
        // the next screen before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        PrefManager prefs = MyApplication.getInstance().getPrefs();
        assertEquals(mobile, prefs.getMobileNumber());
        assertEquals("ABC234", prefs.getReferrerCode());
        assertEquals(SmsVerificationActivity.class.getName(), nextActivity(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyAndMalformedNumbersGetTheirOwnPrompts() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // With an empty field the first prompt appears, and a five-digit number then gets the
        // separate validity prompt.
        activity.findViewById(R.id.btnVerify).performClick();
        assertEquals(activity.getString(R.string.error_prompt_mobile_number), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.inputMobile)).setText("12345");
        activity.findViewById(R.id.btnVerify).performClick();
        assertEquals(activity.getString(R.string.error_prompt_valid_mobile_number), ShadowToast.getTextOfLatestToast());
        // Idling before the check means a dialog posted by either click would already be showing,
        // so null proves neither input got as far as the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void startRoutesByAccountStateAndFillsStoredReferrerCode() throws Exception {
        PrefManager prefs = MyApplication.getInstance().getPrefs();
        // A stored referrer code is put into the field at start, and the field is disabled.
        prefs.setReferrerCode("XYZ789");
        EditText referrer = (EditText) Robolectric.setupActivity(LoginActivity.class).findViewById(R.id.inputrefererCode);
        assertEquals("XYZ789", referrer.getText().toString());
        assertFalse(referrer.isEnabled());

        // The three setups run in order on the same prefs, so each later screen also carries the
        // state set before it; here an already requested code forwards straight to verification.
        prefs.setOtpRequested(true);
        LoginActivity requested = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(SmsVerificationActivity.class.getName(), nextActivity(requested));
        assertTrue(requested.isFinishing());

        // Once signed in, the start screen forwards to MainActivity instead.
        signIn();
        LoginActivity verified = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(MainActivity.class.getName(), nextActivity(verified));
        assertTrue(verified.isFinishing());
    }
}
