/*
 * Displays one offer's details and its task list, and carries out the action behind each task row.
 * onCreate resolves the offer from the launching intent (a serialized Offer, or a lookup by server
 * id in the content provider), fills the header views, loads the tasks from AppDatabase and then
 * registers offerObserver so later changes reload the list. A review task takes two network steps:
 * onTaskClicked saves the task in reviewTask and asks ApiClient for a review suggestion, and
 * reviewListener then claims that saved task. Back, Up and a missing offer all leave through
 * close(), and onDestroy cancels the requests tagged with requestTag.
 */
package calvera.app.activity;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import calvera.app.R;
import calvera.app.adapter.TaskRowAdapter;
import calvera.app.api2.ApiClient;
import calvera.app.app.MyApplication;
import calvera.app.database.AppContentProvider;
import calvera.app.database.AppDatabase;
import calvera.app.database.data.Offer;
import calvera.app.database.data.OfferTask;
import calvera.app.util.AppUtils;

/**
 * Shows one offer and its tasks. Opened with "offer" (an Offer) or "offerId" (the server id, with
 * "from" true when opened from a notification). The task list is reloaded on every change
 * signalled on offerUri.
 */
public class OfferDetailsActivity extends AppCompatActivity implements TaskRowAdapter.OnTaskClickListener {

    private static String TAG = OfferDetailsActivity.class.getSimpleName();
    private Toolbar toolbar;
    private ImageView thumbnailImage;
    private TextView titleText, descriptionText, instructionText;
    private ListView taskList;

    private Offer offer;
    /**
     * The review task waiting on its suggestion reply. Each review click overwrites it, so the
     * claim goes to the task that was clicked last.
     */
    private OfferTask reviewTask;
    private boolean fromNotification = false;
    /**
     * Read from the launching intent; when it is true, close() asks MainActivity to refresh its
     * offers before leaving.
     */
    private boolean shouldLoadInProgressOffers = false;
    private ApiClient apiClient;
    /**
     * Every request this screen starts carries this tag, so one cancelAll call in onDestroy drops
     * them all.
     */
    private String requestTag = "req_offer_task";

    /**
     * The Handler is created while the activity is constructed on the main thread, so onChange,
     * and the adapter swap in loadTasks, run on that thread.
     */
    private ContentObserver offerObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // The adapter is rebuilt on every notification; selfChange is not checked.
            loadTasks();
        }
    };

    // Review check answered: server errors were already passed to handleTaskError by ApiClient.
    private ApiClient.ReviewListener reviewListener = new ApiClient.ReviewListener() {
        @Override
        public void onResult(boolean result, String suggestedReview) {
            // A false result, or no saved task, claims nothing and shows no message.
            if (result && reviewTask != null)
                apiClient.completeTask(reviewTask.getTaskId(), requestTag);
        }

        @Override
        public void onError(VolleyError error) {
            showNetworkError(error);
        }
    };

    // The claim (completeTask) answers here; a claimed task is stored by ApiClient and the
    // observer reloads the list.
    private ApiClient.ReferralListener claimListener = new ApiClient.ReferralListener() {
        @Override
        public void onResult(boolean result, String response) {
            // The result only selects which message to show; timeouts and lost connections arrive
            // through onError instead.
            Toast.makeText(getApplicationContext(), getString(result ? R.string.msg_task_claimed : R.string.msg_task_claim_failed), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(VolleyError error) {
            showNetworkError(error);
        }
    };

    private void showNetworkError(VolleyError error) {
        // Only timeouts and lost connections show a toast; any other Volley error is dropped
        // without a message.
        if (error instanceof TimeoutError || error instanceof NoConnectionError)
            Toast.makeText(getApplicationContext(), getString(R.string.no_internet_msg_toast), Toast.LENGTH_SHORT).show();
    }

    private Offer findOffer(String offerId) {
        Offer found = null;
        // Matches on the offerId column through a bound argument, so the id string is never
        // spliced into the SQL.
        Cursor cursor = getContentResolver().query(AppContentProvider.offerUri, Offer.COLUMNS, "offerId = ?", new String[]{offerId}, null);
        if (cursor != null) {
            // Only the first matching row is used. With no row, found stays null, and onCreate
            // then closes the screen.
            if (cursor.moveToFirst())
                found = new Offer(cursor);
            cursor.close();
        }
        return found;
    }

    private void loadTasks() {
        // Tasks are looked up by getId() turned into a string (id 42 gives "42"), not by
        // getOfferId(). A null result becomes an empty array, so the adapter always receives an
        // array.
        OfferTask[] tasks = AppDatabase.getInstance(this).getTasksByOfferId(offer.getId() + "");
        // Passing this activity as the listener routes row taps to onTaskClicked.
        taskList.setAdapter(new TaskRowAdapter(this, (tasks == null) ? new OfferTask[0] : tasks, this));
    }

    private void openStorePage() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + offer.getAppPackageName())));
    }

    /**
     * Leaves the screen; opened from a notification there is no page behind it, so the offers
     * page opens.
     */
    private void close() {
        // Runs before finish() so the offers list is already reloading when the user returns to
        // it.
        if (shouldLoadInProgressOffers)
            MainActivity.refreshOffers();
        if (fromNotification)
            startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_details);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The Up arrow's taps arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        thumbnailImage = (ImageView) findViewById(R.id.offer_thumbnail);
        titleText = (TextView) findViewById(R.id.offer_title);
        descriptionText = (TextView) findViewById(R.id.offer_description);
        instructionText = (TextView) findViewById(R.id.offer_instructions);
        taskList = (ListView) findViewById(R.id.task_list);

        Intent intent = getIntent();
        fromNotification = intent.getBooleanExtra("from", false);
        shouldLoadInProgressOffers = intent.getBooleanExtra("shouldLoadInProgressOffers", false);
        // A passed Offer takes precedence over "offerId". With neither extra, offer stays null.
        if (intent.hasExtra("offer"))
            offer = (Offer) intent.getSerializableExtra("offer");
        else if (intent.hasExtra("offerId"))
            offer = findOffer(intent.getStringExtra("offerId"));

        // Returns before any view is filled or the ApiClient is built, so every later step runs
        // with a non-null offer.
        if (offer == null) {
            close();
            return;
        }

        titleText.setText(offer.getTitle());
        descriptionText.setText(offer.getFullDescription());
        instructionText.setText(offer.getDetailedInstruction());
        // Glide shows ic_default_offer until the thumbnail has loaded.
        Glide.with(this).load(offer.getThumbnail())
                .placeholder(R.drawable.ic_default_offer)
                .into(thumbnailImage);

        apiClient = new ApiClient(getApplicationContext());
        apiClient.setReviewListener(reviewListener);
        // Both listeners are set before any row can be tapped, because the requests started by
        // onTaskClicked and reviewListener report back through them.
        apiClient.setReferralListener(claimListener);

        loadTasks();
        // The first load runs before registration. Passing true also reloads the list on changes
        // to URIs below offerUri.
        getContentResolver().registerContentObserver(AppContentProvider.offerUri, true, offerObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(offerObserver);
        // Cancelled Volley requests deliver no response, so neither listener fires after the
        // activity is gone.
        MyApplication.getInstance().getRequestQueue().cancelAll(requestTag);
    }

    /**
     * The second argument is the task type (see TaskRowAdapter): 0 install, 1 and 3 reviews,
     * 2 refer.
     */
    @Override
    public void onTaskClicked(OfferTask task, int type) {
        // Any type value other than 0 to 3 does nothing.
        switch (type) {
            case 0:
                openStorePage();
                break;
            case 1:
            case 3:
                reviewTask = task;
                // The request uses the server id getOfferId(), unlike loadTasks, which keys on
                // getId().
                apiClient.requestReviewSuggestion(offer.getOfferId(), task.getTaskId(), true, requestTag);
                break;
            case 2:
                // Shares the title, a space and the store URL as one text.
                AppUtils.shareText(this, offer.getTitle() + " " + offer.getAppPlayStoreUrl());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Going through close() instead of the default back handling keeps the refresh and the
        // notification return path.
        close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
