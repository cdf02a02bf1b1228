/*
 * Tests the static pages shown in MainActivity. open selects a navigation position and waits for
 * text in the txt_faqs view, and cached reads a raw entry by key from AppContentProvider's rawdata
 * table. The tests check that FAQs, About and Terms are fetched, shown as text and cached as HTML,
 * that an unreachable server with nothing cached gives a toast, that a failed terms fetch reaches
 * an error listener, and that contact support builds an email intent.
 */
package calvera.app;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import calvera.app.activity.MainActivity;
import calvera.app.activity.TermsAndConditionsActivity;
import calvera.app.api.ApiUrls;
import calvera.app.api2.ApiClient;
import calvera.app.database.AppContentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PagesTest extends AppTest {
    /**
     * Each test that calls open assigns this first.
     */
    private MainActivity activity;

    private String open(int position) throws Exception {
        activity.onItemSelected(null, position);
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = (TextView) activity.findViewById(R.id.txt_faqs);
        // Both the FAQ and About pages show their text in txt_faqs, so non-empty text means the
        // page has loaded.
        waitFor(() -> text.getText().length() > 0);
        return text.getText().toString();
    }

    private String cached(String key) {
        try (Cursor cursor = context.getContentResolver().query(AppContentProvider.rawdataUri, new String[]{"data"}, "key = ?", new String[]{key}, null)) {
            // Returns null when no row has this key.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void faqsAboutAndTermsAreFetchedCachedAndShown() throws Exception {
        signIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(open(4).startsWith("How do I earn?"));
        // The cache keeps the HTML as received while the view shows it as plain text, so the two
        // prefixes differ.
        assertTrue(cached("faqs").startsWith("<h3>How do I earn?</h3>"));
        assertTrue(open(5).startsWith("We pay you talk time"));
        assertTrue(cached("about_us").startsWith("<p>We pay you talk time"));

        shadowOf(activity).clickMenuItem(R.id.action_tc);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, intent).setup().get();
        TextView text = (TextView) terms.findViewById(R.id.txt_tc);
        waitFor(() -> text.getText().toString().startsWith("1. One account per mobile number"));
        assertTrue(cached("tnc").startsWith("<p>1. One account"));
    }

    @Test
    public void offlineWithNothingCachedShowsAToast() throws Exception {
        signIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView level = (TextView) activity.findViewById(R.id.txtLevelName);
        // Waiting for the level name lets the startup requests finish against the working server
        // before the base URL is changed.
        waitFor(() -> level.getText().length() > 0);
        // Connections to port 1 on the loopback address are refused, so every later request fails.
        ApiUrls.setBaseUrl("http://127.0.0.1:1/");
        // Clearing earlier toasts means the count below only sees the page's error.
        ShadowToast.reset();
        activity.onItemSelected(null, 4);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("No internet connection. Please try again.", ShadowToast.getTextOfLatestToast());
        // The failed fetch leaves no faqs entry in the cache.
        assertEquals(null, cached("faqs"));
    }

    @Test
    public void offlineTermsWithNoListenerSetDoNotCrash() throws Exception {
        ApiUrls.setBaseUrl("http://127.0.0.1:1/");
        ApiClient apiClient = new ApiClient(context);
        String[] failed = new String[1];
        // Only an error listener is set; the test checks that the failure reports the terms URL
        // without throwing.
        apiClient.setErrorListener((url, error) -> failed[0] = url);
        apiClient.fetchTermsAndConditions("t");
        waitFor(() -> failed[0] != null);
        assertEquals(ApiUrls.termsConditionsUrl, failed[0]);
    }

    @Test
    public void contactSupportOpensAnEmail() throws Exception {
        String mobile = signIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onItemSelected(null, 6);
        // The started activity is a chooser, and the email intent is carried in its EXTRA_INTENT
        // extra.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("Calvera support", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // signIn returns the mobile number, which must appear in the email body.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Mobile: " + mobile));
    }
}
