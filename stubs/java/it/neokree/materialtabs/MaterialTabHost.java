/*
 * Lays tabs in an equal-width row, with the selected one fully opaque and the others at 0.6 alpha;
 * a tap reports reselected, or unselected then selected.
 */
package it.neokree.materialtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the MaterialTabs library (not served by any registry): a row of tabs that marks the selected one.
public class MaterialTabHost extends LinearLayout {
    private final List<MaterialTab> tabs = new ArrayList<>();
    private int selected = -1;

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public MaterialTab newTab() {
        return new MaterialTab(this);
    }

    public void addTab(MaterialTab tab) {
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        setSelectedNavigationItem(selected < 0 ? 0 : selected);
    }

    public void setSelectedNavigationItem(int position) {
        selected = position;
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).view.setSelected(i == position);
            tabs.get(i).view.setAlpha(i == position ? 1f : 0.6f);
        }
    }

    void onTabClick(MaterialTab tab) {
        int position = tab.getPosition();
        if (position == selected) {
            if (tab.listener != null) tab.listener.onTabReselected(tab);
            return;
        }
        MaterialTab previous = selected >= 0 && selected < tabs.size() ? tabs.get(selected) : null;
        setSelectedNavigationItem(position);
        if (previous != null && previous.listener != null) previous.listener.onTabUnselected(previous);
        if (tab.listener != null) tab.listener.onTabSelected(tab);
    }
}
