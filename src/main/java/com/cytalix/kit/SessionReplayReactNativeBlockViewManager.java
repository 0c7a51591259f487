package com.cytalix.kit;

import com.facebook.react.views.view.ReactViewManager;

import t.ManagedView;
import t.PrivacyTags;
import t.ThemedContext;

public class SessionReplayReactNativeBlockViewManager extends ReactViewManager {

  @Override
  public ManagedView createViewInstance(ThemedContext reactContext) {
    ManagedView view = super.createViewInstance(reactContext);
    // Each view from this manager gets the "nr-block" privacy tag, under the same key the mask
    // managers use.
    view.setTag(PrivacyTags.newrelic_privacy, "nr-block");
    return view;
  }

  @Override
  public String getName() {
    // JavaScript refers to the component by this name.
    return "NRBlockComponentView";
  }
}
