/*
 * Stand-in for the Android support library's FragmentActivity (not served by any registry here).
 * Only what the app calls: the custom non-configuration instance hook.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /** Feeds the platform's retain hook through the support library's custom hook. */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
