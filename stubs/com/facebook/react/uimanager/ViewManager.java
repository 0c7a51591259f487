// Stand-in for React Native (the registry does not serve react-android): creates a native view for JS.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;

import java.util.Map;

public abstract class ViewManager<T extends View, C> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /** The generated delegate that sets props and runs commands, for managers that have one. */
    protected ViewManagerDelegate<T> getDelegate() {
        return null;
    }

    /** One update from JS: each changed prop through the delegate, then the transaction's end. */
    public void updateProperties(T view, ReactStylesDiffMap props) {
        ViewManagerDelegate<T> delegate = getDelegate();
        // With no delegate this stub drops the props, whereas React Native then sets them through
        // the manager's @ReactProp setters.
        if (delegate != null) {
            for (Map.Entry<String, Object> prop : props.toMap().entrySet()) {
                delegate.setProperty(view, prop.getKey(), prop.getValue());
            }
        }
        onAfterUpdateTransaction(view);
    }

    protected void onAfterUpdateTransaction(T view) {
    }

    public void receiveCommand(T view, String commandId, ReadableArray args) {
        ViewManagerDelegate<T> delegate = getDelegate();
        if (delegate != null) {
            delegate.receiveCommand(view, commandId, args);
        }
    }

    public void onDropViewInstance(T view) {
    }

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }
}
