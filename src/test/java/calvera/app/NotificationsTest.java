/*
 * Tests the notifications list and store by writing entries straight to AppDatabase with fixed
 * timestamps. One test opens MainActivity at navigation position 2 to check newest-first order,
 * that opening marks entries read, and that clear-all empties both the list and the table. The
 * other test checks that only the newest fifty entries are kept.
 */
package calvera.app;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import calvera.app.activity.MainActivity;
import calvera.app.database.AppDatabase;
import calvera.app.database.data.NotificationEntry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTest {
    /**
     * Entries differ only in the minute of their timestamp, so the minute sets their order; minute
     * 2 gives "2024-01-01 10:02:00", which sorts after minute 1's "10:01:00" as a string.
     */
    private void save(String text, int minute) {
        NotificationEntry entry = new NotificationEntry();
        entry.setNotification(text);
        entry.setCreatedAt(String.format("2024-01-01 10:%02d:00", minute));
        AppDatabase.getInstance(context).insertNotification(entry);
    }

    @Test
    public void listsNewestFirstMarksReadAndClearsAll() throws Exception {
        signIn();
        save("older", 1);
        save("newer", 2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Position 2 selects the notifications page; idling the main looper lets the fragment
        // transaction run before the list is looked up.
        activity.onItemSelected(null, 2);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycleView);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("newer", ((TextView) list.getChildAt(0).findViewById(R.id.notification_text)).getText().toString());
        // Showing the list marks both entries read, so the unread count drops from 2 to 0.
        assertEquals(0, AppDatabase.getInstance(context).getUnreadNotificationCount());

        shadowOf(activity).clickMenuItem(R.id.action_clear_all);
        waitFor(() -> activity.findViewById(R.id.layout_no_notifications).getVisibility() == View.VISIBLE);
        // Once every row is cleared, getNotifications returns null rather than an empty array.
        assertEquals(null, AppDatabase.getInstance(context).getNotifications(null, null, null));
    }

    @Test
    public void keepsTheNewestFifty() {
        // This writes 53 entries with minutes 0 to 52; keeping fifty drops the three oldest, n0 to
        // n2, so the ascending list starts at n3.
        for (int i = 0; i < 53; i++)
            save("n" + i, i);
        NotificationEntry[] kept = AppDatabase.getInstance(context).getNotifications(null, null, "created_at asc");
        assertEquals(50, kept.length);
        assertEquals("n3", kept[0].getNotification());
    }
}
