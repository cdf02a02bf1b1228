/*
 * Posts a notification that opens the given intent when it is tapped. showAndSave also saves the
 * message as an unread notification row. isAppInBackground scans the running processes for this
 * package at foreground importance.
 */
package calvera.app.util;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import calvera.app.R;
import calvera.app.database.AppDatabase;
import calvera.app.database.data.NotificationEntry;

import java.util.List;

/**
 * Posts the app's notifications; showAndSave also lists them on the notifications page.
 */
public class NotificationHelper {
    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public void showMessage(String title, String message, Intent intent) {
        // The id is the current time cast to int. Notifications posted in different milliseconds
        // get their own id and pending intent, so they don't replace each other, while two posted
        // in the same millisecond share one.
        int id = (int) System.currentTimeMillis();
        // With FLAG_UPDATE_CURRENT, a pending intent that already has this request code takes this
        // intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_default_offer)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification uses the same id as the pending intent's request code.
        manager.notify(id, builder.build());
    }

    public void showAndSave(String title, String message, Intent intent) {
        showMessage(title, message, intent);
        NotificationEntry entry = new NotificationEntry();
        // Only the message is saved, not the title, and 0 marks the row unread.
        entry.setNotification(message);
        entry.setRead(0);
        AppDatabase.getInstance(context).insertNotification(entry);
    }

    /**
     * True unless the app's process is in the foreground.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // A null list means no process is found, and the app then counts as being in the
        // background.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Both tests must pass. A process of this app with a suffixed name does not count,
                // because its name differs from the package name.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.equals(context.getPackageName())) {
                    return false;
                }
            }
        }
        return true;
    }
}
