/*
 * Bridges React Native calls to the Gism analytics SDK, with one promise-based method per SDK
 * action. init hands the application context and app identifiers to GismInitializer, and the other
 * methods build an event with GismEventBuilder or call GismSDK directly. Nearly every method wraps
 * its work in try/catch and turns a thrown exception into a promise rejection carrying an
 * operation-specific code, so a JavaScript caller sees either a null resolution or a coded error.
 * getOaid differs: it resolves with an empty string on failure, and isInitialized has no exception
 * handling at all.
 */
package com.ralmero.app.chaojihuichuangism.bridge

import android.app.Application
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.gism.sdk.GismEventBuilder
import com.gism.sdk.GismSDK
import com.elroro.chaojihuichuangism.NativeChaojihuichuanGismSpec
import app.vpn.EventParams
import app.vpn.GismInitializer

@ReactModule(name = ChaojihuichuanGismModule.NAME)
class ChaojihuichuanGismModule(private val reactContext: ReactApplicationContext) :
  NativeChaojihuichuanGismSpec(reactContext) {
  override fun getName(): String = NAME

  @ReactMethod
  override fun init(appID: String, appName: String, appChannel: String, promise: Promise) {
    try {
      GismInitializer.init(
        reactContext.applicationContext as Application,
        appID, appName, appChannel
      )

      promise.resolve(null)
    } catch (e: Exception) {
      // Launch, exit and init use their own codes, while all event methods share GISM_EVENT_ERROR.
      promise.reject("GISM_INIT_ERROR", e.message, e)
    }
  }

  @ReactMethod
  override fun onLaunchApp(promise: Promise) {
    try {
      GismSDK.onLaunchApp()
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("GISM_LAUNCH_ERROR", e.message, e)
    }
  }

  @ReactMethod
  override fun onExitApp(promise: Promise) {
    try {
      GismSDK.onExitApp()
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("GISM_EXIT_ERROR", e.message, e)
    }
  }

  @ReactMethod
  override fun onRegisterEvent(
    isRegisterSuccess: Boolean,
    registerType: String,
    promise: Promise
  ) {
    try {
      GismSDK.onEvent(
        GismEventBuilder.onRegisterEvent()
          .isRegisterSuccess(isRegisterSuccess)
          .registerType(registerType)
          .build()
      )
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("GISM_EVENT_ERROR", e.message, e)
    }
  }

  @ReactMethod
  override fun onPayEvent(
    isPaySuccess: Boolean,
    amount: Double,
    contentType: String?,
    contentName: String?,
    contentId: Double,
    contentNum: Double,
    payChannelName: String?,
    moneyType: String?,
    promise: Promise,
  ) {
    try {
      val payEvent =
        GismEventBuilder.onPayEvent()
          .isPaySuccess(isPaySuccess)
          .payAmount(EventParams.toAmount(amount))

      // Each optional string is set only when JavaScript passed a non-null value, so omitted
      // fields stay unset on the event.
      contentType?.let { payEvent.contentType(it) }
      contentName?.let { payEvent.contentName(it) }
      // Numeric fields cannot be null across the bridge, so EventParams.isValid decides whether
      // contentId and contentNum are sent at all.
      if (EventParams.isValid(contentId)) payEvent.contentID(EventParams.toContentId(contentId))
      if (EventParams.isValid(contentNum)) payEvent.contentNum(EventParams.toIntValue(contentNum))
      payChannelName?.let { payEvent.payChannelName(it) }
      moneyType?.let { payEvent.moneyType(it) }
      // The event is built and sent only after all optional fields are applied; an exception in
      // any setter rejects the promise with no event sent.
      GismSDK.onEvent(payEvent.build())
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("GISM_EVENT_ERROR", e.message, e)
    }
  }

  @ReactMethod
  override fun onRoleEvent(promise: Promise) {
    try {
      GismSDK.onEvent(GismEventBuilder.onRoleEVent().build())
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("GISM_EVENT_ERROR", e.message, e)
    }
  }

  @ReactMethod
  override fun onUpgradeEvent(level: Double, promise: Promise) {
    try {
      GismSDK.onEvent(
        GismEventBuilder.onUpgradeEvent()
          .level(EventParams.toIntValue(level))
          .build()
      )
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("GISM_EVENT_ERROR", e.message, e)
    }
  }

  @ReactMethod
  override fun onCustomEvent(
    action: String,
    params: String,
    promise: Promise
  ) {
    try {
      val eventBuilder = GismEventBuilder.onCustomEvent().action(action)
      // The params string is parsed by EventParams.parseParams into pairs, and each pair becomes
      // one key/value entry on the custom event.
      EventParams.parseParams(params).forEach {
        eventBuilder.putKeyValue(it.first, it.second)
      }
      GismSDK.onEvent(eventBuilder.build())
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("GISM_EVENT_ERROR", e.message, e)
    }
  }

  @ReactMethod
  override fun getOaid(promise: Promise) {
    try {
      // The promise is resolved later, from the SDK callback, with a null OAID mapped to an empty
      // string.
      GismSDK.getOaid { oaid -> promise.resolve(oaid ?: "") }
    } catch (e: Exception) {
      // A synchronous failure resolves with an empty string rather than rejecting, matching the
      // null-OAID result.
      promise.resolve("")
    }
  }

  @ReactMethod
  override fun setDebug(enabled: Boolean, promise: Promise) {
    try {
      // Only true triggers an SDK call; false resolves without calling the SDK.
      if (enabled) {
        GismSDK.debug()
      }
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("GISM_ERROR", e.message, e)
    }
  }

  @ReactMethod
  override fun isInitialized(promise: Promise) {
    // Unlike the other methods, this resolves directly with the initializer's answer and has no
    // catch.
    promise.resolve(GismInitializer.isInitialized())
  }

  companion object {
    const val NAME = "ChaojihuichuanGism"
  }
}
