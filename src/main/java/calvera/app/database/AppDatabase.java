/*
 * Stores offers, their tasks, sync jobs and notifications in one local SQLite database and shares
 * one helper through getInstance. Some reads and writes go straight through the SQLiteDatabase
 * handle, while others go through the app's content provider URIs, so provider-side behaviour
 * applies only to those calls. Several writes that change offers or tasks call notifyDataChanged,
 * which signals observers of the offer URI. The maintenance routines expireTasks and
 * processPendingTasks scan tasks and look up each task's offer. They then delete or mark the offer
 * depending on how many tasks it still owns.
 */
package calvera.app.database;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import calvera.app.R;
import calvera.app.activity.MainActivity;
import calvera.app.app.MyApplication;
import calvera.app.database.data.NotificationEntry;
import calvera.app.database.data.Offer;
import calvera.app.database.data.OfferTask;
import calvera.app.database.data.SyncEntry;
import calvera.app.util.AppUtils;
import calvera.app.util.NotificationHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Schema version 5: raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on existing
 * installs, and that wipes every table instead of migrating rows.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 5;
    private String TAG = AppDatabase.class.getSimpleName();
    /**
     * Shared helper built on first use; the maintenance loops below reach it again through
     * getInstance(appContext).
     */
    private static AppDatabase instance;
    private final Context appContext;


    /**
     * The first call creates the helper from its context; later calls return that same helper
     * whatever context they pass.
     */
    public static AppDatabase getInstance(Context ctx) {
        if (instance == null) {
            instance = new AppDatabase(ctx);
        }
        return instance;
    }

    /**
     * The constructor is public, so callers can also build helpers separate from the shared one.
     * Holding the application context keeps a shorter-lived context such as an Activity from being
     * kept reachable by this helper.
     */
    public AppDatabase(Context context) {
        super(context, "calvera.db", null, DATABASE_VERSION);
        appContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the local row id, and it is the value that Task.offerId holds (see deleteOffer
        // and getOfferForTask). offerId is the unique server-side id, used by deleteOfferById and
        // getMaxOfferId.
        db.execSQL("CREATE TABLE Offer(_id INTEGER PRIMARY KEY AUTOINCREMENT,offerId INTEGER UNIQUE,title TEXT NOT NULL DEFAULT '',smallDescription TEXT DEFAULT '',fullDescription TEXT DEFAULT '',detailedInstructions TEXT DEFAULT '',sortOrder INTEGER DEFAULT 0,thumbnail TEXT DEFAULT '',banners TEXT DEFAULT '',pushChannelName TEXT DEFAULT '',amount INT DEFAULT '',category TEXT DEFAULT '',status INT DEFAULT '0',appName TEXT DEFAULT '',appSize TEXT DEFAULT '',appRating TEXT DEFAULT '',appPlayStoreUrl TEXT DEFAULT '',appPackageName TEXT DEFAULT '',sessionTimeout INTEGER DEFAULT 5,isAffiliate INTEGER DEFAULT 0,createdAt TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')),updatedAt TIMESTAMP DEFAULT (datetime('now','localtime')))");
        // taskId is the unique external id, and _id is the local one. expiry_time is compared as
        // text against getCurrentTimestamp in expireTasks, so it must be stored in the same
        // 'yyyy-MM-dd HH:mm:ss' shape to sort correctly.
        db.execSQL("CREATE TABLE Task(_id INTEGER PRIMARY KEY AUTOINCREMENT,offerId INTEGER NOT NULL DEFAULT '',taskId TEXT NOT NULL UNIQUE,name TEXT NOT NULL DEFAULT '',amount INTEGER NOT NULL DEFAULT '',type INTEGER NOT NULL DEFAULT '',status INTEGER NOT NULL DEFAULT 0,instruction TEXT NOT NULL DEFAULT '',click_action TEXT NOT NULL DEFAULT '',duration INTEGER NOT NULL DEFAULT '',duration_used INTEGER NOT NULL DEFAULT 0,app_install_timestamp INTEGER DEFAULT 0,keep_app_duration STRING DEFAULT 0,expiry_time DATETIME,progress INTEGER NOT NULL DEFAULT 0,created_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')),updated_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')))");
        // key is UNIQUE, which is why insertJob removes an existing row with the same key first;
        // deleteSyncedJobs removes rows whose isSynced is 1.
        db.execSQL("CREATE TABLE Job(_id INTEGER PRIMARY KEY AUTOINCREMENT,key TEXT UNIQUE NOT NULL DEFAULT '',content TEXT NOT NULL DEFAULT '',isSynced INTEGER NOT NULL DEFAULT '',created_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')),updated_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')))");
        // Only created and dropped here; no method in this class reads or writes it.
        db.execSQL("CREATE TABLE Rawdata(_id INTEGER PRIMARY KEY AUTOINCREMENT,data TEXT NOT NULL DEFAULT '',key TEXT UNIQUE NOT NULL DEFAULT '',created_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')),updated_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')))");
        // isRead is 0 or 1 for getUnreadNotificationCount and markAllNotificationsRead, and
        // created_at drives the newest-first ordering in trimNotifications.
        db.execSQL("CREATE TABLE Notification(_id INTEGER PRIMARY KEY AUTOINCREMENT,notification TEXT NOT NULL DEFAULT '',isRead INTEGER NOT NULL DEFAULT '',created_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')),updated_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade, whatever oldVersion is, discards all local data. Usage tracking is stopped,
        // requests queued with appContext as their tag are cancelled, and all preferences are
        // cleared before the tables are dropped and rebuilt.
        MyApplication.getInstance().stopUsageTracking();

        MyApplication.getInstance().getRequestQueue().cancelAll(appContext);
        MyApplication.getInstance().getPrefs().clearAll();

        db.execSQL("DROP TABLE IF EXISTS Offer");
        db.execSQL("DROP TABLE IF EXISTS Task");
        db.execSQL("DROP TABLE IF EXISTS Job");
        db.execSQL("DROP TABLE IF EXISTS Rawdata");
        db.execSQL("DROP TABLE IF EXISTS Notification");
        onCreate(db);
    }

    /**
     * Same drop-and-recreate as onUpgrade, but preferences and queued requests are left alone. The
     * drops go straight to the database, so no provider change notification is sent.
     */
    public void resetDatabase() {
        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL("DROP TABLE IF EXISTS Offer");
        database.execSQL("DROP TABLE IF EXISTS Task");
        database.execSQL("DROP TABLE IF EXISTS Job");
        database.execSQL("DROP TABLE IF EXISTS Rawdata");
        database.execSQL("DROP TABLE IF EXISTS Notification");
        onCreate(database);
    }

    /**
     * Replaces any job with the same key, because the UNIQUE key column would make a second insert
     * conflict. Missing timestamps are filled with the current local time, then the row goes in
     * through the provider.
     */
    public void insertJob(SyncEntry job) {
        deleteJobByKey(job.getKey());
        if (job.getCreatedAt() == null) {
            job.setCreatedAt(getCurrentTimestamp());
        }
        if (job.getUpdatedAt() == null) {
            job.setUpdatedAt(getCurrentTimestamp());
        }
        appContext.getContentResolver().insert(AppContentProvider.jobUri, job.toContentValues(false));
    }

    /**
     * Reads straight from the database; the key is unique, so there is at most one row. Returns
     * null when nothing matches.
     */
    public SyncEntry getJobByKey(String key) {
        SyncEntry entry = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Job where key = ?", new String[]{key});
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                entry = new SyncEntry(cursor);
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return entry;
    }

    /**
     * Returns the Uri the provider gives back for the new row, then trims the table to the newest
     * 50.
     */
    public Uri insertNotification(NotificationEntry notificationEntry) {
        if (notificationEntry.getCreatedAt() == null) {
            notificationEntry.setCreatedAt(getCurrentTimestamp());
        }
        if (notificationEntry.getUpdatedAt() == null) {
            notificationEntry.setUpdatedAt(getCurrentTimestamp());
        }
        Uri uri = appContext.getContentResolver().insert(AppContentProvider.notificationUri, notificationEntry.toContentValues(false));
        trimNotifications();
        return uri;
    }

    // Keeps only the newest 50 notifications.
    private void trimNotifications() {
        final int LIMIT = 50;
        // Fetches every notification newest first, so indices 50 and up are the oldest. With 53
        // rows, the loop deletes indices 52, 51 and 50, three provider deletes.
        NotificationEntry[] notifications = getNotifications(null, null, "created_at desc");
        if (notifications != null && notifications.length > LIMIT) {

            for (int i = notifications.length - 1; i >= LIMIT; i--) {
                NotificationEntry entry = notifications[i];
                appContext.getContentResolver().delete(AppContentProvider.notificationUri, "_id=?", new String[]{entry.getId() + ""});
            }
        }
    }


    /**
     * Returns null, not an empty array, when no row matches, so callers must check for null. A
     * null where clause returns every row.
     */
    public NotificationEntry[] getNotifications(String where, String[] whereArgs, String orderBy) {
        NotificationEntry[] notificationEntries = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("Notification", NotificationEntry.COLUMNS, where, whereArgs, null, null, orderBy);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                notificationEntries = new NotificationEntry[cursor.getCount()];
                int i = 0;
                do {
                    notificationEntries[i] = new NotificationEntry(cursor);
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return notificationEntries;
    }

    /**
     * Writes every field of the job by its local _id and returns the number of rows changed, 0
     * when the id is unknown. Unlike updateOffer, it does not refresh updatedAt.
     */
    public int updateJob(SyncEntry job) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.update("Job", job.toContentValues(false), "_id = ?",
                new String[]{String.valueOf(job.getId())});
    }

    public void deleteSyncedJobs() {
        appContext.getContentResolver().delete(AppContentProvider.jobUri, "isSynced = ?", new String[]{"1"});
    }

    /**
     * Returns true when at least one row was removed. A null where clause makes
     * SQLiteDatabase.delete remove every job.
     */
    public boolean deleteJobs(String where, String[] whereArgs) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("Job", where, whereArgs) > 0;
    }

    /**
     * Looks the key up first, so the delete only runs when a matching row exists.
     */
    public void deleteJobByKey(String key) {
        if (getJobByKey(key) != null) {
            deleteJobs("key = ?", new String[]{key});
        }
    }

    /**
     * Same lookup as getJobByKey but through the provider, with the SyncEntry.COLUMNS projection;
     * returns null when nothing matches.
     */
    public SyncEntry queryJobByKey(String key) {
        SyncEntry entry = null;
        Cursor cursor = appContext.getContentResolver().query(AppContentProvider.jobUri, SyncEntry.COLUMNS, "key = ?", new String[]{key}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                entry = new SyncEntry(cursor);
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return entry;
    }

    /**
     * Formats local time with the same zero-padded shape as SQLite's datetime('now','localtime')
     * defaults. Text comparison then orders these values chronologically.
     */
    public String getCurrentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return sdf.format(new Date());
    }


    /**
     * Raw SQL bypasses the provider, so observers of the notification URI get no change signal;
     * afterwards getUnreadNotificationCount returns 0.
     */
    public synchronized void markAllNotificationsRead() {
        getWritableDatabase().execSQL("update Notification SET isRead = 1");
    }


    /**
     * Counts by loading all unread rows and taking the cursor size, not by running COUNT(*).
     */
    public int getUnreadNotificationCount() {
        int unread = 0;
        Cursor cursor = appContext.getContentResolver().query(AppContentProvider.notificationUri, NotificationEntry.COLUMNS, "isRead=?", new String[]{"0"}, null);
        if (cursor != null) {
            unread = cursor.getCount();
            cursor.close();
        }
        return unread;
    }

    /**
     * A null selection makes the provider delete every notification.
     */
    public void deleteAllNotifications() {
        appContext.getContentResolver().delete(AppContentProvider.notificationUri, null, null);
    }


    /**
     * Matches task.getOfferId() against Offer._id, the local row id, not the server-side offerId
     * column. Returns null when no offer row matches.
     */
    public Offer getOfferForTask(OfferTask task) {
        Offer offer = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Offer where _id = ?", new String[]{task.getOfferId() + ""});
        if (cursor != null && !cursor.isAfterLast() && cursor.getCount() > 0 && cursor.moveToFirst()) {
            offer = new Offer(cursor);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return offer;
    }

    /**
     * Stamps updatedAt and rewrites the whole row by _id. It sends no change notification, so
     * callers that need observers refreshed must call notifyDataChanged.
     */
    public int updateOffer(Offer offer) {
        SQLiteDatabase db = this.getWritableDatabase();
        offer.setUpdatedAt(getCurrentTimestamp());
        return db.update("Offer", offer.toContentValues(false), "_id = ?",
                new String[]{String.valueOf(offer.getId())});
    }


    /**
     * Deletes the offer row, then every task whose offerId equals that row's _id. Tasks are
     * removed and observers notified only when the offer row actually existed.
     */
    public synchronized boolean deleteOffer(Offer offer) {
        boolean isDeleted = false;
        int offerCount = 0;
        SQLiteDatabase db = getWritableDatabase();
        offerCount = db.delete("Offer", "_id = ?",
                new String[]{"" + offer.getId()});
        if (offerCount > 0) {
            db.delete("Task", "offerId = ?", new String[]{"" + offer.getId()});
            if (offerCount > 0) {
                notifyDataChanged();
            }
            if (offerCount > 0) {
                isDeleted = true;
            }

        }
        return isDeleted;
    }

    /**
     * Removes one task by its local _id; it notifies and returns true only when a row went.
     */
    public synchronized boolean deleteTask(OfferTask task) {
        boolean isDeleted = false;
        int count = 0;
        SQLiteDatabase db = getWritableDatabase();
        count = db.delete("Task", "_id = ?",
                new String[]{"" + task.getId()});
        if (count > 0) {
            notifyDataChanged();
            isDeleted = true;
        }
        return isDeleted;
    }

    /**
     * Finds the offer by its server-side offerId through the provider, then hands it to
     * deleteOffer so its tasks go too. Returns false when no offer has that id.
     */
    public synchronized boolean deleteOfferById(String id) {
        boolean isDeleted = false;
        Cursor cursor = appContext.getContentResolver().query(AppContentProvider.offerUri, Offer.COLUMNS, "offerId= ? ", new String[]{id}, null);
        if (cursor != null && !cursor.isAfterLast()) {
            if (cursor.moveToFirst()) {
                Offer offer = new Offer(cursor);
                cursor.close();
                isDeleted = deleteOffer(offer);
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return isDeleted;
    }


    /**
     * The single offer URI is signalled for both offer and task changes, with syncToNetwork set to
     * false.
     */
    public void notifyDataChanged() {
        appContext.getContentResolver().notifyChange(AppContentProvider.offerUri, null, false);
    }

    /**
     * Saves the task, then copies newTaskStatus onto the task's offer and saves that as well, both
     * with a fresh updatedAt. Returns true only when exactly one row of each was updated. If the
     * task row is missing, the offer is left untouched.
     */
    public synchronized boolean updateTaskWithOffer(OfferTask task, int newTaskStatus) {
        boolean isUpdated = false;
        SQLiteDatabase db = this.getWritableDatabase();
        task.setUpdatedAt(getCurrentTimestamp());
        int taskUpdatedCount = db.update("Task", task.toContentValues(false), "_id = ?",
                new String[]{"" + task.getId()});
        if (taskUpdatedCount > 0) {
            Offer offer = getOfferForTask(task);
            offer.setUpdatedAt(getCurrentTimestamp());
            offer.setStatus(newTaskStatus);
            int offerUpdatedCount = db.update("Offer", offer.toContentValues(false), "_id = ?",
                    new String[]{"" + task.getOfferId()});
            if (offerUpdatedCount > 0) {
                notifyDataChanged();
            }
            if (taskUpdatedCount == 1 && offerUpdatedCount == 1) {
                isUpdated = true;
            }
        }
        return isUpdated;
    }

    /**
     * Sets the offer's status to -1 only when none of its tasks has a status other than 4. For
     * example, tasks with statuses 4 and 4 make getTasks return null, so the offer is reset and
     * true is returned. Statuses 4 and 2 leave the offer alone and return false. offerId is the
     * local Offer._id.
     */
    public synchronized boolean resetOffer(String offerId) {
        int count = 0;
        OfferTask[] tasks = getTasks("offerId=? AND status!=?", new String[]{offerId, "4"}, null);
        if (tasks == null) {
            // An empty cursor reports isAfterLast as true, so a missing offer falls to the else
            // branch and the method returns false.
            Cursor cursor = appContext.getContentResolver().query(AppContentProvider.offerUri, Offer.COLUMNS, "_id=?", new String[]{offerId}, null);
            if (cursor != null && !cursor.isAfterLast()) {
                if (cursor.moveToFirst()) {
                    Offer offer = new Offer(cursor);
                    cursor.close();
                    offer.setStatus(-1);
                    updateOffer(offer);
                    count++;
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }

        return count == 1;
    }

    /**
     * Scans every task with status 2. If a task was last updated longer ago than its offer's
     * sessionTimeout in minutes, the offer is set to -1 and a notification is shown and saved.
     * That happens only when the offer has exactly one task and is not already -1. Returns the
     * total number of offer rows updated.
     */
    public synchronized int processPendingTasks() {
        int count = 0;
        Cursor cursor = appContext.getContentResolver().query(AppContentProvider.taskUri, OfferTask.COLUMNS, "status = 2", null, null);
        while (cursor.moveToNext()) {
            OfferTask task = new OfferTask(cursor);
            Offer offer = getInstance(appContext).getOfferForTask(task);
            Date updatedAt = AppUtils.parseDate(task.getUpdatedAt());
            // Cut-off is now minus the timeout in milliseconds. With sessionTimeout 5, that is now
            // minus 300000 ms, so a task updated six minutes ago qualifies and one updated four
            // minutes ago does not.
            Date pendingTime = new Date(new Date().getTime() - (offer.getSessionTimeout() * 60 * 1000));
            // Only offers with a single task whose session timed out are marked pending.
            if (updatedAt.getTime() < pendingTime.getTime()) {
                if (getInstance(appContext).getTasksByOfferId(offer.getId() + "").length == 1 && offer.getStatus() != -1) {
                    offer.setStatus(-1);
                    int updateCount = getInstance(appContext).updateOffer(offer);
                    NotificationHelper notificationHelper = new NotificationHelper(appContext);
                    // The flags start MainActivity in a fresh task and clear any existing one when
                    // the notification is opened. The message text has __APP_NAME__ replaced with
                    // the offer title.
                    Intent intent = new Intent(appContext, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    notificationHelper.showAndSave("Calvera", appContext.getString(R.string.affiliate_pending_notification_messgae).replace("__APP_NAME__", offer.getTitle()), intent);
                    count += updateCount;
                }
            }
        }
        cursor.close();
        // Observers are signalled once after the loop, even when no offer changed.
        notifyDataChanged();
        return count;
    }

    /**
     * Selects tasks whose expiry_time text sorts before the current timestamp and whose status is
     * not 4. A NULL expiry_time makes the comparison NULL, so such tasks are never picked. Returns
     * the number of tasks handled, not rows deleted.
     */
    public synchronized int expireTasks() {
        int count = 0;
        Cursor cursor = appContext.getContentResolver().query(AppContentProvider.taskUri, OfferTask.COLUMNS, "expiry_time < ? AND status != 4", new String[]{getCurrentTimestamp()}, null);
        // An empty result makes isAfterLast true, so the cursor is just closed and nothing is
        // notified. Otherwise the fresh cursor sits before the first row and moveToNext walks
        // every row.
        if (cursor != null && !cursor.isAfterLast()) {
            while (cursor.moveToNext()) {
                OfferTask task = new OfferTask(cursor);
                Offer offer = getInstance(appContext).getOfferForTask(task);
                // The last task of an offer takes the whole offer with it.
                if (getInstance(appContext).getTasksByOfferId(offer.getId() + "").length == 1) {
                    getInstance(appContext).deleteOffer(offer);
                } else {
                    // The task count is re-read on every pass. For example, an offer with two
                    // expired tasks loses the first through deleteTask; the second pass then sees
                    // one task and deletes the whole offer.
                    getInstance(appContext).deleteTask(task);
                }

                count++;
            }
            cursor.close();
            notifyDataChanged();
        } else if (cursor != null) {
            cursor.close();
        }

        return count;
    }

    /**
     * Returns null, not an empty array, when nothing matches; resetOffer relies on that null.
     */
    public synchronized OfferTask[] getTasks(String where, String[] whereArgs, String orderBy) {
        OfferTask[] taskArray = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("Task", OfferTask.COLUMNS, where, whereArgs, null, null, orderBy);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                taskArray = new OfferTask[cursor.getCount()];
                int i = 0;
                do {
                    taskArray[i] = new OfferTask(cursor);
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return taskArray;
    }

    // Swaps a pair of tasks when the first one already has progress.
    private OfferTask[] reorderTasks(OfferTask[] tasks) {
        try {
            // Only an array of exactly two is swapped; any other length with progress on the first
            // task comes back unchanged. Any exception is passed to trackException and the array
            // is returned as it stood.
            if (tasks != null && tasks[0].getProgress() != 0) {
                OfferTask[] orderedTasks = new OfferTask[tasks.length];
                if (tasks.length == 2) {
                    orderedTasks[0] = tasks[1];
                    orderedTasks[1] = tasks[0];
                    tasks = orderedTasks;
                }
            }
        } catch (Exception e) {
            MyApplication.getInstance().trackException(e);
        }
        return tasks;
    }

    /**
     * Stamps updatedAt, rewrites the task by _id, and notifies observers only when a row changed.
     * Returns the number of rows updated.
     */
    public int updateTask(OfferTask offerTask) {
        int count = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        offerTask.setUpdatedAt(getCurrentTimestamp());
        count = db.update("Task", offerTask.toContentValues(false), "_id = ?",
                new String[]{String.valueOf(offerTask.getId())});
        if (count > 0) {
            notifyDataChanged();
        }
        return count;
    }


    /**
     * Joins tasks to offers through Task.offerId = Offer._id and returns the first task of the
     * given type whose offer targets packageName. With no ORDER BY, SQLite decides which row comes
     * first when several match.
     */
    public OfferTask findTaskByPackageAndType(String packageName, int taskType) {
        OfferTask task = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT t.* FROM Offer o, Task t where o.appPackageName = ? AND t.type = ? AND t.offerId = o._id", new String[]{packageName, taskType + ""});
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                task = new OfferTask(cursor);
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return task;
    }


    /**
     * Returns null when no task matches, otherwise the tasks passed through reorderTasks.
     * expireTasks and processPendingTasks read .length on the result for an offer that owns the
     * current task, so the array is non-empty there.
     */
    public synchronized OfferTask[] getTasksByOfferId(String offerId) {
        OfferTask[] taskArray = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("Task", OfferTask.COLUMNS, "offerId IS ?", new String[]{String.valueOf(offerId)}, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                taskArray = new OfferTask[cursor.getCount()];
                int i = 0;
                do {
                    taskArray[i] = new OfferTask(cursor);
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            return reorderTasks(taskArray);
        }
        return null;
    }

    /**
     * Looks up by the local _id; returns null when absent.
     */
    public synchronized OfferTask getTaskById(long taskId) {
        OfferTask task = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("Task", OfferTask.COLUMNS, "_id IS ?", new String[]{String.valueOf(taskId)}, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                task = new OfferTask(cursor);
            }
            cursor.close();
        }
        return task;
    }


    /**
     * Looks up by the unique text taskId column; returns null when absent.
     */
    public OfferTask getTaskByTaskId(String taskId) {
        OfferTask task = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("Task", OfferTask.COLUMNS, "taskId IS ?", new String[]{taskId}, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                task = new OfferTask(cursor);
            }
            cursor.close();
        }
        return task;
    }

    /**
     * Returns the highest server-side offerId as text. On an empty Offer table, MAX still yields
     * one row holding NULL, so getString returns null rather than the preset "0".
     */
    public String getMaxOfferId() {
        String offerId = "0";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT max(offerId) as offerId FROM Offer", null);
        if (cursor != null && !cursor.isAfterLast()) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                offerId = cursor.getString(0);
                cursor.close();
            } else {
                cursor.close();
            }
        } else {
            offerId = null;
        }
        return offerId;
    }
}
