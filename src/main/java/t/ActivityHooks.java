/*
 * Gives the host activity two static, stateless entry points, one on create and one on
 * configuration change, so they need no instance and any thread may call them.
 */
package t;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * Activity lifecycle hooks of the host app. This build registers none, so both calls return at once.
 */
public final class ActivityHooks {
    private ActivityHooks() {
    }

    public static void onActivityCreate(Activity activity) {
    }

    public static void onActivityConfigurationChanged(Activity activity, Configuration configuration) {
    }
}
