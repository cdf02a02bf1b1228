/*
 * Wraps one private SharedPreferences file in typed getters and setters. Every write uses
 * commit(), so it is written synchronously and complete when the call returns. Several getters are
 * aliases that read another key, and the referral config is kept as a JSON string that is parsed
 * again on each read.
 */
package calvera.app.app;

import android.content.Context;
import android.content.SharedPreferences;

import calvera.app.earnings.OfferItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's preferences. Times are stored in seconds.
 */
public class PrefManager {
    private static final String PREF_NAME = "calvera_prefs";
    // An optional update put off with "later" is not prompted again for a day.
    private static final long UPDATE_PROMPT_INTERVAL = 24 * 60 * 60;

    private static final String KEY_MOBILE_NUMBER = "MobileNumber";
    private static final String KEY_REFERRER_CODE = "ReferrerCode";
    private static final String KEY_PENDING_REFERRAL = "PendingReferral";
    private static final String KEY_PENDING_OFFER_ID = "PendingOfferId";
    private static final String KEY_OTP_REQUESTED = "OtpRequested";
    private static final String KEY_OTP_CODE = "OtpCode";
    private static final String KEY_MANUAL_SMS_ENTRY = "ManualSmsEntry";
    private static final String KEY_WALLET_BALANCE = "WalletBalance";
    private static final String KEY_LAST_REFRESH_TIME = "LastRefreshTime";
    private static final String KEY_LAST_OFFERS_FETCH_TIME = "LastOffersFetchTime";
    private static final String KEY_APP_SYNC_PENDING = "AppSyncPending";
    private static final String KEY_OPTIONAL_UPDATE = "OptionalUpdate";
    private static final String KEY_FORCE_UPDATE = "ForceUpdate";
    private static final String KEY_UPDATE_MESSAGE = "UpdateMessage";
    private static final String KEY_UPDATE_PROMPT_TIME = "UpdatePromptTime";
    private static final String KEY_ACCOUNT_INVALID = "AccountInvalid";
    private static final String KEY_ACCOUNT_BLOCKED = "AccountBlocked";
    private static final String KEY_ACCOUNT_MESSAGE = "AccountMessage";
    private static final String KEY_SOCIAL_TASK_INFO = "SocialTaskInfo";
    private static final String KEY_LOGIN_SOCIAL = "LoginSocial";
    private static final String KEY_REFERRAL_CONFIG = "ReferralConfig";
    private static final String KEY_REDEEM_SEEN = "RedeemSeen";
    private static final String KEY_REDEEM_UPDATE = "RedeemUpdate";
    private static final String KEY_LOGIN_SCREEN_VISIBLE = "LoginScreenVisible";

    private SharedPreferences prefs;
    // SharedPreferences keeps its listeners weakly, so they are held here.
    private List<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new ArrayList<>();

    public PrefManager(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void clearAll() {
        // Removes every key. Registered change listeners stay registered.
        prefs.edit().clear().commit();
    }

    public void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        listeners.add(listener);
        // Each call adds another entry. Nothing here removes a listener, so each one stays
        // registered as long as this object exists.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void setMobileNumber(String mobileNumber) {
        prefs.edit().putString(KEY_MOBILE_NUMBER, mobileNumber).commit();
    }

    public String getMobileNumber() {
        // Null when no number has been saved.
        return prefs.getString(KEY_MOBILE_NUMBER, null);
    }

    public String getUsername() {
        // Reads the same key as getMobileNumber.
        return getMobileNumber();
    }

    public void setReferrerCode(String referrerCode) {
        prefs.edit().putString(KEY_REFERRER_CODE, referrerCode).commit();
    }

    public String getReferrerCode() {
        return prefs.getString(KEY_REFERRER_CODE, null);
    }

    public void setReferrer(String referrer) {
        // Writes the same key as setReferrerCode.
        setReferrerCode(referrer);
    }

    public String getReferrer() {
        return getReferrerCode();
    }

    public void setPendingReferral(String referral) {
        prefs.edit().putString(KEY_PENDING_REFERRAL, referral).commit();
    }

    public String getPendingOfferId() {
        return prefs.getString(KEY_PENDING_OFFER_ID, null);
    }

    public void setOtpRequested(boolean otpRequested) {
        prefs.edit().putBoolean(KEY_OTP_REQUESTED, otpRequested).commit();
    }

    public boolean isOtpRequested() {
        return prefs.getBoolean(KEY_OTP_REQUESTED, false);
    }

    public boolean isSmsReceiverRegistered() {
        // Reads the OTP-requested flag.
        return isOtpRequested();
    }

    public void setOtpCode(String otpCode) {
        prefs.edit().putString(KEY_OTP_CODE, otpCode).commit();
    }

    public String getOtpCode() {
        return prefs.getString(KEY_OTP_CODE, null);
    }

    public void setManualSmsEntry(boolean manualSmsEntry) {
        prefs.edit().putBoolean(KEY_MANUAL_SMS_ENTRY, manualSmsEntry).commit();
    }

    public boolean shouldShowManualOtp() {
        return prefs.getBoolean(KEY_MANUAL_SMS_ENTRY, false);
    }

    public void setWalletBalance(int walletBalance) {
        prefs.edit().putInt(KEY_WALLET_BALANCE, walletBalance).commit();
    }

    public int getWalletBalance() {
        // 0 when no balance has been saved.
        return prefs.getInt(KEY_WALLET_BALANCE, 0);
    }

    public void setLastRefreshTime(long time) {
        prefs.edit().putLong(KEY_LAST_REFRESH_TIME, time).commit();
    }

    public long getLastRefreshTime() {
        // 0 means no refresh has been recorded.
        return prefs.getLong(KEY_LAST_REFRESH_TIME, 0);
    }

    public void setLastOffersFetchTime(long time) {
        prefs.edit().putLong(KEY_LAST_OFFERS_FETCH_TIME, time).commit();
    }

    public long getLastOffersFetchTime() {
        return prefs.getLong(KEY_LAST_OFFERS_FETCH_TIME, 0);
    }

    public void setAppSyncPending(boolean pending) {
        prefs.edit().putBoolean(KEY_APP_SYNC_PENDING, pending).commit();
    }

    public boolean isAppSyncPending() {
        // Defaults to true, so a fresh install reports a sync as pending until
        // setAppSyncPending(false) is called.
        return prefs.getBoolean(KEY_APP_SYNC_PENDING, true);
    }

    public void setUpdateInfo(boolean optionalUpdate, boolean forceUpdate, String message) {
        // All three values go in one commit, so they are saved together.
        prefs.edit().putBoolean(KEY_OPTIONAL_UPDATE, optionalUpdate).putBoolean(KEY_FORCE_UPDATE, forceUpdate)
                .putString(KEY_UPDATE_MESSAGE, message).commit();
    }

    public boolean isForceUpdate() {
        return prefs.getBoolean(KEY_FORCE_UPDATE, false);
    }

    /**
     * The "later" choice is not on offer (the dialog cannot be cancelled) when the update is forced.
     */
    public boolean isUpdateLaterChosen() {
        return isForceUpdate();
    }

    public String getUpdateMessage() {
        return prefs.getString(KEY_UPDATE_MESSAGE, null);
    }

    public void setUpdatePromptTime(long time) {
        // The time must be in seconds, to match the clock in isUpdatePromptDue.
        prefs.edit().putLong(KEY_UPDATE_PROMPT_TIME, time).commit();
    }

    /**
     * An update to prompt now: a forced one, or an optional one not put off within the interval.
     */
    public boolean isUpdatePromptDue() {
        // Milliseconds are turned into seconds to match the stored prompt time.
        long now = System.currentTimeMillis() / 1000;
        // With an optional update and a prompt at 1000, a time of 87399 gives 86399 (not due) and
        // 87400 is due. A prompt time never set (0) makes it due at once.
        return isForceUpdate() || (prefs.getBoolean(KEY_OPTIONAL_UPDATE, false)
                && now - prefs.getLong(KEY_UPDATE_PROMPT_TIME, 0) >= UPDATE_PROMPT_INTERVAL);
    }

    public void setAccountState(boolean invalid, boolean blocked, String message) {
        // The three account values are saved together in one commit.
        prefs.edit().putBoolean(KEY_ACCOUNT_INVALID, invalid).putBoolean(KEY_ACCOUNT_BLOCKED, blocked)
                .putString(KEY_ACCOUNT_MESSAGE, message).commit();
    }

    public boolean isAccountInvalid() {
        return prefs.getBoolean(KEY_ACCOUNT_INVALID, false);
    }

    public String getAccountMessage() {
        return prefs.getString(KEY_ACCOUNT_MESSAGE, null);
    }

    public void setSocialTaskInfo(String socialTaskInfo) {
        prefs.edit().putString(KEY_SOCIAL_TASK_INFO, socialTaskInfo).commit();
    }

    public String getSocialAccounts() {
        return prefs.getString(KEY_SOCIAL_TASK_INFO, null);
    }

    public String getLoginSocial() {
        return prefs.getString(KEY_LOGIN_SOCIAL, null);
    }

    public void setReferralConfig(JSONObject config) {
        // Storing null removes the key, so the next read gets an empty object.
        prefs.edit().putString(KEY_REFERRAL_CONFIG, config == null ? null : config.toString()).commit();
    }

    private JSONObject getReferralConfig() {
        String config = prefs.getString(KEY_REFERRAL_CONFIG, null);
        try {
            // A missing or unparsable config yields an empty object, so the getters below return
            // their defaults.
            return config == null ? new JSONObject() : new JSONObject(config);
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
            return new JSONObject();
        }
    }

    private OfferItem getConfigOffer(String key) {
        // optJSONObject returns null when the key is missing or is not an object, and then there
        // is no offer.
        JSONObject offer = getReferralConfig().optJSONObject(key);
        if (offer == null)
            return null;
        // optString gives "" for a missing amount or imageUrl.
        return new OfferItem(offer.optString("amount"), offer.optString("imageUrl"));
    }

    public OfferItem getWelcomeOffer() {
        return getConfigOffer("welcomeOffer");
    }

    public OfferItem getBonusOffer() {
        return getConfigOffer("bonusOffer");
    }

    public int getBonusType() {
        // optInt returns 0 when the key is missing or not a number.
        return getReferralConfig().optInt("bonusType");
    }

    public int getUserLevel() {
        // 0 when the config has no userLevel.
        return getReferralConfig().optInt("userLevel");
    }

    public void setRedeemSeen(boolean seen) {
        prefs.edit().putBoolean(KEY_REDEEM_SEEN, seen).commit();
    }

    public boolean isRedeemSeen() {
        return prefs.getBoolean(KEY_REDEEM_SEEN, false);
    }

    public void setRedeemUpdate(boolean update) {
        prefs.edit().putBoolean(KEY_REDEEM_UPDATE, update).commit();
    }

    public boolean hasRedeemUpdate() {
        return prefs.getBoolean(KEY_REDEEM_UPDATE, false);
    }

    public void setLoginScreenVisible(boolean visible) {
        prefs.edit().putBoolean(KEY_LOGIN_SCREEN_VISIBLE, visible).commit();
    }
}
