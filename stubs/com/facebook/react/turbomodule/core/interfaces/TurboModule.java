// Stand-in for React Native (the registry does not serve react-android): a module of the new architecture.
package com.facebook.react.turbomodule.core.interfaces;

public interface TurboModule {
    default void initialize() {
    }

    default void invalidate() {
    }
}
