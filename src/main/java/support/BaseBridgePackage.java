/*
 * Narrows the return type of getReactModuleInfoProvider to ModuleInfoProvider, so every subclass
 * must supply one.
 */
package support;

import com.facebook.react.BaseReactPackage;

/** A package that creates its modules by name from its module infos. */
public abstract class BaseBridgePackage extends BaseReactPackage {
    @Override
    public abstract ModuleInfoProvider getReactModuleInfoProvider();
}
