// Stand-in for React Native (the registry does not serve react-android): a JS module native code calls.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
