package calvera.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;

import calvera.app.R;
import calvera.app.app.MyApplication;
import calvera.app.app.PrefManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Small helpers shared by the app's screens and API code.
 */
public class AppUtils {
    // Offers are refreshed on resume when the last fetch is older than this, in seconds.
    private static final long REFRESH_INTERVAL = 30 * 60;
    // A stored update answer older than this is dropped until the next check answers, in seconds.
    private static final long UPDATE_INFO_MAX_AGE = 24 * 60 * 60;
    // Local time with ASCII digits, the shape of the database's datetime('now','localtime') columns.
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * True only when the key is present and its value is not JSON null. Both missing and null
     * count as no value.
     */
    public static boolean hasValue(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key);
    }

    /**
     * A new formatter each call, because SimpleDateFormat is not thread-safe. Locale.US keeps the
     * digits ASCII.
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Returns null for text that does not parse, after reporting it, so callers must check. A null
     * argument throws NullPointerException, which is not caught here.
     */
    public static Date parseDate(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            MyApplication.getInstance().trackException(e);
            return null;
        }
    }

    /**
     * False with no active network. Connected says nothing about whether the API can be reached.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * A 10-digit Indian mobile number (shown as +91-...), starting with 6 to 9.
     */
    public static boolean isValidMobileNumber(String mobileNumber) {
        // The whole string must match. "9876543210" passes; "5876543210", "+919876543210" and
        // "987654321" fail.
        return mobileNumber != null && mobileNumber.matches("[6-9][0-9]{9}");
    }

    /**
     * Whitespace-only text counts as not empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Both values are in seconds. For example, a fetch at 1,000 s and now at 2,800 s gives 1,800 ≥
     * 1,800, so a refresh is needed. A fetch time of 0 always needs one.
     */
    public static boolean isRefreshNeeded() {
        long now = System.currentTimeMillis() / 1000;
        return now - MyApplication.getInstance().getPrefs().getLastOffersFetchTime() >= REFRESH_INTERVAL;
    }

    /**
     * Drops an update answer that no check has renewed for a day, so a stale prompt is not shown.
     */
    public static void refreshState(Context context) {
        PrefManager prefs = MyApplication.getInstance().getPrefs();
        long lastRefresh = prefs.getLastRefreshTime();
        // A time of 0 means no check has answered yet, so nothing is dropped. A stored answer from
        // 86,400 s or more ago is cleared.
        if (lastRefresh > 0 && System.currentTimeMillis() / 1000 - lastRefresh >= UPDATE_INFO_MAX_AGE) {
            prefs.setUpdateInfo(false, false, null);
        }
    }

    public static String getEmailSubject() {
        return MyApplication.getInstance().getString(R.string.app_name) + " support";
    }

    public static String getDeviceInfo(Context context) {
        // Stays empty if the package lookup fails, so the report still goes out, just without a
        // version.
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            MyApplication.getInstance().trackException(e);
        }
        // The two leading newlines and the dashed rule set this block apart from text placed above
        // it. The mobile number reads "null" when none is stored.
        return "\n\n-----\nMobile: " + MyApplication.getInstance().getPrefs().getMobileNumber()
                + "\nApp version: " + version
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static void shareText(Context context, String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        // Always shows the chooser, titled with the app name, even when only one app can take the
        // text.
        context.startActivity(Intent.createChooser(share, context.getString(R.string.app_name)));
    }

    public static void unsubscribeFromTopic(String channel) {
        // The unsubscribe runs asynchronously; its result is not awaited or checked.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(channel);
    }
}
