/*
 * Passes the hardware model string from Build.MODEL to JavaScript through a promise-resolving
 * bridge method, with no trimming or fallback, so the value reaches JavaScript exactly as the
 * platform reports it.
 */
package com.daldera

import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.cyvanor.datahelper.NativeDeviceModelModuleSpec

@ReactModule(name = DeviceModelModule.NAME)
class DeviceModelModule(private val reactContext: ReactApplicationContext) :
  NativeDeviceModelModuleSpec(reactContext) {
    companion object {
        const val NAME = "RNDeviceModelModule"
    }

    @ReactMethod
    override fun getDeviceModel(promise: Promise) {
        val model = Build.MODEL
        promise.resolve(model)
    }

    override fun getName(): String {
        return NAME
    }
}
