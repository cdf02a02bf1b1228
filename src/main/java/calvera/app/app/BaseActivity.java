package calvera.app.app;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's drawer activity.
 */
public class BaseActivity extends AppCompatActivity {
}
