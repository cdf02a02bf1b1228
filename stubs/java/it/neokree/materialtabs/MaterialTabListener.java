package it.neokree.materialtabs;

// Stand-in for the MaterialTabs library (not served by any registry): the listener a tab reports taps to.
public interface MaterialTabListener {
    void onTabSelected(MaterialTab tab);
    void onTabReselected(MaterialTab tab);
    void onTabUnselected(MaterialTab tab);
}
