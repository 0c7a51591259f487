package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * The system's part for the app's services in the host: a started service is created once and given each
 * start command; one that stopped itself is destroyed, and created anew by the next start.
 */
public final class HostServices {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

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
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                service = Robolectric.buildService(type, next).create();
                running.put(name, service);
            }
            service.withIntent(next).startCommand(0, 1);
        }
    }
}
