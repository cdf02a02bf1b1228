/*
 * Shows the entries of HistoryActivity's static history list whose isRecharge() is false, with
 * separate layouts for loading, empty and offline states. onCreateView builds the views and hands
 * this fragment to HistoryActivity through setEarningsListener. A refresh-button tap or a swipe
 * calls HistoryActivity.requestHistory, and the outcome returns through onLoaded or onError.
 * onLoaded copies the matching entries into items, then updateViewState picks the visible layout
 * and has the adapter rebind. The inner adapter reads the fragment's items field on every call, so
 * replacing that list and notifying is enough to redraw it.
 */
package calvera.app.activity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import calvera.app.R;
import calvera.app.earnings.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class HistoryEarningsFragment extends Fragment implements HistoryActivity.HistoryListener {

	private static String TAG = HistoryEarningsFragment.class.getSimpleName();

	private RecyclerView recyclerView;
	/**
	 * Rows shown by the adapter. onLoaded replaces this list rather than editing it, and the
	 * adapter reads the field on each call. It starts empty in onCreateView, so getItemCount
	 * returns 0 before the first load.
	 */
	private List<UserProfile> items;
	private HistoryEarningsAdapter adapter;

	private ProgressBar progressBar;
	private LinearLayout noEarningsLayout;
	private LinearLayout noInternetLayout;
	private ImageButton refreshButton;
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Swaps the list for the offline layout and keeps the refresh button visible so the user can
	 * retry. Nothing changes unless isAdded() returns true.
	 */
	private void showNoInternet() {
		if (isAdded()) {
			recyclerView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			noInternetLayout.setVisibility(View.VISIBLE);
			noEarningsLayout.setVisibility(View.GONE);
			refreshButton.setVisibility(View.VISIBLE);
			stopRefreshAnimation();
			Toast.makeText(getActivity(), getString(R.string.no_internet_msg_toast), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Picks one visible layout, and count takes priority over has_data. A count of 0 shows the
	 * empty layout and hides the refresh button. With rows, has_data true shows the list and false
	 * shows the spinner. In both of those cases the refresh animation stops and the adapter
	 * rebinds from items. The isAdded() guard keeps a late result from touching the views of a
	 * detached fragment.
	 */
	private void updateViewState(boolean has_data, int count) {
		if (isAdded()) {
			if (count == 0) {
				recyclerView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				noInternetLayout.setVisibility(View.GONE);
				noEarningsLayout.setVisibility(View.VISIBLE);
				refreshButton.setVisibility(View.GONE);
				stopRefreshAnimation();
			} else {
				if (has_data) {
					recyclerView.setVisibility(View.VISIBLE);
					refreshButton.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					noEarningsLayout.setVisibility(View.GONE);
					noInternetLayout.setVisibility(View.GONE);
				} else {
					recyclerView.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					noEarningsLayout.setVisibility(View.GONE);
					noInternetLayout.setVisibility(View.GONE);
				}
				stopRefreshAnimation();
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Spins the refresh button with the rotate_loader animation. stopRefreshAnimation clears it
	 * when showNoInternet or updateViewState runs.
	 */
	private void startRefreshAnimation() {
		Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_loader);
		refreshButton.startAnimation(rotateAnimation);
	}

	private void stopRefreshAnimation() {
		refreshButton.clearAnimation();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_history_earnings, container, false);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_spinner);
		noEarningsLayout = (LinearLayout) rootView.findViewById(R.id.layout_no_earn_recharge_offers);
		noInternetLayout = (LinearLayout) rootView.findViewById(R.id.layout_no_no_internet);
		refreshButton = (ImageButton) rootView.findViewById(R.id.btnRefresh);

		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_to_refresh);

		// Tints the spinner's indeterminate drawable by multiplying its pixels with the
		// progress_drawable_refer colour.
		progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_drawable_refer), PorterDuff.Mode.MULTIPLY);

		// Row taps and long presses go through EarningsTouchListener to the anonymous listener
		// below.
		recyclerView.addOnItemTouchListener(new EarningsTouchListener(getActivity(), recyclerView, new EarningsItemListener() {
			@Override
			public void onItemClick(View view, int position) {

			}

			@Override
			public void onItemLongClick(View view, int position) {

			}

		}));

		// items must exist before the adapter is attached, because getItemCount reads it as soon
		// as the RecyclerView lays out.
		items = new ArrayList<>();
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		adapter = new HistoryEarningsAdapter(getActivity());
		recyclerView.setAdapter(adapter);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		// The spin starts before the request, and HistoryActivity's reply stops it through
		// showNoInternet or updateViewState.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRefreshAnimation();
				HistoryActivity.requestHistory();
			}
		});
		// Hands this fragment, as a HistoryListener, to HistoryActivity. This runs again on each
		// view creation.
		HistoryActivity.setEarningsListener(this);
		// A swipe only requests data. The swipe indicator is cleared by setRefreshing(false) in
		// onLoaded or onError.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				HistoryActivity.requestHistory();
			}
		});

		return rootView;
	}

	@Override
	public void onLoaded() {
		// Builds a fresh list of the non-recharge entries. For example, a history of 5 entries
		// with 2 recharges gives 3 rows, so updateViewState gets count 3 and shows the list. A
		// history of only recharges gives count 0 and the empty layout.
		items = new ArrayList<>();
		for (UserProfile profile : HistoryActivity.history) {
			if (!profile.isRecharge()) {
				items.add(profile);
			}
		}
		swipeRefreshLayout.setRefreshing(false);
		updateViewState(true, items.size());
	}

	@Override
	public void onError(VolleyError error) {
		// Timeouts and missing connections show the offline layout with a retry button. Any other
		// Volley error is shown as an empty history by passing count 0.
		if (error instanceof TimeoutError || error instanceof NoConnectionError) {
			showNoInternet();
			swipeRefreshLayout.setRefreshing(false);
		} else {
			updateViewState(true, 0);
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Adapter over the enclosing fragment's items field. It keeps no list of its own, so each bind
	 * reads whatever list that field holds at the time.
	 */
	public class HistoryEarningsAdapter extends RecyclerView.Adapter {
		private LayoutInflater inflater;

		public HistoryEarningsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return inflateViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindRow((HistoryEarningsViewHolder) holder, position);
		}

		/**
		 * Fills one row from items at position. The amount text is the rs string followed by
		 * getAmount(), and the timestamp is shown as returned.
		 */
		public void bindRow(HistoryEarningsViewHolder holder, int position) {
			UserProfile userProfile = items.get(position);
			holder.titleView.setText(userProfile.getTitle());
			holder.amountView.setText(HistoryEarningsFragment.this.getString(R.string.rs) + userProfile.getAmount());
			holder.timeView.setText(userProfile.getTimestamp());
		}

		/**
		 * Inflates history_row without attaching it, since RecyclerView adds the row view itself.
		 */
		public HistoryEarningsViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.history_row, parent, false);

			return new HistoryEarningsViewHolder(view);
		}

		/**
		 * Keeps the three TextViews of a history_row so binding does not search the view tree each
		 * time.
		 */
		class HistoryEarningsViewHolder extends RecyclerView.ViewHolder {
			TextView titleView;
			TextView timeView;
			TextView amountView;

			public HistoryEarningsViewHolder(View itemView) {
				super(itemView);
				this.titleView = (TextView) itemView.findViewById(R.id.title);
				this.timeView = (TextView) itemView.findViewById(R.id.timestamp);
				this.amountView = (TextView) itemView.findViewById(R.id.amount);
			}
		}
	}

	/**
	 * Reports a tap on the row under the finger to onItemClick and a long press to
	 * onItemLongClick. It passes the row view and its adapter position.
	 */
	static class EarningsTouchListener implements RecyclerView.OnItemTouchListener {
		private EarningsItemListener listener;
		private GestureDetector gestureDetector;

		public EarningsTouchListener(Context c, final RecyclerView recyclerView, final EarningsItemListener listener) {
			this.listener = listener;

			// onSingleTapUp returns true, so gestureDetector.onTouchEvent reports true on the up
			// event of a tap, and that is when onInterceptTouchEvent fires onItemClick. Long
			// presses are reported from the detector's own onLongPress callback instead.
			gestureDetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

					if (child != null && listener != null) {
						// getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) when the
						// row has no current adapter position, such as during a layout change.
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
			// Events that land outside any row never reach the detector, because the &&
			// short-circuits on a null child. Returning false lets the RecyclerView keep scrolling
			// and handling touches, so this listener only observes.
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
	 * Callback contract for row gestures. The position passed is an adapter position and may be
	 * NO_POSITION.
	 */
	public interface EarningsItemListener {
		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}

}
