/*
 * Shows the FAQ HTML text stored in the content provider under the key "faqs" and asks the API
 * client to fetch it again. onCreateView hides the spinner, starts the fetch, renders any stored
 * row and fades the body in. When the client calls onResult, the row is read again. The loaded
 * flag keeps a later network failure from showing the no-connection toast once text is on screen.
 * Pending requests share one tag and are cancelled in onStop, and the session is checked on every
 * onStart.
 */
package calvera.app.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import calvera.app.R;
import calvera.app.api2.ApiClient;
import calvera.app.app.MyApplication;
import calvera.app.database.AppContentProvider;
import calvera.app.database.data.DataRecord;

public class FaqsFragment extends Fragment implements ApiClient.DeviceListener {

    private static String TAG=FaqsFragment.class.getSimpleName();
    ApiClient requests;
    private TextView bodyText;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    private LinearLayout bodyContainer;

    /**
     * Becomes true once stored text has been rendered; onError reads it to decide whether the
     * toast is worth showing.
     */
    private boolean loaded=false;
    /**
     * Shared by fetchFaqs and cancelRequests, so the cancel in onStop targets only this screen's
     * request.
     */
    private String requestTag="request_faqs";

    /**
     * Renders the first "faqs" row as HTML and shows the scroll view. With no cursor or an empty
     * result it shows the spinner and hides the text until onResult calls this again.
     */
    private void loadContent() {

        Cursor cursor=getActivity().getContentResolver().query(AppContentProvider.rawdataUri ,DataRecord.COLUMNS,"key = ?",new String[]{"faqs"},null);
        if(cursor!=null && cursor.getCount()>0){
            if(cursor.moveToFirst()){
                DataRecord data=new DataRecord(cursor);
                cursor.close();
                bodyText.setText(Html.fromHtml(data.getData()));
                loaded=true;

                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            }

        }
        else{
            progressBar.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            if(cursor!=null)
                cursor.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.activity_faqs,container,false);

        bodyText=(TextView) v.findViewById(R.id.txt_faqs);
        progressBar=(ProgressBar) v.findViewById(R.id.progress_spinner);
        scrollView=(ScrollView) v.findViewById(R.id.scroll_view);
        bodyContainer=(LinearLayout) v.findViewById(R.id.container_body);

        // Hidden first, but loadContent just below makes it visible again when nothing is stored,
        // so the spinner only shows on an empty store.
        progressBar.setVisibility(View.GONE);

        requests = new ApiClient(getActivity());
        requests.setDeviceListener(this);
        // Started before the local read so stored text appears at once and is re-read when the
        // client reports back.
        requests.fetchFaqs(requestTag);

        loadContent();
        startFadeIn();
        return v;
    }

    /**
     * After a 200 ms delay, sets the container's alpha to 0, makes it visible and animates it to
     * full opacity over 300 ms.
     */
    public void startFadeIn() {
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bodyContainer.setAlpha(0);
                bodyContainer.setVisibility(View.VISIBLE);
                bodyContainer.animate()
                        .alpha(1)
                        .setDuration(300);
            }
        },200);
    }

    @Override
    public void onError(VolleyError volleyError) {
        // Hidden on any error, so with no stored row the screen is left empty instead of spinning.
        progressBar.setVisibility(View.GONE);

        if(!loaded) {
            // Only timeouts and lost connections are toasted; other failures stay silent.
            if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
                Toast.makeText(getActivity(), getString(R.string.no_internet_msg_toast), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResult(boolean result) {
        // Ignores the flag and re-reads the row, so a failed fetch leaves the previous state
        // unchanged.
        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().trackScreenView(getString(R.string.ga_faqs));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the queued FAQ fetch by its tag whenever the fragment stops.
        requests.cancelRequests(requestTag);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Placed in onStart rather than onAttach, so the session is checked again each time the
        // fragment becomes visible, not only once.
        MyApplication.getInstance().logoutIfInvalid();
    }
}
