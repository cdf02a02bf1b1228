/*
 * Holds process-wide services: a lazily built Volley queue, lazily built preferences, log-based
 * tracking helpers and a static ActivityTracker that counts resumed screens to time sessions.
 * onCreate stores the instance returned by getInstance and starts the Branch SDK. logoutIfInvalid
 * removes the account, resets the database and preferences, and restarts at the login screen.
 */
package calvera.app.app;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import calvera.app.activity.LoginActivity;
import calvera.app.database.AppDatabase;
import calvera.app.service.KeepAppService;
import calvera.app.util.AccountUtil;

import io.branch.referral.Branch;

/**
 * The app's Application: request queue, preferences, logging and the user's session.
 */
public class MyApplication extends Application {
    public static final String TAG = MyApplication.class.getSimpleName();

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static MyApplication instance;
    private static ActivityTracker activityTracker = new ActivityTracker();
    private RequestQueue requestQueue;
    private PrefManager prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Branch.getAutoInstance(this);
    }

    public static synchronized MyApplication getInstance() {
        return instance;
    }

    public static ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    /**
     * Synchronized, so concurrent first calls still create a single queue.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // A null or empty tag falls back to TAG, so cancelAll(TAG) can still reach these requests.
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        addToRequestQueue(request, TAG);
    }

    public synchronized PrefManager getPrefs() {
        if (prefs == null) {
            prefs = new PrefManager(this);
        }
        return prefs;
    }

    public void trackException(Exception e) {
        // The empty-string prefix turns a null message into the text "null" instead of passing
        // null.
        Log.e(TAG, "" + e.getMessage(), e);
    }

    public void trackScreenView(String screenName) {
        Log.i(TAG, "Screen: " + screenName);
    }

    public void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Ends the session when the server has marked the account invalid (error codes 104 and 105).
     */
    public void logoutIfInvalid() {
        if (!getPrefs().isAccountInvalid())
            return;
        // The message is read first, because clearAll below erases it.
        String message = getPrefs().getAccountMessage();
        AccountUtil.removeAccount(this);
        AppDatabase.getInstance(this).resetDatabase();
        getPrefs().clearAll();

        Intent login = new Intent(this, LoginActivity.class);
        // NEW_TASK is required when starting from a non-activity context; CLEAR_TASK removes the
        // existing back stack.
        login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(login);
        if (!TextUtils.isEmpty(message))
            showToast(message);
    }

    public void initSession() {
        activityTracker.sessionStart = System.currentTimeMillis();
        activityTracker.activeCount = 0;
    }

    public void resumeSession() {
        // A sessionStart of 0 means no session is running; onDestroyed resets it to 0 when the
        // last screen goes.
        if (activityTracker.sessionStart == 0)
            initSession();
        activityTracker.activeCount++;
    }

    public void stopUsageTracking() {
        stopService(new Intent(this, KeepAppService.class));
    }

    /**
     * Counts the resumed screens of the current session.
     */
    public static class ActivityTracker {
        private long sessionStart;
        private int activeCount;

        public void onPaused() {
            // The count never falls below zero.
            if (activeCount > 0)
                activeCount--;
        }

        public void onDestroyed() {
            if (activeCount == 0) {
                // Integer division drops the fraction; a start of 1000 ms and a current time of
                // 61500 ms log 60.
                Log.i(TAG, "Session length (s): " + (System.currentTimeMillis() - sessionStart) / 1000);
                // Resetting to 0 makes the next resumeSession start a new session.
                sessionStart = 0;
            }
        }
    }
}
