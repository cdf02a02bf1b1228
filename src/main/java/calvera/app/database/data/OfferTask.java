/*
 * Holds one task belonging to an offer: its reward amount, type, status, instruction, click
 * action, timing values, progress and an optional expiry time. The Cursor constructor and
 * toContentValues map seventeen columns through the indexes of COLUMNS. Expiry is controlled by
 * hasExpiry: a NULL expiry_time reads as false, and when it is false toContentValues writes NULL
 * whatever expiryTime holds. The app install time is kept as text, set from a long and parsed back
 * to a long by getAppInstallTimeMillis.
 */
package calvera.app.database.data;

import android.content.ContentValues;
import android.database.Cursor;

public class OfferTask {

    private long id;
    /**
     * appInstallTimestamp is text holding a decimal number; setAppInstallTimestamp fills it and
     * getAppInstallTimeMillis parses it.
     */
    private String name, taskId, instruction, clickAction,  expiryTime,
    appInstallTimestamp;
    public String createdAt, updatedAt;
    private int offerId, amount, status, type, duration, durationUsed;
    private float progress = 0;

    private long keepAppDuration;

    /**
     * Decides whether expiryTime is written; false by default, so a task built by hand keeps no
     * expiry until setHasExpiry(true) is called.
     */
    private boolean hasExpiry = false;

    public static final String[] COLUMNS = new String[]{
            "_id", /* 0 */
            "offerId", /* 1 */
            "taskId", /* 2 */
            "name", /* 3 */
            "amount", /* 4 */
            "type", /* 5 */
            "status", /* 6 */
            "instruction", /* 7 */
            "click_action", /* 8 */
            "duration", /* 9 */
            "app_install_timestamp", /* 10 */
            "keep_app_duration", /* 11 */
            "duration_used", /* 12 */
            "expiry_time", /* 13 */
            "progress", /* 14 */
            "created_at", /* 15 */
            "updated_at", /* 16 */
    };

    /**
     * Finds columns by name, so the cursor must include all seventeen, in any order.
     */
    public OfferTask(Cursor c) {
        this.id = c.getLong(c.getColumnIndex(COLUMNS[0]));
        this.name = c.getString(c.getColumnIndex(COLUMNS[3]));
        this.offerId = c.getInt(c.getColumnIndex(COLUMNS[1]));
        this.taskId = c.getString(c.getColumnIndex(COLUMNS[2]));
        this.amount = c.getInt(c.getColumnIndex(COLUMNS[4]));
        this.type = c.getInt(c.getColumnIndex(COLUMNS[5]));
        this.status = c.getInt(c.getColumnIndex(COLUMNS[6]));
        this.instruction = c.getString(c.getColumnIndex(COLUMNS[7]));
        this.clickAction = c.getString(c.getColumnIndex(COLUMNS[8]));
        // Read with getFloat, so partial progress such as 0.5 is kept.
        this.progress = c.getFloat(c.getColumnIndex(COLUMNS[14]));
        this.duration = c.getInt(c.getColumnIndex(COLUMNS[9]));
        this.appInstallTimestamp = c.getString(c.getColumnIndex(COLUMNS[10]));
        this.keepAppDuration = c.getLong(c.getColumnIndex(COLUMNS[11]));
        this.durationUsed = c.getInt(c.getColumnIndex(COLUMNS[12]));
        // A NULL expiry_time leaves expiryTime null and hasExpiry false; any non-NULL value, even
        // an empty string, makes hasExpiry true.
        this.hasExpiry = !c.isNull(c.getColumnIndex(COLUMNS[13]));
        if (this.hasExpiry)
            this.expiryTime = c.getString(c.getColumnIndex(COLUMNS[13]));
        this.createdAt = c.getString(c.getColumnIndex(COLUMNS[15]));
        this.updatedAt = c.getString(c.getColumnIndex(COLUMNS[16]));
    }

    public long getId() {
        return id;
    }

    /**
     * Puts are keyed by column name, so their order below does not affect the result.
     */
    public ContentValues toContentValues(boolean putId) {

        ContentValues cv = new ContentValues();

        if (putId)
            cv.put(COLUMNS[0], this.id);

        cv.put(COLUMNS[3], this.name);
        cv.put(COLUMNS[1], this.offerId);
        cv.put(COLUMNS[2], this.taskId);
        cv.put(COLUMNS[4], this.amount);
        cv.put(COLUMNS[5], this.type);
        cv.put(COLUMNS[6], this.status);
        cv.put(COLUMNS[7], this.instruction);
        cv.put(COLUMNS[8], this.clickAction);
        cv.put(COLUMNS[14], this.progress);
        cv.put(COLUMNS[9], this.duration);
        cv.put(COLUMNS[10], this.appInstallTimestamp);
        cv.put(COLUMNS[11], this.keepAppDuration);
        cv.put(COLUMNS[12], this.durationUsed);

        // With hasExpiry false, expiry_time is written as NULL even if setExpiryTime stored a
        // value; with true and expiryTime null, a null is put as well.
        if (this.hasExpiry)
            cv.put(COLUMNS[13], this.expiryTime);
        else
            cv.putNull(COLUMNS[13]);

        cv.put(COLUMNS[15], this.createdAt);
        cv.put(COLUMNS[16], this.updatedAt);

        return cv;
    }

    public OfferTask() {

    }

    public void setAmount(int amount){
        this.amount = amount;
    }

    public void setKeepAppDuration(long keepAppDuration) { this.keepAppDuration = keepAppDuration; }

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return this.name;
    }

    public void setTaskId(String taskId){ this.taskId = taskId; }

    /**
     * Must be set to true alongside setExpiryTime for the expiry to reach toContentValues.
     */
    public void setHasExpiry(boolean state){ this.hasExpiry = state; }

    public void setType(int type){ this.type = type; }

    /**
     * Stores the number as its decimal text, for example 1500 becomes "1500", which
     * getAppInstallTimeMillis turns back into 1500.
     */
    public void setAppInstallTimestamp(long timestamp){ this.appInstallTimestamp = String.valueOf(timestamp); }

    public int getOfferId() {
        return this.offerId;
    }

    public void setInstruction(String instruction){
        this.instruction = instruction;
    }

    public void setStatus(int status){
        this.status = status;
    }

    public String getTaskId(){
        return this.taskId;
    }

    public void setClickAction(String clickAction){
        this.clickAction = clickAction;
    }

    public void setDuration(int duration){
        this.duration = duration;
    }

    public int getAmount(){
        return this.amount;
    }

    public void setExpiryTime(String expiryTime){
        this.expiryTime = expiryTime;
    }

    public void setDurationUsed(int durationUsed){
        this.durationUsed = durationUsed;
    }

    public int getType(){
        return this.type;
    }

    public void setUpdatedAt(String date){
        this.updatedAt = date;
    }

    public int getStatus(){
        return this.status;
    }

    public String getInstruction() {
        return this.instruction;
    }

    public String getClickAction() {
        return this.clickAction;
    }

    public float getProgress() {
        return this.progress;
    }

    public int getDuration() {
        return this.duration;
    }

    public int getDurationUsed() {
        return this.durationUsed;
    }

    public String getExpiryTime() {
        return this.expiryTime;
    }

    public boolean hasExpiry() {
        return hasExpiry;
    }

    public String getUpdatedAt(){
        return this.updatedAt;
    }

    public long getKeepAppDuration(){
        return this.keepAppDuration;
    }

    /**
     * Parses the stored text as a long; if it is null or not a number, such as "abc", parseLong
     * throws NumberFormatException, the stack trace is printed and 0 is returned.
     */
    public long getAppInstallTimeMillis() {

        long ms = 0;

        try {
            ms = Long.parseLong(appInstallTimestamp);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return ms;
    }

}
