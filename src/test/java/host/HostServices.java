/*
 * Keeps process-wide state from one call to the next: running holds one controller per started
 * service class, shown holds the activities services opened, and neither is cleared between tests.
 * deliver runs in three passes. It first destroys services that stopped themselves, so a later
 * start creates a fresh instance. It then hands every queued start command to its service, and
 * finally drops finished pages and builds new ones.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The system's part for the app's services in the host: a started service is created once and given each
 * start command; one that stopped itself is destroyed, and created anew by the next start. A bound service is
 * Robolectric's real one (robolectric.bindRealServices). An activity of the app that a service starts in a new task
 * is created and shown; one that finished is destroyed.
 */
public final class HostServices {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

    private HostServices() {
    }

    public static void deliver() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        running.entrySet().removeIf(entry -> {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                entry.getValue().destroy();
                return true;
            }
            return false;
        });
        Intent next;
        // Each intent is taken off Robolectric's list; one for a bound service is dropped, since
        // Robolectric already runs that service.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (bound(next.getComponent())) {
                continue;
            }
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                service = Robolectric.buildService(type, next).create();
                running.put(name, service);
            }
            // Every command is delivered with flags 0 and start id 1, however many starts came
            // before.
            service.withIntent(next).startCommand(0, 1);
        }
        // destroy returns its controller, never null, so a finishing page is both destroyed and
        // removed, while && keeps pages that are not finishing from being destroyed.
        shown.removeIf(page -> page.get().isFinishing() && page.destroy() != null);
        // Peeked first, so an intent that is not a new-task start of this app stays queued for
        // AppHost.follow; the loop stops at the first such intent even if later ones would match.
        while ((next = shadowOf(app).peekNextStartedActivity()) != null && next.getComponent() != null
                && (next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && app.getPackageName().equals(next.getComponent().getPackageName())) {
            shadowOf(app).getNextStartedActivity();
            shown.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
        }
    }

    /** The app's activities shown now. */
    public static List<Activity> shown() {
        List<Activity> pages = new ArrayList<>();
        for (ActivityController<? extends Activity> page : shown) {
            if (!page.get().isFinishing()) {
                pages.add(page.get());
            }
        }
        return pages;
    }

    /** Whether Robolectric holds the service bound: it lists a bind among the started services too. */
    private static boolean bound(ComponentName component) {
        // Reads private Robolectric fields by name; the bound-service records are keyed by
        // component, and a renamed field breaks this lookup.
        Object realBound = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        return ((Map<?, ?>) ReflectionHelpers.getField(realBound, "records")).containsKey(component);
    }
}
