/*
 * Shows the user's referral badge, stage and progress in a toolbar strip, read from a JSON record
 * stored under the key referral_data in the app content provider. A CursorLoader on that row calls
 * bindReferralData on each delivery. onCreateView also asks ApiClient for a fresh referral
 * profile, and onSettingsUpdated then binds again with a direct query. Until a row exists, the
 * badge, level container and refer button stay hidden. The refer button only forwards to the host
 * callback.
 */
package calvera.app.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import calvera.app.R;
import calvera.app.api2.ApiClient;
import calvera.app.app.MyApplication;
import calvera.app.database.AppContentProvider;
import calvera.app.database.data.DataRecord;
import calvera.app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralToolbarFragment extends Fragment
        implements ApiClient.SettingsListener{

    private final String logTag = ReferralToolbarFragment.class.getSimpleName();

    private TextView levelNameText,levelStageText;
    private ImageView badgeIcon;
    private ProgressBar levelProgress;
    private Button referButton;
    private LinearLayout levelContainer;
    private ReferralToolbarCallback callback;

    private ApiClient referralApi;


    private String referralTag = "req_referral";

    /**
     * Sets the listener before fetching so the completion reaches onSettingsUpdated; the tag lets
     * onPause cancel the request.
     */
    private void requestReferralData(){
        referralApi.setSettingsListener(this);
        referralApi.fetchReferralProfile(referralTag);
    }

    /**
     * A null argument means the provider is queried directly and the cursor closed here; a loader
     * cursor is only read here and never closed.
     */
    private void bindReferralData(Cursor loaderCursor){
        if(!isAdded())
            return;
        DataRecord dataRecord;
        Cursor cursor = loaderCursor;

        if(cursor == null)
            cursor = getActivity().getContentResolver().query(AppContentProvider.rawdataUri,
            DataRecord.COLUMNS,"key = ?",
                new String[]{"referral_data"}, null);

        // With no row, only a directly queried cursor is closed and all three views are hidden
        // again, so an emptied row hides the strip.
        if(cursor==null||cursor.getCount() < 1){
            if(cursor!=null && loaderCursor==null)
                cursor.close();
            badgeIcon.setVisibility(View.GONE);
            levelContainer.setVisibility(View.GONE);
            referButton.setVisibility(View.GONE);
            return;
        }

        if(cursor.moveToFirst()){
            dataRecord = new DataRecord(cursor);
            // The loader's cursor stays open: the loader closes it and watches it for changes.
            if(loaderCursor==null)
                cursor.close();

            // Defaults apply field by field: a missing badgeName or subtitle gives empty text, a
            // missing currentProgress gives 0, and a missing currentLevel gives -1. A missing
            // profile object throws, so the exception is tracked, all defaults remain, and
            // setReferralConfig is skipped.
            String jsonStr = dataRecord.getData();
            JSONObject configObj = null;
            String badgeName = "";
            String badgeStage = "";
            int currentProgress = 0;
            int currentLevel = -1;

            if(jsonStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    JSONObject profileObj = jsonObject.getJSONObject("profile");

                    if(AppUtils.hasValue(jsonObject, "referral_config"))
                        configObj = jsonObject.getJSONObject("referral_config");

                    if(AppUtils.hasValue(profileObj, "badgeName"))
                        badgeName = profileObj.getString("badgeName");

                    if(AppUtils.hasValue(profileObj, "subtitle"))
                        badgeStage = profileObj.getString("subtitle");

                    if(AppUtils.hasValue(profileObj, "currentProgress"))
                        currentProgress = profileObj.getInt("currentProgress");

                    if(AppUtils.hasValue(profileObj, "currentLevel"))
                        currentLevel = profileObj.getInt("currentLevel");

                    // Stores the config even when the key was absent, in which case null is
                    // passed.
                    MyApplication.getInstance().getPrefs().setReferralConfig(configObj);

                } catch (JSONException e) {
                    MyApplication.getInstance().trackException(e);
                }
            }


            levelNameText.setText(badgeName);
            levelStageText.setText(badgeStage);
            levelProgress.setProgress(currentProgress);


            // Views become visible whenever a row exists, even if its JSON failed to parse,
            // showing empty text and zero progress.
            badgeIcon.setVisibility(View.VISIBLE);
            levelContainer.setVisibility(View.VISIBLE);
            referButton.setVisibility(View.VISIBLE);

            if(currentLevel==5){
                levelProgress.setVisibility(View.GONE);
            }

        }
    }

    // Initialize your fragment here
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null){
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_referral_toolbar, container, false);
        referButton = (Button)v.findViewById(R.id.btnRefer);
        levelNameText = (TextView)v.findViewById(R.id.txtLevelName);
        levelStageText = (TextView)v.findViewById(R.id.txtLevelStage);
        levelProgress = (ProgressBar)v.findViewById(R.id.progressBar);
        badgeIcon = (ImageView)v.findViewById(R.id.ico_badge);
        levelContainer = (LinearLayout)v.findViewById(R.id.level_container);

        // Hidden until bindReferralData finds a stored row.
        badgeIcon.setVisibility(View.GONE);
        levelContainer.setVisibility(View.GONE);
        referButton.setVisibility(View.GONE);

        referButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback!=null)
                    callback.onReferClick();
            }
        });

        referralApi = new ApiClient(getActivity());
        // Uses loader id 0 in this fragment's LoaderManager; each delivery calls bindReferralData
        // with the loader's cursor.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                return new CursorLoader(getActivity(), AppContentProvider.rawdataUri, DataRecord.COLUMNS, "key = ?",
                        new String[]{"referral_data"}, null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
                bindReferralData(cursor);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> cursorLoader) {
            }
        });

        // The network fetch runs alongside the local load, so a stored row can be shown before the
        // network answer arrives.
        requestReferralData();
        return v;
    }

    public void setCallback(ReferralToolbarCallback cb){
        this.callback = cb;
    }

    /**
     * Binds from a direct query whatever isSuccess is, so a failed fetch still shows what is
     * stored.
     */
    @Override
    public void onSettingsUpdated(boolean isSuccess) {
        bindReferralData(null);
    }

    /**
     * Cancels the profile fetch by its tag when the fragment pauses; a new fetch starts only when
     * the view is created again.
     */
    @Override
    public void onPause(){
        super.onPause();
        referralApi.cancelRequests(referralTag);
    }

    public interface ReferralToolbarCallback{
        public void onReferClick();
    }
}
