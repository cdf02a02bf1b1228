/*
 * Builds a two-button alert. The positive button calls the listener set through setListener, while
 * cancel only dismisses the dialog.
 */
package calvera.app.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import calvera.app.R;

/**
 * Asks the user to accept the terms; confirming calls the listener set by the host.
 */
public class TermsDialogFragment extends DialogFragment {

    /**
     * This must be set before the user confirms, because onClick calls it without a check. It is a
     * plain field, so a newly created instance starts without one.
     */
    private OnTermsListener listener;

    public interface OnTermsListener {
        void onConfirmed();
    }

    public static TermsDialogFragment newInstance() {
        return new TermsDialogFragment();
    }

    public void setListener(OnTermsListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.terms_dialog_title);
        builder.setMessage(R.string.terms_dialog_message);
        builder.setPositiveButton(R.string.btn_terms_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirmed();
            }
        });
        // A null listener makes this button only dismiss the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
