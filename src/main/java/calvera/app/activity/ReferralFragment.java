/*
 * Shows the referral page and keeps its cached values current. onCreateView loads the cached code
 * and message, adds ReferralShareFragment to its container and asks ApiClient for a fresh referral
 * profile. When ApiClient reports the settings updated, the cache is read again, and the static
 * listener is told only if a value actually changed. Because the values are static, a change is
 * measured against whatever the last instance loaded.
 */
package calvera.app.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import calvera.app.R;
import calvera.app.api2.ApiClient;
import calvera.app.app.MyApplication;
import calvera.app.database.AppContentProvider;
import calvera.app.database.data.DataRecord;
import calvera.app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Referrals page. Holds the referral code and message read from the cached "referral_data" row in
 * static fields for ReferralShareFragment, which it shows, and tells the listener when they change.
 */
public class ReferralFragment extends Fragment implements ApiClient.SettingsListener {

    private static String TAG = ReferralFragment.class.getSimpleName();
    /**
     * These are null until a load finds a value. A cached row that lacks a key leaves the earlier
     * value in place.
     */
    public static String referralCode, referralMessage;
    /**
     * Set by MainActivity before the page opens, from the notification's "tabPosition".
     */
    public static int initialTab = 0;
    /**
     * Static, so it outlives any single fragment, and only the most recently registered listener
     * is called.
     */
    private static OnReferralChangeListener listener;

    private ApiClient apiClient;
    private String requestTag = "req_referral_page";

    public interface OnReferralChangeListener {
        void onReferralChanged(boolean success);
    }

    public static void setOnReferralChangeListener(OnReferralChangeListener changeListener) {
        listener = changeListener;
    }

    /**
     * Returns true when the cached code or message differs from the one held before.
     */
    private boolean loadReferralData() {
        // Starting from the held values means a missing row, a missing key or bad JSON keeps what
        // was there.
        String code = referralCode, message = referralMessage;
        Cursor cursor = getActivity().getContentResolver().query(AppContentProvider.rawdataUri,
                DataRecord.COLUMNS, "key = ?", new String[]{"referral_data"}, null);
        if (cursor != null && cursor.moveToFirst()) {
            DataRecord dataRecord = new DataRecord(cursor);
            try {
                // Expects an object under "profile"; if it is absent, a JSONException is thrown
                // and caught below.
                JSONObject profileObj = new JSONObject(dataRecord.getData()).getJSONObject("profile");
                if (AppUtils.hasValue(profileObj, "referralCode"))
                    code = profileObj.getString("referralCode");
                if (AppUtils.hasValue(profileObj, "referralMessage"))
                    message = profileObj.getString("referralMessage");
            } catch (JSONException e) {
                MyApplication.getInstance().trackException(e);
            }
        }
        if (cursor != null)
            cursor.close();
        // A null new value never counts as a change. For example, held "A" and cached "B" gives
        // true, while equal values give false.
        boolean changed = (code != null && !code.equals(referralCode))
                || (message != null && !message.equals(referralMessage));
        referralCode = code;
        referralMessage = message;
        return changed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_referral, container, false);

        // Loaded before the child fragment is added, so the child can read the static fields.
        loadReferralData();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.referral_share_container, new ReferralShareFragment()).commit();

        apiClient = new ApiClient(getActivity());
        apiClient.setSettingsListener(this);
        // The reply comes back through onSettingsUpdated.
        apiClient.fetchReferralProfile(requestTag);
        return v;
    }

    @Override
    public void onSettingsUpdated(boolean result) {
        // The reply can arrive after the fragment is detached, when getActivity() would be null
        // for the query in loadReferralData.
        if (!isAdded())
            return;
        // The result argument is not used. The listener hears only of real changes, and always
        // with true.
        if (loadReferralData() && listener != null)
            listener.onReferralChanged(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyApplication.getInstance().getRequestQueue().cancelAll(requestTag);
    }
}
