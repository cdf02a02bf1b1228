package calvera.app.earnings;

/**
 * An offer of the referral config (welcome or bonus offer).
 */
public class OfferItem {
    private String amount;
    private String imageUrl;

    /**
     * Both values are kept exactly as given. The amount stays a string, and nothing here parses or
     * checks either value.
     */
    public OfferItem(String amount, String imageUrl) {
        this.amount = amount;
        this.imageUrl = imageUrl;
    }

    public String getAmount() {
        return amount;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
