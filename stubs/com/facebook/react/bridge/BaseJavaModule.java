// Stand-in for React Native (the registry does not serve react-android): the base of Java modules.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {
    public Map<String, Object> getConstants() {
        return null;
    }

    // Declared here as in React Native, so a module that is also a TurboModule inherits one of each.
    @Override
    public void initialize() {
    }

    @Override
    public void invalidate() {
    }
}
