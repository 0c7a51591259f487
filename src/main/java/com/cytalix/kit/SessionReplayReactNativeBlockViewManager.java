/*
 * Provides the NRBlockComponentView component. It builds the same view group as the stock React
 * view manager and adds the nr-block value under the PrivacyTags.newrelic_privacy tag key.
 */
package com.cytalix.kit;

import com.facebook.react.views.view.ReactViewManager;

import com.facebook.react.views.view.ReactViewGroup;
import t.PrivacyTags;
import com.facebook.react.uimanager.ThemedReactContext;

public class SessionReplayReactNativeBlockViewManager extends ReactViewManager {

  @Override
  public ReactViewGroup createViewInstance(ThemedReactContext reactContext) {
    ReactViewGroup view = super.createViewInstance(reactContext);
    view.setTag(PrivacyTags.newrelic_privacy, "nr-block");
    return view;
  }

  @Override
  public String getName() {
    return "NRBlockComponentView";
  }
}
