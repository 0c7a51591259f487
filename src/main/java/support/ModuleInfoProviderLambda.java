/*
 * Picks a bridge package's module info map by the numeric id fixed at construction. The lookup
 * runs on every getReactModuleInfos call, so an unknown id fails there and not when the object is
 * built.
 */
package support;

import com.facebook.react.module.model.ReactModuleInfo;

import java.util.Map;

/** The module info providers of the bridge packages, selected by id. */
public final class ModuleInfoProviderLambda implements ModuleInfoProvider {
    private final int id;

    public ModuleInfoProviderLambda(int id) {
        this.id = id;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, ReactModuleInfo> getReactModuleInfos() {
        switch (id) {
            case 10:
                return com.ixtafen.geo.bridge.GeoDataPackage.getModuleInfoMap();
            default:
                throw new IllegalArgumentException("No module info provider " + id);
        }
    }
}
