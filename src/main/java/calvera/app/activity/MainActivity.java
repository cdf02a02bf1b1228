/*
 * Hosts the verified user's main screen: a toolbar, a navigation drawer and one content container
 * whose fragment is chosen by drawer position. onCreate wires up the drawer and an ApiClient, then
 * uses the launch intent to pick a page and, for notification extras, to open an offer's details.
 * onResume resumes the session, may refresh offers, checks for updates and processes stored tasks,
 * while OffersFragment reports its first load through onReady. The drawer and offers fragments sit
 * in static fields so the static helpers refreshOffers, selectDrawerItem and closeDrawer can reach
 * them without an instance. The recharge and update dialogs are shown as dialog fragments, and
 * fields track whether they are up.
 */
package calvera.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import calvera.app.R;
import calvera.app.api2.ApiClient;
import calvera.app.app.BaseActivity;
import calvera.app.app.MyApplication;
import calvera.app.database.AppDatabase;
import calvera.app.database.data.OfferTask;
import calvera.app.service.KeepAppService;
import calvera.app.util.AccountUtil;
import calvera.app.util.AppUtils;

public class MainActivity extends BaseActivity implements
                                        FragmentDrawer.DrawerCallbacks,
                                        UpgradeDialogFragment.UpgradeListener,
                                        OffersFragment.OffersReadyListener,
                                        RechargeFragment.RechargeCallback,
                                        ReferralToolbarFragment.ReferralToolbarCallback,
                                        ApiClient.ErrorListener,
                                        ApiClient.UpdateListener,
                                        ApiClient.RefreshListener,
                                        ApiClient.WalletListener {
    private static String TAG = MainActivity.class.getSimpleName();
    /**
     * Tag under which the update check is sent; onDestroy cancels requests under it.
     */
    private static String REQUEST_OFFERS_TAG = "request_offers";
    /**
     * Static, so the flag is shared by every instance. onReady refreshes when it is set,
     * and both refresh paths clear it.
     */
    private static boolean refreshPending = false;

    /**
     * Static so static helpers can reach the drawer; it is reassigned in each onCreate and is null
     * before the first one.
     */
    private static FragmentDrawer drawerFragment;
    /**
     * Replaced by showOffersFragment each time the offers page is shown; the refresh paths use
     * whichever instance was created last.
     */
    private static OffersFragment offersFragment;

    private Toolbar toolbar;
    private FrameLayout secondaryToolbarContainer;
    private ApiClient apiClient;
    private RechargeFragment rechargeDialog;
    private UpgradeDialogFragment updateDialog;
    /**
     * True from showRechargeDialog until the dialog is dismissed through onRechargeDismiss or
     * back; onBackPressed checks it before any page navigation.
     */
    private boolean rechargeDialogShown = false;
    /**
     * Drawer position of the visible page (0 offers, 1 referrals, 2 notifications, 4 FAQs, 5
     * about). It drives back navigation and which options menu is inflated.
     */
    private int currentPosition = 0;
    /**
     * Stays false until OffersFragment calls onReady, and both the menu refresh and the onResume
     * refresh are skipped until then.
     */
    private boolean dataLoaded = false;

    @Override
    public void onUpdate() {
        // Opens the store listing for this package through the market: scheme.
        Intent openRate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=calvera.app"));
        startActivity(openRate);
    }

    public void onCancelled() {
    }

    @Override
    public void onCancel() {
        // Stores the dismissal time in whole seconds (milliseconds divided by 1000), and only when
        // an update dialog was created in this instance.
        if(updateDialog != null){
            updateDialog.dismiss();
            MyApplication.getInstance().getPrefs().setUpdatePromptTime(System.currentTimeMillis() / 1000);
        }
    }

    private void openHistory(){
        startActivity(new Intent(this, HistoryActivity.class));
    }

    /**
     * Fills the secondary toolbar container with a new ReferralToolbarFragment whose callback is
     * this activity, so its refer action reaches onReferClick.
     */
    private void showSecondaryFragment(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ReferralToolbarFragment toolbarFragment = new ReferralToolbarFragment();
        toolbarFragment.setCallback(this);
        ft.replace(R.id.toolbarSecondary, toolbarFragment);
        ft.commit();
    }

    /**
     * Removes any earlier dialog by tag in the same transaction that adds the new one, so at most
     * one is attached. Because it is non-cancelable, it closes only through onRechargeDismiss or
     * the back handler.
     */
    private void showRechargeDialog(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag("recharge_dialog");
        if(prev != null)
            ft.remove(prev);

        ft.addToBackStack(null);

        rechargeDialog = new RechargeFragment();
        rechargeDialog.setCallback(this);
        rechargeDialog.setCancelable(false);
        rechargeDialog.show(ft, "recharge_dialog");
        // onBackPressed and onRechargeDismiss rely on this flag to know the dialog is up.
        rechargeDialogShown = true;
    }

    @Override
    public void onRechargeDismiss(){
        // rechargeDialog is used directly, so this callback must only follow showRechargeDialog.
        // The menu is then rebuilt and the drawer closed.
        rechargeDialog.dismiss();
        rechargeDialogShown = false;
        invalidateOptionsMenu();
        closeDrawer();
    }

    @Override
    public void onRechargeMessage(String error) {
        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResult(boolean result) {

    }

    @Override
    public void onWalletUpdated(boolean walletDataUpdated) {
        // After wallet data arrives the drawer's current item is selected again; the boolean
        // argument is not read.
        if(drawerFragment != null)
            drawerFragment.selectItem(drawerFragment.getSelectedPosition());
    }

    private void showUpdateDialog(){
        // Shown only when the prompt is due and a network is available. Once the user has chosen
        // "later", the dialog is made non-cancelable.
        if(MyApplication.getInstance().getPrefs().isUpdatePromptDue() && AppUtils.isNetworkAvailable()) {
            updateDialog = new UpgradeDialogFragment();
            updateDialog.setCancelable(!MyApplication.getInstance().getPrefs().isUpdateLaterChosen());

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            //Remove a previously shown update dialog before adding a new one
            Fragment prev = getSupportFragmentManager().findFragmentByTag("update_dialog");
            if (prev != null)
                ft.remove(prev);

            ft.addToBackStack(null);
            ft.add(updateDialog, "update_dialog");
            // commitAllowingStateLoss avoids the exception a plain commit throws after state has
            // been saved, which can happen when this runs from the update-check callback; the cost
            // is that the dialog may be lost on restore.
            ft.commitAllowingStateLoss();
        }
    }

    public static void selectDrawerItem(int position){
        if(drawerFragment != null)
            drawerFragment.selectItem(position);
    }

    /**
     * Positions 1 to 5 hide the secondary toolbar, and every other position shows it. Example: 4
     * hides it and shows FAQs; 3 has no case and falls to the offers page; 6 opens the email
     * chooser without replacing the content.
     */
    private void showPage(int position){
        currentPosition = position;

        if(position > 0 && position < 6){
            setSecondaryToolbarVisible(false);
        }
        else{
            setSecondaryToolbarVisible(true);
        }


        switch (position){
            case 0:
                showOffersFragment();
                break;
            case 1:
                showReferralsFragment();
                break;
            case 2:
                showNotificationsFragment();
                break;
            case 4:
                showFaqsFragment();
                break;
            case 5:
                showAboutFragment();
                break;
            case 6:
                contactSupport();
                break;
            default:
                showOffersFragment();
                break;
        }
    }

    @Override
    public void onDrawerClosed(int position) {
    }

    @Override
    public void onDrawerOpened() {
    }

    /**
     * Position 3 is not a page: it shows offers underneath and opens the recharge dialog. Position
     * 6 only launches support email and leaves the title and page unchanged. Any other position
     * sets the title, then shows the page.
     */
    @Override
    public void onItemSelected(View view, int position) {
        if (position == 3) {
            showPage(0);
            showRechargeDialog();
        }
        else if(position == 6){
            contactSupport();
        }
        else{
            setTitleForPosition(position);
            showPage(position);
        }
    }

    /**
     * Both extras lead to the same action: look up the task by the task_id extra and open its
     * offer's details with shouldLoadInProgressOffers set to false. An unknown task ID does
     * nothing, and an intent carrying both extras starts the details screen once for each.
     */
    private void handleNotificationIntent(Intent intent) {
        if(intent != null && intent.hasExtra("app_unistalled")) {
            String task_id = intent.getStringExtra("task_id");
            OfferTask task = AppDatabase.getInstance(this).getTaskByTaskId(task_id);
            if(task != null) {
                Intent offerDetail = new Intent(this, OfferDetailsActivity.class);
                offerDetail.putExtra("offer", AppDatabase.getInstance(this).getOfferForTask(task));
                offerDetail.putExtra("shouldLoadInProgressOffers", false);
                startActivity(offerDetail);
            }
        }
        if(intent != null && intent.hasExtra("app_install_task_complete")) {
            String task_id = intent.getStringExtra("task_id");
            OfferTask task = AppDatabase.getInstance(this).getTaskByTaskId(task_id);

            if(task != null) {

                Intent offerDetail = new Intent(this, OfferDetailsActivity.class);
                offerDetail.putExtra("offer", AppDatabase.getInstance(this).getOfferForTask(task));
                offerDetail.putExtra("shouldLoadInProgressOffers", false);
                startActivity(offerDetail);

            }
        }
    }

    private void setActionBarTitle(int title){
        getSupportActionBar().setTitle(title);
    }

    private void setTitleForPosition(int position){
        switch (position){
            case 0:
                setActionBarTitle(R.string.title_offers);
                break;
            case 1:
                setActionBarTitle(R.string.title_activity_referrals);
                break;
            case 2:
                setActionBarTitle(R.string.title_activity_notifications);
                break;
            case 4:
                setActionBarTitle(R.string.title_activity_faqs);
                break;
            case 5:
                setActionBarTitle(R.string.title_activity_about_us);
                break;
            default:
                setActionBarTitle(R.string.title_offers);
                break;
        }
    }

    /**
     * A page other than offers is chosen only when the boolean "from" extra is true and position
     * is above 0; a missing position defaults to -5 and shows offers. For position 1, tabPosition
     * (default 0) is stored in ReferralFragment.initialTab before the page is built. Example: from
     * true with position 2 opens notifications under its title.
     */
    private void handleLaunchIntent(Intent intent){
        boolean isFromNotification = intent.getBooleanExtra("from", false);
        int position = intent.getIntExtra("position",-5);
        
        if(isFromNotification ){
            if(position > 0 ){
                if(position == 1){
                    int tab = intent.getIntExtra("tabPosition",0);
                    ReferralFragment.initialTab = tab ;
                }
                setTitleForPosition(position);
                showPage(position);
            }else{
                showPage(0);
            }
        }else{
            showPage(0);
        }
    }

    private void setSecondaryToolbarVisible(boolean visible){
        if(visible){
            secondaryToolbarContainer.setVisibility(View.VISIBLE);
        }
        else{
            secondaryToolbarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Back first closes an open recharge dialog. Otherwise, on any page other than offers, it
     * returns to offers and resets the title, toolbar, menu, the drawer's static selectedPosition
     * and the drawer itself. Only on the offers page does it fall through to the default
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        //Close the recharge dialog
        if(rechargeDialogShown){
            rechargeDialog.dismiss();
            rechargeDialogShown = false;
        }
        // If the current fragment is not the home fragment, navigate user back to home.
        else if(currentPosition != 0 && (currentPosition > 0)){

            setTitleForPosition(0);
            setSecondaryToolbarVisible(true);
            currentPosition = 0;

            invalidateOptionsMenu();
            showOffersFragment();
            FragmentDrawer.selectedPosition = 0 ;
            closeDrawer();
        }
        else{
            super.onBackPressed();
        }
    }

    /**
     * The drawer is set up before handleLaunchIntent because showNotificationsFragment selects a
     * drawer item. The update and error listeners are attached before any request can be made.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        secondaryToolbarContainer = (FrameLayout) findViewById(R.id.toolbarSecondary);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_offers));

        drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
        drawerFragment.setCallbacks(this);


        apiClient = new ApiClient(getApplicationContext());
        apiClient.setUpdateListener(this);
        apiClient.setErrorListener(this);

        MyApplication.getInstance().initSession();

        Intent intent = getIntent();
        handleLaunchIntent(intent);
        handleNotificationIntent(intent);

        showSecondaryFragment();
    }



    /**
     * Offers (0), plus positions 3 and 6, get the main menu and notifications (2) gets its own,
     * while other pages show none. Callers that change the page invalidate the menu so this runs
     * again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(currentPosition == 0 || currentPosition == 6 || currentPosition == 3)
            getMenuInflater().inflate(R.menu.menu_main, menu);
        else if(currentPosition == 2)
            getMenuInflater().inflate(R.menu.menu_notification,menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending update check (sent under this tag) is cancelled so its response is not
        // delivered after destruction.
        apiClient.cancelRequests(REQUEST_OFFERS_TAG);
        MyApplication.getActivityTracker().onDestroyed();
    }

    private void openTerms(){
        startActivity(new Intent(MainActivity.this, TermsAndConditionsActivity.class));
    }

    /**
     * Handled items return true. Wallet and clear-all also pass on whatever super returns, and
     * clear-all deletes every stored notification.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_refresh){
            // Refresh is ignored until the first load has reported through onReady.
            if(dataLoaded)
                offersFragment.fetchOffers();
        }
        else if(id == R.id.action_history){
            openHistory();
        }
        else if(id == R.id.action_tc){
            openTerms();
        }
        else if(id == R.id.action_wallet){
            showRechargeDialog();
            return super.onOptionsItemSelected(item);
        }
        else if(id == R.id.action_clear_all){
            AppDatabase.getInstance(getApplicationContext()).deleteAllNotifications();
            return super.onOptionsItemSelected(item);
        }

        else{
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.getActivityTracker().onPaused();
    }

    /**
     * Offers are refreshed here only after the first load and for a verified account. Each resume
     * then shows any due update prompt, checks for updates, expires and processes stored tasks,
     * and starts KeepAppService again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.getInstance().resumeSession();

        //Refresh the offers once they are loaded and the user is verified
        if(AppUtils.isRefreshNeeded() && dataLoaded && AccountUtil.isVerified(getApplicationContext()))
            offersFragment.fetchOffers();

        invalidateOptionsMenu();
        AppUtils.refreshState(getApplicationContext());
        MyApplication.getInstance().trackScreenView(getString(R.string.ga_offer_listing));

        showUpdateDialog();
        checkForUpdates();
        AppDatabase.getInstance(this).expireTasks();
        AppDatabase.getInstance(this).processPendingTasks();
        startService(new Intent(this, KeepAppService.class));
    }

    /**
     * Sets the loaded flag, then refreshes if a refresh is due for a verified account or one was
     * requested while no offers fragment existed.
     */
    @Override
    public void onReady() {
        dataLoaded = true;
        // Because && binds tighter than ||, this reads as (refresh needed and loaded and verified)
        // or refreshPending, so a pending refresh runs even for an unverified account. dataLoaded
        // is set just above, so that term is always true here.
        if(AppUtils.isRefreshNeeded() && dataLoaded && AccountUtil.isVerified(getApplicationContext()) || refreshPending) {
            offersFragment.fetchOffers();
            refreshPending = false;
        }
    }

    @Override
    public void onReferClick() {
        setTitleForPosition(1);
        showPage(1);
        invalidateOptionsMenu();
    }

    /**
     * Called with the update-check result. The due flag is checked here and again inside
     * showUpdateDialog, which also requires a network.
     */
    @Override
    public void onRefresh() {
        if(MyApplication.getInstance().getPrefs().isUpdatePromptDue())
            showUpdateDialog();
    }

    /**
     * Only timeout and no-connection errors produce a toast; any other failure is ignored here.
     */
    @Override
    public void onError(String requestTag, VolleyError error) {
        if(error instanceof TimeoutError || error instanceof NoConnectionError) {
            Toast.makeText(getApplicationContext(), getString(R.string.no_internet_msg_toast), Toast.LENGTH_LONG).show();
        }
    }

    private void checkForUpdates(){
        if(AppUtils.isNetworkAvailable()){
            // The listener is set before the request so onRefresh receives its
            // result.
            apiClient.setRefreshListener(this);
            apiClient.checkForUpdate(REQUEST_OFFERS_TAG);
        }
    }

    /**
     * The recharge dialog asks for wallet data, and the result comes back through onWalletUpdated.
     */
    @Override
    public void onRechargeReady() {
        apiClient.setWalletListener(this);
        apiClient.fetchWalletInfo("req_wallet_blance");
    }

    private void showOffersFragment(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A new fragment replaces the static reference each time. Its listener is attached before
        // commit so onReady reaches this activity.
        offersFragment = new OffersFragment();
        offersFragment.setListener(this);
        ft.replace(R.id.container_body, offersFragment);
        ft.commit();
    }

    private void showReferralsFragment(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container_body, new ReferralFragment());
        ft.commit();
    }

    private void showNotificationsFragment(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container_body, new NotificationsFragment());
        ft.commit();
        // Also syncs the drawer selection to position 2, since this page can be reached from a
        // launch intent without a drawer tap.
        drawerFragment.selectItem(2);
    }

    private void showFaqsFragment(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container_body, new FaqsFragment());
        ft.commit();
    }

    private void showAboutFragment(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container_body, new AboutUsFragment());
        ft.commit();
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to email apps. The subject comes from
     * AppUtils and the body holds the device details.
     */
    private void contactSupport(){
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@offerly.example", null));
        email.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getEmailSubject());
        email.putExtra(Intent.EXTRA_TEXT, AppUtils.getDeviceInfo(this.getApplicationContext()));
        startActivity(Intent.createChooser(email, "Contact Offerly"));
    }


    /**
     * Static entry point for other components; it does nothing until an offers fragment has been
     * created.
     */
    public static void refreshOffers(){
        if(offersFragment != null){
            offersFragment.fetchOffers();
            refreshPending = false;
        }
    }

    public static void closeDrawer(){
        if (drawerFragment != null)
            drawerFragment.closeDrawer();
    }
}
