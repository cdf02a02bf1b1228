/*
 * Wraps the app's server API in Volley JSON requests and stores or reports what comes back. Each
 * public call builds a JSON body or query string and attaches headers that getHeaders rebuilds for
 * every request. It then queues the request through MyApplication, usually under a caller-supplied
 * tag that cancelRequests can later cancel. A reply whose boolean "status" is true is saved
 * through OfferSyncHandler, AppDatabase or the preferences and then reported to one registered
 * listener. A false status goes through handleGeneralError, and transport failures go through
 * handleError, before that same listener hears of it. Listener fields are read only when a reply
 * arrives, so a listener set or replaced while a request is in flight is the one that receives the
 * result.
 */
package calvera.app.api2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import calvera.app.R;
import calvera.app.api.ApiUrls;
import calvera.app.app.MyApplication;
import calvera.app.database.AppDatabase;
import calvera.app.database.data.Offer;
import calvera.app.database.data.OfferTask;
import calvera.app.database.data.SyncEntry;
import calvera.app.earnings.UserProfile;
import calvera.app.util.AccountUtil;
import calvera.app.util.AppUtils;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    private static String TAG = ApiClient.class.getSimpleName();
    /**
     * Header names and fixed values that getHeaders puts on every request; the server matches them
     * by these exact strings, so renaming one changes what is sent.
     */
    private static String contentTypeHeader = "Content-Type";
    private static String jsonContentType = "application/json";
    private static String apkVersionHeader = "Apk-Version";
    private static String timestampHeader = "Timestamp";
    private static String requestTypeHeader = "Request-Type";
    private static String androidType = "Android";
    private static String authorizationHeader = "Authorization";
    private static String googleEmailHeader = "Google-Email";
    private static String googleTokenHeader = "Google-Token";
    private static String usernameHeader = "Username";
    private static String deviceIdHeader = "Device-Id";

    private static String serialNumberHeader = "Serial-Number";

    private static String androidIdHeader = "Android-Id";

    /**
     * Used for system services, string resources, toasts and the database; fetchOffers also tries
     * to use it as an Activity to reach the UI thread.
     */
    private Context context;
    private final String requestSmsKey = "request_sms";
    private final String mobileNumKey = "mobile_num";
    private final String countryCodeKey = "country_code";
    private final String regIdKey = "reg_id";
    /**
     * Each listener field holds at most one receiver, and a setter call replaces the previous one.
     * Every callback site checks the field for null first, so any listener may be left unset.
     */
    private AuthListener authListener;
    private ErrorListener errorListener;
    private UpdateListener updateListener;
    private OfferListener offerListener;
    private VerifyListener verifyListener;
    private SmsRequestListener smsRequestListener;
    private SyncListener syncListener;
    private TaskListener taskListener;
    private ReviewListener reviewListener;
    private RechargeListener rechargeListener;
    private EarningsListener earningsListener;
    private DeviceListener deviceListener;
    private SettingsListener settingsListener;
    private WalletListener walletListener;
    private RefreshListener refreshListener;
    private ReferralListener referralListener;

    /**
     * Persists successful response payloads (offers, wallet balance, FAQs and so on) for the fetch
     * methods; it is bound to the same context as this client.
     */
    private OfferSyncHandler store;

    /**
     * The context must stay usable for the client's lifetime, because queued requests call back
     * into it for toasts, resources and the database after the caller has moved on.
     */
    public ApiClient(Context context){
        this.context = context;
        store = new OfferSyncHandler(this.context);
    }

    /**
     * Returns a Google ID token for one account, or null when the lookup fails or yields nothing.
     * Failures are tracked rather than thrown, so callers only ever test for null.
     */
    private String fetchGoogleToken(Account account){
        try {
            // GoogleAuthUtil.getToken blocks on a network round trip, so this must run off the
            // main thread; getHeaders and completeTask's background step are the callers here.
            String token = GoogleAuthUtil.getToken(context, account.name,"audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com");
            // An empty token is folded into null so that getHeaders and getAccountTokens skip it
            // instead of sending an empty value.
            if (token == null || token.isEmpty()){
                token = null;
            }
            return token;
        } catch (GoogleAuthException e) {
            MyApplication.getInstance().trackException(e);
        } catch (IOException e) {
            MyApplication.getInstance().trackException(e);
        }

        return null;
    }

    /**
     * Builds the registration body for verifyOtp. It holds the SMS code, the user block read from
     * preferences and account names, and a device_info block of telephony, settings and Build
     * fields.
     */
    private JSONObject buildVerifyBody(String smsCode, boolean otpAutoVerified){
        JSONObject verifyObject = new JSONObject();
        try{
            verifyObject.put("sms_verification_code", smsCode);
            verifyObject.put("otp_auto_verified", otpAutoVerified);
            JSONObject userObject = new JSONObject();
            userObject.put("email", AccountUtil.getAccountNamesJson(this.context));
            userObject.put("user_name", MyApplication.getInstance().getPrefs().getUsername());
            userObject.put("referrer", MyApplication.getInstance().getPrefs().getReferrer());
            verifyObject.put("user", userObject);

            JSONObject deviceInfo = new JSONObject();

            // getDeviceId needs the phone-state permission. Without it the call throws instead of
            // returning, and that exception is not caught here.
            TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceInfo.put("device_id", telephonyManager.getDeviceId());
            deviceInfo.put("serial_num", getSerialNumber());
            deviceInfo.put("android_id", getAndroidId());
            deviceInfo.put("board", Build.BOARD);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("device", Build.DEVICE);
            deviceInfo.put("hardware", Build.HARDWARE);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("product", Build.PRODUCT);
            deviceInfo.put("android_os", Build.VERSION.RELEASE);
            deviceInfo.put("model", Build.MODEL);
            verifyObject.put("device_info", deviceInfo);
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }
        return verifyObject;
    }

    /**
     * Runs on every Volley transport failure. The registered ErrorListener is told first, with the
     * base ApiUrls constant as apiUrl (every caller passes one), and then a toast may follow
     * depending on the error type.
     */
    private void handleError(String apiUrl, VolleyError volleyError){
        if (errorListener != null){
            errorListener.onError(apiUrl, volleyError);
        }
        // In Volley, NoConnectionError extends NetworkError, so it has to be tested before the
        // NetworkError branch to stay silent. A plain VolleyError of none of these types also gets
        // no toast.
        if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
            // timeouts and missing connectivity are not reported with a toast
        } else if (volleyError instanceof AuthFailureError) {
            // The four remaining error types each show the same string resource.
            Toast.makeText(this.context, this.context.getString(R.string.server_auth_failure_error), Toast.LENGTH_SHORT).show();
        } else if (volleyError instanceof ServerError) {
            Toast.makeText(this.context, this.context.getString(R.string.server_auth_failure_error), Toast.LENGTH_SHORT).show();
        } else if (volleyError instanceof NetworkError) {
            Toast.makeText(this.context, this.context.getString(R.string.server_auth_failure_error), Toast.LENGTH_SHORT).show();
        } else if (volleyError instanceof ParseError) {
            Toast.makeText(this.context, this.context.getString(R.string.server_auth_failure_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any package name that PackageManager cannot resolve counts as not installed;
     * applySmsSettings uses this to test the server's package list.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sent as the Device-Id header; it calls the same telephony method as buildVerifyBody and
     * completeTask, so the value matches across them.
     */
    private String getDeviceId(){
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    private String getSerialNumber(){
        return Build.SERIAL;
    }

    private String getAndroidId(){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    }

    private String getUsername(){
        return MyApplication.getInstance().getPrefs().getUsername();
    }

    /**
     * Collects one Google ID token per Google account on the device, skipping accounts whose
     * lookup returned null. The list is empty when there are no accounts or every lookup failed.
     * It blocks, so it is only called from completeTask's background step.
     */
    private List<String> getAccountTokens(){
        Account[] accounts = AccountUtil.getGoogleAccounts(this.context);
        List<String> accountArray = new ArrayList<>();
        for (Account account: accounts){
            String token = fetchGoogleToken(account);
            if (token != null) {
                accountArray.add(token);
            }
        }
        return accountArray;
    }

    /**
     * Reads the app's own account token from AccountManager for the first account and formats it
     * as "Token token=<value>" for the Authorization header. It returns null if the lookup fails.
     */
    private String getAuthToken(){
        String authToken = null;
        Account account = AccountUtil.getFirstAccount(this.context);
        AccountManager accountManager = AccountManager.get(context);

        AccountManagerFuture<Bundle> future;
        // With notifyAuthFailure false, no prompt is launched if a token is missing. getResult
        // then blocks until the authenticator answers, so this must not run on the main thread.
        future = accountManager.getAuthToken(account,
                this.context.getString(R.string.auth_token_type), null, false, null, null);
        Bundle bundle = null;
        try {
            bundle = future.getResult();
        } catch (AuthenticatorException e) {
            MyApplication.getInstance().trackException(e);
        } catch (IOException e) {
            MyApplication.getInstance().trackException(e);
        } catch (OperationCanceledException e) {
            MyApplication.getInstance().trackException(e);
        }
        // A null bundle means one of the three exceptions above was tracked; the method then
        // returns null and getHeaders stores null under Authorization.
        if (bundle != null) {
            String rawAuthToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
            authToken = "Token token=" + rawAuthToken;
        }

        return authToken;
    }

    /**
     * Combines the stored "app_install" and "app_uninstall" sync entries, each holding a JSON
     * array string, into one object. A missing entry just omits its key, so the result can be an
     * empty object.
     */
    private JSONObject buildAppListJson(){
        JSONObject deviceObject = new JSONObject();

        try{
            SyncEntry syncJob = AppDatabase.getInstance(context).getJobByKey("app_install");
            if (syncJob != null) {
                JSONArray installedAppJson = new JSONArray(syncJob.getContent());
                deviceObject.put("installed_apps", installedAppJson);
            }
            syncJob = AppDatabase.getInstance(context).getJobByKey("app_uninstall");
            if (syncJob != null) {
                JSONArray uninstalledAppJson = new JSONArray(syncJob.getContent());
                deviceObject.put("uninstalled_apps", uninstalledAppJson);
            }
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
            // A parse failure in either entry discards both arrays, because uploadAppList treats
            // null as nothing to send.
            deviceObject = null;
        }
        return deviceObject;
    }

    /**
     * Volley's overrides call this when each request is sent, so every attempt, including retries,
     * gets a fresh timestamp and fresh token lookups. Those lookups block, so calling it from the
     * main thread would stall the UI.
     */
    public HashMap<String, String> getHeaders(){
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(contentTypeHeader, jsonContentType);
        headers.put(requestTypeHeader, androidType);
        headers.put(apkVersionHeader, getAppVersionCode());
        // The timestamp is taken per call, so two requests sent a moment apart carry different
        // values.
        headers.put(timestampHeader, getTimestamp());

        headers.put(deviceIdHeader,getDeviceId());

        headers.put(serialNumberHeader, getSerialNumber());
        headers.put(androidIdHeader, getAndroidId());

        Account[] accounts = AccountUtil.getGoogleAccounts(this.context);

        // Only the first Google account's token is sent; if that one lookup fails, the header is
        // omitted rather than trying the next account.
        if (accounts != null && accounts.length > 0) {
            String token = fetchGoogleToken(accounts[0]);
            if (token != null) {
                headers.put(googleTokenHeader, token);
            }
        }
        String[] accountNames = AccountUtil.getAccountNameArray(this.context);
        if (accountNames != null && accountNames.length > 0) {
            headers.put(googleEmailHeader, accountNames[0]);
        }
        // Until verifyOtp has created the app account, requests go out without Authorization and
        // Username. After that, both are added to every request.
        if (AccountUtil.hasAccount(this.context)){
            headers.put(authorizationHeader, getAuthToken());
            headers.put(usernameHeader, getUsername());
        }
        return headers;
    }

    /**
     * The setters only store a reference; nothing is unregistered automatically, so a screen that
     * sets one should clear or replace it before it goes away.
     */
    public void setAuthListener(AuthListener authListener){
        this.authListener = authListener;
    }

    public void setReferralListener(ReferralListener referralListener){
        this.referralListener = referralListener;
    }

    public void setErrorListener(ErrorListener errorListener){
        this.errorListener = errorListener;
    }


    public void setDeviceListener(DeviceListener deviceListener){
        this.deviceListener = deviceListener;
    }

    public void setEarningsListener(EarningsListener earningsListener){ this.earningsListener = earningsListener; }

    public void setUpdateListener(UpdateListener updateListener){
        this.updateListener = updateListener;
    }

    public void setOfferListener(OfferListener offerListener){
        this.offerListener = offerListener;
    }

    public void setTaskListener(TaskListener taskListener){
        this.taskListener = taskListener;
    }

    public void setReviewListener(ReviewListener reviewListener){
        this.reviewListener = reviewListener;
    }

    public void setRefreshListener(RefreshListener refreshListener){ this.refreshListener = refreshListener; }

    public void setRechargeListener(RechargeListener rechargeListener){ this.rechargeListener = rechargeListener; }

    public void setSettingsListener(SettingsListener settingsListener){
        this.settingsListener = settingsListener;
    }

    public void setVerifyListener(VerifyListener verifyListener){ this.verifyListener = verifyListener; }

    public void setSmsRequestListener(SmsRequestListener smsRequestListener){
        this.smsRequestListener = smsRequestListener;
    }

    public void setSyncListener(SyncListener syncListener){
        this.syncListener = syncListener;
    }

    public void setWalletListener(WalletListener walletListener) { this.walletListener = walletListener; }

    /**
     * Asks the server to send a verification SMS to mobNum. The reply also carries the
     * manual-entry settings that applySmsSettings stores.
     */
    public void requestSmsCode(String mobNum){
        JSONObject requestObject = null;
        try{
            requestObject = new JSONObject();
            requestObject.put(mobileNumKey, mobNum);
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, ApiUrls.requestSmsUrl,
                requestObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (isSuccess(response)){
                    if (smsRequestListener != null) {
                        smsRequestListener.onResult(true, null);
                    }
                    // The listener hears of success before the manual SMS entry preference is
                    // written, so code reacting in onResult may still read the old preference.
                    applySmsSettings(response);
                } else {
                    handleGeneralError(response);
                    if (smsRequestListener != null) {
                        try {
                            // If the failure response has no error_msg, the exception is tracked
                            // and the listener gets failure with a null message.
                            smsRequestListener.onResult(false, response.getString("error_msg"));
                        } catch (JSONException e) {
                            MyApplication.getInstance().trackException(e);
                            smsRequestListener.onResult(false, null);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(ApiUrls.requestSmsUrl, error);
                if (smsRequestListener != null) {
                    smsRequestListener.onError(error);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                return ApiClient.this.getHeaders();
            }
        };
        // DefaultRetryPolicy(60000, 1, 1.0f) gives a 60000 ms first attempt and one retry whose
        // timeout grows by 60000 × 1.0 to 120000 ms.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        MyApplication.getInstance().addToRequestQueue(jsonRequest);
    }

	/**
	 * Posts a mobile recharge request. The listener always gets a message: the server's own text
	 * when present, otherwise the built-in success text, even on a failed status.
	 */
	public void submitRecharge (final String phone, int operatorCode, int circleCode, int amount, final String tag) {
        JSONObject rechargeObject = new JSONObject();
        try {
            rechargeObject.put("cell_number", phone);
            rechargeObject.put("operator_code", operatorCode);
            rechargeObject.put("circle_code", circleCode);
            rechargeObject.put("recharge_amount", amount);
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }
		JsonObjectRequest jsonRequest = new JsonObjectRequest (Request.Method.POST, ApiUrls.rechargeUrl, rechargeObject, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
                // Default text used when the reply has no "message". On the failure branch it is
                // also what the listener gets if "error" or "error.message" is absent.
                String message = "Congratulations! Your recharge was successful";
				if (isSuccess(response)){
					try {
						// A returned wallet_balance is saved to preferences before the listener
						// runs, so the listener can read the new balance.
						if (AppUtils.hasValue(response, "wallet_balance")) {
							int walletBalance = response.getInt("wallet_balance");
							MyApplication.getInstance().getPrefs().setWalletBalance(walletBalance);
						}

                        if (AppUtils.hasValue(response, "message")) {
                            message = response.getString("message");
                        }
					} catch (JSONException e) {
						MyApplication.getInstance().trackException(e);
                    }
                    if (rechargeListener != null) {
                        rechargeListener.onResult(true, message);
                    }
                } else {
                    // Failure details are taken from error.message directly; this path does not go
                    // through handleGeneralError, so no account state or toast changes happen
                    // here.
                    try {
                        JSONObject errorObject = null;
                        if (AppUtils.hasValue(response, "error")) {
                            errorObject = response.getJSONObject("error");
                        }
                        if (errorObject != null && AppUtils.hasValue(errorObject, "message")) {
                            message = errorObject.getString("message");
                        }
                    } catch (JSONException e) {
                        MyApplication.getInstance().trackException(e);
                    }
                    if (rechargeListener != null) {
                        rechargeListener.onResult(false, message);
                    }
                }
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(ApiUrls.rechargeUrl, error);
                if (rechargeListener != null) {
                    // Transport failures report a null message, which the listener must handle
                    // separately from the server's text.
                    rechargeListener.onResult(false, null);
                }
			}
		}){
			@Override
			public Map<String, String> getHeaders() {
				return ApiClient.this.getHeaders();
			}
		};


        // Caching is turned off so that a queued recharge is never answered from Volley's cache.
        jsonRequest.setShouldCache(false);

        // With a 0 ms timeout and backoff 1.0, the single retry's timeout also stays 0 (0 + 0 ×
        // 1.0).
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
		// Queued under the caller's tag so that cancelRequests(tag) can drop it.
		MyApplication.getInstance().addToRequestQueue(jsonRequest, tag);
	}

    /**
     * Sends the push registration id to the server. Both callbacks are empty, so neither success
     * nor failure reaches any listener or handleError.
     */
    public void sendRegistrationId(String regId, String tag){
        JSONObject regObject = null;
        try{
            regObject = new JSONObject();
            regObject.put(regIdKey, regId);
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, ApiUrls.firebaseRegisterUrl,
                regObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                return ApiClient.this.getHeaders();
            }
        };
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        MyApplication.getInstance().addToRequestQueue(jsonRequest, tag);
    }

    /**
     * Called by checkForUpdate after a successful update check has been stored.
     */
    public interface RefreshListener{
        void onRefresh();
    }

    /**
     * Asks the server whether a review should be suggested for one task of an offer, and returns
     * the suggested text through the ReviewListener.
     */
    public void requestReviewSuggestion(final String offerId, String taskId, boolean suggestReview, String tag) {
        // The "?" is appended before the offer placeholder is replaced. For example, offer "42"
        // turns a URL containing _OFFER_ID_ into ".../42/...?", ready for the query string.
        String url = ApiUrls.validateOfferUrl + "?";
        url = url.replace("_OFFER_ID_", offerId);

        String suggestionParam = "true";
        if (!suggestReview){
            suggestionParam = "false";
        }

        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("suggest_review", suggestionParam));
        params.add(new BasicNameValuePair("task_id", taskId));

        // Parameters are form-encoded in order. For example, suggestReview false and taskId "t 1"
        // append "suggest_review=false&task_id=t+1".
        url += URLEncodedUtils.format(params, "utf-8");
        JsonObjectRequest jsonRequest = new JsonObjectRequest (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {


            @Override
            public void onResponse(JSONObject response) {
                if (isSuccess(response)){
                    String suggestReview = null;
                    try {
                        // A successful reply without suggested_review still reports success, with
                        // a null suggestion.
                        if (AppUtils.hasValue(response, "suggested_review")) {
                            suggestReview = response.getString("suggested_review");
                        }

                    } catch (JSONException e) {
                        // no suggestion is passed on
                    }
                    if (reviewListener != null) {
                        reviewListener.onResult(true, suggestReview);
                    }
                } else {
                    // Both handlers read the same error object. handleTaskError also deletes the
                    // offer locally when the code is 102.
                    handleGeneralError(response);
                    handleTaskError(offerId, response);
                    if (reviewListener != null) {
                        reviewListener.onResult(false, null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(ApiUrls.validateOfferUrl, error);
                if (reviewListener != null) {
                    reviewListener.onError(error);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                return ApiClient.this.getHeaders();
            }
        };
        // No retry policy is set, so Volley's default DefaultRetryPolicy applies.
        MyApplication.getInstance().addToRequestQueue(jsonRequest, tag);
    }


    /**
     * Reacts to task-specific server error codes for one offer. A reply lacking error, code or
     * message is tracked and shows nothing.
     */
    public void handleTaskError(String offerId, JSONObject response){
        try {
            JSONObject errorObject = response.getJSONObject("error");
            int errorCode = errorObject.getInt("code");
            String errorMessage = errorObject.getString("message");
            switch (errorCode) {
                case 103:
                    MyApplication.getInstance().showToast(errorMessage);
                    break;
                // Code 102 removes the offer row by id, so it disappears from locally stored
                // offers until a later fetch returns it.
                case 102:
                    //remove the offer from the database.
                    MyApplication.getInstance().showToast(errorMessage);
                    AppDatabase.getInstance(context).deleteOfferById(offerId);
                    break;
                default:
                    MyApplication.getInstance().showToast(errorMessage);
                    break;
            }
        } catch(JSONException e) {
            MyApplication.getInstance().trackException(e);
        }
    }

    /**
     * Registers the device after the SMS code is entered. A successful reply carries the API key
     * that becomes the app account, which getHeaders then uses for Authorization.
     */
    public void verifyOtp(String smsCode, boolean otpAutoVerified, final String tag) {
        final JSONObject verifyObject = buildVerifyBody(smsCode, otpAutoVerified);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, ApiUrls.registerUrl,
                verifyObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                if (isSuccess(response)){
                    (new AsyncTask<Void, Void, Void>(){
                        @Override
                        protected Void doInBackground(Void... voids) {
                            try{
                                // Both keys are read before anything is written. A reply without
                                // "referral" therefore creates no account and reports false, even
                                // though the status was true.
                                String apiKey = response.getString("api_key");
                                String referrer = response.getString("referral");
                                AccountUtil.createAccount(context, apiKey);
                                MyApplication.getInstance().getPrefs().setReferrer(referrer);
                                // Social task data is saved before the pending referral is
                                // cleared, and only when both earlier reads succeeded.
                                store.saveSocialTaskInfo(response);

                                MyApplication.getInstance().getPrefs().setPendingReferral(null);
                                if (verifyListener != null){
                                    verifyListener.onVerified(true);
                                }
                            } catch (JSONException e) {
                                MyApplication.getInstance().trackException(e);
                                if (verifyListener != null){
                                    verifyListener.onVerified(false);
                                }
                            }
                            return null;
                        }
                    }).execute();
                } else {
                    handleGeneralError(response);
                    if (verifyListener != null){
                        verifyListener.onVerified(false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(ApiUrls.registerUrl, error);
                if (verifyListener != null){
                    verifyListener.onVerifyError(error);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {

                return ApiClient.this.getHeaders();
            }
        };
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        MyApplication.getInstance().addToRequestQueue(jsonRequest, tag);
    }

    /**
     * Downloads offers newer than an id and stores them. With useMaxOfferId false, or when the
     * database has no offers, the id is "0", which asks for the full list.
     */
    public void fetchOffers(boolean useMaxOfferId, final String tag){
        String offerUrl = ApiUrls.offersUrl;
        String offerId = "0";
        if (useMaxOfferId){
            // getMaxOfferId can return null on an empty table, and the following check turns that
            // into "0".
            offerId = AppDatabase.getInstance(context).getMaxOfferId();
        }

        if (offerId == null) {
            offerId = "0";
        }
        // For example, a stored maximum of "57" produces "?offer_id=57", and the same value is
        // also put in the body.
        offerUrl += "?offer_id=" + offerId;

        final JSONObject offerObject = new JSONObject();
        try {
            offerObject.put("offer_id", offerId);
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, offerUrl,
                offerObject, new Response.Listener<JSONObject>() {

            // Offers are saved on a background thread. The listener is then posted to the UI
            // thread, through the Activity after a success.
            @Override
            public void onResponse(final JSONObject response) {
                (new AsyncTask<Void, Void, Void>(){
                    @Override
                    protected Void doInBackground(Void... voids) {
                        if (isSuccess(response)){
                            // saveOffers runs on the worker thread, so large offer lists are
                            // written without blocking the UI.
                            store.saveOffers(response);

                            try{
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (updateListener != null){
                                            updateListener.onResult(true);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                if (updateListener != null){
                                    updateListener.onResult(true);
                                }
                            }
                            // The fetch time is stored in whole seconds after the listener is
                            // posted, so the listener may run before this value is saved.
                            MyApplication.getInstance().getPrefs().setLastOffersFetchTime(System.currentTimeMillis()/1000);
                        } else {
                            // Posted through the main looper, which any context reaches: the
                            // error handling can show a toast, which needs the UI thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    handleGeneralError(response);
                                    if (updateListener != null){
                                        updateListener.onResult(false);
                                    }
                                }
                            });

                        }
                        return null;
                    }
                }).execute();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The ErrorListener receives the base offers URL without the offer_id query.
                handleError(ApiUrls.offersUrl, error);
                if (updateListener != null){
                    updateListener.onResult(false);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {

                return ApiClient.this.getHeaders();
            }
        };
        MyApplication.getInstance().addToRequestQueue(jsonRequest, tag);
    }

    /**
     * Success means a boolean "status" key holding true. A missing key gives false, and a
     * non-boolean value is tracked and also gives false.
     */
    public boolean isSuccess(JSONObject response){
        boolean status = false;
        try {
            if (AppUtils.hasValue(response, "status")) {
                status = response.getBoolean("status");
            }
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }
        return status;
    }

    /**
     * Returns the installed versionCode as a decimal string, or null if the package lookup fails;
     * that null is then sent as the Apk-Version header value.
     */
    public String getAppVersionCode() {
        PackageManager manager = context.getPackageManager();
        String version = null;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            // the version stays null
        }
        return version;
    }

    /**
     * Uploads the stored install and uninstall lists. Only SyncListener is told of the outcome,
     * and server error codes are not passed to handleGeneralError.
     */
    public void uploadAppList(final String tag){
        final JSONObject appList = buildAppListJson();

        // When nothing is stored, or parsing failed, no request is made and no listener is called,
        // so callers cannot wait on a callback in that case.
        if (appList == null || appList.length() == 0) return;

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, ApiUrls.syncAppsUrl,
                appList, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                if (isSuccess(response)){
                    if (syncListener != null){
                        syncListener.onResult(true);
                    }
                } else {
                    if (syncListener != null){
                        syncListener.onResult(false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(ApiUrls.syncAppsUrl, error);
                if (syncListener != null){
                    syncListener.onError(error);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {

                return ApiClient.this.getHeaders();
            }
        };
        MyApplication.getInstance().addToRequestQueue(jsonRequest, tag);
    }


    /**
     * Reports a task as done. On success, the wallet balance in the reply is stored through
     * OfferSyncHandler.
     */
    public void updateTaskStatus(final String taskId, final String tag){
        final JSONObject taskObject = new JSONObject();
        try {
            taskObject.put("task_id", taskId);
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, ApiUrls.updateTaskUrl,
                taskObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                if (isSuccess(response)){
                    if (taskListener != null){
                        taskListener.onResult(taskId, true);
                    }
                    // The balance is saved after the listener returns, so the listener cannot rely
                    // on the new balance yet.
                    store.saveWalletBalance(response);
                } else {
                    try {
                        JSONObject errorObject = response.getJSONObject("error");
                        int errorCode = errorObject.getInt("code");
                        String errorMessage = errorObject.getString("message");
                        switch (errorCode) {
                            // Code 106 sets the stored task's status to 2 before the general
                            // handler shows the server message. A missing task is skipped.
                            case 106:
                                OfferTask offerTask = AppDatabase.getInstance(context).getTaskByTaskId(taskId);
                                if (offerTask != null) {
                                    offerTask.setStatus(2);
                                    AppDatabase.getInstance(context).updateTask(offerTask);
                                }
                                //this will replace the OfferTask status!
                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        MyApplication.getInstance().trackException(e);
                    }
                    // This runs even when the error parsing above failed; it then tracks its own
                    // parse failure and shows nothing.
                    handleGeneralError(response);
                    if (taskListener != null){
                        taskListener.onResult(taskId, false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(ApiUrls.updateTaskUrl, error);
                if (taskListener != null){
                    taskListener.onError(taskId, error);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {

                return ApiClient.this.getHeaders();
            }
        };

        // 3000 ms for the first attempt, and the one retry gets 3000 + 3000 × 1.0 = 6000 ms.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 1, 1.0f));
        MyApplication.getInstance().addToRequestQueue(jsonRequest, tag);
    }


    /**
     * Receives every transport failure from handleError, before any toast, with the base ApiUrls
     * constant of the failed call.
     */
    public interface ErrorListener{
        void onError(String apiUrl, VolleyError error);
    }

    /**
     * Used by fetchOffers; true only after offers were stored.
     */
    public interface UpdateListener{
        void onResult(boolean result);
    }

    /**
     * Receives the about-us fetch results from fetchAboutUs.
     */
    public interface AuthListener{
        void onResult(boolean result);
        void onError(VolleyError volleyError);
    }


    /**
     * Receives the terms-and-conditions fetch results; onOfferResult carries that status.
     */
    public interface OfferListener{
        void onOfferResult(boolean result);
        void onError(VolleyError volleyError);
    }

    /**
     * Used by verifyOtp. onVerified(true) arrives on a background thread.
     */
    public interface VerifyListener{
        void onVerified(boolean result);
        void onVerifyError(VolleyError error);
    }

    /**
     * Receives the FAQ fetch results from fetchFaqs.
     */
    public interface DeviceListener{
        void onResult(boolean result);
        void onError(VolleyError error);
    }

    /**
     * Receives the app list upload results from uploadAppList.
     */
    public interface SyncListener{
        void onResult(boolean result);
        void onError(VolleyError error);
    }

    /**
     * Receives completeTask results; the string is always empty there.
     */
    public interface ReferralListener{
        void onResult(boolean result, String response);
        void onError(VolleyError error);
    }

    /**
     * onError receives null when the server answered with a failure or malformed totals, and a
     * VolleyError for transport failures.
     */
    public interface EarningsListener{
        void onEarnings(List<UserProfile> userProfileList, int totalEarnings, int totalRecharges);
        void onError(VolleyError error);
    }

    /**
     * Used by submitRecharge; the message is null only after a transport failure.
     */
    public interface RechargeListener{
        void onResult(boolean result, String message);
    }

    /**
     * Used by requestSmsCode; errorMessage is the server's error_msg or null.
     */
    public interface SmsRequestListener{
        void onResult(boolean result, String errorMessage);
        void onError(VolleyError error);
    }

    /**
     * Used by updateTaskStatus; taskId echoes the argument so one listener can track several
     * tasks.
     */
    public interface TaskListener {
        void onResult(String taskId, boolean result);
        void onError(String taskId, VolleyError error);
    }

    /**
     * Used by requestReviewSuggestion; the suggestion may be null even on success.
     */
    public interface ReviewListener {
        void onResult(boolean result, String suggestedReview);
        void onError(VolleyError error);
    }

    /**
     * Used by fetchReferralProfile; transport failures also arrive here as false.
     */
    public interface SettingsListener {
        void onSettingsUpdated(boolean result);
    }

    /**
     * Used by fetchWalletInfo; transport failures also arrive here as false.
     */
    public interface WalletListener {
        void onWalletUpdated(boolean result);
    }

    /**
     * Decides the manual SMS entry preference from the SMS request reply. A missing or unreadable
     * option counts as off.
     */
    public void applySmsSettings(JSONObject response){
        boolean smsMode = false;
        JSONArray smsCheckList = new JSONArray();
        try {
            if (AppUtils.hasValue(response, "manual_sms_entry_option")) {
                smsMode = response.getBoolean("manual_sms_entry_option");
            }
            if (AppUtils.hasValue(response, "manual_sms_entry_apps_check")) {
                smsCheckList = response.getJSONArray("manual_sms_entry_apps_check");
            }
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }

        // Option off: manual entry is disabled regardless of any package list.
        if (!smsMode) {
            MyApplication.getInstance().getPrefs().setManualSmsEntry(false);
        } else {
            // Option on with a list: manual entry is enabled if any listed package is installed.
            // For example, with ["a.b","c.d"] and only c.d installed, the loop enables it at index
            // 1.
            if (smsCheckList.length() > 0) {
                PackageManager pm = context.getPackageManager();
                for (int i = 0; i < smsCheckList.length(); i++) {
                    try {
                        String appName = smsCheckList.getString(i);
                        if (isPackageInstalled(appName, pm)) {
                            MyApplication.getInstance().getPrefs().setManualSmsEntry(true);
                            // The first installed match ends the loop. If no listed package is
                            // installed, the preference is left unchanged rather than set to
                            // false.
                            return;
                        }
                    } catch (JSONException e) {
                        MyApplication.getInstance().trackException(e);
                    }
                }
            } else {
                // Option on with no list, or an unreadable one, enables manual entry
                // unconditionally.
                MyApplication.getInstance().getPrefs().setManualSmsEntry(true);
            }
        }
    }


    /**
     * java.sql.Timestamp formats the current time as "yyyy-mm-dd hh:mm:ss.f…" in the device's
     * default time zone, with fractional seconds and no zone suffix.
     */
    public String getTimestamp(){
        return new Timestamp((new Date()).getTime()).toString();
    }

    /**
     * Fetches the about-us content and stores it. Results go to the AuthListener, so a screen must
     * register that listener to be told.
     */
    public void fetchAboutUs(final String tag){

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, ApiUrls.aboutUsUrl,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                if (isSuccess(response)){
                    store.saveAboutUs(response);
                    if (authListener != null) {
                        authListener.onResult(true);
                    }
                } else {
                    handleGeneralError(response);
                    if (authListener != null){
                        authListener.onResult(false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(ApiUrls.aboutUsUrl, error);
                if (authListener != null) {
                    authListener.onError(error);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {

                return ApiClient.this.getHeaders();
            }
        };
        MyApplication.getInstance().addToRequestQueue(jsonRequest, tag);
    }

    /**
     * Claims completion of a task. The query string needs blocking token lookups, so it is built
     * on a worker thread and then queued from onPostExecute.
     */
    public void completeTask(final String taskId, final String tag){
        (new AsyncTask<Void, Void, Void> (){
            // Held on the task instance so that doInBackground can finish it and onPostExecute can
            // read it.
            private String url = ApiUrls.claimReviewUrl + "?";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // One google_token[] entry is added per account with a token. With no accounts or
                // no tokens, only task_id and device_id are sent.
                List<String> accessTokens = getAccountTokens();
                List<NameValuePair> nameValuePairList = new LinkedList<NameValuePair>();
                nameValuePairList.add(new BasicNameValuePair("task_id", taskId));
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                nameValuePairList.add(new BasicNameValuePair("device_id", telephonyManager.getDeviceId()));
                for (int i=0; i < accessTokens.size(); i++){
                    nameValuePairList.add(new BasicNameValuePair("google_token[]", accessTokens.get(i)));
                }
                // For example, two tokens produce
                // "task_id=7&device_id=…&google_token%5B%5D=…&google_token%5B%5D=…", because form
                // encoding escapes the brackets.
                url += URLEncodedUtils.format(nameValuePairList, "utf-8");

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // onPostExecute runs on the UI thread, after the URL is complete; the request is
                // queued only from there.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(final JSONObject response) {
                                boolean isSuccess = isSuccess(response);
                                if (isSuccess){
                                    OfferTask offerTask = AppDatabase.getInstance(context).getTaskByTaskId(taskId);
                                    if (offerTask != null) {
                                        // On success the stored task moves to status 4 and is
                                        // written together with its offer through
                                        // updateTaskWithOffer.
                                        offerTask.setStatus(4);
                                        AppDatabase.getInstance(context).updateTaskWithOffer(offerTask, 1);

                                        Offer offer = AppDatabase.getInstance(context).getOfferForTask(offerTask);
                                        // The offer's push topic is unsubscribed only when
                                        // resetOffer reports it changed the offer; an offer that
                                        // is missing or not reset keeps its subscription.
                                        if (offer != null && AppDatabase.getInstance(context).resetOffer(offer.getId() + "")) {
                                            AppUtils.unsubscribeFromTopic(offer.getPushChannelName());
                                        }
                                    }
                                    store.saveWalletBalance(response);
                                    if (referralListener != null) {
                                        // The wallet balance is stored before the listener is
                                        // told, and the string argument is empty in both branches.
                                        referralListener.onResult(isSuccess, "");
                                    }
                                } else {
                                    if (referralListener != null) {
                                        referralListener.onResult(false, "");
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleError(ApiUrls.claimReviewUrl, error);
                        if (referralListener != null) {
                            referralListener.onError(error);
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {

                        return ApiClient.this.getHeaders();
                    }
                };
                // A 0 ms timeout with backoff 1.0 keeps the retry timeout at 0 as well.
                request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
                MyApplication.getInstance().addToRequestQueue(request, tag);
            }
        }).execute();
    }

    /**
     * Acts on the error object of a failed reply. Every code except 104 and 105 shows
     * error.message as a toast; those two codes instead store account state with the message.
     */
    public void handleGeneralError(JSONObject response){
        try {
            JSONObject errorObject = response.getJSONObject("error");
            int errorCode = errorObject.getInt("code");
            String errorMessage = errorObject.getString("message");
            switch(errorCode) {
                case 107:
                    MyApplication.getInstance().showToast(errorMessage);
                    break;
                case 106:
                    MyApplication.getInstance().showToast(errorMessage);
                    MyApplication.getInstance().showToast(errorMessage);
                    break;
                case 105:
                    // 105 and 104 differ only in the second flag passed to setAccountState; both
                    // show no toast here.
                    MyApplication.getInstance().getPrefs().setAccountState(true, true, errorMessage);
                    break;
                case 104:
                    MyApplication.getInstance().getPrefs().setAccountState(true, false, errorMessage);
                    break;
                case 101:
                    MyApplication.getInstance().showToast(errorMessage);
                    break;
                default: MyApplication.getInstance().showToast(errorMessage);
            }
        } catch (JSONException e) {
            MyApplication.getInstance().trackException(e);
        }
    }

    /**
     * Fetches the FAQ list and stores it; the DeviceListener carries the results.
     */
    public void fetchFaqs(final String tag) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, ApiUrls.faqUrl,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                if (isSuccess(response)){
                    store.saveFaqs(response);
                    if (deviceListener != null){
                        deviceListener.onResult(true);
                    }
                } else {
                    handleGeneralError(response);
                    if (deviceListener != null ) {
                        deviceListener.onResult(false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(ApiUrls.faqUrl, error);
                if (deviceListener != null) {
                    deviceListener.onError(error);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {

                return ApiClient.this.getHeaders();
            }
        };
        MyApplication.getInstance().addToRequestQueue(jsonRequest, tag);
    }

    /**
     * Fetches the terms and conditions and stores them; the OfferListener carries the results.
     */
    public void fetchTermsAndConditions(final String tag) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, ApiUrls.termsConditionsUrl,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                if (isSuccess(response)){
                    store.saveTermsAndConditions(response);
                    if (offerListener != null) {
                        offerListener.onOfferResult(true);
                    }
                } else {
                    handleGeneralError(response);
                    if (offerListener != null) {
                        offerListener.onOfferResult(false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(ApiUrls.termsConditionsUrl, error);
                if (offerListener != null) {
                    offerListener.onError(error);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {

                return ApiClient.this.getHeaders();
            }
        };
        MyApplication.getInstance().addToRequestQueue(jsonRequest, tag);
    }

    /**
     * Fetches referral profile data and stores it. Any failure, server or transport, reaches the
     * SettingsListener as false.
     */
    public void fetchReferralProfile(final String tag) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, ApiUrls.referralProfileUrl,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                if (isSuccess(response)){
                    store.saveReferralData(response);
                    if (settingsListener != null){
                        settingsListener.onSettingsUpdated(true);
                    }
                } else {
                    handleGeneralError(response);
                    if (settingsListener != null) {
                        settingsListener.onSettingsUpdated(false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(ApiUrls.referralProfileUrl, error);
                if (settingsListener != null) {
                    settingsListener.onSettingsUpdated(false);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {

                return ApiClient.this.getHeaders();
            }
            // IMMEDIATE makes Volley take this request ahead of queued requests of lower priority.
            @Override
            public Request.Priority getPriority() {
                return Request.Priority.IMMEDIATE;
            }
        };
        MyApplication.getInstance().addToRequestQueue(jsonRequest, tag);
    }

    /**
     * Fetches the wallet and stores it through updateWalletBalance, not saveWalletBalance as the
     * task calls do; failures of either kind arrive as false.
     */
    public void fetchWalletInfo(final String tag) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, ApiUrls.walletUrl,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                if (isSuccess(response)){
                    store.updateWalletBalance(response);
                    if (walletListener != null){
                        walletListener.onWalletUpdated(true);
                    }
                } else {
                    handleGeneralError(response);
                    if (walletListener != null) {
                        walletListener.onWalletUpdated(false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(ApiUrls.walletUrl, error);
                if (walletListener != null) {
                    walletListener.onWalletUpdated(false);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {

                return ApiClient.this.getHeaders();
            }
        };
        MyApplication.getInstance().addToRequestQueue(jsonRequest, tag);
    }

    /**
     * Fetches the earnings history. Parsed profiles and totals go to the EarningsListener, and
     * totals missing from the reply default to 0.
     */
    public void fetchEarningsSummary(final String tag){

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, ApiUrls.historyUrl,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                if (isSuccess(response)){
                    // Profiles are parsed before the totals are read, so a malformed total still
                    // discards them and sends onError(null).
                    List<UserProfile> userProfileList = store.parseEarnings(response);
                    try {
                        int totalRecharges = 0;
                        int totalEarnings = 0;
                        if (AppUtils.hasValue(response, "totalEarnings")) {
                            totalEarnings = response.getInt("totalEarnings");
                        }

                        if (AppUtils.hasValue(response, "totalRecharges")) {
                            totalRecharges = response.getInt("totalRecharges");
                        }

                        if (earningsListener != null){
                            earningsListener.onEarnings(userProfileList, totalEarnings, totalRecharges);
                        }
                    } catch (JSONException e) {
                        MyApplication.getInstance().trackException(e);
                        if (earningsListener != null) {
                            earningsListener.onError(null);
                        }
                    }

                } else {
                    handleGeneralError(response);
                    if (earningsListener != null){
                        earningsListener.onError(null);
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(ApiUrls.historyUrl, error);
                if (earningsListener != null) {
                    earningsListener.onError(error);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {

                return ApiClient.this.getHeaders();
            }
        };
        MyApplication.getInstance().addToRequestQueue(jsonRequest, tag);
    }

    /**
     * Checks for an app update. Only a successful reply does anything: the status is stored, the
     * RefreshListener is called, and the refresh time is saved.
     */
    public void checkForUpdate(final String tag) {
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, ApiUrls.checkUpdateUrl,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                if (isSuccess(response)){
                    store.saveUpdateStatus(response);

                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }

                    // Saved in whole seconds after the listener has run, and only on success, so a
                    // failed check leaves the previous time in place.
                    MyApplication.getInstance().getPrefs().setLastRefreshTime(System.currentTimeMillis()/1000);
                }
            }
        }, new Response.ErrorListener() {
            // Transport failures are ignored entirely, with no handleError call, no toast and no
            // listener call.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                return ApiClient.this.getHeaders();
            }
        };
        MyApplication.getInstance().addToRequestQueue(jsonRequest, tag);
    }

    /**
     * Cancels every queued or in-flight request added under this tag, so its listeners are not
     * called afterwards.
     */
    public void cancelRequests(String tag){
        MyApplication.getInstance().getRequestQueue().cancelAll(tag);
    }
}
