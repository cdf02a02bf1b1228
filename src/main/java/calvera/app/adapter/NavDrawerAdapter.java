/*
 * Binds a list of PageInfo entries to drawer rows of icon and title. selectedPosition decides, for
 * each row, both which icon variant is shown and the row view's selected state.
 */
package calvera.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import calvera.app.R;
import calvera.app.earnings.PageInfo;

import java.util.List;

/**
 * Drawer rows: icon and title, the selected row with its selected icon.
 */
public class NavDrawerAdapter extends RecyclerView.Adapter<NavDrawerAdapter.NavViewHolder> {

    private List<PageInfo> data;
    private LayoutInflater inflater;
    /**
     * Starts at row 0. setSelectedPosition does not notify the adapter, so rows redraw only after
     * the caller calls a notify method.
     */
    private int selectedPosition = 0;

    public static class NavViewHolder extends RecyclerView.ViewHolder {
        protected ImageView icon;
        protected TextView title;

        public NavViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.nav_icon);
            title = (TextView) v.findViewById(R.id.nav_title);
        }
    }

    public NavDrawerAdapter(Context context, List<PageInfo> data) {
        inflater = LayoutInflater.from(context);
        // The list is held by reference; changes to it show only after the adapter is notified.
        this.data = data;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public NavViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NavViewHolder(inflater.inflate(R.layout.nav_drawer_row, parent, false));
    }

    @Override
    public void onBindViewHolder(NavViewHolder holder, int position) {
        PageInfo item = data.get(position);
        boolean selected = (position == selectedPosition);
        holder.title.setText(item.getTitle());
        holder.icon.setImageResource(selected ? item.getSelectedIcon() : item.getIcon());
        // The selected state lets state-list drawables on the row reflect the choice.
        holder.itemView.setSelected(selected);
    }

    @Override
    public int getItemCount() {
        // The row count follows the list's size at each call.
        return data.size();
    }
}
