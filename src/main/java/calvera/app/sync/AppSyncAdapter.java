/*
 * Uploads the device's app list when the system runs a sync. On success it flags the queued
 * app_install and app_uninstall jobs as synced and then deletes the flagged jobs. On success or
 * failure alike, it then tells the static syncListener on the main thread that the sync has ended.
 */
package calvera.app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.VolleyError;

import calvera.app.api2.ApiClient;
import calvera.app.database.AppDatabase;
import calvera.app.database.data.SyncEntry;

public class AppSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * This field is static, so it is shared by every adapter instance. A null value means nobody
     * is told when a sync ends.
     */
    public static SyncCompleteListener syncListener;

    public AppSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        final AppDatabase database = AppDatabase.getInstance(getContext());
        ApiClient apiClient = new ApiClient(getContext());
        // The listener is set before uploadAppList, so the reply cannot arrive unheard.
        apiClient.setSyncListener(new ApiClient.SyncListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    // Sent jobs are flagged, then removed
                    for (String key : new String[]{"app_install", "app_uninstall"}) {
                        // One job is looked up per key, and a missing key is skipped.
                        SyncEntry job = database.getJobByKey(key);
                        if (job != null) {
                            job.setIsSynced(1);
                            database.updateJob(job);
                        }
                    }
                    database.deleteSyncedJobs();
                }
                notifySyncComplete();
            }

            @Override
            public void onError(VolleyError error) {
                notifySyncComplete();
            }
        });
        apiClient.uploadAppList(AppSyncAdapter.class.getSimpleName());
    }

    private void notifySyncComplete() {
        // The post puts the listener call on the main thread, whatever thread the reply came in
        // on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (syncListener != null) {
                    syncListener.onSyncComplete();
                }
            }
        });
    }

    public interface SyncCompleteListener {
        void onSyncComplete();
    }
}
