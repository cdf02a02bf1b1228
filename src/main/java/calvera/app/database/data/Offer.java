/*
 * Holds one offer: its texts, images, reward amount, status, details of an app to install and
 * timestamps. The Cursor constructor and toContentValues map twenty-two columns through the
 * indexes of COLUMNS, with isAffiliate stored as an integer where only 1 reads as true. progress
 * and the task array live only in memory: neither is read from a cursor nor written to
 * ContentValues. getContentUri appends id to AppContentProvider.offerUri to address this row.
 */
package calvera.app.database.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import calvera.app.database.AppContentProvider;

import java.io.Serializable;

public class Offer implements Serializable {

    /**
     * Starts at -1 for an offer built with the no-argument constructor, so getContentUri on such
     * an offer ends in the segment -1.
     */
    public long id = -1;
    private String offerId, title, category, smallDescription, fullDescription, detailedInstruction,
            thumbnail, banners, pushChannelName;
    /**
     * Only progress has an initializer; the other ints start at Java's default 0 until read from a
     * cursor or set.
     */
    private int sortOrder, status, sessionTimeout, amount, progress = 0;
    private boolean isAffiliate;
    private String appName, appSize, appRating, appPlayStoreUrl, appPackageName;
    public String createdAt, updatedAt;

    /**
     * Not part of COLUMNS, so it stays null after reading from a cursor until a caller passes an
     * array to setTasks.
     */
    private OfferTask[] tasks;

    /**
     * Position matters: index 5 holds "detailedInstructions", which backs the field
     * detailedInstruction, and index 10 is amount even though toContentValues puts it after
     * status.
     */
    public static final String[] COLUMNS = new String[]{
            "_id",
            "offerId",
            "title",
            "smallDescription",
            "fullDescription",
            "detailedInstructions",
            "sortOrder",
            "thumbnail",
            "banners",
            "pushChannelName",
            "amount",
            "category",
            "status",
            "appName",
            "appSize",
            "appRating",
            "appPlayStoreUrl",
            "appPackageName",
            "sessionTimeout",
            "isAffiliate",
            "createdAt",
            "updatedAt"
    };

    public Offer() {

    }

    /**
     * Reads by name, so the cursor must include all twenty-two columns, in any order.
     */
    public Offer(Cursor c) {
        this.id = c.getLong(c.getColumnIndex(COLUMNS[0]));
        this.offerId = c.getString(c.getColumnIndex(COLUMNS[1]));
        this.title = c.getString(c.getColumnIndex(COLUMNS[2]));
        this.smallDescription = c.getString(c.getColumnIndex(COLUMNS[3]));
        this.fullDescription = c.getString(c.getColumnIndex(COLUMNS[4]));
        this.detailedInstruction = c.getString(c.getColumnIndex(COLUMNS[5]));
        this.sortOrder = c.getInt(c.getColumnIndex(COLUMNS[6]));
        this.thumbnail = c.getString(c.getColumnIndex(COLUMNS[7]));
        this.banners = c.getString(c.getColumnIndex(COLUMNS[8]));
        this.pushChannelName = c.getString(c.getColumnIndex(COLUMNS[9]));
        this.amount = c.getInt(c.getColumnIndex(COLUMNS[10]));
        this.category = c.getString(c.getColumnIndex(COLUMNS[11]));
        this.status = c.getInt(c.getColumnIndex(COLUMNS[12]));
        this.appName = c.getString(c.getColumnIndex(COLUMNS[13]));
        this.appSize = c.getString(c.getColumnIndex(COLUMNS[14]));
        this.appRating = c.getString(c.getColumnIndex(COLUMNS[15]));
        this.appPlayStoreUrl = c.getString(c.getColumnIndex(COLUMNS[16]));
        this.appPackageName = c.getString(c.getColumnIndex(COLUMNS[17]));
        this.sessionTimeout = c.getInt(c.getColumnIndex(COLUMNS[18]));
        // Any stored value other than 1, such as 2, gives false.
        this.isAffiliate = (c.getInt(c.getColumnIndex(COLUMNS[19]))) == 1;
        this.createdAt = c.getString(c.getColumnIndex(COLUMNS[20]));
        this.updatedAt = c.getString(c.getColumnIndex(COLUMNS[21]));
    }

    public int getProgress() {
        return progress;
    }

    /**
     * ContentValues is keyed by name, so the order of the puts below has no effect; progress and
     * tasks are left out.
     */
    public ContentValues toContentValues(boolean putId) {

        ContentValues cv = new ContentValues();

        if (putId)
            cv.put(COLUMNS[0], this.id);

        cv.put(COLUMNS[1], this.offerId);
        cv.put(COLUMNS[2], this.title);
        cv.put(COLUMNS[3], this.smallDescription);
        cv.put(COLUMNS[4], this.fullDescription);
        cv.put(COLUMNS[5], this.detailedInstruction);
        cv.put(COLUMNS[6], this.sortOrder);
        cv.put(COLUMNS[7], this.thumbnail);
        cv.put(COLUMNS[8], this.banners);
        cv.put(COLUMNS[9], this.pushChannelName);
        cv.put(COLUMNS[11], this.category);
        cv.put(COLUMNS[12], this.status);
        cv.put(COLUMNS[10], this.amount);
        cv.put(COLUMNS[13], this.appName);
        cv.put(COLUMNS[14], this.appSize);
        cv.put(COLUMNS[15], this.appRating);
        cv.put(COLUMNS[16], this.appPlayStoreUrl);
        cv.put(COLUMNS[17], this.appPackageName);
        cv.put(COLUMNS[18], this.sessionTimeout);
        // A Boolean value is bound as 1 or 0, which the constructor's == 1 test reads back as true
        // or false.
        cv.put(COLUMNS[19], this.isAffiliate);
        cv.put(COLUMNS[20], this.createdAt);
        cv.put(COLUMNS[21], this.updatedAt);

        return cv;
    }

    /**
     * Changes only the in-memory value; toContentValues does not include it, so it is lost when
     * the offer is read again from a cursor.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setUpdatedAt(String date) {
        this.updatedAt = date;
    }

    public void setTasks(OfferTask[] tasks){
        this.tasks = tasks;
    }

    /**
     * For example, id 42 gives offerUri with the path segment 42 added; concatenating with the
     * empty string turns the long into text.
     */
    public Uri getContentUri() {
        return AppContentProvider.offerUri.buildUpon().appendPath("" + this.id).build();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public String getOfferId() {
        return offerId;
    }

    public String getTitle() {
        return title;
    }

    public String getSmallDescription() {
        return smallDescription;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public String getDetailedInstruction() {
        return detailedInstruction;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getBanners() {
        return banners;
    }

    public OfferTask[] getTasks(){
        return this.tasks;
    }

    public int getStatus() {
        return status;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppSize() {
        return appSize;
    }

    public String getAppRating() {
        return appRating;
    }

    public String getAppPlayStoreUrl() {
        return appPlayStoreUrl;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public int getAmount() {
        return amount;
    }

    public String getPushChannelName() {
        return pushChannelName;
    }

    public boolean isAffiliate() {
        return isAffiliate;
    }
}
