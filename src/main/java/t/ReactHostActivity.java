/*
 * Binds the activity to the JS component registered as "main".
 */
package t;

import com.facebook.react.ReactActivity;

/**
 * The React activity of the app: JS renders its main component into it.
 */
public abstract class ReactHostActivity extends ReactActivity {
    @Override
    protected String getMainComponentName() {
        return "main";
    }
}
