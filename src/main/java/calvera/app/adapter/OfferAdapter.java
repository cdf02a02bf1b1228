/*
 * Binds offer rows from a database cursor. Each bind builds an Offer from the current row, loads
 * its thumbnail with Glide and toggles the affiliate ribbon, then takes one of two paths on the
 * offer status. Status 0 shows the task total and the first pending task in sort order; any other
 * status shows the earned amount and a progress bar. Both paths fetch the offer's tasks from
 * AppDatabase by offer id when needed and store them on the Offer with setTasks.
 */
package calvera.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import calvera.app.R;
import calvera.app.app.MyApplication;
import calvera.app.constants.Constants;
import calvera.app.database.AppDatabase;
import calvera.app.database.data.Offer;
import calvera.app.database.data.OfferTask;
import calvera.app.earnings.OfferItem;

/**
 * Recycler adapter listing offers from a cursor.
 */

public class OfferAdapter extends CursorRecyclerAdapter {
    private static String TAG = OfferAdapter.class.getSimpleName();
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_PROGRESS = 1;


    /**
     * Looks up the row's views once per inflated row so each bind can reuse them.
     */
    public static class OfferViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail, ribbon;
        protected TextView category, amount, title, task, amountMultiplier;
        protected ProgressBar progress;


        public OfferViewHolder(View v) {

            super(v);

            thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
            ribbon = (ImageView) v.findViewById(R.id.ribbon);
            title = (TextView) v.findViewById(R.id.title);
            category = (TextView) v.findViewById(R.id.category);
            amount = (TextView) v.findViewById(R.id.amount);
            task = (TextView) v.findViewById(R.id.task);
            amountMultiplier = (TextView) v.findViewById(R.id.amount_multiplier);
            progress = (ProgressBar) v.findViewById(R.id.progress);

        }

    }

    public OfferAdapter(Context context, Cursor cursor) {

        super(context, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOfferViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // The cast holds because createOfferViewHolder only builds OfferViewHolder objects.
        bindViewHolder((OfferViewHolder) holder, cursor);
    }


    /**
     * Sums the amounts of all tasks.
     */
    private int totalAmount(OfferTask[] arr) {
        // An empty array gives 0. Iterating a null array would throw, so both callers test tasks
        // for null before calling.
        int amount = 0;
        for (OfferTask t : arr) {
            amount += t.getAmount();
        }
        return amount;
    }

    /**
     * Pending layout: hides the progress bar, shows the small description and sets the amount line
     * to the offer amount before the task lookup may overwrite it.
     */
    private void bindPendingStatus(OfferViewHolder holder, Offer offer) {
        holder.progress.setVisibility(View.GONE);
        holder.category.setVisibility(View.VISIBLE);
        holder.category.setText(offer.getSmallDescription());
        holder.amount.setText(context.getResources().getString(R.string.rs) + offer.getAmount());
        String pendingTaskTitle = null;
        // The task total, pending title and multiplier are only set inside this branch. When tasks
        // are already attached or the lookup returns null, the amount line shows the offer amount,
        // the multiplier stays empty and the task line becomes empty.
        if (offer.getTasks() == null) {
            // The numeric id is turned into a string key for the lookup.
            OfferTask tasks[] = AppDatabase.getInstance(context).getTasksByOfferId(offer.getId() + "");
            offer.setTasks(tasks);
            if (tasks != null) {
                holder.amount.setText(context.getResources().getString(R.string.rs) + totalAmount(tasks));

                // find the first pending task, in sort order
                for (int order : Constants.SortOrder.values) {
                    // The outer loop walks Constants.SortOrder.values and this one walks the
                    // tasks, so the type that comes first in the sort order wins over array order;
                    // status 0 or 1 counts as pending. For example, with an order of 1 then 0, a
                    // pending type 1 task is chosen even when a pending type 0 task comes earlier
                    // in the array.
                    for (OfferTask t : tasks) {
                        if (t.getType() == order) {
                            if (t.getStatus() == 0 || t.getStatus() == 1) {
                                pendingTaskTitle = t.getName();
                                break;
                            }
                        }
                    }
                    // Stops the outer loop too once a title is found, since the inner break only
                    // leaves the task loop.
                    if (pendingTaskTitle != null) {
                        break;
                    }
                }


                // Bonus type 5 with a stored bonus offer appends " x " and that offer's amount
                // after the amount.
                if (MyApplication.getInstance().getPrefs().getBonusType() == 5) {
                    OfferItem offerItem =
                            MyApplication.getInstance().getPrefs().getBonusOffer();

                    if (offerItem != null)
                        holder.amountMultiplier.setText(" x " + offerItem.getAmount());

                }


            }
        }

        pendingTaskTitle = (pendingTaskTitle == null) ? "" : pendingTaskTitle;
        holder.task.setText(pendingTaskTitle);
    }

    /**
     * Progress layout. The task scan runs only while the offer's stored progress is 0; otherwise
     * earned and available amounts stay 0 and the amount line falls back to the pending form. The
     * first unfinished task in array order gives the task line: its name, or for status 3 the
     * use-app text with its duration.
     */
    private void bindProgress(OfferViewHolder holder, Offer offer) {

        int earnedAmount = 0, availableAmount = 0;
        String unfinishedTaskTitle = null;

        int progress = 0;
        if (offer.getProgress() == 0) {

            OfferTask tasks[] = AppDatabase.getInstance(context).getTasksByOfferId(offer.getId() + "");
            offer.setTasks(tasks);
            if (tasks != null) {
                // availableAmount is the sum of all task amounts, whether finished or not.
                availableAmount = totalAmount(tasks);
                // see how many tasks are completed
                for (OfferTask t : tasks) {
                    if (t.getStatus() == 4) { // finished
                        if (offer.getAmount() > 0 && t.getAmount() > 0) {
                            // Progress is the rounded share of the amount earned so far. Offer
                            // amount 30 with three completed tasks of 10 gives 100. Tasks are
                            // skipped when either amount is 0, which also avoids dividing by zero.
                            earnedAmount += t.getAmount();
                            progress = (int) Math.round((earnedAmount * 100.0) / offer.getAmount());
                        }
                    } else {
                        if (t.getStatus() == 3) {
                            if (unfinishedTaskTitle == null) {
                                // The _DURATION_ placeholder in the string resource is replaced by
                                // the task's duration.
                                unfinishedTaskTitle = context.getString(R.string.use_app_duration).replace("_DURATION_",t.getDuration()+"");
                            }
                        } else {
                            if (unfinishedTaskTitle == null) {
                                unfinishedTaskTitle = t.getName();
                            }

                        }
                    }


                }
            }

            // Stores the computed progress on this Offer; the bar below reads it back from there.
            offer.setProgress(progress);
        }



        // showing progress
        String amount = (earnedAmount == 0) ?
                context.getString(R.string.rs) + offer.getAmount() + " " + context.getString(R.string.pending)
                : context.getString(R.string.rs) + earnedAmount + " " + "/" + " " +
                context.getString(R.string.rs) + availableAmount + " " +
                context.getString(R.string.earned);

        // With nothing earned, the line reads the currency string, the offer amount and the
        // pending text. Otherwise it shows earned over available: 20 earned out of tasks summing
        // to 30 gives currency 20 / currency 30 followed by the earned text.
        holder.amount.setText(amount);

        // Only exactly 100 hides the bar, which needs the completed tasks to add up to the offer
        // amount.
        if (offer.getProgress() != 100) {
            holder.progress.setVisibility(View.VISIBLE);
            holder.progress.setProgress(offer.getProgress());

        } else {
            holder.progress.setVisibility(View.GONE);
            holder.progress.setProgress(offer.getProgress());

        }

        // unfinishedTaskTitle is null when every task is finished or the scan was skipped, and
        // TextView shows null as empty text.
        holder.task.setText(unfinishedTaskTitle);
        // Category is hidden in progress rows and the pending path turns it back on, which matters
        // for recycled rows.
        holder.category.setVisibility(View.GONE);
    }


    public void bindViewHolder(OfferViewHolder holder, Cursor cursor) {

        Offer offer = new Offer(cursor);
        holder.title.setText(offer.getTitle());

        // thumbnail image
        Glide.with(context).load(offer.getThumbnail())
                .centerCrop()
                .placeholder(R.drawable.ic_default_offer)
                .crossFade()
                .into(holder.thumbnail);

        // ribbon
        if (offer.isAffiliate()) {
            holder.ribbon.setVisibility(View.VISIBLE);
        } else {
            holder.ribbon.setVisibility(View.GONE);
        }
        // Only a pending offer under bonus type 5 sets a multiplier.
        holder.amountMultiplier.setText("");

        // Status 0 takes the pending layout; every other status, including unknown ones, takes the
        // progress layout.
        if (offer.getStatus() == 0) {
            bindPendingStatus(holder, offer);
        } else {
            bindProgress(holder, offer);

        }
    }


    public OfferViewHolder createOfferViewHolder(ViewGroup parent, int viewType) {

        // viewType is not consulted, so every row is offer_list_row. It is inflated unattached so
        // that RecyclerView can add it.
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_list_row, parent, false);
        return new OfferViewHolder(v1);


    }
}
