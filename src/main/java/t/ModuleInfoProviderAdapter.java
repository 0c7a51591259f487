/*
 * Picks a module-info map by the numeric id given at construction. Only id 8 is recognized, and it
 * returns the device model package's infos.
 */
package t;

import com.cyvanor.datahelper.bridge.DeviceModelPackage;
import com.facebook.react.module.model.ReactModuleInfo;

import java.util.Map;

/** A package's module-info provider, chosen by the id its package passes. */
public final class ModuleInfoProviderAdapter implements ModuleInfoProvider {
    private final int id;

    public ModuleInfoProviderAdapter(int id) {
        this.id = id;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, ReactModuleInfo> getReactModuleInfos() {
        switch (id) {
            case 8:
                return DeviceModelPackage.getModuleInfos();
            default:
                // Any other id fails only when the infos are requested, not at construction.
                throw new IllegalArgumentException("Unknown provider " + id);
        }
    }
}
