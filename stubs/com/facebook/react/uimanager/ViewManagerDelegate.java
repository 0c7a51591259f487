// Stand-in for React Native (the registry does not serve react-android): sets a view's props and runs its commands
// for its manager (codegen writes one per component).
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;

public interface ViewManagerDelegate<T extends View> {
    void setProperty(T view, String propName, Object value);

    void receiveCommand(T view, String commandName, ReadableArray args);
}
