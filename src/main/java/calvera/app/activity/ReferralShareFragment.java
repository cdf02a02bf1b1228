/*
 * Shows the user's referral code and share actions, reading the code and message from static
 * fields on ReferralFragment. onCreateView fills the views and registers with ReferralFragment, so
 * onReferralChanged can refill them when new referral data arrives. Users at level 1 see an
 * instruction text instead of the share controls; at other levels the code is also copied to the
 * clipboard whenever visibility is updated. Each share button builds a text intent: WhatsApp only
 * if its contact picker resolves, Facebook through its app or a web sharer URL, and a general
 * share through AppUtils.
 */
package calvera.app.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import calvera.app.R;
import calvera.app.app.MyApplication;
import calvera.app.earnings.OfferItem;
import calvera.app.util.AppUtils;

import java.util.List;

public class ReferralShareFragment extends Fragment implements View.OnClickListener,
        ReferralFragment.OnReferralChangeListener {

    private static String logTag = ReferralShareFragment.class.getSimpleName();
    private ImageButton whatsappButton,facebookButton,shareButton;
    private TextView referralCodeText,shareMessageText,levelInstructionText;
    private LinearLayout referralLayout;

    /**
     * Returns quietly when no code is loaded or the fragment is detached, so an empty code is
     * never copied. The toast text replaces # in the resource with the code.
     */
    private void copyReferralCode(){
        if(ReferralFragment.referralCode==null
                ||ReferralFragment.referralCode.length() <= 0||!isAdded())
            return;
        ClipboardManager clipboard = (ClipboardManager) getActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.
                newPlainText("Example Referral", ReferralFragment.referralCode);
        clipboard.setPrimaryClip(clip);

        String copyMessage = getString(R.string.your_referral_msg_copied).replace("#",ReferralFragment.referralCode);
        Toast.makeText(getActivity(), copyMessage,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * The level is read from preferences on each call. Because the branch for any level other than
     * 1 copies to the clipboard, every view creation and every successful referral change at such
     * a level copies the code and shows a toast.
     */
    private void updateShareVisibility(){
        int userLevel = MyApplication.getInstance().getPrefs().getUserLevel();
        if(userLevel==1){
            referralLayout.setVisibility(View.GONE);
            levelInstructionText.setVisibility(View.VISIBLE);
        }else{
            referralLayout.setVisibility(View.VISIBLE);
            levelInstructionText.setVisibility(View.GONE);
            copyReferralCode();
        }
    }

    private void shareViaWhatsapp(){
        boolean foundWhatsappShare = false;
        // Pins the intent to the WhatsApp contact-picker component, so the query below returns a
        // match only when that activity exists.
        ComponentName comp = new ComponentName("com.whatsapp","com.whatsapp.ContactPicker");

        String shareMsg = ReferralFragment.referralMessage;


        Intent share = new Intent();
        share.setComponent(comp);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, shareMsg);

        List<ResolveInfo> resInfo = getActivity().getPackageManager()
                .queryIntentActivities(share, 0);

        // Takes the first resolved activity whose lower-cased package starts with com.whatsapp and
        // restricts the intent to that package; with no match a toast is shown and nothing is
        // started.
        for(ResolveInfo info: resInfo){
            if(info.activityInfo.packageName.toLowerCase().startsWith("com.whatsapp")){
                share.setPackage(info.activityInfo.packageName);
                foundWhatsappShare = true;
                break;
            }
        }

        if(foundWhatsappShare){
            startActivity(share);
        }else
            Toast.makeText(getActivity(), getString(R.string.np_whatsapp_found),
                    Toast.LENGTH_SHORT).show();
    }

    private void shareViaFacebook(){

        boolean foundFBShare = false;

        String shareMsg = ReferralFragment.referralMessage;
        Intent share = new Intent(android.content.Intent.ACTION_SEND);

        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, shareMsg);

        List<ResolveInfo> resInfo = getActivity().getPackageManager()
                .queryIntentActivities(share, 0);
        // Scans all ACTION_SEND text handlers for one whose package starts with
        // com.facebook.katana and restricts the intent to it.
        for(ResolveInfo info: resInfo){
            if(info.activityInfo.packageName.toLowerCase()
                    .startsWith("com.facebook.katana",0)){
                share.setPackage(info.activityInfo.packageName);
                foundFBShare = true;
                break;
            }
        }

        // Fall back to the web sharer when the Facebook app is not installed
        if(!foundFBShare){
            String shareUrl = "https://www.facebook.com/sharer/sharer.php?u="+
                    ReferralFragment.referralMessage;
            share = new Intent(Intent.ACTION_VIEW,Uri.parse(shareUrl));
        }

        // Starts either the package-restricted send or the browser view; both paths end here.
        startActivity(share);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_referral_share, container, false);

        // Get the layout views

        whatsappButton = (ImageButton)v.findViewById(R.id.btnWhatsappShare);
        facebookButton = (ImageButton)v.findViewById(R.id.btnFbShare);
        shareButton = (ImageButton)v.findViewById(R.id.btnShareGeneral);
        referralCodeText = (TextView)v.findViewById(R.id.txtReferralCode);
        shareMessageText = (TextView)v.findViewById(R.id.txtReferralShareMsg);
        levelInstructionText = (TextView)v.findViewById(R.id.txt_referal_level_instruction);
        referralLayout = (LinearLayout)v.findViewById(R.id.layout_referral);

        whatsappButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        // Registration goes through a static setter on ReferralFragment, so this instance receives
        // later referral updates.
        ReferralFragment.setOnReferralChangeListener(this);

        referralCodeText.setText(ReferralFragment.referralCode);
        OfferItem offerItem = MyApplication.getInstance().getPrefs().getWelcomeOffer();
        // Without a stored welcome offer, the share message keeps its layout default; otherwise
        // _WELCOME_BONUS_ becomes the offer amount, so an amount of 50 puts 50 in the text.
        if(offerItem!=null){
            String shareMsg = getString(R.string.msg_referral_instructions);
            shareMsg = shareMsg.replace("_WELCOME_BONUS_",offerItem.getAmount());
            shareMessageText.setText(shareMsg);
        }

        updateShareVisibility();
        return v;
    }

    @Override
    public void onReferralChanged(boolean success) {
        // Failed updates change nothing. On success it redraws visibility, then refills the code
        // and offer text the same way onCreateView does.
        if(success){
            updateShareVisibility();
            if(isAdded()){
                referralCodeText.setText(ReferralFragment.referralCode);
                OfferItem offerItem = MyApplication.getInstance().getPrefs().getWelcomeOffer();
                if(offerItem!=null){
                    String shareMsg = getString(R.string.msg_referral_instructions);
                    shareMsg = shareMsg.replace("_WELCOME_BONUS_",offerItem.getAmount());
                    shareMessageText.setText(shareMsg);
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onClick(View v) {
        // The general share passes the same referral message to AppUtils.shareText.
        switch (v.getId()){
            case R.id.btnWhatsappShare:
                shareViaWhatsapp();
                break;
            case R.id.btnFbShare:
                shareViaFacebook();
                break;
            case R.id.btnShareGeneral:
                AppUtils.shareText(getActivity(),ReferralFragment.referralMessage);
                break;
        }
    }
}
