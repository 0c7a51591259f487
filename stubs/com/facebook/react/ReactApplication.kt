// Stand-in for React Native (the registry does not serve react-android): an Application that hosts React Native.
package com.facebook.react

interface ReactApplication {
    val reactNativeHost: ReactNativeHost

    val reactHost: ReactHost?
        get() = null
}
