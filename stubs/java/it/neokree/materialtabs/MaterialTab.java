/*
 * One tab drawn as a centred TextView; a tap goes to the host, which decides which listener calls
 * to make.
 */
package it.neokree.materialtabs;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

// Stand-in for the MaterialTabs library (not served by any registry): one tab, a text label in a MaterialTabHost.
public class MaterialTab {
    private final MaterialTabHost host;
    final TextView view;
    MaterialTabListener listener;

    MaterialTab(MaterialTabHost tabHost) {
        host = tabHost;
        view = new TextView(host.getContext());
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onTabClick(MaterialTab.this);
            }
        });
    }

    public MaterialTab setText(CharSequence text) {
        view.setText(text);
        return this;
    }

    public MaterialTab setTabListener(MaterialTabListener tabListener) {
        listener = tabListener;
        return this;
    }

    public int getPosition() {
        return host.indexOfChild(view);
    }
}
