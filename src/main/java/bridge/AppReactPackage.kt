/*
 * Registers the app's React Native native modules and one view manager by hand. Before building
 * the module list, createNativeModules installs three platform bridges against the same context.
 * Each module gets the same ReactApplicationContext and is created in list order.
 * createViewManagers returns a single view manager.
 */
package bridge

import com.braritra.keepawake.KCKeepAwakeModule
import com.brivelio.DeviceNameModule
import com.example.channel.ChannelIdModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.fenrodor.NetworkInfoModule
import com.github.calsalor.RNExitApp.RNExitAppModule
import com.melrebex.sdk.bridge.VersionInfoModule
import com.melrevik.DeviceIdModule
import com.ralmero.app.clipboard.bridge.ClipboardPlatformBridge
import com.talnovo.ExitAppPlatformBridge
import com.ui.io.ExtraDimensionsModule
import com.ui.tags.bridge.RNToastModule

/**
 * The app's own modules that no autolinked package creates, and the platform bridges that native
 * code calls, installed with them.
 */
class AppReactPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // The bridges are installed on every call, before any module is built.
        ExitAppPlatformBridge.install(reactContext)
        ClipboardPlatformBridge.install(reactContext)
        com.dalmeno.os.bridge.IAPPlatformBridge.install(reactContext)
        // All modules are built eagerly here, so one constructor that throws fails the whole call.
        return listOf(
            DeviceNameModule(reactContext),
            DeviceIdModule(reactContext),
            NetworkInfoModule(reactContext),
            VersionInfoModule(reactContext),
            ChannelIdModule(reactContext),
            RNToastModule(reactContext),
            ExtraDimensionsModule(reactContext),
            KCKeepAwakeModule(reactContext),
            RNExitAppModule(reactContext),
            com.zaltetix.DnsClientModule(reactContext),
            com.telsano.TcpPingModule(reactContext),
            com.jalnovik.CurlModule(reactContext),
            com.dallezo.DalleZoModule(reactContext),
            com.elnonix.geodata.GeoDataModule(reactContext),
            com.ralmero.app.chaojihuichuangism.bridge.ChaojihuichuanGismModule(reactContext),
            com.api.log.ClashRsModule(reactContext),
            com.zenremex.ZenreMexModule(reactContext),
            com.elnonix.proxyruntime.ShadowsocksRModule(reactContext),
            com.google.firebase.crashlytics.bridge.CrashCollectorModule(reactContext),
            com.monitor.nestedscrollview.AppUpdaterModule(reactContext),
            com.cyvotia.ApkModule(reactContext),
            com.ralmero.app.proxyruntime.ProxyEngineModule(reactContext),
            com.user.domainreport.ClashProxyWebViewModule(reactContext),
            t.RNBootSplashModule(reactContext),
        )
    }

    /**
     * Returns a new manager instance on each call.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(com.api.cachechat.ClashBypassWebViewManager())
}
