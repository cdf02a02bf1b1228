/*
 * Converts one row with a key, a content string, an integer sync flag and two timestamps between a
 * Cursor and ContentValues, writing every field back exactly as it stands.
 */
package calvera.app.database.data;

import android.content.ContentValues;
import android.database.Cursor;

public class SyncEntry{

	/**
	 * The constructor and toContentValues use indexes 0 to 5 by position, so the order of names
	 * must not change.
	 */
	public static final String[] COLUMNS = new String[] {
            "_id", /* 0 */
            "key", /* 1 */
            "content", /* 2 */
            "isSynced", /* 3 */
            "created_at", /* 4 */
            "updated_at", /* 5 */
    };

    public long id;
    public String key, content;
    /**
     * Raw integer from the column; setIsSynced stores any int it is given.
     */
    public int isSynced;
    public String createdAt, updatedAt;

    /**
     * Finds columns by name, so the cursor must include all six, in any order.
     */
    public SyncEntry(Cursor c) {
        this.id = c.getLong(c.getColumnIndex(COLUMNS[0]));
        this.key = c.getString(c.getColumnIndex(COLUMNS[1]));
        this.content = c.getString(c.getColumnIndex(COLUMNS[2]));
        this.isSynced = c.getInt(c.getColumnIndex(COLUMNS[3]));
        this.createdAt = c.getString(c.getColumnIndex(COLUMNS[4]));
        this.updatedAt = c.getString(c.getColumnIndex(COLUMNS[5]));
    }

    public long getId() {
        return this.id;
    }

    public ContentValues toContentValues(boolean putId) {
        ContentValues cv = new ContentValues();

        // With putId false the _id column is left out of the values entirely.
        if (putId)
            cv.put(COLUMNS[0], this.id);

        cv.put(COLUMNS[1], this.key);
        cv.put(COLUMNS[2], this.content);
        cv.put(COLUMNS[3], this.isSynced);
        // Null timestamps are put as explicit nulls; nothing here fills them in.
        cv.put(COLUMNS[4], this.createdAt);
        cv.put(COLUMNS[5], this.updatedAt);

        return cv;
    }

    public SyncEntry(){

    }

    public void setIsSynced(int isSynced) {
    	this.isSynced = isSynced;
    }
    
    public void setKey(String key) {
    	this.key = key;
    }
    
    public String getKey() {
    	return this.key;
    }
    
    public void setContent(String content) {
    	this.content = content;
    }
    
    public String getContent() {
    	return this.content;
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
