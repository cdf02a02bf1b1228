/*
 * Checks the update dialog MainActivity shows from the server's check_update reply. start() swaps
 * AppTest's server for an ApiServer built with a latest and minimum version code, keeping the
 * first server in main so restoreServer can put it back afterwards. With a minimum of 2 the dialog
 * has no cancel button, cannot be dismissed, and Update opens the store page. With a minimum of 1,
 * Later dismisses it and a forced refresh does not show it again.
 */
package calvera.app;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiServer;
import calvera.app.activity.MainActivity;
import calvera.app.activity.UpgradeDialogFragment;
import calvera.app.api.ApiUrls;
import calvera.app.app.MyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class UpdatePromptTest extends AppTest {
    private ApiServer main;
    private ActivityController<MainActivity> controller;

    private UpgradeDialogFragment prompt() {
        // Null until MainActivity has added the dialog under the tag "update_dialog".
        return (UpgradeDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("update_dialog");
    }

    private boolean shown() {
        return prompt() != null && prompt().isAdded() && prompt().getDialog().isShowing();
    }

    /** Signs in on a stand-in whose newest version is latest and oldest allowed min (this app is version 1), then starts the app. */
    private Dialog start(int latest, int min) throws Exception {
        main = server;
        // Port 0 lets the system pick a free port. The base URL is switched before signIn, so
        // sign-in also goes to this server, which has no users yet.
        server = new ApiServer(0, latest, min);
        server.start();
        ApiUrls.setBaseUrl(server.getBaseUrl());
        signIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(this::shown);
        Dialog dialog = prompt().getDialog();
        // The text comes from the server: the app reports version 1, which is below latest 2.
        assertEquals("Version 2 is available. You have version 1.", ((TextView) dialog.findViewById(R.id.txtMsg)).getText().toString());
        return dialog;
    }

    @After
    public void restoreServer() {
        // main stays null if start() never ran; in that case the shared server was not replaced.
        if (main != null) {
            server.stop();
            server = main;
        }
    }

    @Test
    public void forcedUpdateOpensTheStorePage() throws Exception {
        Dialog dialog = start(2, 2);
        assertEquals(View.GONE, dialog.findViewById(R.id.btnCancel).getVisibility());
        assertFalse(prompt().isCancelable());
        dialog.findViewById(R.id.btnUpdate).performClick();
        assertEquals("market://details?id=calvera.app", shadowOf(controller.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void optionalUpdatePutOffWithLaterIsNotPromptedAgain() throws Exception {
        Dialog dialog = start(2, 1);
        dialog.findViewById(R.id.btnCancel).performClick();
        waitFor(() -> !prompt().isAdded());
        // Zeroing the last refresh time and pausing and resuming forces a new check. The check has
        // run once the time is set again, and the dialog must still be hidden.
        MyApplication.getInstance().getPrefs().setLastRefreshTime(0);
        controller.pause().resume();
        waitFor(() -> MyApplication.getInstance().getPrefs().getLastRefreshTime() > 0);
        assertFalse(shown());
    }
}
