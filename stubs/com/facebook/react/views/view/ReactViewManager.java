// Stand-in for React Native (the registry does not serve react-android): the view manager of JS <View>.
package com.facebook.react.views.view;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

public class ReactViewManager extends ViewManager<ReactViewGroup, Object> {
    @Override
    public String getName() {
        return "RCTView";
    }

    @Override
    public ReactViewGroup createViewInstance(ThemedReactContext context) {
        return new ReactViewGroup(context);
    }
}
