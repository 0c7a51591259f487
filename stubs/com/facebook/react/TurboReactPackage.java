// Stand-in for React Native (the registry does not serve react-android): the older name of BaseReactPackage.
package com.facebook.react;

public abstract class TurboReactPackage extends BaseReactPackage {
}
