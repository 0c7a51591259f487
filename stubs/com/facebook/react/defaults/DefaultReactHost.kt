// Stand-in for React Native (the registry does not serve react-android): makes the ReactHost over a ReactNativeHost's instance manager.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

object DefaultReactHost {
    private var reactHost: ReactHost? = null

    @JvmStatic
    fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost {
        val host = reactHost ?: ReactHost { reactNativeHost.reactInstanceManager }
        reactHost = host
        return host
    }
}
