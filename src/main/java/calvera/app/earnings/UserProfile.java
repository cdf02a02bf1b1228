/*
 * Holds one history row, with title, amount, timestamp and a recharge flag that tells a recharge
 * apart from an earning. Amount and timestamp are kept as strings exactly as set, and every field
 * stays null or false until its setter is called.
 */
package calvera.app.earnings;

/**
 * A history row: an earning or a recharge.
 */
public class UserProfile {
    private String title;
    private String amount;
    private String thumbnail;
    private String timestamp;
    private boolean recharge;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isRecharge() {
        return recharge;
    }

    public void setRecharge(boolean recharge) {
        this.recharge = recharge;
    }
}
