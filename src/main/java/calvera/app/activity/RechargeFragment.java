/*
 * Presents a dialog form for a mobile recharge paid from the wallet balance held in app
 * preferences. onCreateView binds the views, starts a wallet-balance request, tells the host
 * through RechargeCallback, and calls refreshFormState, which shows either the form or a
 * low-balance notice when the stored balance is under 10. Pressing recharge runs validateInput,
 * then submitRecharge sends the request through the same ApiClient and shows progress. onResult
 * and onWalletUpdated later switch the same three layouts to show the outcome. The operator and
 * circle fields work as pickers: focusing one opens a list dialog, and the chosen numeric id is
 * stored in the field's tag for validation and submission.
 */
package calvera.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import calvera.app.R;
import calvera.app.api2.ApiClient;
import calvera.app.app.MyApplication;
import calvera.app.util.AppUtils;

/**
 * Acts as its own listener for button clicks, recharge results and wallet updates, so the one
 * ApiClient instance reports both kinds of response back to this fragment.
 */
public class RechargeFragment extends DialogFragment implements View.OnClickListener,
        ApiClient.RechargeListener, ApiClient.WalletListener{

    private String logTag = RechargeFragment.class.getSimpleName();

    /**
     * These hold builders, not dialogs; they are rebuilt on every refreshFormState call, and each
     * show() creates a fresh dialog whenever a picker field gains focus.
     */
    private AlertDialog.Builder operatorDialog = null;
    private AlertDialog.Builder operatorCircleDialog = null;

    /**
     * Host hooks; every use is null-checked, so leaving it unset only silences the ready, dismiss
     * and late-message notifications.
     */
    public RechargeCallback callback;


    private Button rechargeButton,cancelButton,dismissButton,dismissRetryButton;
    /**
     * These three layouts are the screen states: the form, the spinner, and a message panel shared
     * by the low-balance notice, the progress caption and results; showProgress, hideProgress and
     * showResult each set all three.
     */
    private LinearLayout rechargeFormLayout,insufficientBalanceLayout,progressLayout;
    private TextView amountValueText,minimumBalanceText,errorText;
    private ImageView messageIcon;
    private EditText operatorEdit,operatorCircleEdit,mobileEdit,amountEdit;
    private ScrollView scrollView;

    // For wallet balance and recharge requests
    private ApiClient walletApi;

    // This request tag is for tracking the network call.
    private String walletRequestTag = "req_wallet_bal";

    /**
     * Guards on attachment because it also runs from onWalletUpdated, which may come after the
     * fragment is detached. It rebuilds both picker dialogs and reinstalls their focus listeners
     * each time. With a stored balance of 9 it fills the panel through showResult, which applies
     * success styling and the dismiss button, then swaps the icon to the failure image; with 10 or
     * more it shows the form.
     */
    private void refreshFormState(){
        if(getActivity()==null ||!isAdded())
            return;
        updateBalanceText();
        setupOperatorDialog();
        setupOperatorCircleDialog();
        if(MyApplication.getInstance().getPrefs().getWalletBalance() < 10){
            String message = getString(R.string.msg_minimum_balance);
            // The resource carries an _AMOUNT_ placeholder; the same 10 as the threshold above is
            // put in, so the text matches the check.
            message = message.replace("_AMOUNT_", "10");
            showResult(message,false);
            insufficientBalanceLayout.setVisibility(View.VISIBLE);
            rechargeFormLayout.setVisibility(View.GONE);
            messageIcon.setImageResource(R.drawable.ic_recharge_failed);
        }else{
            insufficientBalanceLayout.setVisibility(View.GONE);
            rechargeFormLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses the message panel as a progress caption, with the icon and error text hidden so an
     * earlier failure message is not shown. The visible progressLayout is also the pending flag
     * that onWalletUpdated checks.
     */
    private void showProgress(){
        progressLayout.setVisibility(View.VISIBLE);
        rechargeFormLayout.setVisibility(View.GONE);
        minimumBalanceText.setText(getString(R.string.msg_recharge_progress));
        minimumBalanceText.setVisibility(View.VISIBLE);
        messageIcon.setVisibility(View.GONE);
        insufficientBalanceLayout.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
    }

    /**
     * Used both after a wallet refresh and by the retry button, so after a failed recharge the
     * form comes back with the earlier input still filled in.
     */
    private void hideProgress(){
        progressLayout.setVisibility(View.GONE);
        rechargeFormLayout.setVisibility(View.VISIBLE);
        insufficientBalanceLayout.setVisibility(View.GONE);
    }

    /**
     * Reads the balance held in preferences rather than any response value; a stored 250 displays
     * as the rs string followed by 250.
     */
    private void updateBalanceText(){
        if(getActivity()==null||!isAdded())
            return;
        int balance = MyApplication.getInstance().getPrefs().getWalletBalance();
        amountValueText.setText(getString(R.string.rs) + String.valueOf(balance));
    }

    private void setupOperatorDialog() {
        operatorDialog = new AlertDialog.Builder(getActivity());
        // The item position indexes both the display-name array and the parallel id array, so the
        // two resources must share order and length.
        operatorDialog.setItems(R.array.operator_array, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                operatorEdit.setText(getResources().getTextArray(R.array.operator_array)[which]);
                // The tag holds an Integer id; validateInput treats a null tag as no operator
                // chosen, and submitRecharge casts it back to Integer.
                operatorEdit.setTag(getResources().getIntArray(R.array.operator_id_array)[which]);
                // Moves focus on to the circle field, whose own focus listener opens its picker,
                // so choosing an operator leads straight into choosing a circle.
                if(operatorCircleEdit.requestFocus()){
                    InputMethodManager manager=(InputMethodManager)getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.showSoftInput(amountEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        operatorEdit.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The field acts as a button: focus is dropped at once and the keyboard hidden so
                // nothing can be typed, and the list opens instead. Clearing focus also lets the
                // next tap gain focus again and reopen the picker.
                if (hasFocus) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    if(operatorDialog!=null)
                        operatorDialog.show();
                }
            }
        });
    }

    private void setupOperatorCircleDialog(){
        operatorCircleDialog = new AlertDialog.Builder(getActivity());
        operatorCircleDialog.setItems(R.array.operator_circle_array, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                operatorCircleEdit.setText(getResources().getTextArray(R.array.operator_circle_array)[which]);
                operatorCircleEdit.setTag(getResources().getIntArray(R.array.operator_id_circle_array)[which]);
                // After a circle is chosen, focus moves to the amount field and the keyboard is
                // requested for it, since that is the next field the user types into.
                if(amountEdit.requestFocus()){
                    InputMethodManager manager=(InputMethodManager)getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.showSoftInput(amountEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        // Same focus-to-picker behaviour as the operator field.
        operatorCircleEdit.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    if(operatorCircleDialog!=null)
                        operatorCircleDialog.show();
                }
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each showing one toast and
     * focusing its field: mobile number, operator tag, circle tag, amount parse, amount at least
     * 10, amount not above the stored balance. For example, amount 50 with a balance of 40 fails
     * only the last check, while 40 against 40 passes.
     */
    private boolean validateInput(){
        boolean valid = false;

        String mobile = mobileEdit.getText().toString().trim();
        String amountStr = amountEdit.getText().toString().trim();
        int amount = 0;

        if(!AppUtils.isValidMobileNumber(mobile)) {
            Toast.makeText(getActivity(), getString(R.string.error_prompt_valid_mobile_number),
                    Toast.LENGTH_LONG).show();
            mobileEdit.requestFocus();
        }else if(operatorEdit.getTag() == null) {
            Toast.makeText(getActivity(),getString(R.string.error_select_mobile_operator),
                    Toast.LENGTH_LONG).show();
            operatorEdit.requestFocus();
        }else if(operatorCircleEdit.getTag() == null) {
            Toast.makeText(getActivity(),getString(R.string.error_select_mobile_operator_circle),
                    Toast.LENGTH_LONG).show();
            operatorCircleEdit.requestFocus();
        }else{
            try{
                amount = Integer.parseInt(amountStr);
            }catch (NumberFormatException nfe){
                // An amount that does not parse gets this one toast; the minimum check is skipped.
                String message = getString(R.string.error_recharge_amount_not_valid);
                message = message.replace("_AMOUNT_", getString(R.string.rs)+"10");
                Toast.makeText(getActivity(),message, Toast.LENGTH_LONG).show();
                amountEdit.requestFocus();
                return false;
            }
            if(amount < 10) {
                String message = getString(R.string.error_recharge_amount_not_valid);
                message = message.replace("_AMOUNT_", getString(R.string.rs)+"10");
                Toast.makeText(getActivity(),message, Toast.LENGTH_LONG).show();
                amountEdit.requestFocus();
            }else{
                // Compares against the balance in preferences, the same value shown in the header,
                // not a figure fetched at this point.
                int walletAmt = MyApplication.getInstance().getPrefs().getWalletBalance();
                if(amount > walletAmt){
                    Toast.makeText(getActivity(),getString(R.string.error_wallet_balance_low),
                            Toast.LENGTH_SHORT).show();
                    amountEdit.requestFocus();
                }else{
                    valid = true;
                }
            }
        }

        return valid;
    }

    /**
     * Re-reads the fields after validation; a passing validateInput means the parse and both
     * Integer casts below succeed.
     */
    private void submitRecharge(){
        if(!validateInput())
            return;

        String mobile = mobileEdit.getText().toString().trim();
        int amount = Integer.parseInt(amountEdit.getText().toString().trim());
        int operator = (Integer)operatorEdit.getTag();
        int circle = (Integer)operatorCircleEdit.getTag();
        // The recharge listener is set at submission, while the wallet listener is set once in
        // onCreateView; both point at this fragment.
        walletApi.setRechargeListener(this);
        walletApi.submitRecharge(mobile,operator,circle,amount,"req_recharge");
        // Progress is shown after the request is queued; while it is visible, onWalletUpdated
        // leaves the screen alone until onResult.
        showProgress();
    }

    /**
     * When getActivity() is null or isAdded() is false, the views are not touched. The message
     * goes to the callback instead, so a result that arrives late still reaches the host. On success the
     * dismiss button is shown, and on error the retry button is shown.
     */
    private void showResult(String message,boolean isError ){
        if(getActivity()==null||!isAdded()){
            if(callback!=null)
                callback.onRechargeMessage(message);
            return;
        }

        // The panel always ends visible with the form and spinner hidden, and the icon is shown
        // again because showProgress hid it.
        rechargeFormLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        insufficientBalanceLayout.setVisibility(View.VISIBLE);
        messageIcon.setVisibility(View.VISIBLE);

        if(!isError){
            minimumBalanceText.setText(message);
            minimumBalanceText.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);
            dismissButton.setVisibility(View.VISIBLE);
            dismissRetryButton.setVisibility(View.GONE);
            messageIcon.setImageResource(R.drawable.ic_recharge_success);
        }else {
            errorText.setText(message);
            minimumBalanceText.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
            dismissButton.setVisibility(View.GONE);
            dismissRetryButton.setVisibility(View.VISIBLE);
            messageIcon.setImageResource(R.drawable.ic_recharge_failed);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Set this before the dialog's view is created if the host needs onRechargeReady, which fires
     * inside onCreateView.
     */
    public void setCallback(RechargeCallback cb){
        this.callback = cb;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs while the dialog exists but before its content is set, which is why the no-title window
     * feature can still be requested here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.fragment_recharge, container, false);
        rechargeButton = (Button)v.findViewById(R.id.btnRecharge);
        cancelButton = (Button)v.findViewById(R.id.btnCancel);
        dismissButton = (Button)v.findViewById(R.id.btnDismiss);
        dismissRetryButton = (Button)v.findViewById(R.id.btnDismissRetry);
        minimumBalanceText = (TextView)v.findViewById(R.id.msg_minimum_balance);
        errorText = (TextView)v.findViewById(R.id.txt_msg_error);
        insufficientBalanceLayout = (LinearLayout)v.findViewById(R.id.layout_insufficient_balance);
        rechargeFormLayout = (LinearLayout)v.findViewById(R.id.layout_recharge_form);
        progressLayout = (LinearLayout)v.findViewById(R.id.layout_progress);
        amountValueText = (TextView)v.findViewById(R.id.lbl_amount_value);
        operatorEdit = (EditText)v.findViewById(R.id.operator_edit_text);
        operatorCircleEdit = (EditText)v.findViewById(R.id.operator_circle_text);
        amountEdit = (EditText)v.findViewById(R.id.amount_edit_text);
        mobileEdit = (EditText)v.findViewById(R.id.mobile_edit_text);
        messageIcon = (ImageView)v.findViewById(R.id.ic_message);
        scrollView = (ScrollView)v.findViewById(R.id.scroll_view);


        rechargeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        dismissButton.setOnClickListener(this);
        dismissRetryButton.setOnClickListener(this);

        // A new ApiClient for each view creation; the balance fetch uses walletRequestTag so
        // onDestroy can cancel it by that tag.
        walletApi = new ApiClient(getActivity());
        walletApi.setWalletListener(this);
        walletApi.fetchWalletInfo(walletRequestTag);

        // Fires before the balance response arrives, so the host hears that the views exist while
        // the form still reflects the stored balance.
        if(callback!=null)
            callback.onRechargeReady();

        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);

        // Draws the form from the stored balance at once; onWalletUpdated redraws it when the
        // fetch answers.
        refreshFormState();
        return v;
    }

    /**
     * Re-reads the stored balance for the header first, then maps isSuccess to success or error
     * styling in showResult.
     */
    @Override
    public void onResult(boolean isSuccess,String message) {
        updateBalanceText();
        if(isSuccess)
            showResult(message,false);
        else
            showResult(message,true);
    }

    /**
     * isSuccess is ignored. The form is refreshed from whatever balance the session holds, and it
     * may switch to the low-balance notice. While a submitted recharge is pending, its progress
     * stays up and onResult shows the outcome with the new balance.
     */
    @Override
    public void onWalletUpdated(boolean isSuccess) {
        if(progressLayout.getVisibility() == View.VISIBLE)
            return;
        hideProgress();
        refreshFormState();
    }

    /**
     * Cancels requests tagged with walletRequestTag, which is the balance fetch.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        walletApi.cancelRequests(walletRequestTag);
    }

    @Override
    public void onResume(){
        super.onResume();
        MyApplication.getInstance().trackScreenView(getString(R.string.ga_recharge));
    }

    @Override
    public void onClick(View v) {
        // Cancel and dismiss both leave closing to the host, since the fragment never dismisses
        // itself; retry just returns to the filled form.
        switch (v.getId()){
            case R.id.btnCancel:
            case R.id.btnDismiss:
                if(callback!=null)
                    callback.onRechargeDismiss();
                break;
            case R.id.btnDismissRetry:
                hideProgress();
                break;
            case R.id.btnRecharge:
                submitRecharge();
                break;
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        // Back key dismisses the recharge dialog through the callback
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is consumed for both key down and key up, but the host is told only on
                // ACTION_DOWN, so one press gives one onRechargeDismiss; other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if(event.getAction() == KeyEvent.ACTION_DOWN){
                        if(callback!=null)
                            callback.onRechargeDismiss();
                    }
                    return true;
                }else
                    return false;

            }
        });
    }

    /**
     * Host side of the dialog: ready once views exist, dismiss on cancel, dismiss or back, and
     * message for a result that arrived with no view to show it in.
     */
    public interface RechargeCallback{
        public void onRechargeReady();
        public void onRechargeDismiss();
        public void onRechargeMessage(String message);
    }
}
