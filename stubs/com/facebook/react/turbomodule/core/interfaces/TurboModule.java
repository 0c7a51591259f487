// Stand-in for React Native (the registry does not serve react-android): a module of the new architecture. Its
// initialize and invalidate are NativeModule's, so a module that is both inherits one of each.
package com.facebook.react.turbomodule.core.interfaces;

import com.facebook.react.bridge.NativeModule;

public interface TurboModule extends NativeModule {
}
