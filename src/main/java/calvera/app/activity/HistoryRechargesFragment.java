/*
 * Lists the entries of HistoryActivity's static history list whose isRecharge() is true, switching
 * between list, spinner, empty and offline layouts. onCreateView inflates the views, wires the
 * refresh button and swipe to HistoryActivity.requestHistory, and registers this fragment through
 * setRechargesListener. Results come back as onLoaded, which filters the history into items, or as
 * onError. Both end in updateViewState or showNoInternet, which set visibility and stop the
 * refresh spin and swipe indicator. The nested adapter has no list of its own and reads the
 * fragment's items field, so a new list plus notifyDataSetChanged redraws the rows.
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

public class HistoryRechargesFragment extends Fragment implements HistoryActivity.HistoryListener {

	private static String TAG = HistoryRechargesFragment.class.getSimpleName();

	private RecyclerView recyclerView;
	/**
	 * Current rows. onLoaded assigns a new list here, and the adapter picks it up on its next
	 * read. It is empty until the first result arrives.
	 */
	private List<UserProfile> items;
	private HistoryRechargesAdapter adapter;

	private ProgressBar progressBar;
	private LinearLayout noRechargesLayout;
	private LinearLayout noInternetLayout;
	private ImageButton refreshButton;
	private TextView emptyTextView;
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Offline state: hides list, spinner and empty layout and leaves the refresh button visible
	 * for a retry. The body runs only when isAdded() returns true.
	 */
	private void showNoInternet() {
		if (isAdded()) {
			recyclerView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			noInternetLayout.setVisibility(View.VISIBLE);
			noRechargesLayout.setVisibility(View.GONE);
			refreshButton.setVisibility(View.VISIBLE);
			stopRefreshAnimation();
			Toast.makeText(getActivity(), getString(R.string.no_internet_msg_toast), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * count 0 takes precedence and shows the empty layout with the no_recharges text, with no
	 * refresh button. Otherwise has_data chooses between the list and the spinner, then the spin
	 * stops and the adapter is told to rebind. Everything is skipped when isAdded() is false,
	 * because getString needs an attached fragment and would throw IllegalStateException
	 * otherwise.
	 */
	private void updateViewState(boolean has_data, int count) {
		if (isAdded()) {
			if (count == 0) {
				recyclerView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				noInternetLayout.setVisibility(View.GONE);
				noRechargesLayout.setVisibility(View.VISIBLE);
				refreshButton.setVisibility(View.GONE);
				emptyTextView.setText(getString(R.string.no_recharges));
				stopRefreshAnimation();
			} else {
				if (has_data) {
					recyclerView.setVisibility(View.VISIBLE);
					refreshButton.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					noRechargesLayout.setVisibility(View.GONE);
					noInternetLayout.setVisibility(View.GONE);
				} else {
					recyclerView.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					noRechargesLayout.setVisibility(View.GONE);
					noInternetLayout.setVisibility(View.GONE);
				}
				stopRefreshAnimation();
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs the rotate_loader animation on the refresh button until stopRefreshAnimation clears it.
	 */
	private void startRefreshAnimation(){
		Animation rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_loader);
		refreshButton.startAnimation(rotateAnimation);
	}

	private void stopRefreshAnimation(){
		refreshButton.clearAnimation();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_history_recharges, container, false);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_spinner);
		noRechargesLayout = (LinearLayout) rootView.findViewById(R.id.layout_no_earn_recharge_offers);
		// The status text view is looked up inside the empty layout. Its text is set in code
		// whenever the empty state is shown.
		emptyTextView = (TextView) noRechargesLayout.findViewById(R.id.no_earnings_recharges_status);
		noInternetLayout = (LinearLayout) rootView.findViewById(R.id.layout_no_no_internet);
		refreshButton = (ImageButton) rootView.findViewById(R.id.btnRefresh);

		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_to_refresh);

		// Multiplies the spinner's indeterminate drawable by the progress_drawable_refer colour.
		progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress_drawable_refer), PorterDuff.Mode.MULTIPLY);

		recyclerView.addOnItemTouchListener(new RechargesTouchListener(getActivity(), recyclerView, new RechargesItemListener() {
			@Override
			public void onItemClick(View view, int position) {

			}

			@Override
			public void onItemLongClick(View view, int position) {

			}

		}));

		// Created before the adapter so getItemCount has a list to measure on the first layout
		// pass.
		items = new ArrayList<>();
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		adapter = new HistoryRechargesAdapter(getActivity());
		recyclerView.setAdapter(adapter);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		// The spin starts here and stops only when a result reaches showNoInternet or
		// updateViewState.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRefreshAnimation();
				HistoryActivity.requestHistory();
			}
		});
		// Registers this fragment with HistoryActivity as its recharges listener. This repeats
		// each time the view is created.
		HistoryActivity.setRechargesListener(this);
		// The swipe indicator stays on until onLoaded or onError calls setRefreshing(false).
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
		// Keeps only entries whose isRecharge() is true. For example, a history of 6 entries with
		// 4 recharges gives items.size() 4 and shows the list. With no recharges the size is 0 and
		// the no_recharges message appears.
		items = new ArrayList<>();
		for (UserProfile profile : HistoryActivity.history) {
			if (profile.isRecharge()) {
				items.add(profile);
			}
		}
		swipeRefreshLayout.setRefreshing(false);
		updateViewState(true, items.size());
	}

	@Override
	public void onError(VolleyError error) {
		// TimeoutError and NoConnectionError lead to the offline layout and toast. Every other
		// error is shown the same way as an empty result, via count 0.
		if (error instanceof TimeoutError || error instanceof NoConnectionError) {
			showNoInternet();
			swipeRefreshLayout.setRefreshing(false);
		} else {
			updateViewState(true, 0);
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Reads the fragment's items field directly for the count and for each row, so it never holds
	 * a stale copy.
	 */
	public class HistoryRechargesAdapter extends RecyclerView.Adapter {
		private LayoutInflater inflater;

		public HistoryRechargesAdapter(Context context) {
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
			bindRow((HistoryRechargesViewHolder) holder, position);
		}

		/**
		 * Binds title, amount and timestamp for one position. The amount is the rs string with
		 * getAmount() appended, e.g. the rs prefix followed by 50 when getAmount() gives 50.
		 */
		public void bindRow(HistoryRechargesViewHolder holder, int position) {
			UserProfile userProfile = items.get(position);
			holder.titleView.setText(userProfile.getTitle());
			holder.amountView.setText(HistoryRechargesFragment.this.getString(R.string.rs) + userProfile.getAmount());
			holder.timeView.setText(userProfile.getTimestamp());
		}

		/**
		 * Inflates with attachToRoot false because RecyclerView attaches row views itself.
		 */
		public HistoryRechargesViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.history_row, parent, false);

			return new HistoryRechargesViewHolder(view);
		}

		/**
		 * Holds the title, timestamp and amount views looked up once per inflated row.
		 */
		class HistoryRechargesViewHolder extends RecyclerView.ViewHolder {
			TextView titleView;
			TextView timeView;
			TextView amountView;

			public HistoryRechargesViewHolder(View itemView) {
				super(itemView);
				this.titleView = (TextView) itemView.findViewById(R.id.title);
				this.timeView = (TextView) itemView.findViewById(R.id.timestamp);
				this.amountView = (TextView) itemView.findViewById(R.id.amount);
			}
		}
	}

	/**
	 * Turns a tap into onItemClick and a long press into onItemLongClick for the row under the
	 * finger. It passes the row view and its adapter position.
	 */
	static class RechargesTouchListener implements RecyclerView.OnItemTouchListener {
		private RechargesItemListener listener;
		private GestureDetector gestureDetector;

		public RechargesTouchListener(Context c, final RecyclerView recyclerView, final RechargesItemListener listener) {
			this.listener = listener;

			// Returning true from onSingleTapUp makes the detector's onTouchEvent return true on a
			// tap's up event, which triggers onItemClick in onInterceptTouchEvent. A long press
			// arrives through onLongPress instead.
			gestureDetector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

					if (child != null && listener != null) {
						// The position is RecyclerView.NO_POSITION (-1) if the row has no adapter
						// position at that moment.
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
			// The detector sees an event only when it lands on a row, because of the short-circuit
			// &&. The method returns false so normal scrolling and touch handling continue.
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
	 * Row gesture callbacks. The position can be NO_POSITION.
	 */
	public interface RechargesItemListener {
		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}

}
