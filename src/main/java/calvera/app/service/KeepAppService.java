/*
 * Runs a once-a-minute check over install tasks (type 0). A task in status 0 or 1 moves to status
 * 5 when its package is seen installed. A task in status 5 goes back to 0 if its package has gone,
 * or is reported to the server once it has been kept for its keep duration. The server's reply
 * arrives in onResult, which sets status 4, releases the offer and posts a notification. The
 * handler's runnable is the only loop: onStartCommand drops any pending run before checking, and
 * onDestroy drops it when the service ends.
 */
package calvera.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.android.volley.VolleyError;

import calvera.app.R;
import calvera.app.activity.MainActivity;
import calvera.app.api2.ApiClient;
import calvera.app.database.AppDatabase;
import calvera.app.database.data.Offer;
import calvera.app.database.data.OfferTask;
import calvera.app.util.AppUsageHelper;
import calvera.app.util.AppUtils;
import calvera.app.util.NotificationHelper;

import java.util.List;

/**
 * Tracks install tasks (type 0) through keep-app (status 5) and reports them once kept long enough.
 */
public class KeepAppService extends Service implements ApiClient.TaskListener {

    private static String TAG = KeepAppService.class.getSimpleName();
    private Handler handler = new Handler();
    private ApiClient apiClient;
    /**
     * checkTasks reposts this same runnable at its end, so each pass schedules the next one.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkTasks();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener is set here, before any updateTaskStatus call, so every reply reaches
        // onResult or onError.
        apiClient = new ApiClient(this);
        apiClient.setTaskListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dropping the pending run first keeps a repeated start from leaving two chains of checks
        // running side by side.
        handler.removeCallbacks(checkRunnable);
        checkTasks();
        // The intent is never read, so a restart by the system with a null intent still resumes
        // the loop.
        return START_STICKY;
    }

    private void checkTasks() {
        AppDatabase database = AppDatabase.getInstance(this);
        List<String> installedApps = new AppUsageHelper(this).getInstalledPackageNames();
        for (String packageName : installedApps) {
            OfferTask task = database.findTaskByPackageAndType(packageName, 0);
            // Only tasks not yet seen installed get a stamp, so a task already at 5 keeps its
            // first install time and its keep clock is not restarted on each pass.
            if (task != null && (task.getStatus() == 0 || task.getStatus() == 1)) {
                task.setAppInstallTimestamp(System.currentTimeMillis());
                task.setStatus(5);
                database.updateTask(task);
            }
        }
        OfferTask[] tasks = database.getTasks("type = ? AND status = ?", new String[]{"0", "5"}, null);
        // A null result stops the service, and no further pass is posted.
        if (tasks == null) {
            stopSelf();
            return;
        }
        for (OfferTask task : tasks) {
            Offer offer = database.getOfferForTask(task);
            if (!installedApps.contains(offer.getAppPackageName())) {
                // Removed before the keep duration ended: the install task starts over
                task.setStatus(0);
                task.setAppInstallTimestamp(0);
                database.updateTask(task);
                notify("app_unistalled", getString(R.string.keep_app_uninstalled, offer.getTitle()), task);
            } else if (System.currentTimeMillis() - task.getAppInstallTimeMillis() >= task.getKeepAppDuration() * 60 * 1000) {
                apiClient.updateTaskStatus(task.getTaskId(), TAG);
            }
        }
        // This line is reached only when the query returned tasks.
        handler.postDelayed(checkRunnable, 60 * 1000);
    }

    /**
     * Opens MainActivity with the given extra set to true and the task id. The message is shown as
     * a notification and also saved to the notifications list.
     */
    private void notify(String extra, String message, OfferTask task) {
        Intent intent = new Intent(this, MainActivity.class);
        // A start from a service needs NEW_TASK, and CLEAR_TASK replaces whatever activity stack
        // is already open.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(extra, true);
        intent.putExtra("task_id", task.getTaskId());
        new NotificationHelper(this).showAndSave(getString(R.string.app_name), message, intent);
    }

    @Override
    public void onResult(String taskId, boolean result) {
        OfferTask task = AppDatabase.getInstance(this).getTaskByTaskId(taskId);
        // The status-5 check ignores a reply for a task that was reset or already completed in the
        // meantime, so a repeated reply does not complete or notify twice.
        if (result && task != null && task.getStatus() == 5) {
            task.setStatus(4);
            AppDatabase.getInstance(this).updateTaskWithOffer(task, 1);
            Offer offer = AppDatabase.getInstance(this).getOfferForTask(task);
            // The push channel is left only when resetOffer returns true.
            if (AppDatabase.getInstance(this).resetOffer(offer.getId() + ""))
                AppUtils.unsubscribeFromTopic(offer.getPushChannelName());
            notify("app_install_task_complete", getString(R.string.keep_app_task_complete, offer.getTitle()), task);
        }
    }

    @Override
    public void onError(String taskId, VolleyError error) {
        // retried on the next pass
    }

    @Override
    public void onDestroy() {
        // Without this, a check that is already posted would still run after the service is gone.
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
