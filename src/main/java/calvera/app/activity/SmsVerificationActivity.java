/*
 * Runs the one-time-password step for the mobile number kept in preferences. onCreate requests an
 * SMS code unless preferences already mark one as requested. It then schedules manual code entry
 * to appear after 30 seconds, if preferences allow it, and the resend button after 60 seconds.
 * Typing six characters sends the code for verification. A positive onVerified either fetches
 * offers, when an offer id is pending, or opens the main screen; a notification is posted instead
 * when the app is in the background. The otpRequested and otpCode preferences carry progress
 * across instances, and the static manualOtpVisible flag keeps manual entry shown after the screen
 * is recreated.
 */
package calvera.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import calvera.app.R;
import calvera.app.api2.ApiClient;
import calvera.app.app.MyApplication;
import calvera.app.util.NotificationHelper;

public class SmsVerificationActivity extends AppCompatActivity implements ApiClient.UpdateListener, ApiClient.VerifyListener, ApiClient.SmsRequestListener {

    final String TAG=SmsVerificationActivity.class.getSimpleName();

    private Button resendButton;
    private TextView footerNote;

    private LinearLayout manualOtpContainer;
    /**
     * Static, so its value outlives one activity instance. The 30-second runnable and
     * onRestoreInstanceState write it; onCreate and onResume read it to set the manual entry's
     * visibility.
     */
    private static boolean manualOtpVisible=false;
    private ApiClient apiClient;

    private EditText otpInput;
    private SmoothProgressBar progressBar;
    /**
     * Kept as fields so onDestroy can remove the delayed reveals each one posted.
     */
    private Handler resendHandler;
    private Handler manualOtpHandler;

    /**
     * Read once when the instance is built; used both for code requests and, with a +91- prefix,
     * for the number shown on screen.
     */
    String mobileNumber=MyApplication.getInstance().getPrefs().getMobileNumber();

    /**
     * Builds an intent for the offer details screen with the given offerId and the extra "from"
     * set to true. In the foreground the screen is started directly. In the background the same
     * intent, flagged no-history and clear-top, is attached to a notification instead.
     */
    private void openOfferDetails(String offerId) {
        Intent intent=new Intent(SmsVerificationActivity.this,OfferDetailsActivity.class);
        intent.putExtra("from",true);
        intent.putExtra("offerId",offerId);

        if(!NotificationHelper.isAppInBackground(getApplicationContext())){
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else{
            NotificationHelper notificationHelper=new NotificationHelper(getApplicationContext());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            notificationHelper.showMessage(getString(R.string.app_name),getString(R.string.account_verified_sms_notification),intent);
        }
    }

    /**
     * Same foreground/background split as openOfferDetails, but it leads to MainActivity with no
     * extras.
     */
    private void openMainActivity() {
        if(!NotificationHelper.isAppInBackground(getApplicationContext())){
            Intent intent=new Intent(SmsVerificationActivity.this,MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else{
            NotificationHelper notificationHelper=new NotificationHelper(getApplicationContext());
            Intent intent=new Intent(SmsVerificationActivity.this,MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            notificationHelper.showMessage(getString(R.string.app_name),getString(R.string.account_verified_sms_notification),intent);
        }
    }

    /**
     * A timeout or lost connection shows a toast and sends the user back to the login screen. For
     * every error the otpRequested flag is cleared, so the next onCreate asks for a fresh code.
     */
    @Override
    public void onError(VolleyError volleyError) {
        if(volleyError instanceof TimeoutError||volleyError instanceof NoConnectionError){
            Toast.makeText(getApplicationContext(),getString(R.string.no_internet_msg_toast),Toast.LENGTH_SHORT).show();
            Intent intent=new Intent(SmsVerificationActivity.this,LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            startActivity(intent);
        }
        MyApplication.getInstance().getPrefs().setOtpRequested(false);
    }

    /**
     * On success the otpRequested flag is set, so a recreated screen skips requesting another
     * code. On failure the message is toasted only if it is non-empty; a failure without a message
     * changes nothing.
     */
    @Override
    public void onResult(boolean result, String errorMessage) {
        if(result) {
            MyApplication.getInstance().getPrefs().setOtpRequested(true);
        }
        else if(!TextUtils.isEmpty(errorMessage))
            Toast.makeText(getApplicationContext(),errorMessage,Toast.LENGTH_LONG).show();
    }

    @Override
    public void onVerifyError(VolleyError volleyError) {


    }

    /**
     * The result flag is ignored. The pending offer id is read again: a non-empty id opens that
     * offer's details, otherwise the main screen opens. onVerified registers this activity as
     * update listener just before its offers fetch.
     */
    @Override
    public void onResult(boolean result) {
            String offerId = MyApplication.getInstance().getPrefs().getPendingOfferId();
            if (!TextUtils.isEmpty(offerId)) {
                openOfferDetails(offerId);
            } else {
                openMainActivity();
            }
    }

    /**
     * Hides the spinner through runOnUiThread whatever the status. A false status does nothing
     * more, so the user stays on this screen and can edit the code.
     */
    @Override
    public void onVerified(final boolean status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        if(status){
            MyApplication.getInstance().getPrefs().setOtpRequested(false);
            // Clearing the flag and the saved code means a later visit asks for a new SMS and
            // onResume finds no text to restore.
            MyApplication.getInstance().getPrefs().setOtpCode(null);

            String offerId=MyApplication.getInstance().getPrefs().getPendingOfferId();
            // With a pending offer the offers are fetched first, with the tag "req_all_offer", and
            // the choice of screen is left to onResult; without one the main screen opens straight
            // away.
            if(!TextUtils.isEmpty(offerId)){
                apiClient.setUpdateListener(this);
                apiClient.fetchOffers(true,"req_all_offer");
            }
            else{
                openMainActivity();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifying);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView titleTextView = (TextView) findViewById(R.id.toolbar_title);
        titleTextView.setText(getTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        resendButton =(Button) findViewById(R.id.resend_button);
        footerNote=(TextView) findViewById(R.id.footerNote);
        otpInput=(EditText) findViewById(R.id.inputOtp);
        progressBar=(SmoothProgressBar) findViewById(R.id.progress_bar);
        manualOtpContainer=(LinearLayout) findViewById(R.id.container_manual_otp);
        // The manual entry starts hidden and is shown later from the static flag, the saved state
        // or the 30-second runnable.
        manualOtpContainer.setVisibility(View.GONE);

        // The resend button and footer start hidden and disabled; only the 60-second runnable
        // enables and shows them.
        resendButton.setEnabled(false);
        resendButton.setVisibility(View.GONE);
        footerNote.setVisibility(View.GONE);

        apiClient=new ApiClient(getApplicationContext());
        apiClient.setSmsRequestListener(this);
        // Clears the requested flag before asking again, so the flag ends true only if the new
        // request reports success. The button and footer are hidden again after a resend, and
        // onCreate is the only place that posts the runnable that shows them.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyApplication.getInstance().getPrefs().setOtpRequested(false);
                apiClient.requestSmsCode(mobileNumber);
                footerNote.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(),getString(R.string.resent_sms_toast_msg),Toast.LENGTH_LONG).show();
            }
        });

        TextView mobileNumberTextView=(TextView) findViewById(R.id.mobile_number_text_view);
        // The +91- prefix is fixed; the stored number is shown after it.
        mobileNumberTextView.setText("+91-"+mobileNumber);

        ImageView editImageView=(ImageView) findViewById(R.id.edit_image_view);
        editImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the flag makes the next visit with a changed number request a new code;
                // this screen is finished so it is not left behind the login screen.
                MyApplication.getInstance().getPrefs().setOtpRequested(false);
                startActivity(new Intent(getApplicationContext(),LoginActivity.class));
                SmsVerificationActivity.this.finish();
            }
        });

        // When a request is already recorded, for example after a rotation, no second SMS is asked
        // for.
        if(!MyApplication.getInstance().getPrefs().isOtpRequested())
            apiClient.requestSmsCode(mobileNumber);

        // Shown if either the saved bundle or the static flag says so; the static flag covers a
        // fresh start where the bundle is null but an earlier instance already revealed the entry.
        if((savedInstanceState!=null && savedInstanceState.getBoolean("isManualOtpVisible")) || manualOtpVisible){
            manualOtpContainer.setVisibility(View.VISIBLE);
        }
        else{
            manualOtpContainer.setVisibility(View.GONE);
        }



        // Reveal the resend option after one minute
        resendHandler=new Handler();
        // Sixty seconds after creation, the button and footer are enabled, set to alpha 0 and made
        // visible, then fade in over 500 ms while sliding down by the button's height at that
        // moment.
        resendHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                footerNote.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.VISIBLE);
                resendButton.setAlpha(0);
                footerNote.setAlpha(0);
                resendButton.setEnabled(true);
                resendButton.animate()
                        .translationY(resendButton.getHeight())
                        .alpha(1.0f)
                        .setDuration(500);
                footerNote.animate()
                        .translationY(resendButton.getHeight())
                        .alpha(1.0f)
                        .setDuration(500);


            }
        },60000);


        // After 30 seconds, show manual OTP entry if the preferences allow it
        manualOtpHandler = new Handler();
        // Preferences are checked when the timer fires rather than at creation. The result is also
        // written to the static flag, so onResume and later instances show the same state.
        manualOtpHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(MyApplication.getInstance().getPrefs().shouldShowManualOtp()){
                    manualOtpVisible=true;
                    manualOtpContainer.setVisibility(View.VISIBLE);
                }
                else {
                    manualOtpVisible=false;
                    manualOtpContainer.setVisibility(View.GONE);
                }
            }
        },30000);


        otpInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, partial or complete, is stored so onResume can put it back after the
                // user leaves and returns.
                MyApplication.getInstance().getPrefs().setOtpCode(otpInput.getText().toString());
                // Only a length of exactly six sends the code; at 5 or 7 characters nothing
                // happens, and editing back down to six sends again.
                if(editable.length()==6){
                    otpInput.setCursorVisible(false);
                    progressBar.setVisibility(View.VISIBLE);
                    // toggleSoftInput flips the soft keyboard's state; with the keyboard open
                    // while typing, this closes it once the sixth character is in.
                    Context context=getApplicationContext();
                    ((InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    // The verify listener is registered only here, right before the first
                    // verification request.
                    apiClient.setVerifyListener(SmsVerificationActivity.this);
                    apiClient.verifyOtp(otpInput.getText().toString(),false, "req_register");
                }
            }
        });

        // Tapping the field after a submission brings back the cursor and hides the spinner, ready
        // for correction.
        otpInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                otpInput.setCursorVisible(true);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The resend and manual-entry reveals still waiting are dropped with this screen; a new
        // instance posts its own in onCreate.
        resendHandler.removeCallbacksAndMessages(null);
        manualOtpHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Copies the saved visibility into the static flag, which onResume reads right after.
        if(savedInstanceState!=null){
            manualOtpVisible=savedInstanceState.getBoolean("isManualOtpVisible");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.getInstance().trackScreenView(getString(R.string.ga_sms_verification));
        // A stored code means the user left part-way. Setting the text also runs the watcher, so a
        // stored six-character code is sent for verification again. The cursor move and keyboard
        // request are posted to run after the text change has been handled.
        if(MyApplication.getInstance().getPrefs().getOtpCode()!=null){
            otpInput.setCursorVisible(true);
            progressBar.setVisibility(View.INVISIBLE);
            otpInput.setText(MyApplication.getInstance().getPrefs().getOtpCode());
            otpInput.post(new Runnable() {
                @Override
                public void run() {
                    otpInput.setSelection(MyApplication.getInstance().getPrefs().getOtpCode().length());
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(otpInput, InputMethodManager.SHOW_IMPLICIT);
                }
            });

        }
        // Re-applies the static flag each time the screen resumes, so a reveal made while this
        // instance was in the background still shows.
        if(manualOtpVisible){
            manualOtpContainer.setVisibility(View.VISIBLE);
        }
        else{
            manualOtpContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored before the superclass call; onCreate and onRestoreInstanceState both read this
        // key back.
        outState.putBoolean("isManualOtpVisible",manualOtpVisible);
        super.onSaveInstanceState(outState);
    }


}
