/*
 * Provides the NRUnMaskComponentView component. It builds the stock React view group and tags it
 * nr-unmask under the PrivacyTags.newrelic_privacy key.
 */
package com.cytalix.kit;

import com.facebook.react.views.view.ReactViewManager;

import com.facebook.react.views.view.ReactViewGroup;
import t.PrivacyTags;
import com.facebook.react.uimanager.ThemedReactContext;

public class SessionReplayReactNativeUnMaskViewManager extends ReactViewManager {

  @Override
  public ReactViewGroup createViewInstance(ThemedReactContext reactContext) {
    ReactViewGroup view = super.createViewInstance(reactContext);
    view.setTag(PrivacyTags.newrelic_privacy, "nr-unmask");
    return view;
  }

  @Override
  public String getName() {
    return "NRUnMaskComponentView";
  }
}
