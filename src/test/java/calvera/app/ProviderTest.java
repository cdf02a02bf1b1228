/*
 * Tests AppContentProvider directly through the ContentResolver. values builds ContentValues from
 * name-value pairs, read reads one column of a row, and offer and task insert rows. One test runs
 * insert, query, update and delete on each of the five tables; the others check that inserting a
 * known offerId or taskId merges into the existing row instead of adding one, and which fields
 * that merge keeps.
 */
package calvera.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

import calvera.app.database.AppContentProvider;
import calvera.app.database.AppDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ProviderTest extends AppTest {

    /**
     * Pairs alternate column name and value; a null value goes in through putNull and any other
     * value as its toString, so every column arrives as a string. An odd number of arguments fails
     * with ArrayIndexOutOfBoundsException on the last name.
     */
    static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            if (pairs[i + 1] == null) v.putNull((String) pairs[i]);
            else v.put((String) pairs[i], pairs[i + 1].toString());
        return v;
    }

    private String read(Uri uri, String column) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            // "none" marks a missing row; a row whose column is null returns null instead.
            return c.moveToFirst() ? c.getString(0) : "none";
        }
    }

    private Uri offer(String offerId, int status) {
        return context.getContentResolver().insert(AppContentProvider.offerUri, values("offerId", offerId, "title", "T" + offerId, "status", status));
    }

    /**
     * The task's offerId column takes the offer's row id parsed from its URI, not the offer's own
     * offerId string.
     */
    private Uri task(Uri offer, String taskId, int status, String expiry) {
        return context.getContentResolver().insert(AppContentProvider.taskUri, values("offerId", ContentUris.parseId(offer),
                "taskId", taskId, "name", "N" + taskId, "status", status, "expiry_time", expiry));
    }

    @Test
    public void eachTableIsQueriedInsertedUpdatedAndDeleted() {
        ContentResolver resolver = context.getContentResolver();
        Uri offer = offer("1", 0);
        Object[][] rows = {{AppContentProvider.offerUri, "title", offer},
                {AppContentProvider.taskUri, "name", task(offer, "11", 0, null)},
                {AppContentProvider.jobUri, "content", resolver.insert(AppContentProvider.jobUri, values("key", "k", "content", "a", "isSynced", 0))},
                {AppContentProvider.rawdataUri, "data", resolver.insert(AppContentProvider.rawdataUri, values("key", "k", "data", "a"))},
                {AppContentProvider.notificationUri, "notification", resolver.insert(AppContentProvider.notificationUri, values("notification", "a", "isRead", 0))}};
        for (Object[] row : rows) {
            Uri table = (Uri) row[0], item = (Uri) row[2];
            String column = (String) row[1];
            // Each item URI is its table URI with the new row id appended.
            assertEquals(table + "/" + ContentUris.parseId(item), item.toString());
            assertEquals(1, resolver.query(table, null, null, null, null).getCount());
            assertEquals(1, resolver.update(item, values(column, "changed"), null, null));
            assertEquals("changed", read(item, column));
            assertEquals(1, resolver.delete(item, null, null));
            // After the delete, the row reads back as "none".
            assertEquals("none", read(item, column));
        }
    }

    @Test
    public void anOfferWithAKnownOfferIdMergesAndKeepsItsStatus() {
        Uri first = offer("7", 0);
        // Status 1 is set after the insert, so the merge has to keep it over the incoming 0.
        context.getContentResolver().update(first, values("status", 1), null, null);
        Uri again = context.getContentResolver().insert(AppContentProvider.offerUri, values("offerId", "7", "title", "New", "status", 0));
        // The merging insert returns the existing row's URI, takes the new title and keeps the
        // stored status.
        assertEquals(first, again);
        assertEquals("New", read(first, "title"));
        assertEquals("1", read(first, "status"));
        assertEquals(1, context.getContentResolver().query(AppContentProvider.offerUri, null, null, null, null).getCount());
    }

    @Test
    public void aTaskWithAKnownTaskIdMergesByTheTaskRules() {
        Uri offer = offer("8", -1);
        Uri task = task(offer, "81", 4, "2030-01-01 00:00:00");
        // With its only task at status 4, the offer stays at -1.
        assertEquals("-1", read(offer, "status"));
        // A second unfinished task wakes an offer at -1
        Uri other = task(offer, "82", 1, null);
        assertEquals("1", read(offer, "status"));
        // Stored status and expiry win over incoming ones
        assertEquals(other, task(offer, "82", 0, "2031-01-01 00:00:00"));
        assertEquals("1", read(other, "status"));
        // Task 82 was stored with no expiry, and that null is kept over the incoming date.
        assertNull(read(other, "expiry_time"));
        assertEquals(task, task(offer, "81", 1, "2031-01-01 00:00:00"));
        // Task 81 keeps status 4 and its 2030 expiry against an incoming status 1 and a 2031 date.
        assertEquals("4", read(task, "status"));
        assertEquals("2030-01-01 00:00:00", read(task, "expiry_time"));
        // A finishing status is written
        task(offer, "82", 4, null);
        assertEquals("4", read(other, "status"));
    }

    @Test
    public void aTaskKeepsItsPartialProgress() {
        Uri task = task(offer("9", 0), "91", 0, null);
        // values sends 0.5 as the string "0.5", and it must read back as the float 0.5.
        context.getContentResolver().update(task, values("progress", 0.5), null, null);
        assertEquals(0.5f, AppDatabase.getInstance(context).getTaskByTaskId("91").getProgress(), 0);
    }
}
