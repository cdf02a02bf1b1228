/*
 * Exposes the app's SQLite tables through a content provider. The static UriMatcher maps each URI
 * to a table name, and for item URIs to an _id filter taken from the second path segment. Offer
 * and Task inserts work as upserts: when the insert hits a constraint, the code finds the existing
 * row by offerId or taskId and updates it, keeping some stored fields. A new task can also move
 * its offer's status. Cursors returned by query watch their URI, so the change notifications sent
 * by delete, update and some inserts make them refresh. Unknown URIs are reported to
 * MyApplication's exception tracker instead of being thrown.
 */
package calvera.app.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import calvera.app.app.MyApplication;
import calvera.app.database.data.Offer;
import calvera.app.database.data.OfferTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Serves the Offer, Task, Job, Rawdata and Notification tables under the authority
 * calvera.app.provider, each as a collection URI and as an item URI ending in a row _id.
 */
public class AppContentProvider extends ContentProvider {


    /**
     * Collection URIs, one per table. insert turns them into item URIs by appending the new row id
     * with ContentUris.
     */
    public static final Uri offerUri = Uri.parse("content://calvera.app.provider/offer");
    public static final Uri taskUri = Uri.parse("content://calvera.app.provider/task");
    public static final Uri jobUri = Uri.parse("content://calvera.app.provider/job");
    public static final Uri rawdataUri = Uri.parse("content://calvera.app.provider/rawdata");
    public static final Uri notificationUri = Uri.parse("content://calvera.app.provider/notification");


    public static final String rawdataPrefix = rawdataUri + "/";
    public static final String notificationPrefix = notificationUri + "/";

    /**
     * Each table has two match codes: an odd code for its collection URI and the next even code
     * for an item URI that carries a row id.
     */
    private static final int OFFERS = 1;
    private static final int OFFER_ID = 2;
    private static final int TASKS = 3;
    private static final int TASK_ID = 4;
    private static final int JOBS = 5;
    private static final int JOB_ID = 6;
    private static final int RAWDATA = 7;
    private static final int RAWDATA_ID = 8;
    private static final int NOTIFICATIONS = 9;
    private static final int NOTIFICATION_ID = 10;

    private String tag = AppContentProvider.class.getSimpleName();

    static final UriMatcher uriMatcher;

    static {
        // NO_MATCH is the code returned for any path not registered below, so such URIs land in
        // each method's default branch.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("calvera.app.provider", "offer", OFFERS);
        // "#" matches only a numeric segment, so offer/abc gives NO_MATCH; in every item branch,
        // getPathSegments().get(1) is therefore a string of digits.
        uriMatcher.addURI("calvera.app.provider", "offer/#", OFFER_ID);

        uriMatcher.addURI("calvera.app.provider", "task", TASKS);
        uriMatcher.addURI("calvera.app.provider", "task/#", TASK_ID);

        uriMatcher.addURI("calvera.app.provider", "job", JOBS);
        uriMatcher.addURI("calvera.app.provider", "job/#", JOB_ID);

        uriMatcher.addURI("calvera.app.provider", "rawdata", RAWDATA);
        uriMatcher.addURI("calvera.app.provider", "rawdata/#", RAWDATA_ID);

        uriMatcher.addURI("calvera.app.provider", "notification", NOTIFICATIONS);
        uriMatcher.addURI("calvera.app.provider", "notification/#", NOTIFICATION_ID);
    }

    /**
     * Returns the number of rows removed from the matched table; for an unknown URI it tracks the
     * error and returns 0.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String id;
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case OFFERS:
                count = AppDatabase.getInstance(getContext()).getWritableDatabase().delete("Offer", selection,
                        selectionArgs);
                break;
            case OFFER_ID:
                id = uri.getPathSegments().get(1);
                // For item URIs the id is ANDed with the caller's selection, and the caller's
                // selectionArgs still fill its placeholders. For example, offer/7 with "status =
                // ?" deletes where "_id = 7 AND (status = ?)".
                count = AppDatabase.getInstance(getContext()).getWritableDatabase().delete("Offer", "_id = "
                                + id
                                + (!TextUtils.isEmpty(selection) ? " AND ("
                                + selection + ')' : ""),
                        selectionArgs);
                break;
            case TASKS:
                count = AppDatabase.getInstance(getContext()).getWritableDatabase().delete("Task", selection,
                        selectionArgs);
                break;
            case TASK_ID:
                id = uri.getPathSegments().get(1);
                count = AppDatabase.getInstance(getContext()).getWritableDatabase().delete("Task", "_id = "
                                + id
                                + (!TextUtils.isEmpty(selection) ? " AND ("
                                + selection + ')' : ""),
                        selectionArgs);
                break;
            case JOBS:
                count = AppDatabase.getInstance(getContext()).getWritableDatabase().delete("Job", selection,
                        selectionArgs);
                break;
            case JOB_ID:
                id = uri.getPathSegments().get(1);
                count = AppDatabase.getInstance(getContext()).getWritableDatabase().delete("Job", "_id = "
                                + id
                                + (!TextUtils.isEmpty(selection) ? " AND ("
                                + selection + ')' : ""),
                        selectionArgs);
                break;
            case RAWDATA:
                count = AppDatabase.getInstance(getContext()).getWritableDatabase().delete("Rawdata", selection,
                        selectionArgs);
                break;
            case RAWDATA_ID:
                id = uri.getPathSegments().get(1);
                count = AppDatabase.getInstance(getContext()).getWritableDatabase().delete("Rawdata", "_id = "
                                + id
                                + (!TextUtils.isEmpty(selection) ? " AND ("
                                + selection + ')' : ""),
                        selectionArgs);
                break;
            case NOTIFICATIONS:
                count = AppDatabase.getInstance(getContext()).getWritableDatabase().delete("Notification", selection,
                        selectionArgs);
                break;
            case NOTIFICATION_ID:
                id = uri.getPathSegments().get(1);
                count = AppDatabase.getInstance(getContext()).getWritableDatabase().delete("Notification", "_id = "
                                + id
                                + (!TextUtils.isEmpty(selection) ? " AND ("
                                + selection + ')' : ""),
                        selectionArgs);
                break;
            // No exception reaches the caller here; count stays 0.
            default:
                MyApplication.getInstance().trackException(
                        new IllegalArgumentException("Unknown URI " + uri));
        }
        // The notification is sent on every call, even when no rows were deleted or the URI was
        // unknown.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String contentType = null;

        switch (uriMatcher.match(uri)) {
            case OFFERS:
                contentType = "vnd.android.cursor.dir/calvera.app.provider.offer";
                break;
            case OFFER_ID:
                contentType = "vnd.android.cursor.item/calvera.app.provider.offer";
                break;
            case TASKS:
                contentType = "vnd.android.cursor.dir/calvera.app.provider.task";
                break;
            case TASK_ID:
                contentType = "vnd.android.cursor.item/calvera.app.provider.task";
                break;
            case JOBS:
                contentType = "vnd.android.cursor.dir/calvera.app.provider.job";
                break;
            case JOB_ID:
                contentType = "vnd.android.cursor.item/calvera.app.provider.job";
                break;
            case RAWDATA:
                contentType = "vnd.android.cursor.dir/calvera.app.provider.rawdata";
                break;
            case RAWDATA_ID:
                contentType = "vnd.android.cursor.item/calvera.app.provider.rawdata";
                break;
            case NOTIFICATION_ID:
                contentType = "vnd.android.cursor.item/calvera.app.provider.notification";
                break;
            case NOTIFICATIONS:
                contentType = "vnd.android.cursor.dir/calvera.app.provider.notification";
                break;
            default:
                MyApplication.getInstance().trackException(
                        new IllegalArgumentException("Unknown URI " + uri));
        }
        return contentType;
    }

    /**
     * Inserts a Task row, or after a constraint conflict merges the values into the row with the
     * same taskId. Returns the new or existing _id, or 0 when no row with that taskId is found.
     */
    private long insertTask(
            Uri uri, String table, ContentValues values, String taskId) {
        long id = 0;

        try {
            SQLiteDatabase db = AppDatabase.getInstance(getContext()).getWritableDatabase();

            // insertOrThrow raises SQLiteConstraintException on a conflict, and that exception is
            // what sends control to the merge branch below. A plain insert would return -1
            // instead.
            id = db.insertOrThrow(table, null, values);

            if (id != -1) {
                // Reads back the new task, its offer and all tasks of that offer, to decide
                // whether the offer's status must change.
                OfferTask task = AppDatabase.getInstance(getContext()).getTaskById(id);
                Offer offer = AppDatabase.getInstance(getContext()).getOfferForTask(task);
                OfferTask[] offerTasks = AppDatabase.getInstance(getContext()).getTasksByOfferId("" + offer.getId());
                // An offer with status -1 moves to status 1 once any of its tasks is not finished (status 4)
                if (offer.getStatus() == -1 && offerTasks.length > 1) {
                    // Needs more than one task: an offer with a single task keeps status -1 even
                    // if that task is unfinished. Task statuses [4, 2] set found and move the
                    // offer to 1, while [4, 4] leave it at -1.
                    boolean found = false;
                    for (OfferTask t : offerTasks) {
                        if (t.getStatus() != 4) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        offer.setStatus(1);
                        AppDatabase.getInstance(getContext()).updateOffer(offer);
                    }
                }
            }
        } catch (SQLiteConstraintException e) {

            // Looks up the conflicting row through this provider's own TASKS query, matching
            // taskId rather than _id.
            Cursor c = getContext().getContentResolver().query(
                    taskUri, OfferTask.COLUMNS, "taskId = ?", new String[]{taskId}, null);

            if (c.moveToFirst()) {

                OfferTask storedTask = new OfferTask(c);
                c.close();
                // An incoming status of 4 is written as given; any other value is replaced by the
                // stored one. For example, stored 2 and incoming 3 writes 2, while incoming 4
                // writes 4.
                int incomingStatus = values.getAsInteger("status");
                if (incomingStatus != 4) {
                    //Never overwrite the status if it is finished !
                    values.put("status", storedTask.getStatus());
                }

                // The expiry always comes from the stored row, overriding whatever the caller
                // sent, and is cleared when the stored task has none.
                if (storedTask.hasExpiry()) {
                    values.put("expiry_time", storedTask.getExpiryTime());
                } else {
                    values.putNull("expiry_time");
                }

                SQLiteDatabase db = AppDatabase.getInstance(getContext()).getWritableDatabase();
                // If no row matches taskId, the original constraint error is rethrown to insert(),
                // which returns null.
                if (db.update("Task", values, "taskId = ?", new String[]{taskId}) == 0) {
                    throw e;
                }

                // Returns the existing row's _id, so insert() builds the item URI of the row that
                // was just updated.
                id = storedTask.getId();
            } else {
                // No row carries this taskId, so id stays 0 and insert() returns null.
                c.close();
            }
        }
        return id;
    }

    /**
     * Produces a 19-character, zero-padded, 24-hour string; update() writes it into the timestamp
     * column.
     */
    private String currentTimestamp() {
        // Local time zone and ASCII digits, with no zone written into the string.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return dateFormat.format(new Date());
    }

    /**
     * Uses the same pattern as insertTask for Offer rows keyed by offerId, but without any status
     * promotion. Returns the new or existing _id, or 0 when no row with that offerId is found.
     */
    private long insertOffer(
            Uri uri, String table, ContentValues values, String offerId) {
        long id = 0;

        try {
            SQLiteDatabase db = AppDatabase.getInstance(getContext()).getWritableDatabase();

            id = db.insertOrThrow(table, null, values);
        } catch (SQLiteConstraintException e) {



            // Finds the conflicting row through this provider's OFFERS query by offerId.
            Cursor c = getContext().getContentResolver().query(
                    offerUri, Offer.COLUMNS, "offerId = ?", new String[]{offerId}, null);

            if (c.moveToFirst()) {

                Offer storedOffer = new Offer(c);
                c.close();
                // The stored status always wins here, unlike tasks, where an incoming finished
                // status 4 passes through. Every other column the caller sent overwrites the
                // stored one.
                values.put("status", storedOffer.getStatus());

                SQLiteDatabase db = AppDatabase.getInstance(getContext()).getWritableDatabase();
                if (db.update("Offer", values, "offerId = ?", new String[]{offerId}
                        ) == 0) {
                    // Rethrown when the update matches no row by offerId; insert() returns null.
                    throw e;
                }

                // Returns the existing row's _id, so the caller gets that row's item URI.
                id = storedOffer.getId();
            } else {
                // Nothing matched offerId: id stays 0, which insert() turns into null.
                c.close();
            }
        }
        return id;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowID;
        switch (uriMatcher.match(uri)) {
            case OFFERS:

                try {
                    String offerId = values.getAsString("offerId");
                    rowID = insertOffer(uri, "Offer", values, offerId
                    );
                    // A rowID of 0 means the helper found no existing row to merge into. No change
                    // notification is sent for Offer or Task inserts.
                    if (rowID > 0) {
                        uri = ContentUris.withAppendedId(offerUri, rowID);
                    } else {
                        uri = null;
                    }
                } catch (SQLiteConstraintException e) {
                    uri = null;
                } catch (Exception e) {
                    uri = null;
                }
                break;
            case TASKS:

                try {
                    String taskId = values.getAsString("taskId");
                    rowID = insertTask(uri, "Task", values, taskId
                    );
                    if (rowID > 0) {
                        uri = ContentUris.withAppendedId(taskUri, rowID);
                    } else {
                        uri = null;
                    }
                } catch (SQLiteConstraintException e) {
                    uri = null;
                } catch (Exception e) {
                    uri = null;
                }
                break;
            case JOBS:
                try {
                    SQLiteDatabase db = AppDatabase.getInstance(getContext()).getWritableDatabase();
                    // insert() reports failure as -1 instead of throwing; then, as on an
                    // exception, null is returned.
                    rowID = db.insert("Job", "",
                            values);
                    // Only a successful Job insert notifies observers, and the notification uses
                    // the new item URI.
                    if (rowID > 0) {
                        uri = ContentUris.withAppendedId(jobUri, rowID);
                        getContext().getContentResolver().notifyChange(uri, null);
                    } else {
                        uri = null;
                    }
                } catch (Exception e) {
                    uri = null;
                }
                break;
            case RAWDATA:
                try {
                    SQLiteDatabase db = AppDatabase.getInstance(getContext()).getWritableDatabase();
                    rowID = db.insert("Rawdata", "",
                            values);
                    // Observers of the new item URI, and of the rawdata collection URI, are
                    // notified only when a row id came back.
                    if (rowID > 0) {
                        uri = ContentUris.withAppendedId(rawdataUri, rowID);
                        getContext().getContentResolver().notifyChange(uri, null);
                    }
                } catch (Exception e) {

                }
                break;
            case NOTIFICATIONS:
                try {
                    SQLiteDatabase db = AppDatabase.getInstance(getContext()).getWritableDatabase();
                    rowID = db.insert("Notification", "",
                            values);
                    // Same pattern as Rawdata: only a successful insert triggers a notification on
                    // the new item URI.
                    if (rowID > 0) {
                        uri = ContentUris.withAppendedId(notificationUri, rowID);
                        getContext().getContentResolver().notifyChange(uri, null);
                    }
                } catch (Exception e) {


                }
                break;
            default:
                MyApplication.getInstance().trackException(
                        new IllegalArgumentException("Unknown URI " + uri));
        }
        return uri;
    }

    @Override
    public boolean onCreate() {
        // Needs no setup: every operation gets the database from AppDatabase.getInstance when it
        // runs.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case OFFERS:
                cursor = AppDatabase.getInstance(getContext()).getWritableDatabase().query("Offer", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case OFFER_ID:
                // The segment at index 1 is the numeric id, because index 0 is the table path such
                // as "offer".
                String id = uri.getPathSegments().get(1);
                cursor = AppDatabase.getInstance(getContext()).getReadableDatabase().query("Offer", projection,
                        "_id = ?", new String[]{id}, null, null, sortOrder);
                break;

            case TASKS:
                cursor = AppDatabase.getInstance(getContext()).getReadableDatabase().query("Task", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case TASK_ID:
                String id_task = uri.getPathSegments().get(1);
                cursor = AppDatabase.getInstance(getContext()).getReadableDatabase().query("Task", projection,
                        "_id = ?", new String[]{id_task}, null, null, sortOrder);
                break;

            case JOBS:
                cursor = AppDatabase.getInstance(getContext()).getReadableDatabase().query("Job", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case JOB_ID:
                String id_job = uri.getPathSegments().get(1);
                cursor = AppDatabase.getInstance(getContext()).getReadableDatabase().query("Job", projection,
                        "_id = ?", new String[]{id_job}, null, null, sortOrder);
                break;

            case RAWDATA:
                cursor = AppDatabase.getInstance(getContext()).getReadableDatabase().query("Rawdata", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case RAWDATA_ID:
                String id_rawdata = uri.getPathSegments().get(1);
                cursor = AppDatabase.getInstance(getContext()).getReadableDatabase().query("Rawdata", projection,
                        "_id = ?", new String[]{id_rawdata}, null, null, sortOrder);
                break;

            case NOTIFICATIONS:
                cursor = AppDatabase.getInstance(getContext()).getReadableDatabase().query("Notification", projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case NOTIFICATION_ID:
                String id_notification = uri.getPathSegments().get(1);
                cursor = AppDatabase.getInstance(getContext()).getReadableDatabase().query("Notification", projection,
                        "_id = ?", new String[]{id_notification}, null, null, sortOrder);
                break;
        }
        // setNotificationUri watches descendants too, so a cursor on a collection URI also
        // refreshes when a notification is sent for one of its item URIs, such as job/5.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        String id;
        int rowsUpdated = 0;
        String table = "";
        SQLiteDatabase db = AppDatabase.getInstance(getContext()).getReadableDatabase();

        switch (uriMatcher.match(uri)) {
            case OFFER_ID:
                id = uri.getPathSegments().get(1);
                selection = "_id"
                        + "="
                        + id
                        + (!TextUtils.isEmpty(selection) ? " AND ("
                        + selection + ')' : "");
                table = "Offer";
                break;
            case TASK_ID:
                id = uri.getPathSegments().get(1);
                selection = "_id"
                        + "="
                        + id
                        + (!TextUtils.isEmpty(selection) ? " AND ("
                        + selection + ')' : "");
                table = "Task";
                break;
            case JOB_ID:
                id = uri.getPathSegments().get(1);
                selection = "_id"
                        + "="
                        + id
                        + (!TextUtils.isEmpty(selection) ? " AND ("
                        + selection + ')' : "");
                table = "Job";
                break;
            case RAWDATA_ID:
                id = uri.getPathSegments().get(1);
                selection = "_id"
                        + "="
                        + id
                        + (!TextUtils.isEmpty(selection) ? " AND ("
                        + selection + ')' : "");
                table = "Rawdata";
                break;
            case NOTIFICATION_ID:
                id = uri.getPathSegments().get(1);
                selection = "_id"
                        + "="
                        + id
                        + (!TextUtils.isEmpty(selection) ? " AND ("
                        + selection + ')' : "");
                table = "Notification";
                break;
            // Collection URIs have no case here, so they land in this branch and are tracked as
            // unknown.
            default:
                MyApplication.getInstance().trackException(
                        new IllegalArgumentException("Unknown URI " + uri));
        }
        try {
            // Stamps the table's update-time column into the caller's ContentValues object before
            // writing, so every successful update also changes that column.
            values.put(table.equals("Offer") ? "updatedAt" : "updated_at", currentTimestamp());
            // The caller's selectionArgs bind only the placeholders in its own selection, since
            // the id is written into the string.
            rowsUpdated = db.update(table, values, selection,
                    selectionArgs);
        } catch (Exception e) {
            // Any database error is tracked rather than thrown, so rowsUpdated stays 0 and the
            // caller receives 0.
            MyApplication.getInstance().trackException(e);
        }
        // Unlike delete, a notification is sent only when at least one row actually changed.
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

}
