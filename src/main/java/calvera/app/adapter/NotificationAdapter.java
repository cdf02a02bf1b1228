/*
 * Displays saved notifications from a cursor. CursorRecyclerAdapter moves the cursor to each
 * position and then calls the cursor bind method below, which turns the current row into a
 * NotificationEntry.
 */
package calvera.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import calvera.app.R;
import calvera.app.database.data.NotificationEntry;

/**
 * Rows of saved notifications: the text and the time it was saved.
 */
public class NotificationAdapter extends CursorRecyclerAdapter<NotificationAdapter.NotificationViewHolder> {

    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        protected TextView notification, time;

        public NotificationViewHolder(View v) {
            super(v);
            notification = (TextView) v.findViewById(R.id.notification_text);
            time = (TextView) v.findViewById(R.id.notification_time);
        }
    }

    public NotificationAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent, without attaching, keeps the row's layout parameters.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_row, parent, false);
        return new NotificationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, Cursor cursor) {
        // Called only after moveToPosition succeeded, so the entry reads the row for this
        // position.
        NotificationEntry entry = new NotificationEntry(cursor);
        holder.notification.setText(entry.getNotification());
        // The saved time is shown exactly as stored, with no formatting applied.
        holder.time.setText(entry.getCreatedAt());
    }
}
