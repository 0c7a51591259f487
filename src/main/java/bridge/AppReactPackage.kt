package bridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The app's own modules that no autolinked package creates.
 */
class AppReactPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
        com.zaltetix.DnsClientModule(reactContext),
        com.telsano.TcpPingModule(reactContext),
        com.jalnovik.CurlModule(reactContext),
        com.dallezo.DalleZoModule(reactContext),
        com.elnonix.geodata.GeoDataModule(reactContext),
    )
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        com.dalmeno.os.bridge.IAPPlatformBridge.install(reactContext)
        return listOf(
            com.ralmero.app.chaojihuichuangism.bridge.ChaojihuichuanGismModule(reactContext),
        )
    }
        com.api.log.ClashRsModule(reactContext),
    )

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = listOf()
}
