/*
 * Lists notifications from the app's content provider, newest created_at first, and shows an empty
 * message when there are none. onCreateView queries the provider once so NotificationAdapter has a
 * cursor at once. It then starts a CursorLoader with the same query, whose results replace that
 * cursor through swapCursor and drive updateViewState. Creating the view also calls AppDatabase's
 * markAllNotificationsRead, and each resume passes the ga_notifications string to MyApplication's
 * trackScreenView.
 */
package calvera.app.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import calvera.app.R;
import calvera.app.adapter.NotificationAdapter;
import calvera.app.app.MyApplication;
import calvera.app.database.AppContentProvider;
import calvera.app.database.AppDatabase;
import calvera.app.database.data.NotificationEntry;

public class NotificationsFragment extends Fragment {
    private RecyclerView recyclerView;
    private Cursor cursor;
    private NotificationAdapter adapter;
    private LinearLayout emptyLayout;
    private TextView emptyTextView;
    private String tag = NotificationsFragment.class.getSimpleName();

    /**
     * count 0 shows the empty layout with the no_notifications text. With rows, hasData chooses
     * between the list and the empty layout. The only caller passes hasData true, so any non-zero
     * count shows the list.
     */
    private void updateViewState(boolean hasData, int count) {
        if (count == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            emptyTextView.setText(getString(R.string.no_notifications));
        } else {
            if (hasData) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.layout_no_notifications);
        emptyTextView = (TextView) emptyLayout.findViewById(R.id.no_earnings_recharges_status);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Queries synchronously so the adapter has rows before the loader's first result arrives.
        // The loader then supplies the cursor.
        cursor = getActivity().getContentResolver().query(AppContentProvider.notificationUri, NotificationEntry.COLUMNS, null, null, "created_at desc");
        adapter = new NotificationAdapter(getActivity(), cursor);
        recyclerView.setAdapter(adapter);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Loader id 0 belongs to this fragment's LoaderManager. If a loader with that id already
        // exists, initLoader reuses it and delivers its last cursor again.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(getActivity(), AppContentProvider.notificationUri, NotificationEntry.COLUMNS, null, null, "created_at desc");
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // Detaches the adapter from the cursor on reset. The cursor field still refers to
                // the old one.
                adapter.swapCursor(null);
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                adapter.swapCursor(data);
                cursor = data;
                // The count comes from the loader's cursor, so e.g. 0 rows shows the empty layout
                // and its text.
                updateViewState(true, cursor.getCount());
            }
        });

        // Runs on every view creation.
        AppDatabase.getInstance(getActivity()).markAllNotificationsRead();

        MainActivity.selectDrawerItem(2);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().trackScreenView(getString(R.string.ga_notifications));
    }

}
