/*
 * Registers the PushNotification module with React Native. getModule builds a
 * PushNotificationModule only when asked for "PushNotification" and returns null for any other
 * name. buildReactModuleInfoMap describes that same module under the same key.
 */
package com.brinotix.async.bridge;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;

import java.util.Collections;
import java.util.Map;

import t.BaseBridgePackage;
import t.ModuleInfoProvider;
import t.ReactModuleInfoProviderImpl;

public final class PushNotificationPackage extends BaseBridgePackage {
    @Override
    public NativeModule getModule(String name, ReactApplicationContext ctx) {
        if (name.equals("PushNotification")) {
            return new PushNotificationModule(ctx);
        }
        // Null tells the caller this package does not supply the requested module.
        return null;
    }

    @Override
    public ModuleInfoProvider getReactModuleInfoProvider() {
        return new ReactModuleInfoProviderImpl(14);
    }

    public static Map getReactModuleInfo() {
        return PushNotificationPackage.buildReactModuleInfoMap();
    }

    private static final Map buildReactModuleInfoMap() {
        // This is a single-entry map whose key and module name match the string that getModule
        // accepts.
        return Collections.singletonMap("PushNotification", new ReactModuleInfo("PushNotification", PushNotificationModule.class.getName(), false, false, false, true));
    }

}
