package calvera.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import calvera.app.activity.LoginActivity;

/**
 * Starts the app here as Android would, from LoginActivity inside MyApplication, with Robolectric as the
 * host and the API address from the setting calvera.api.url, and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * This has no assertions: it is a runnable entry point whose output is the printed screen
     * text.
     */
    @Test
    public void start() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth-first over visible views only, so a hidden group hides its whole
     * subtree. An empty text view prints its hint in brackets.
     */
    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
