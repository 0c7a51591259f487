// Stand-in for React Native (the registry does not serve react-android): a module that JS calls.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    default void initialize() {
    }

    default void invalidate() {
    }

    default boolean canOverrideExistingModule() {
        return false;
    }
}
