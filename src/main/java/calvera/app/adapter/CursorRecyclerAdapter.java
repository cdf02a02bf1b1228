package calvera.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * Recycler adapter over a cursor. Each row's holder is bound with the cursor moved to its position.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context context;
    protected Cursor cursor;

    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The one shared cursor is moved for each row. A position it cannot reach leaves the
        // holder unbound.
        if (cursor.moveToPosition(position))
            onBindViewHolder(holder, cursor);
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as no rows, so nothing is bound.
        return (cursor == null) ? 0 : cursor.getCount();
    }

    /**
     * The old cursor is not closed; its owner (a loader) closes it.
     */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        // Rebinds the whole list, also when the new cursor is null.
        notifyDataSetChanged();
    }
}
