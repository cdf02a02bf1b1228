/*
 * Saves a snapshot of the installed package names as an unsynced app_install job. It then asks the
 * system to run the sync for the app's first account straight away, and that sync uploads and
 * clears the job.
 */
package calvera.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import calvera.app.database.AppDatabase;
import calvera.app.database.data.SyncEntry;

import org.json.JSONArray;

public class DataSyncQueue {

    private Context context;

    public DataSyncQueue(Context context) {
        this.context = context;
    }

    public void queueInstalledApps() {
        SyncEntry job = new SyncEntry();
        job.setKey("app_install");
        // The stored content is the JSON array text of the names, for example ["com.a","com.b"].
        job.setContent(new JSONArray(new AppUsageHelper(context).getInstalledPackageNames()).toString());
        job.setIsSynced(0);
        AppDatabase.getInstance(context).insertJob(job);
    }

    public void requestSync() {
        Bundle extras = new Bundle();
        // These two flags ask the sync manager to run the sync now instead of waiting for its own
        // schedule.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(AccountUtil.getFirstAccount(context), "calvera.app.provider", extras);
    }
}
