/*
 * Registers BatterySettingsModule with React Native as a TurboModule package. getModule builds the
 * module only for its NAME and returns null for any other name. getReactModuleInfoProvider
 * describes that single module as a TurboModule that is not eagerly initialized, has no constants
 * and cannot override an existing module. View managers come from ViewManagerRegistry.
 */
package com.qualevo

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager
import com.ralmero.powermg.j.k.m.n.pt.BatterySettingsModule
import registry.ViewManagerRegistry

class BatterySettingsPackage : TurboReactPackage() {

    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        if (name == BatterySettingsModule.NAME) {
            return BatterySettingsModule(reactContext)
        }
        return null
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
            // The ReactModuleInfo arguments are positional, so the inline labels show which flag
            // each boolean sets; swapping them would change how the module is loaded.
            moduleInfos[BatterySettingsModule.NAME] = ReactModuleInfo(
                BatterySettingsModule.NAME,
                BatterySettingsModule::class.java.name,
                false, // canOverrideExistingModule
                false, // needsEagerInit
                false, // hasConstants
                false, // isCxxModule
                true   // isTurboModule
            )
            moduleInfos
        }
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        // All view managers are delegated to ViewManagerRegistry.createViewManagers.
        return ViewManagerRegistry.createViewManagers()
    }
}
