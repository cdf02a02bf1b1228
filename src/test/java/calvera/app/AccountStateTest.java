/*
 * Tests when a server error ends the user's session. A key the server doesn't know first marks the
 * account invalid. The session then ends only when history resumes: the account is removed, the
 * number cleared, login opened and a toast shown. Among the error codes tried, only 104 and 105
 * end the session, while every code still has its message shown as a toast.
 */
package calvera.app;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;

import calvera.app.activity.HistoryActivity;
import calvera.app.activity.LoginActivity;
import calvera.app.activity.MainActivity;
import calvera.app.api.ApiUrls;
import calvera.app.api2.ApiClient;
import calvera.app.app.MyApplication;
import calvera.app.app.PrefManager;
import calvera.app.util.AccountUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountStateTest extends AppTest {

    /**
     * Takes the next recorded activity start, or null when there is none, so each assert sees only
     * starts made since the previous call.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void keyUnknownToServerEndsTheSessionOnHistory() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A new stub on port 0 takes any free port and knows none of the keys the shared stub
        // issued, so the signed-in user's key is unknown to it.
        ApiServer fresh = new ApiServer(0);
        fresh.start();
        try {
            ApiUrls.setBaseUrl(fresh.getBaseUrl());
            PrefManager prefs = MyApplication.getInstance().getPrefs();
            ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class).setup();
            waitFor(() -> prefs.isAccountInvalid());
            // Being marked invalid on its own leaves the account in place.
            assertTrue(AccountUtil.hasAccount(context));

            // Pausing and resuming runs onResume, which is where the session must end.
            history.pause().resume();
            assertFalse(AccountUtil.hasAccount(context));
            assertNull(prefs.getMobileNumber());
            assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
            assertEquals("Your session is no longer valid. Please sign in again.", ShadowToast.getTextOfLatestToast());
        } finally {
            fresh.stop();
        }
    }

    @Test
    public void onlyCodes104And105EndTheSession() throws Exception {
        ApiClient apiClient = new ApiClient(context);
        // The codes that don't end the session run first. Each round makes a new number and
        // account, because an earlier round may have removed the account.
        for (int code : new int[]{101, 106, 104, 105}) {
            MyApplication.getInstance().getPrefs().setMobileNumber(newMobileNumber());
            AccountUtil.createAccount(context, "key");
            apiClient.handleGeneralError(new JSONObject().put("error", new JSONObject().put("code", code).put("message", "m" + code)));
            // This is called directly and stands in for the resume that runs it on a screen.
            MyApplication.getInstance().logoutIfInvalid();
            boolean ended = code == 104 || code == 105;
            assertEquals(!ended, AccountUtil.hasAccount(context));
            assertEquals("m" + code, ShadowToast.getTextOfLatestToast());
            Intent next = nextStarted();
            // For a code that doesn't end the session, no activity may have started, so next is
            // then null.
            assertEquals(ended ? LoginActivity.class.getName() : null, next == null ? null : next.getComponent().getClassName());
        }
    }
}
