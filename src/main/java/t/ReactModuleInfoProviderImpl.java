/*
 * Maps a kind number fixed at construction to a package's module-info map; only kind 14 is known.
 */
package t;

import com.brinotix.async.bridge.PushNotificationPackage;
import com.facebook.react.module.model.ReactModuleInfo;

import java.util.Map;

/** The module infos of a bridge package, chosen by kind: 14 is PushNotificationPackage's. */
public final class ReactModuleInfoProviderImpl implements ModuleInfoProvider {
    private final int kind;

    public ReactModuleInfoProviderImpl(int kind) {
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, ReactModuleInfo> getReactModuleInfos() {
        switch (kind) {
            case 14:
                return PushNotificationPackage.getReactModuleInfo();
            default:
                // Other kinds are accepted by the constructor and fail only here, when the map is
                // requested.
                throw new IllegalArgumentException("Unknown module info provider " + kind);
        }
    }
}
