/*
 * Builds a navigation drawer menu from three resource arrays that onCreate loads into static
 * fields and getNavItems turns into PageInfo rows for a NavDrawerAdapter. Taps on the list are
 * detected by RecyclerTouchListener through a GestureDetector. They reach an OnItemClickListener
 * that stores the static selectedPosition, notifies DrawerCallbacks, closes the drawer and moves
 * the highlight. The host must call setCallbacks, and setUp with the drawer layout and toolbar,
 * before the user taps an item or moves the drawer, because callbacks and drawerLayout are used
 * without null checks. On close, the drawer toggle hands selectedPosition to the callbacks and
 * resets it to -1.
 */
package calvera.app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import calvera.app.R;
import calvera.app.adapter.NavDrawerAdapter;
import calvera.app.app.MyApplication;
import calvera.app.earnings.PageInfo;
import calvera.app.util.ImageViewCircle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class FragmentDrawer extends Fragment {

    private static String TAG = FragmentDrawer.class.getSimpleName();
    /**
     * Static and shared by every instance, and filled in onCreate. getNavItems fails on a null
     * titles array if called before that. The icon arrays need at least as many entries as titles.
     */
    private static String[] titles = null;
    private static TypedArray icons;
    private static TypedArray selectedIcons;
    /**
     * Written by an item tap and read by onDrawerClosed, which passes it on and resets it. So -1
     * means no item was tapped since the drawer last closed. Being static, it is shared by every
     * instance.
     */
    public static int selectedPosition = -1;
    private View fragmentContainer;
    private RecyclerView drawerList;
    private NavDrawerAdapter adapter;
    private DrawerCallbacks callbacks;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;

    private TextView nameText, emailText, loginSocialText;

    /**
     * Position that reselect restores the highlight to; it starts at 0.
     */
    private int currentPosition = 0;
    private ImageViewCircle profileImage;
    private LinearLayout loginLayout, profileLayout;


    /**
     * Fills the header from the app prefs: first the login social text, then the first entry of
     * the social accounts JSON array. Parse failures, including an empty array where
     * getJSONObject(0) throws, are only reported through trackException. Whatever the JSON holds,
     * it ends by showing the login layout and hiding the profile layout. Needs onCreateView to
     * have found the views first.
     */
    private void updateUserInfo() {


        loginSocialText.setText(MyApplication.getInstance().getPrefs().getLoginSocial());
        String socialJson = MyApplication.getInstance().getPrefs().getSocialAccounts();
        if (socialJson != null) {
            try {
                JSONArray arr = new JSONArray(socialJson);
                JSONObject o = arr.getJSONObject(0);
                String social = o.getString("name");
                if (social.equalsIgnoreCase("Facebook")) {

                }

            } catch (JSONException e) {
                MyApplication.getInstance().trackException(e);
            }
        }

        loginLayout.setVisibility(View.VISIBLE);
        profileLayout.setVisibility(View.GONE);

    }

    /**
     * Pairs titles[i] with the icon and selected icon at the same index i; getResourceId falls
     * back to -1 where an entry is not a resource. Because the arrays are static, the list
     * reflects the last onCreate of any instance.
     */
    public static List<PageInfo> getNavItems() {

        List<PageInfo> items = new ArrayList<>();

        for (int i = 0; i < titles.length; i++) {
            PageInfo pageInfo = new PageInfo();
            pageInfo.setIcon(icons.getResourceId(i, -1));
            pageInfo.setSelectedIcon(selectedIcons.getResourceId(i, -1));
            pageInfo.setTitle(titles[i]);
            items.add(pageInfo);
        }
        return items;
    }

    public void refresh() {

        updateUserInfo();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        drawerList = (RecyclerView) layout.findViewById(R.id.drawerList);
        nameText = (TextView) layout.findViewById(R.id.lblName);
        emailText = (TextView) layout.findViewById(R.id.lblEmail);
        profileImage = (ImageViewCircle) layout.findViewById(R.id.profilePic);
        loginLayout = (LinearLayout) layout.findViewById(R.id.layout_login);
        profileLayout = (LinearLayout) layout.findViewById(R.id.layout_profile);
        loginSocialText = (TextView) layout.findViewById(R.id.login_social);


        // The adapter exists only from here on, and reselect, selectItem and getSelectedPosition
        // depend on it.
        adapter = new NavDrawerAdapter(getActivity(), getNavItems());
        drawerList.setAdapter(adapter);
        drawerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        drawerList.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), drawerList, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Stored before closing so that onDrawerClosed, which fires when the close
                // finishes, can pass this position on.
                FragmentDrawer.selectedPosition = position;
                FragmentDrawer.this.callbacks.onItemSelected(view, position);
                // fragmentContainer and drawerLayout come from setUp, which must have run before
                // any tap.
                drawerLayout.closeDrawer(fragmentContainer);

                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();

                // Tapping the item at position 1 marks the redeem entry as seen and clears its
                // update flag. It then rebinds the rows once more so the list reflects the new
                // prefs.
                if (position == 1) {
                    if (!MyApplication.getInstance().getPrefs().isRedeemSeen() || MyApplication.getInstance().getPrefs().hasRedeemUpdate()) {
                        MyApplication.getInstance().getPrefs().setRedeemSeen(true);
                        MyApplication.getInstance().getPrefs().setRedeemUpdate(false);
                        adapter.notifyDataSetChanged();
                    }
                }

            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Runs once here so the header matches the prefs before any change event arrives.
        refresh();

        // Only the IsFbLoggedIn key triggers a refresh; changes to any other key are ignored.
        MyApplication.getInstance().getPrefs().registerChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("IsFbLoggedIn".equals(key)) {
                    refresh();
                }
            }
        });
        return layout;
    }

    /**
     * Looks up the drawer's container view in the activity by fragmentId and hooks an
     * ActionBarDrawerToggle onto the drawer and toolbar. Call it only once the activity's layout
     * holds fragmentId, since getActivity().findViewById runs here.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {

        fragmentContainer = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                FragmentDrawer.this.getActivity().invalidateOptionsMenu();
                callbacks.onDrawerOpened();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the toolbar as the drawer opens. slideOffset runs from 0 (closed) to 1
                // (open), so alpha goes from 1 down to 0.5; at half open it is 1 - 0.25 = 0.75.
                toolbar.setAlpha(1 - slideOffset / 2);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                FragmentDrawer.this.getActivity().invalidateOptionsMenu();
                // Passes the tapped position, or -1 if the drawer closed without a tap, then
                // clears it for the next opening.
                callbacks.onDrawerClosed(selectedPosition);
                selectedPosition = -1;

            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // syncState is posted so it runs after the current pass of the message loop, once the
        // drawer's open or closed state is settled, keeping the toggle icon in step with it.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
    }

    /**
     * Loads the three arrays into the static fields. The framework runs this before onCreateView,
     * which reads them through getNavItems.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // preparing navigation drawer items
        icons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        selectedIcons=getResources().obtainTypedArray(R.array.nav_drawer_icons_selected);
        titles = getActivity().getResources().getStringArray(R.array.nav_drawer_lables);

    }


    /**
     * Sets the callbacks notified on drawer events.
     *
     * @param callbacks The callbacks.
     */
    public void setCallbacks(DrawerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Moves the highlight back to currentPosition and redraws the rows.
     */
    public void reselect() {
        adapter.setSelectedPosition(currentPosition);
        adapter.notifyDataSetChanged();

    }

    public void selectItem(int position) {
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();

    }


    /**
     * Reads the adapter's highlighted row. This differs from the static selectedPosition, which is
     * cleared to -1 on every drawer close.
     */
    public int getSelectedPosition() {
        return adapter.getSelectedPosition();
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(fragmentContainer);
    }

    /**
     * Turns raw touches on the drawer list into item taps and long presses, using a
     * GestureDetector fed from onInterceptTouchEvent.
     */
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private FragmentDrawer.OnItemClickListener listener;

        public RecyclerTouchListener(final Context context, final RecyclerView recyclerView, final FragmentDrawer.OnItemClickListener listener) {

            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    // Returning true makes gestureDetector.onTouchEvent report true for the
                    // finger-up event of a single tap, and that is what fires onItemClick below.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent motionEvent) {

                    View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());

            // child is null when the touch lands outside every row, so such taps are dropped.
            // Because of short-circuit evaluation, the detector is fed only while child and
            // listener are non-null, and that also limits when long presses can be seen.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {

                listener.onItemClick(child, rv.getChildAdapterPosition(child));
            }
            // Always false, so the RecyclerView keeps handling scrolls and this listener only
            // observes.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

    }


    /**
     * Callbacks for drawer events.
     */
    public static interface DrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onItemSelected(View view, int position);

        void onDrawerClosed(int position);

        void onDrawerOpened();
    }

    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);
    }


}
