/*
 * Dialog asking the user to update the app. It shows the update message from preferences and
 * passes button taps to the host activity through UpgradeListener. The host is cast to the
 * listener in onAttach; if it does not implement it, the ClassCastException is reported through
 * trackException instead of being thrown. When preferences mark the update as forced, the cancel
 * button is hidden, leaving update as the only choice.
 */
package calvera.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import calvera.app.R;
import calvera.app.app.MyApplication;

public class UpgradeDialogFragment extends DialogFragment implements View.OnClickListener{


    private Button updateButton,cancelButton;
    private TextView messageText;

    private UpgradeListener listener;

    /**
     * Contract the host activity implements to react to the two buttons; onClick calls one method
     * per tap.
     */
    public interface UpgradeListener{
        void onUpdate();
        void onCancel();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            listener = (UpgradeListener)activity;
        }catch(ClassCastException e){
            MyApplication.getInstance().trackException(e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        View view=getActivity().getLayoutInflater().inflate(R.layout.activity_upgrade,null);
        updateButton=(Button) view.findViewById(R.id.btnUpdate);
        cancelButton=(Button) view.findViewById(R.id.btnCancel);
        messageText=(TextView) view.findViewById(R.id.txtMsg);

        updateButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The text comes from preferences when the dialog is built, not from arguments.
        messageText.setText(MyApplication.getInstance().getPrefs().getUpdateMessage());

        // A forced update removes the cancel option entirely, so the dialog can only be left
        // through update.
        if(MyApplication.getInstance().getPrefs().isForceUpdate()){
            cancelButton.setVisibility(View.GONE);
        }

        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this handler and are told apart by view id; taps on other views are
        // ignored.
        switch (view.getId()){
            case R.id.btnCancel:
                listener.onCancel();
                break;
            case R.id.btnUpdate:
                listener.onUpdate();
                break;
        }
    }
}
