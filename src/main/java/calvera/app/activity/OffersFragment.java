/*
 * Shows offers from the app's content provider in a RecyclerView and fetches new ones from the
 * server through ApiClient. onCreateView first queries the provider directly, then a CursorLoader
 * supplies the cursor that updateViewState and the tap handler read. fetchOffers either starts a
 * tagged network request or, while an app sync is pending, queues installed apps and waits for
 * onSyncComplete to call it again. ApiClient reports back through onResult and onError, which
 * clear fetchInProgress and the refresh indicators. onPause cancels requests under the same tag.
 */
package calvera.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import calvera.app.R;
import calvera.app.adapter.OfferAdapter;
import calvera.app.api2.ApiClient;
import calvera.app.app.MyApplication;
import calvera.app.database.AppContentProvider;
import calvera.app.database.data.Offer;
import calvera.app.sync.AppSyncAdapter;
import calvera.app.util.DataSyncQueue;

public class OffersFragment extends Fragment implements ApiClient.ErrorListener, ApiClient.UpdateListener, AppSyncAdapter.SyncCompleteListener {

	private static String TAG = OffersFragment.class.getSimpleName();

	private RecyclerView recyclerView;
	/**
	 * Current offer cursor. It starts as the direct query and is replaced by each loader result.
	 * The tap handler and the empty checks read it.
	 */
	private Cursor cursor;
	private OfferAdapter adapter;
	private ApiClient offersManager;

	private LinearLayout noNewOffersLayout;
	private LinearLayout noInternetLayout;
	private ImageButton refreshButton;

	private SwipeRefreshLayout swipeRefreshLayout;

	private OffersReadyListener listener;
	private android.support.v4.app.FragmentActivity host;
	private String requestTag = "req_fetch_offers";
	/**
	 * Set when fetchOffers starts a request and cleared by onResult or onError. showRefreshing
	 * turns on the swipe indicator only while it is true.
	 */
	private boolean fetchInProgress = false;

	/**
	 * Ends the swipe indicator and shows the refresh button when the cursor has no rows. It never
	 * hides the button, so callers that want it gone must hide it themselves.
	 */
	private void updateEmptyState() {
		swipeRefreshLayout.setRefreshing(false);
		if (cursor.getCount() == 0) {
			refreshButton.setVisibility(View.VISIBLE);
		}
	}

	private void showNoInternet() {
		// With rows already on screen the list stays visible and only a toast reports the failure.
		// With 0 rows the offline layout and refresh button take the list's place.
		if (cursor.getCount() > 0) {
			recyclerView.setVisibility(View.VISIBLE);
			refreshButton.setVisibility(View.GONE);
			Toast.makeText(getActivity(), getString(R.string.no_internet_msg_toast), Toast.LENGTH_LONG).show();
		} else {
			recyclerView.setVisibility(View.GONE);
			swipeRefreshLayout.setRefreshing(false);
			noInternetLayout.setVisibility(View.VISIBLE);
			noNewOffersLayout.setVisibility(View.GONE);
			refreshButton.setVisibility(View.VISIBLE);
			Toast.makeText(getActivity(), getString(R.string.no_internet_msg_toast), Toast.LENGTH_LONG).show();
		}

		swipeRefreshLayout.setRefreshing(false);
		updateEmptyState();
	}

	/**
	 * count 0 shows the no-new-offers layout and the refresh button. With rows, has_data true
	 * shows the list, while false hides it but keeps the refresh button for a retry.
	 */
	private void updateViewState(boolean has_data, int count) {
		if (count == 0) {
			recyclerView.setVisibility(View.GONE);
			noInternetLayout.setVisibility(View.GONE);
			noNewOffersLayout.setVisibility(View.VISIBLE);
			refreshButton.setVisibility(View.VISIBLE);
			updateEmptyState();
		} else {
			if (has_data) {
				recyclerView.setVisibility(View.VISIBLE);
				refreshButton.setVisibility(View.GONE);
				noNewOffersLayout.setVisibility(View.GONE);
				noInternetLayout.setVisibility(View.GONE);
			} else {
				recyclerView.setVisibility(View.GONE);
				refreshButton.setVisibility(View.VISIBLE);
				noNewOffersLayout.setVisibility(View.GONE);
				noInternetLayout.setVisibility(View.GONE);
			}
			updateEmptyState();
		}
	}

	private void showRefreshing() {
		if (fetchInProgress) {
			refreshButton.setVisibility(View.GONE);
			swipeRefreshLayout.setRefreshing(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_offers, container, false);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);
		noNewOffersLayout = (LinearLayout) rootView.findViewById(R.id.layout_no_new_offers);
		noInternetLayout = (LinearLayout) rootView.findViewById(R.id.layout_no_no_internet);
		refreshButton = (ImageButton) rootView.findViewById(R.id.btnRefresh);

		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_to_refresh);

		recyclerView.addOnItemTouchListener(new OffersTouchListener(getActivity(), recyclerView, new OffersItemListener() {
			@Override
			public void onItemClick(View view, int position) {
				// position comes from getChildAdapterPosition and may be -1 (NO_POSITION).
				// moveToPosition(-1) returns false, so such a tap opens nothing.
				if (cursor.moveToPosition(position)) {
					// Read at the tap, since the cursor may move or be replaced before the runnable.
					final Offer offer = new Offer(cursor);
					Handler handler = new Handler();
					final Runnable r = new Runnable() {
						public void run() {
							Intent intent = new Intent(getActivity(), OfferDetailsActivity.class);
							intent.putExtra("offer", offer);
							intent.putExtra("shouldLoadInProgressOffers", false);
							startActivity(intent);
						}
					};
					// The details screen opens 100 ms after the tap, through a Handler on the
					// thread that handled the touch.
					handler.postDelayed(r, 100);
				}
			}

			@Override
			public void onItemLongClick(View view, int position) {

			}

		}));

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// This first query shows only status 0 rows with the newest offerId first. The loader's
		// query also includes status 1 and sorts by status, then sortOrder. For example, 3
		// status-0 rows and 2 status-1 rows show as 3 rows at first, and as 5 rows with the
		// status-1 rows on top once the loader delivers.
		cursor = getActivity().getContentResolver().query(AppContentProvider.offerUri, Offer.COLUMNS, "status = ?", new String[]{"0"}, "offerId desc");
		adapter = new OfferAdapter(getActivity(), cursor);
		recyclerView.setAdapter(adapter);

		recyclerView.setItemAnimator(new DefaultItemAnimator());

		getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {

			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				return new CursorLoader(getActivity(), AppContentProvider.offerUri, Offer.COLUMNS, "status = 1 OR status = 0", null, "status desc,sortOrder desc");
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				adapter.swapCursor(null);
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				adapter.swapCursor(data);
				cursor = data;
				updateViewState(true, cursor.getCount());
			}
		});

		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fetchOffers();
			}
		});
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				fetchOffers();
			}
		});
		// The button starts visible, and updateViewState hides it once the loader delivers rows.
		refreshButton.setVisibility(View.VISIBLE);

		// offersManager is built before listener.onReady() runs, so fetchOffers, which uses it,
		// can be called from onReady.
		offersManager = new ApiClient(getActivity());
		offersManager.setErrorListener(this);
		offersManager.setUpdateListener(this);
		if (listener != null) {
			listener.onReady();
		}

		// Runs after the view is in place, and shows the swipe indicator only if a fetch is still
		// marked in progress.
		rootView.post(new Runnable() {
			@Override
			public void run() {
				showRefreshing();
			}
		});

		return rootView;
	}

	static class OffersTouchListener implements RecyclerView.OnItemTouchListener {
		private OffersItemListener listener;
		private GestureDetector gestureDetector;

		public OffersTouchListener(Context c, final RecyclerView recyclerView, final OffersItemListener listener) {
			this.listener = listener;

			gestureDetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

					if (child != null && listener != null) {
						listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
					}
				}
			});
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			View child = rv.findChildViewUnder(e.getX(), e.getY());

			if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
				listener.onItemClick(child, rv.getChildAdapterPosition(child));
			}
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {

		}
	}

	/**
	 * Takes one of two paths. With no app sync pending, it starts the request under requestTag and
	 * shows the indicator. Otherwise it queues installed apps, sets this fragment as the static
	 * AppSyncAdapter.syncListener and requests a sync, and the fetch waits for onSyncComplete.
	 */
	public void fetchOffers() {
		if (!MyApplication.getInstance().getPrefs().isAppSyncPending()) {
			offersManager.fetchOffers(true, requestTag);
			fetchInProgress = true;
			showRefreshing();
		} else {
			// Installed apps are synced first; offers are fetched once the sync completes
			DataSyncQueue dataSyncQueue = new DataSyncQueue(getActivity());
			dataSyncQueue.queueInstalledApps();
			AppSyncAdapter.syncListener = this;
			dataSyncQueue.requestSync();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		host = (android.support.v4.app.FragmentActivity) activity;
		super.onAttach(activity);
	}

	/**
	 * Must be set before onCreateView for onReady to fire there. A listener set later is not
	 * called.
	 */
	public void setListener(OffersReadyListener readyListener) {
		listener = readyListener;
	}

	@Override
	public void onError(String apiUrl, VolleyError error) {
		// Clears fetchInProgress for every error. Only timeouts and missing connections get the
		// offline treatment. Other errors just end the indicator and, with an empty cursor, show
		// the refresh button.
		fetchInProgress = false;
		if (error instanceof TimeoutError || error instanceof NoConnectionError) {
			showNoInternet();
		}
		updateEmptyState();
		swipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onSyncComplete() {
		// Acts only while the pending flag is set. It clears the flag first, so the repeated
		// fetchOffers call takes the network path. A later completion with the flag already
		// cleared does nothing.
		if (MyApplication.getInstance().getPrefs().isAppSyncPending()) {
			MyApplication.getInstance().getPrefs().setAppSyncPending(false);
			fetchOffers();
		}
	}

	@Override
	public void onResult(boolean isSuccessful) {
		// Ends the fetch whether or not it succeeded. The list changes only through the loader's
		// onLoadFinished.
		fetchInProgress = false;
		swipeRefreshLayout.setRefreshing(false);
		updateEmptyState();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels requests queued under requestTag, the tag fetchOffers passes.
		offersManager.cancelRequests(requestTag);
	}

	/**
	 * Called from onCreateView once the views and offersManager are built.
	 */
	public interface OffersReadyListener {
		void onReady();
	}

	public interface OffersItemListener {
		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}
}
