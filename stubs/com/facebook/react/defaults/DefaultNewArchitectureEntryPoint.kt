// Stand-in for React Native (the registry does not serve react-android): loads the new architecture's native parts, of which
// there are none on the JVM; it keeps the flags it was given.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    var loaded: Boolean = false
        private set

    @JvmStatic
    @JvmOverloads
    fun load(turboModulesEnabled: Boolean = true, fabricEnabled: Boolean = true, bridgelessEnabled: Boolean = true) {
        loaded = turboModulesEnabled || fabricEnabled || bridgelessEnabled
    }
}
