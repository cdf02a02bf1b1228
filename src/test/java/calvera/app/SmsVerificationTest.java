/*
 * Exercises SmsVerificationActivity against the test server. The screen requests a code on start,
 * shows manual entry after 30 seconds and a resend button after 60, checks typed codes, and
 * returns to LoginActivity when the server cannot be reached. Each test stores a fresh mobile
 * number in prefs and resets the static manual-entry flag first. The last test calls
 * ApiClient.applySmsSettings directly to check how the manual-entry option and the package list
 * combine.
 */
package calvera.app;

import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import calvera.app.activity.LoginActivity;
import calvera.app.activity.MainActivity;
import calvera.app.activity.SmsVerificationActivity;
import calvera.app.api.ApiUrls;
import calvera.app.api2.ApiClient;
import calvera.app.app.MyApplication;
import calvera.app.app.PrefManager;
import calvera.app.util.AccountUtil;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmsVerificationTest extends AppTest {
    private PrefManager prefs;
    private String mobile;

    @Before
    public void setUpNumber() {
        // The screen keeps its manual-entry choice in a static field, which outlives a test.
        ReflectionHelpers.setStaticField(SmsVerificationActivity.class, "manualOtpVisible", false);
        prefs = MyApplication.getInstance().getPrefs();
        mobile = newMobileNumber();
        // The number has to be in prefs before start() builds the activity, because the request it
        // sends is for this number and codeFor looks up the same one.
        prefs.setMobileNumber(mobile);
    }

    private SmsVerificationActivity start() throws Exception {
        SmsVerificationActivity activity = Robolectric.setupActivity(SmsVerificationActivity.class);
        // Waits for both sides of the request: the server has issued a code for this number and
        // the app has marked the request as made. Only then do timing checks start.
        waitFor(() -> server.codeFor(mobile) != null && prefs.isOtpRequested());
        return activity;
    }

    /**
     * Consumes the next started intent, like nextActivity in the sign-in test; it throws if none
     * was started.
     */
    private static String next(SmsVerificationActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void typedCodeIsVerifiedThenMainOpens() throws Exception {
        SmsVerificationActivity activity = start();
        View manual = activity.findViewById(R.id.container_manual_otp);
        // 29 seconds of main-looper time keeps manual entry hidden and one more second shows it,
        // which pins the delay at exactly 30 seconds of scheduled time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(View.GONE, manual.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, manual.getVisibility());

        EditText otp = (EditText) activity.findViewById(R.id.inputOtp);
        String code = server.codeFor(mobile);
        // The wrong code must differ from the real six-digit one, so it is "000000" unless the
        // server happened to issue that, and then "111111".
        otp.setText(code.equals("000000") ? "111111" : "000000");
        // Setting the text is enough to submit the code, with no button press. A wrong code brings
        // the server's error as a toast, and no account is added and nothing is started.
        waitFor(() -> "The verification code is not correct".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AccountUtil.isVerified(context));
        assertNull(shadowOf(activity).peekNextStartedActivity());

        otp.setText(code);
        // With the right code MainActivity opens, the account is named after the number, and the
        // referrer and social data from the register reply are stored.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), next(activity));
        assertEquals(mobile, AccountUtil.getFirstAccount(context).name);
        assertNotNull(prefs.getReferrer());
        assertNotNull(prefs.getSocialAccounts());
    }

    @Test
    public void resendAfterAMinuteAndEditReturnsToSignIn() throws Exception {
        SmsVerificationActivity activity = start();
        View resend = activity.findViewById(R.id.resend_button);
        // Same boundary check as for manual entry: hidden at 59 seconds, shown at 60.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(View.GONE, resend.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        // Resend clears the requested flag at once and shows its toast. The flag is set again only
        // when the new request completes, hence the wait.
        assertFalse(prefs.isOtpRequested());
        assertEquals(activity.getString(R.string.resent_sms_toast_msg), ShadowToast.getTextOfLatestToast());
        waitFor(() -> prefs.isOtpRequested());

        // Editing the number goes back to LoginActivity and clears the flag. A set flag would make
        // the login screen forward straight back here, as the sign-in test shows.
        activity.findViewById(R.id.edit_image_view).performClick();
        assertEquals(LoginActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
        assertFalse(prefs.isOtpRequested());
    }

    @Test
    public void offlineReturnsToSignIn() throws Exception {
        // Points the API at port 1 on the loopback address, where no server of these tests
        // listens, so the code request fails and the screen sends the user back with the
        // no-internet toast.
        ApiUrls.setBaseUrl("http://127.0.0.1:1/");
        SmsVerificationActivity activity = Robolectric.setupActivity(SmsVerificationActivity.class);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), next(activity));
        assertEquals(activity.getString(R.string.no_internet_msg_toast), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the reply shape applySmsSettings reads: the option flag and the package names to
     * check for.
     */
    private static JSONObject settings(boolean option, String... apps) throws Exception {
        return new JSONObject().put("manual_sms_entry_option", option)
                .put("manual_sms_entry_apps_check", new JSONArray(Arrays.asList(apps)));
    }

    @Test
    public void smsSettingsDecideManualEntry() throws Exception {
        ApiClient apiClient = new ApiClient(context);
        // Trace: option on with no packages shows manual entry; off hides it; on with only an
        // absent package hides it; on with this app's own package shows it. The last call repeats
        // the earlier absent-only list but now gives true, so the result depends on earlier calls.
        apiClient.applySmsSettings(settings(true));
        assertTrue(prefs.shouldShowManualOtp());
        apiClient.applySmsSettings(settings(false));
        assertFalse(prefs.shouldShowManualOtp());
        apiClient.applySmsSettings(settings(true, "no.such.app"));
        assertFalse(prefs.shouldShowManualOtp());
        apiClient.applySmsSettings(settings(true, "no.such.app", context.getPackageName()));
        assertTrue(prefs.shouldShowManualOtp());
        apiClient.applySmsSettings(settings(true, "no.such.app"));
        assertTrue(prefs.shouldShowManualOtp());
    }
}
