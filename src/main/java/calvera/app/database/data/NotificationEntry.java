/*
 * Converts one notification row, with its text, an integer read flag and two timestamps, between a
 * Cursor and ContentValues. Unlike DataRecord, nothing is filled in on the way out: every field is
 * written exactly as it stands.
 */
package calvera.app.database.data;

import android.content.ContentValues;
import android.database.Cursor;

public class NotificationEntry {
    public static final String[] COLUMNS = new String[] {
            "_id", /* 0 */
            "notification", /* 1 */
            "isRead", /* 2 */
            "created_at", /* 3 */
            "updated_at", /* 4 */
    };

    public long id;
    public String notification;
    /**
     * Kept as the raw integer from the column; setRead stores whatever int it is given, with no
     * check that it is 0 or 1.
     */
    public int isRead;
    public String createdAt;
    public String updatedAt;

    /**
     * Columns are found by name, so the cursor must contain all five, but their order does not
     * matter.
     */
    public NotificationEntry(Cursor c) {
        this.id = c.getLong(c.getColumnIndex(COLUMNS[0]));
        this.notification = c.getString(c.getColumnIndex(COLUMNS[1]));
        this.isRead = c.getInt(c.getColumnIndex(COLUMNS[2]));
        this.createdAt = c.getString(c.getColumnIndex(COLUMNS[3]));
        this.updatedAt = c.getString(c.getColumnIndex(COLUMNS[4]));
    }

    public long getId() {
        return this.id;
    }


    public ContentValues toContentValues(boolean putId) {
        ContentValues cv = new ContentValues();

        if (putId)
            cv.put(COLUMNS[0], this.id);

        cv.put(COLUMNS[1], this.notification);
        cv.put(COLUMNS[2], this.isRead);
        // A null timestamp is put as an explicit null, so the column is written with NULL rather
        // than left out of the values.
        cv.put(COLUMNS[3], this.createdAt);
        cv.put(COLUMNS[4], this.updatedAt);

        return cv;
    }

    public NotificationEntry(){

    }

    public void setRead(int isRead) {
        this.isRead = isRead;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public String getNotification() {
        return this.notification;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedAt() {
        return this.createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUpdatedAt() {
        return this.updatedAt;
    }
}
