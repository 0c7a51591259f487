// Stand-in for React Native (the registry does not serve react-android): the host of the new architecture: here it hands on to the
// instance manager that builds the modules.
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

public interface ReactHost {
    /**
     * React Native's ReactHost has no such method.
     */
    ReactInstanceManager getReactInstanceManager();

    default ReactContext getCurrentReactContext() {
        return getReactInstanceManager().getCurrentReactContext();
    }
}
