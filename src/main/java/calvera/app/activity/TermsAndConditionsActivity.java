/*
 * Shows terms and conditions HTML stored in the content provider under the key "tnc", with a
 * toolbar up button that closes the screen. onCreate registers this activity as the API client's
 * offer listener, starts a fetch under the tag "req_terms" and renders any stored row at once.
 * When onOfferResult fires, the row is read again. The loaded flag keeps the no-connection toast
 * from showing once text is on screen. The queued fetch is cancelled in onDestroy, not onStop, so
 * it can still complete while the activity is stopped.
 */
package calvera.app.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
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

import android.support.v7.app.AppCompatActivity;

public class TermsAndConditionsActivity extends AppCompatActivity implements ApiClient.OfferListener {

    private static String TAG=TermsAndConditionsActivity.class.getSimpleName();
    private Toolbar toolbar;
    private TextView termsText;
    private ProgressBar progressBar;
    private ScrollView scrollView;

    /**
     * True once stored terms have been rendered; after that onError no longer toasts connection
     * problems.
     */
    private boolean loaded=false;
    ApiClient apiClient;
    private String requestTag="req_terms";

    /**
     * Reads the first "tnc" row and renders it as HTML, swapping the spinner for the scroll view.
     * With no cursor or zero rows the spinner is shown and the text hidden until onOfferResult
     * calls this again.
     */
    private void loadTerms() {
        Cursor cursor=getContentResolver().query(AppContentProvider.rawdataUri,DataRecord.COLUMNS,"key = ?",new String[]{"tnc"},null);
        if(cursor!=null && cursor.getCount()>0){
            if(cursor.moveToFirst()){
                DataRecord data=new DataRecord(cursor);
                cursor.close();
                termsText.setText(Html.fromHtml(data.getData()));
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
    public void onError(VolleyError volleyError) {
        // Hidden on every error, so an empty store leaves a blank screen instead of a spinner that
        // never stops.
        progressBar.setVisibility(View.GONE);
        if(!loaded) {
            // Only timeouts and missing connections show a toast, and only while nothing has been
            // loaded.
            if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
                Toast.makeText(getApplicationContext(), getString(R.string.no_internet_msg_toast), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onOfferResult(boolean result) {
        // The result flag is ignored; the stored row decides what is shown, so a failed fetch
        // keeps the previous state.
        loadTerms();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tc);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        termsText=(TextView) findViewById(R.id.txt_tc);
        progressBar=(ProgressBar) findViewById(R.id.progress_spinner);
        scrollView=(ScrollView) findViewById(R.id.scroll_view);

        apiClient = new ApiClient(getApplicationContext());
        apiClient.setOfferListener(this);
        // Started before the local read so stored text shows immediately and is refreshed when the
        // result arrives.
        apiClient.fetchTermsAndConditions(requestTag);

        loadTerms();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        apiClient.cancelRequests(requestTag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=false;
        switch (item.getItemId()){
            // The toolbar's up arrow simply finishes this activity; every other item goes to the
            // superclass.
            case android.R.id.home:
                finish();
                result=true;
                break;
            default:
                result=super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.getInstance().trackScreenView(getString(R.string.ga_terms_conditions));
    }
}
