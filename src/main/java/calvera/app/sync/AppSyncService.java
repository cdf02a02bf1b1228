/*
 * Gives the system's sync manager the binder of a single adapter. The adapter is made on the first
 * onCreate and kept in a static field, so later service instances reuse it.
 */
package calvera.app.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AppSyncService extends Service {

    private static AppSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        if (syncAdapter == null) {
            syncAdapter = new AppSyncAdapter(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
