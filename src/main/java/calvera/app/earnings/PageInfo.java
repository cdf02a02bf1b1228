/*
 * Holds one navigation drawer row: an int icon, a second int icon for the selected state, and a
 * title, each written and read through plain accessors with no checks.
 */
package calvera.app.earnings;

/**
 * A row of the navigation drawer.
 */
public class PageInfo {
    private int icon;
    private int selectedIcon;
    private String title;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getSelectedIcon() {
        return selectedIcon;
    }

    public void setSelectedIcon(int selectedIcon) {
        this.selectedIcon = selectedIcon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
