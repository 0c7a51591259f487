/*
 * Module provider that answers each module lookup by passing the name straight to
 * TurboModuleManager.createModule.
 */
package com.facebook.react.internal.turbomodule.core;

import com.facebook.react.bridge.NativeModule;

public final class TurboModuleProvider implements TurboModuleManager.ModuleProvider {
    @Override // com.facebook.react.internal.turbomodule.core.TurboModuleManager.ModuleProvider
    public final NativeModule getModule(String moduleName) {
        return TurboModuleManager.createModule(moduleName);
    }
}
