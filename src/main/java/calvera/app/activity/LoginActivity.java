/*
 * Collects a mobile number and an optional referrer code before phone verification, or skips ahead
 * when the account is already verified or SMS verification is under way. onCreate picks one of
 * three routes, and only the form route builds the layout and, on Android 6.0+, asks for
 * phone-state, contacts and SMS permissions. Tapping verify rechecks those permissions, validates
 * the number and opens the terms dialog. Confirming that dialog stores both values in the app
 * preferences and hands off to SmsVerificationActivity. The permission callback either marks the
 * permissions granted or offers a retry or a path to system settings, and a preference listener
 * fills the referrer field whenever a code is stored.
 */
package calvera.app.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import calvera.app.R;
import calvera.app.app.MyApplication;
import calvera.app.util.AccountUtil;
import calvera.app.util.AppUtils;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, TermsDialogFragment.OnTermsListener {
    private static String TAG = LoginActivity.class.getSimpleName();
    private Button verifyButton;
    /**
     * Permissions that were still missing at the last requestPermissions call. It is rebuilt on
     * each call and read by checkPermissionsGranted, so it is null until requestPermissions has
     * run.
     */
    List<String> pendingPermissions;
    private EditText mobileInput;
    private EditText referrerCodeInput;
    private TextView termsLabel;
    private ImageView logoView;
    /**
     * Set by the layout listener when the height gap passes 250 px, so the logo is faded back in
     * only on the transition back and not on every layout pass.
     */
    private boolean keyboardVisible = false;
    /**
     * Matched in onRequestPermissionsResult to tell this activity's permission request from any
     * other request code.
     */
    private final int permissionRequestCode = 124;
    /**
     * Cached answer from the last permission check or result callback; on Android 6.0+
     * onVerifyClicked goes past the permission step only when it is true.
     */
    private boolean permissionsGranted = false;

    /**
     * Adds the permission to pendingList when it is not yet granted. Returns false only when it is
     * missing and the system says no rationale should be shown, which is the case on the first ask
     * and after "don't ask again". Granted permissions, and missing ones that do warrant a
     * rationale, return true.
     */
    private boolean collectPermission(List<String> pendingList, String permission){
        if(ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
            pendingList.add(permission);

            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }

        return true;
    }

    /**
     * Rebuilds pendingPermissions from the three required permissions and asks for whichever are
     * missing in one request under permissionRequestCode. When all three are granted nothing is
     * requested and onRequestPermissionsResult is not called. Example: only READ_SMS missing gives
     * a one-element request.
     */
    private void requestPermissions(){
        List<String> permissionReadable = new ArrayList<>();
        pendingPermissions = new ArrayList<>();

        if(!collectPermission(pendingPermissions, Manifest.permission.READ_PHONE_STATE))
            permissionReadable.add("Read Phone State");

        if(!collectPermission(pendingPermissions, Manifest.permission.WRITE_CONTACTS))
            permissionReadable.add("Contacts");

        if(!collectPermission(pendingPermissions, Manifest.permission.READ_SMS))
            permissionReadable.add("Read SMS");



        if(pendingPermissions.size() > 0){
            if(permissionReadable.size() > 0){
                String readablePermissions = "You need to grant access to " + permissionReadable.get(0);
                for(int i=1;i<permissionReadable.size();i++)
                    readablePermissions = readablePermissions + ", " + permissionReadable.get(i);
                ActivityCompat.requestPermissions(this, pendingPermissions.toArray(new String[pendingPermissions.size()]), permissionRequestCode);
            }

            else
                ActivityCompat.requestPermissions(this, pendingPermissions.toArray(new String[pendingPermissions.size()]), permissionRequestCode);
        }
    }

    /**
     * Reached after a denial where no requested permission warrants a rationale, so the system
     * will not prompt again. The only way forward offered is the app's settings page, and Cancel
     * just closes the dialog.
     */
    private void showPermissionDeniedDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permission Required");

        builder.setMessage(Html.fromHtml("We require your consent to additional permission in order to proceed. Please enable them in <b>Settings</b>"));

        builder.setPositiveButton("go to Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openAppSettings();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * Opens the system details screen for this package as a new task. NO_HISTORY and
     * EXCLUDE_FROM_RECENTS keep that screen out of the back stack and the recents list.
     */
    private void openAppSettings(){
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }

    /**
     * Copies the stored referrer code into the field and disables the field so the user cannot
     * overwrite it. Called once at startup when a code is already stored, and again from the
     * preference listener.
     */
    private void fillReferrerCode(){
        referrerCodeInput.setText(MyApplication.getInstance().getPrefs().getReferrerCode());
        referrerCodeInput.setEnabled(false);
    }

    /**
     * Fades the logo in over 500 ms from fully transparent. hideLogo removes it from layout at
     * once, which frees space while the keyboard is open.
     */
    private void showLogo(){
        logoView.setVisibility(View.VISIBLE);
        logoView.setAlpha(0.0f);
        logoView.animate().alpha(1.0f).setDuration(500);
    }

    private void hideLogo(){
        logoView.setVisibility(View.GONE);
    }

    /**
     * The fragment reports back through onConfirmed, which is where the entered values get saved.
     */
    private void showTermsDialog(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        TermsDialogFragment termsFragment = TermsDialogFragment.newInstance();
        termsFragment.setListener(this);
        termsFragment.show(fragmentManager, "terms_dialog");
    }

    /**
     * On Android 6.0+ the click first rechecks permissions and, if any is still missing, asks
     * again and stops, so the number is validated only once all are granted. An empty trimmed
     * number and an invalid one show different toasts, and both return focus to the field.
     */
    private void onVerifyClicked(){
        if(Build.VERSION.SDK_INT >= 23){
            checkPermissionsGranted();
            if(!permissionsGranted){
                requestPermissions();
                return;
            }
        }

        String mobileNumber = mobileInput.getText().toString().trim();

        if(AppUtils.isValidMobileNumber(mobileNumber)){
            showTermsDialog();
        }
        else{
            mobileInput.requestFocus();
            if(mobileNumber.length() == 0)
                Toast.makeText(getApplicationContext(), getString(R.string.error_prompt_mobile_number), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getApplicationContext(), getString(R.string.error_prompt_valid_mobile_number), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks only the permissions that were missing at the last requestPermissions call, so one
     * granted later in settings now counts. Stores the answer in permissionsGranted as well as
     * returning it, and an empty list yields true.
     */
    private boolean checkPermissionsGranted(){
        for (int i = 0; i < pendingPermissions.size(); i++) {
            if (ActivityCompat.checkSelfPermission(this, pendingPermissions.get(i)) != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
                return permissionsGranted;
            }
        }
        permissionsGranted = true;
        return permissionsGranted;
    }

    /**
     * NO_HISTORY keeps the verification screen off the back stack once it is left, and CLEAR_TOP
     * removes any activities above an existing instance of it.
     */
    private void openSmsVerification(){
        Intent i = new Intent(this, SmsVerificationActivity.class);
        startActivity(i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    //Dialog confirmed callback
    @Override
    public void onConfirmed(){
        // Saves the trimmed number and referrer code. The referrer code is never validated, so an
        // empty value is stored as is.
        String mobileNumber = mobileInput.getText().toString().trim();
        String referrerCode = referrerCodeInput.getText().toString().trim();

        MyApplication.getInstance().getPrefs().setMobileNumber(mobileNumber);
        MyApplication.getInstance().getPrefs().setReferrerCode(referrerCode);

        //Done getting all required information from user, close login activity and open SMS verification
        openSmsVerification();
        // Finishing after starting the next screen means back from SMS verification does not
        // return to this form.
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the verify button is routed here; any other view ID falls through and nothing
        // happens.
        switch (v.getId()){
            case R.id.btnVerify:
                onVerifyClicked();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the Branch session with the launch intent's data URI; the init callback ignores
        // both the referring parameters and any error.
        Branch branch = Branch.getInstance();

        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
            }
        }, this.getIntent().getData(), this);

        //If user is already verified, open MainActivity
        if(AccountUtil.isVerified(getApplicationContext())){
            // Already verified, so the app goes straight to MainActivity and finishes; no layout
            // is set and no view field is assigned in this case.
            Intent main  = new Intent(this, MainActivity.class);
            startActivity(main);
            finish();
        }
        //User is unverified. Yet , if the SMS Receiver is registered, it means that the verification process is in progress.
        else if(MyApplication.getInstance().getPrefs().isSmsReceiverRegistered()){
            // The stored flag that an SMS receiver is registered marks verification as in
            // progress, so the app resumes at the SMS screen instead of showing the form.
            openSmsVerification();
            finish();
        }
        //Display login UI if not verified and if the receiver is not registered
        else{
            // Only this branch inflates the layout, so every view field stays null on the two
            // redirect routes above.
            setContentView(R.layout.activity_mobile_verification);
            getWindow().setBackgroundDrawableResource(R.drawable.bg_view_full);

            //On Android 6.0 and above, request permissions
            if(Build.VERSION.SDK_INT >= 23)
                requestPermissions();

            //Initialize login layout
            verifyButton = (Button) findViewById(R.id.btnVerify);
            mobileInput = (EditText) findViewById(R.id.inputMobile);
            referrerCodeInput = (EditText) findViewById(R.id.inputrefererCode);
            termsLabel = (TextView) findViewById(R.id.lbl_agree_terms);
            logoView = (ImageView) findViewById(R.id.imgLogo);

            verifyButton.setOnClickListener(this);
            logoView.setAlpha(1.0f);
            termsLabel.setText(Html.fromHtml(getString(R.string.lbl_agree_terms)));
            termsLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent termsPage = new Intent(LoginActivity.this, TermsAndConditionsActivity.class);
                    startActivity(termsPage);
                }
            });

            // Both touch listeners return false, so touches still reach the fields' default
            // handling and the keyboard opens as usual.
            mobileInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            referrerCodeInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            //On Keyboard open, hide the logo and display the prompts only
            final RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.layout_root);
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The gap between the root view and this layout grows when the soft keyboard
                    // resizes the window. Example: a root of 1920 and a layout of 1100 gives 820 >
                    // 250, so the logo is hidden; when the gap drops back to, say, 120 while
                    // keyboardVisible is set, the logo is shown again.
                    int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();

                    if (heightDiff > 250) {
                        hideLogo();
                        keyboardVisible = true;
                    } else if (keyboardVisible) {
                        keyboardVisible = false;
                        showLogo();
                    }
                }
            });

            //Prefill mobile number if available.
            String mobileNumber = MyApplication.getInstance().getPrefs().getMobileNumber();
            // setSelection puts the cursor after the prefilled text; for a ten-digit number the
            // index is 10.
            if(mobileNumber != null) {
                mobileInput.setText(mobileNumber);
                mobileInput.setSelection(mobileNumber.length());
            }

            //Set listener to detect change in the referrer code, so that we can setup the referrer field
            MyApplication.getInstance().getPrefs().registerChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Reacts only to the "ReferrerCode" key, so a code stored after this screen
                    // opened is filled in and locked as soon as it is written.
                    if("ReferrerCode".equals(key)){
                        //ReferrerCode changed. Fill referrer field
                        fillReferrerCode();
                    }
                }
            });

            //ReferrerCode already available. Fill referrer field
            if(!AppUtils.isEmpty(MyApplication.getInstance().getPrefs().getReferrerCode()))
                fillReferrerCode();
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mobile_verification, menu);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see the newest launch data instead
        // of the first one.
        this.setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed here but does nothing.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case permissionRequestCode:
                // Seeds all three permissions as granted, then overwrites them with the actual
                // results, so a permission left out of this request (already granted) counts as
                // granted. Example: only READ_SMS requested and denied gives granted, granted and
                // denied, which leads to the else branch.
                Map<String, Integer> permissionGrantResults = new HashMap<>();

                permissionGrantResults.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                permissionGrantResults.put(Manifest.permission.WRITE_CONTACTS, PackageManager.PERMISSION_GRANTED);
                permissionGrantResults.put(Manifest.permission.READ_SMS, PackageManager.PERMISSION_GRANTED);

                for(int i=0;i<permissions.length;i++)
                    permissionGrantResults.put(permissions[i], grantResults[i]);

                if(permissionGrantResults.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                        permissionGrantResults.get(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                        permissionGrantResults.get(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)
                    permissionsGranted = true;
                else{
                    permissionsGranted = false;

                    boolean shouldShowRetryDialog = false;

                    // The retry dialog appears if any requested permission still warrants a
                    // rationale, meaning it was denied without "don't ask again". Otherwise the
                    // settings dialog is the only way forward.
                    for(int i=0;i<permissions.length;i++)
                        shouldShowRetryDialog |= ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);

                    if(shouldShowRetryDialog){
                        AlertDialog.Builder permissionRetryDialog = new AlertDialog.Builder(this);
                        permissionRetryDialog.setTitle("Permission Required");
                        permissionRetryDialog.setMessage("We require your consent to additional permission in order to proceed. Please grant requested permissions to use Offerly");

                        // The positive button is labelled DENY and only dismisses; the negative
                        // RE-TRY button dismisses and runs requestPermissions again.
                        permissionRetryDialog.setPositiveButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        permissionRetryDialog.setNegativeButton("RE-TRY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                requestPermissions();
                            }
                        });

                        permissionRetryDialog.show();
                    }
                    else
                        showPermissionDeniedDialog();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen comes to the front it records a screen view and sets the
        // login-screen-visible flag in preferences.
        MyApplication.getInstance().trackScreenView(getString(R.string.ga_login));
        MyApplication.getInstance().getPrefs().setLoginScreenVisible(true);
    }
}
