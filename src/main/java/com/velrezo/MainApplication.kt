/*
 * Android application entry point that sets up a React Native host with the new architecture and
 * Hermes on, adding one app package to the autolinked list. On creation it keeps itself in a
 * companion field, runs app initialization, and ends the process unless the context's class simple
 * name matches this class. Only after that check does it install a custom OkHttp factory, load
 * native libraries and load the new-architecture entry point.
 */
package com.velrezo

import android.app.Application
import android.content.Context
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.newrelic.agent.android.instrumentation.Instrumented
import bridge.AppReactPackage
import startup.AppInitializer
import network.AppOkHttpClientFactory
import kotlin.system.exitProcess

@Instrumented
class MainApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> {
            // Autolinked packages come first, and the app's own package is appended after them.
            val packages = PackageList(this).packages
            packages.add(AppReactPackage())
            return packages
        }

        override fun getJSMainModuleName(): String {
            return "src/main"
        }

        override fun getUseDeveloperSupport(): Boolean {
            return false
        }

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
    }


    /**
     * Checks that the application context is this class, compared by simple name
     */
    private val isMainProcess: Boolean
        private get() {
            return MainApplication::class.java.simpleName == applicationContext.javaClass.simpleName
        }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override val reactHost: ReactHost
        get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

    override fun onCreate() {
        super.onCreate()
        instance = this
        AppInitializer.init(applicationContext)
        // AppInitializer runs before this check, so it also runs in processes that are then
        // exited.
        if (!isMainProcess) {
            exitProcess(0)
        }
        // The factory is set before SoLoader and React start up, so OkHttp clients React Native
        // builds afterwards come from it.
        OkHttpClientProvider.setOkHttpClientFactory(AppOkHttpClientFactory())
        SoLoader.init(this, OpenSourceMergedSoMapping)
        DefaultNewArchitectureEntryPoint.load()
    }

    companion object {
        private lateinit var instance: MainApplication
    }
}
