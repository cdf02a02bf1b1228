/*
 * Shows an earnings tab and a recharges tab in a ViewPager kept in step with a MaterialTabHost,
 * and fetches the earnings summary once per creation through ApiClient. The answer is stored in
 * the static history list and announced to whichever HistoryListener objects sit in the static
 * fields, so tab contents read shared state rather than receive data directly. When opened with
 * the from extra set, it jumps to the requested tab, and back or up then start MainActivity
 * instead of simply returning.
 */
package calvera.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.VolleyError;

import calvera.app.R;
import calvera.app.api2.ApiClient;
import calvera.app.app.MyApplication;
import calvera.app.earnings.UserProfile;

import it.neokree.materialtabs.MaterialTabHost;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends android.support.v7.app.AppCompatActivity implements ApiClient.EarningsListener, it.neokree.materialtabs.MaterialTabListener {

    private static String TAG = HistoryActivity.class.getSimpleName();
    private static String REQUEST_HISTORY_TAG = "request_history";
    /**
     * Static so that the static requestHistory can reach it; it is null until the first onCreate.
     */
    private static ApiClient apiClient;
    /**
     * Any listener set here is told of every load and every error, whichever tab registered it.
     */
    public static HistoryListener earningsListener, rechargesListener;
    private Toolbar toolbar;
    private MaterialTabHost tabHost;
    private ViewPager viewPager;
    private List<String> tabTitles = new ArrayList<>();
    private HistoryPagerAdapter pagerAdapter;
    /**
     * Reset to an empty list in onCreate and replaced by the fetched list in onEarnings.
     */
    public static List<UserProfile> history;
    /**
     * Cleared when the activity is opened from a notification; back and up then route to
     * MainActivity.
     */
    private boolean canFinish = true;

    public interface HistoryListener {
        void onLoaded();

        void onError(VolleyError er);
    }

    public static void setEarningsListener(HistoryListener earningsListener) {
        HistoryActivity.earningsListener = earningsListener;
    }

    public static void setRechargesListener(HistoryListener rechargesListener) {
        HistoryActivity.rechargesListener = rechargesListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabHost = (MaterialTabHost) findViewById(R.id.materialTabHost);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        history = new ArrayList<>();

        tabTitles.add(getString(R.string.tab_title_earnings));
        tabTitles.add(getString(R.string.tab_title_recharges));
        pagerAdapter = new HistoryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);


        // Swiping pages moves the tab highlight; tab taps drive the pager the other way through
        // onTabSelected.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabHost.setSelectedNavigationItem(position);
            }
        });

        // Adds one tab per title, with this activity as the tab listener.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            tabHost.addTab(tabHost.newTab().setText(pagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }


        apiClient = new ApiClient(getApplicationContext());
        apiClient.setEarningsListener(this);

        // Sent once the pager has laid out its tabs, so that they are listening when the answer comes.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                requestHistory();
            }
        });

        fadeInPager();

        Intent intent = getIntent();
        handleIntent(intent);
    }

    /**
     * Fades the pager in after a short delay.
     */
    public void fadeInPager() {
        // The Handler is created on the main thread here. The pager is shown 200 ms later and
        // fades from alpha 0 to 1 over 300 ms, so it is fully visible about 500 ms after the call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setAlpha(0);
                viewPager.setVisibility(View.VISIBLE);
                viewPager.animate().alpha(1).setDuration(300);
            }
        }, 200);
    }

    /**
     * Handles intent extras
     *
     * @param intent
     */
    private void handleIntent(Intent intent) {
        // Only a true from extra changes anything; tabPosition defaults to 0, the earnings page.
        boolean fromNotification = intent.getBooleanExtra("from", false);
        if (fromNotification) {

            int tabPosition = intent.getIntExtra("tabPosition", 0);
            viewPager.setCurrentItem(tabPosition);

            canFinish = false;
        }
    }


    /**
     * Two pages, earnings at 0 and recharges at 1. getCount follows tabTitles, and getItem returns
     * null for any position other than these two.
     */
    private class HistoryPagerAdapter extends FragmentPagerAdapter {
        public HistoryPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0: {
                    fragment = new HistoryEarningsFragment();
                    break;
                }
                case 1: {
                    fragment = new HistoryRechargesFragment();
                    break;
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }
    }

    /**
     * Static so other code can ask for a refetch; it needs onCreate to have set apiClient.
     */
    public static void requestHistory() {
        apiClient.fetchEarningsSummary(REQUEST_HISTORY_TAG);
    }

    /**
     * Forwards the same error to both registered listeners, skipping any that are null.
     */
    @Override
    public void onError(VolleyError error) {
        if (earningsListener != null)
            earningsListener.onError(error);
        if (rechargesListener != null)
            rechargesListener.onError(error);
    }

    @Override
    public void onTabSelected(it.neokree.materialtabs.MaterialTab tab) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    /**
     * Only the list is kept; the two totals are not used here.
     */
    @Override
    public void onEarnings(List<UserProfile> earnings, int totalEarnings, int totalRecharges) {

        history = earnings;
        if (earningsListener != null)
            earningsListener.onLoaded();
        if (rechargesListener != null)
            rechargesListener.onLoaded();

    }


    @Override
    public void onTabReselected(it.neokree.materialtabs.MaterialTab tab) {

    }

    @Override
    public void onTabUnselected(it.neokree.materialtabs.MaterialTab tab) {

    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity. When it was opened from a
        // notification, MainActivity is then started, with CLEAR_TOP dropping any activities above
        // an existing MainActivity in the task.
        super.onBackPressed();
        if (!canFinish) {
            startActivity(new Intent(this, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch (item.getItemId()) {
            // Up finishes directly unless the activity was opened from a notification; in that
            // case it goes to MainActivity, as back does.
            case android.R.id.home: {
                if (canFinish) {
                    finish();
                } else {
                    startActivity(new Intent(this, MainActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                }

                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the requests sent under REQUEST_HISTORY_TAG when the activity goes away.
        apiClient.cancelRequests(REQUEST_HISTORY_TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, not only at creation, before the screen view is tracked.
        MyApplication.getInstance().logoutIfInvalid();


        MyApplication.getInstance().trackScreenView(getString(R.string.ga_history));
    }
}
