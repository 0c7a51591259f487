// Stand-in for React Native (the registry does not serve react-android): a JS function handed to native code (a
// native callback in React Native), here whatever the host gives it.
package com.facebook.react.bridge;

public class CxxCallbackImpl implements Callback {
    private final Callback target;

    public CxxCallbackImpl(Callback target) {
        this.target = target;
    }

    @Override
    public void invoke(Object... args) {
        // React Native's version forwards to native code instead.
        target.invoke(args);
    }
}
