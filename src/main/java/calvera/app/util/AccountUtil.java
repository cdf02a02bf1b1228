/*
 * Creates, finds and removes the app's account, and lists the names of the device's Google
 * accounts. hasAccount and isVerified both come down to whether any account of ACCOUNT_TYPE
 * exists. getFirstAccount takes the first one the account manager lists.
 */
package calvera.app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import calvera.app.R;
import calvera.app.app.MyApplication;

import org.json.JSONArray;

/**
 * The app's own account (named by the mobile number, holding the api key as its auth token) and
 * the device's Google accounts.
 */
public class AccountUtil {
    public static final String ACCOUNT_TYPE = "calvera.app";

    public static void createAccount(Context context, String apiKey) {
        AccountManager accountManager = AccountManager.get(context);
        // The mobile number must be in prefs before this call because it becomes the account name.
        // A null or empty number makes the Account constructor throw.
        Account account = new Account(MyApplication.getInstance().getPrefs().getMobileNumber(), ACCOUNT_TYPE);
        // The result is not checked. For an account that already exists, the token below still
        // replaces the old one.
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setAuthToken(account, context.getString(R.string.auth_token_type), apiKey);
    }

    public static void removeAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        // Every account of the type is removed, not only the first.
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            accountManager.removeAccountExplicitly(account);
        }
    }

    public static boolean hasAccount(Context context) {
        return getFirstAccount(context) != null;
    }

    public static boolean isVerified(Context context) {
        // Being verified means only that some app account exists, which is what createAccount
        // makes.
        return hasAccount(context);
    }

    public static Account getFirstAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    public static Account[] getGoogleAccounts(Context context) {
        return AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
    }

    public static String[] getAccountNameArray(Context context) {
        Account[] accounts = getGoogleAccounts(context);
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        return names;
    }

    /**
     * Returns an empty array when the device has no Google accounts.
     */
    public static JSONArray getAccountNamesJson(Context context) {
        JSONArray names = new JSONArray();
        for (String name : getAccountNameArray(context)) {
            names.put(name);
        }
        return names;
    }
}
