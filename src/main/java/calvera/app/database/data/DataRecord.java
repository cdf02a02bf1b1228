/*
 * Converts one row with an id, a data string, a key and two timestamps between a Cursor and
 * ContentValues. The Cursor constructor reads each column by the names in COLUMNS, and
 * toContentValues writes them back, first filling any null timestamp with the current local time.
 */
package calvera.app.database.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataRecord {

    /**
     * The constructor and toContentValues use indexes 0 to 4 by position, so reordering the array
     * changes which column each field maps to.
     */
    public static final String[] COLUMNS = new String[]{
            "_id", /* 0 */
            "data", /* 1 */
            "key", /* 2 */
            "created_at", /* 3 */
            "updated_at", /* 4 */
    };

    public long id;
    public String data, key;
    public String createdAt, updatedAt;

    /**
     * Looks columns up by name, so the query's projection must include all five names but may list
     * them in any order.
     */
    public DataRecord(Cursor c) {
        this.id = c.getLong(c.getColumnIndex(COLUMNS[0]));
        this.data = c.getString(c.getColumnIndex(COLUMNS[1]));
        this.key = c.getString(c.getColumnIndex(COLUMNS[2]));
        this.createdAt = c.getString(c.getColumnIndex(COLUMNS[3]));
        this.updatedAt = c.getString(c.getColumnIndex(COLUMNS[4]));
    }

    public DataRecord() {
    }

    /**
     * Formatted in the device's time zone with ASCII digits, as the datetime('now','localtime')
     * column defaults are, so the time differs between time zone settings.
     */
    private String currentTimestamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return dateFormat.format(new Date());
    }

    /**
     * With putId false the _id column is left out of the values entirely.
     */
    public ContentValues toContentValues(boolean putId) {

        ContentValues cv = new ContentValues();

        if (putId)
            cv.put(COLUMNS[0], this.id);

        cv.put(COLUMNS[1], this.data);
        cv.put(COLUMNS[2], this.key);

        // The filled timestamp is stored back in the field, so a second call gives the same times
        // instead of new ones.
        if (this.createdAt == null) {
            this.createdAt = this.currentTimestamp();
        }

        if (this.updatedAt == null) {
            this.updatedAt = this.currentTimestamp();
        }

        cv.put(COLUMNS[3], this.createdAt);
        cv.put(COLUMNS[4], this.updatedAt);

        return cv;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
