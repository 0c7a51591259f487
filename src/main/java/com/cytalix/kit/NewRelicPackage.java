package com.cytalix.kit;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The New Relic agent's module and its session replay privacy views. */
public class NewRelicPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new NewRelicModule(reactContext));
  }

  @Override
  public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
    return Arrays.asList(
        new SessionReplayReactNativeBlockViewManager(),
        new SessionReplayReactNativeMaskViewManager(),
        new SessionReplayReactNativeUnMaskViewManager());
  }
}
