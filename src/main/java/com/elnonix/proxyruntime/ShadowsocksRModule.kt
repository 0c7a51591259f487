/*
 * Exposes VPN control for ShadowsocksR server profiles to React Native JavaScript and reports
 * connection status back as events. JavaScript first calls prepare to obtain VPN consent. start
 * then turns the profile into a JSON config, sends a CONNECT intent to ShadowsocksRVpnService, and
 * polls the service state on a background thread until it connects, stops with an error, or about
 * five seconds pass. Each promise is settled through the main-looper handler. A change to the
 * state key in a private preferences file, or a host resume, leads to a state comparison and
 * possibly an onStatusChange event. Traffic figures come from a lazily created TrafficMonitor,
 * either on request or from a self-reposting main-thread runnable; helpers also read Private DNS
 * settings and a connectivity JSON file.
 */
package com.elnonix.proxyruntime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.elnonix.proxyruntime.bg.ShadowsocksRVpnService

import java.io.File

import org.json.JSONObject

import traffic.TrafficMonitor

import model.ConnectionState
import model.ServerProfile
import model.TunConfig
import model.VpnError
import model.VpnStatus

/**
 * ShadowsocksR 模块（ShadowsocksR 协议）
 * 
 * 功能：提供 VPN 控制能力，通过 React Native Bridge 与 JavaScript 层通信
 * 
 * 事件通知：通过 SharedPreferences 监听状态变化，同步到 JavaScript 层
 */
@ReactModule(name = ShadowsocksRModule.NAME)
@Instrumented
class ShadowsocksRModule(context: ReactApplicationContext) :
  NativeShadowsocksRSpec(context),
  ActivityEventListener,
  LifecycleEventListener,
  SharedPreferences.OnSharedPreferenceChangeListener {

  // 流量监控管理器
  private var trafficMonitor: TrafficMonitor? = null
  
  // 流量监控定时器
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Holds the current periodic runnable so that stopTrafficMonitorInternal can remove its pending
   * post from mainHandler.
   */
  private var trafficUpdateRunnable: Runnable? = null
  /**
   * Each run reads this flag first, so a run that races with a stop call does not post itself
   * again.
   */
  private var isTrafficMonitoringEnabled = false

  // 跟踪上一个状态，用于检测状态变化
  private var lastState: String? = null
  
  // 使用 SharedPreferences 来订阅状态变化
  private var sharedPrefs: SharedPreferences? = null
  
  // 当前服务器主机（用于回传到 VpnStatus）
  @Volatile
  private var currentServerHost: String? = null
  /**
   * Holds the one consent request waiting for the system dialog; while it is non-null, prepare
   * resolves any further caller with false until onActivityResult clears it.
   */
  private var preparePromise: Promise? = null
  
  // 保存最后一次使用的 TUN 配置（用于 update 方法）
  @Volatile
  private var lastTunConfig: TunConfig? = null

  /**
   * Registration with the context lets this module receive the dialog result from prepare and the
   * host pause, resume and destroy callbacks.
   */
  init {
    context.addActivityEventListener(this)
    context.addLifecycleEventListener(this)
    
    // 直接使用 SharedPreferences 来订阅状态变化
    sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // This registration is removed in onHostDestroy and made again in onHostResume.
    sharedPrefs?.registerOnSharedPreferenceChangeListener(this)
  }

  override fun getName(): String = NAME

  companion object {
    const val NAME = "ShadowsocksR"
    /**
     * Tags the consent dialog request so that onActivityResult can ignore results meant for other
     * requests.
     */
    private const val REQUEST_CODE_PREPARE_VPN = 4243
    
    // SharedPreferences 键名
    private const val PREFS_NAME = "rn_shadowsocksr_new"
    /**
     * Only a change to KEY_STATE triggers an event; KEY_ERROR is cleared before each start and
     * read when a start ends in Stopped.
     */
    private const val KEY_STATE = "state"
    private const val KEY_ERROR = "error"
    
    // 事件名称
    private const val EVENT_STATUS_CHANGE = "onStatusChange"
    private const val EVENT_TRAFFIC_UPDATE = "onTrafficUpdate"
  }

  /**
   * 构建服务配置 JSON
   */
  private fun buildConfigJson(ssConfig: ServerProfile, tunConfig: TunConfig?): JSONObject {
    // Optional profile fields are left out rather than written as null, and the profile sits in
    // its own nested "profile" object beside the top-level tunnel settings.
    val config = JSONObject()
    
    // 必需字段：profile
    val profile = JSONObject().apply {
      put("host", ssConfig.host)
      put("remotePort", ssConfig.remotePort)
      put("password", ssConfig.password)
      put("method", ssConfig.method)
      put("userId", ssConfig.userId)
      put("userPass", ssConfig.userPass)
      // 协议相关字段
      ssConfig.protocol?.let { put("protocol", it) }
      ssConfig.protocolParam?.let { put("protocolParam", it) }
      ssConfig.obfs?.let { put("obfs", it) }
      ssConfig.obfsParam?.let { put("obfsParam", it) }
    }
    
    config.put("profile", profile)
    // Each default applies per field, both when tunConfig is null and when only that field of it
    // is null.
    config.put("mtu", tunConfig?.mtu ?: 1500)
    config.put("remoteDnsAddress", tunConfig?.remoteDnsAddress ?: "8.8.8.8")
    
    // 路由配置
    ssConfig.routing?.let { routing ->
      config.put("routing", routing.toJson())
    }
    
    // ACL 路径
    ssConfig.aclSource?.path?.let { aclPath ->
      config.put("aclPath", aclPath)
    }
    
    // URL 测试配置
    ssConfig.urlTest?.let { urlTest ->
      val urlTestJson = JSONObject()
      urlTest.url?.let { urlTestJson.put("url", it) }
      urlTest.intervalSec?.let { urlTestJson.put("intervalSec", it) }
      urlTest.timeoutSec?.let { urlTestJson.put("timeoutSec", it) }
      urlTest.expectedStatus?.let { urlTestJson.put("expectedStatus", it) }
      urlTest.reportPath?.let { urlTestJson.put("reportPath", it) }
      // An urlTest whose fields are all null still adds "urlTest" as an empty object.
      config.put("urlTest", urlTestJson)
    }
    
    return config
  }
  
  /**
   * 获取 Private DNS 状态
   */
  private fun buildPrivateDnsStatus(): WritableMap {
    // Always sets "supported" and "mode"; "active" and "serverName" are added only on API 28 and
    // above.
    val result = Arguments.createMap()
    
    // Android 版本 < 28 不支持
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      result.putBoolean("supported", false)
      result.putString("mode", "unsupported")
      return result
    }
    
    result.putBoolean("supported", true)
    
    // The mode stays "unknown" only if reading the setting throws. A null or blank setting becomes
    // "opportunistic".
    var mode = "unknown"
    var specifierRaw: String? = null
    try {
      // 读取 Settings.Global 中的 private_dns_mode
      val modeRaw = Settings.Global.getString(
        reactApplicationContext.contentResolver,
        "private_dns_mode"
      )
      // Example: an unset private_dns_mode gives mode "opportunistic", while a stored "hostname"
      // is passed through unchanged.
      mode = modeRaw?.takeIf { it.isNotBlank() } ?: "opportunistic"
      
      // 尝试获取指定服务器名称
      specifierRaw = Settings.Global.getString(
        reactApplicationContext.contentResolver,
        "private_dns_specifier"
      )
    } catch (e: Throwable) {
      // 读取失败时保留已读取的值，模式默认为 unknown
    }
    result.putString("mode", mode)
    
    // 获取 active 状态
    val cm = reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = cm.activeNetwork
    val linkProperties = activeNetwork?.let { cm.getLinkProperties(it) }
    
    // This is true only when there is an active network whose link properties report Private DNS
    // as active; no network or no link properties gives false.
    result.putBoolean("active", linkProperties?.isPrivateDnsActive == true)
    
    // 服务器名称
    val serverName = linkProperties?.privateDnsServerName?.takeIf { it.isNotBlank() }
      ?: if (specifierRaw.isNullOrBlank()) null else specifierRaw
    
    // The server name from the live link properties wins, and the stored specifier is the
    // fallback. When both are blank the key is left out.
    if (!serverName.isNullOrBlank()) {
      result.putString("serverName", serverName)
    }
    
    return result
  }

  /**
   * 检查当前状态，有变化时发送事件
   */
  private fun checkAndEmitState() {
    // The first call after construction emits, because lastState starts null. Later calls emit
    // only when the service's state string differs from the one last emitted.
    val currentState = ShadowsocksRVpnService.getState(reactApplicationContext)
    
    // 检测状态变化
    if (currentState != lastState) {
      lastState = currentState
      emitStateChange(currentState)
    }
  }

  /**
   * 发送状态变化事件
   */
  private fun emitStateChange(state: String) {
    // 将字符串状态转换为 ConnectionState 枚举
    val connectionState = when (state) {
      "Stopped" -> ConnectionState.DISCONNECTED
      "Idle" -> ConnectionState.DISCONNECTED
      "Connecting" -> ConnectionState.CONNECTING
      "Connected" -> ConnectionState.CONNECTED
      "Stopping" -> ConnectionState.DISCONNECTING
      else -> ConnectionState.DISCONNECTED
    }
    
    // Unknown state strings are treated as disconnected. The status is built inside the posted
    // block, so it uses currentServerHost as it is when the main thread runs the block, and a
    // connected state with no host reports "unknown".
    mainHandler.post {
      try {
        // 使用 Kotlin 数据类构建 VpnStatus
        val status = when (connectionState) {
          ConnectionState.CONNECTED -> VpnStatus.connected(currentServerHost ?: "unknown")
          ConnectionState.CONNECTING -> VpnStatus.connecting(currentServerHost)
          ConnectionState.DISCONNECTING -> VpnStatus.disconnecting(currentServerHost)
          else -> VpnStatus.disconnected()
        }
        
        val eventData = Arguments.createMap()
        eventData.putString("state", status.state.wireName)
        status.error?.let { eventData.putString("error", it) }
        status.connectedAt?.let { eventData.putDouble("connectedAt", it.toDouble()) }
        status.serverHost?.let { eventData.putString("serverHost", it) }
        
        reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(EVENT_STATUS_CHANGE, eventData)
        
        LogInstrumentation.d("ShadowsocksR", "状态变化事件已发送：${status.state.wireName}")
      } catch (e: Exception) {
        LogInstrumentation.e("ShadowsocksR", "发送状态变化事件失败：${e.message}")
      }
    }
  }

  /**
   * 发送流量更新事件
   */
  private fun emitTrafficUpdate() {
    try {
      // Missing totals or speed, or a null monitor, produce zeros, so the event always carries all
      // four keys.
      val totals = trafficMonitor?.getTotals()
      val speed = trafficMonitor?.getSpeed()
      
      val map = Arguments.createMap()
      // 缺失的值使用 0
      map.putDouble("tx", totals?.tx ?: 0.0)
      map.putDouble("rx", totals?.rx ?: 0.0)
      map.putDouble("txSpeed", speed?.tx ?: 0.0)
      map.putDouble("rxSpeed", speed?.rx ?: 0.0)
      
      val jsModule = reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      
      jsModule.emit(EVENT_TRAFFIC_UPDATE, map)
    } catch (e: Exception) {
      LogInstrumentation.e("ShadowsocksR", "发送流量更新事件失败：${e.message}")
    }
  }

  /**
   * 确保流量监控管理器已初始化
   */
  private fun ensureTrafficMonitor() {
    // The monitor is created once and kept; stopping the periodic loop does not discard it, so
    // later reads come from the same instance.
    if (trafficMonitor == null) {
      trafficMonitor = TrafficMonitor()
    }
  }

  /**
   * 停止流量监控（内部使用）
   */
  private fun stopTrafficMonitorInternal() {
    // Calling this when no loop is running only resets the flag and the field.
    isTrafficMonitoringEnabled = false
    trafficUpdateRunnable?.let {
      mainHandler.removeCallbacks(it)
    }
    trafficUpdateRunnable = null
  }

  /**
   * Returns null when the file is absent, unreadable, blank or not valid JSON, so callers see
   * every one of these cases the same way.
   */
  private fun readConnectivityStatus(): JSONObject? {
    val dir = File(reactApplicationContext.noBackupFilesDir, "shadowsocksr")
    val file = File(dir, "sslocal-connectivity.json")
    if (!file.exists()) {
      return null
    }
    val content = runCatching { file.readText() }.getOrNull()
    if (content.isNullOrBlank()) {
      return null
    }
    return runCatching { JSONObject(content) }.getOrNull()
  }

  @ReactMethod
  override fun getConnectivityStatus(promise: Promise) {
    // Only known keys are copied, numbers travel as doubles, and absent keys are omitted. Example:
    // a file holding {"state":"ok","latency_ms":42} resolves to state "ok" and latency_ms 42.0,
    // with no url key.
    try {
      val status = readConnectivityStatus()
      if (status == null) {
        promise.resolve(null)
        return
      }
      val map = Arguments.createMap()
      map.putString("state", status.optString("state", "unknown"))
      val url = status.optString("url", "")
      if (url.isNotEmpty()) {
        map.putString("url", url)
      }
      if (status.has("status_code")) {
        map.putDouble("status_code", status.optDouble("status_code"))
      }
      if (status.has("latency_ms")) {
        map.putDouble("latency_ms", status.optDouble("latency_ms"))
      }
      if (status.has("last_checked_at")) {
        map.putDouble("last_checked_at", status.optDouble("last_checked_at"))
      }
      if (status.has("last_error")) {
        val lastError = status.optString("last_error", "")
        if (lastError.isNotEmpty()) {
          map.putString("last_error", lastError)
        }
      }
      if (status.has("consecutive_failures")) {
        map.putDouble("consecutive_failures", status.optDouble("consecutive_failures"))
      }
      promise.resolve(map)
    } catch (e: Exception) {
      LogInstrumentation.e("ShadowsocksR", "获取连通性状态失败：${e.message}")
      // Errors resolve with null, the same value as a missing file, rather than rejecting.
      promise.resolve(null)
    }
  }

  /**
   * 获取流量统计（主动调用）
   */
  @ReactMethod
  override fun getTrafficStats(promise: Promise) {
    try {
      // A call before any monitoring creates the monitor here, so the first reading comes from a
      // fresh instance.
      ensureTrafficMonitor()
      val totals = trafficMonitor?.getTotals()
      val speed = trafficMonitor?.getSpeed()
      
      val map = Arguments.createMap()
      // 确保所有值都有效
      map.putDouble("tx", totals?.tx ?: 0.0)
      map.putDouble("rx", totals?.rx ?: 0.0)
      map.putDouble("txSpeed", speed?.tx ?: 0.0)
      map.putDouble("rxSpeed", speed?.rx ?: 0.0)
      
      promise.resolve(map)
    } catch (e: Exception) {
      LogInstrumentation.e("ShadowsocksR", "获取流量统计失败：${e.message}")
      // 失败时返回零值，而不是 reject
      val map = Arguments.createMap()
      map.putDouble("tx", 0.0)
      map.putDouble("rx", 0.0)
      map.putDouble("txSpeed", 0.0)
      map.putDouble("rxSpeed", 0.0)
      promise.resolve(map)
    }
  }

  /**
   * 启动流量监控
   */
  @ReactMethod
  override fun startTrafficMonitor(interval: Double, promise: Promise) {
    try {
      // Any earlier loop is cancelled first, so a second start replaces the first loop instead of
      // running beside it.
      stopTrafficMonitorInternal()
      ensureTrafficMonitor()
      
      // The value is truncated and clamped. Example: 200 becomes 500 ms and 1000.7 becomes 1000
      // ms.
      val intervalMs = interval.toLong().coerceAtLeast(500L)
      isTrafficMonitoringEnabled = true
      
      trafficUpdateRunnable = object : Runnable {
        override fun run() {
          if (!isTrafficMonitoringEnabled) {
            return
          }
          emitTrafficUpdate()
          mainHandler.postDelayed(this, intervalMs)
        }
      }
      
      // The first event fires one interval after the start, not at once; each run then posts
      // itself again with the same delay.
      mainHandler.postDelayed(trafficUpdateRunnable!!, intervalMs)
      LogInstrumentation.d("ShadowsocksR", "流量监控已启动，间隔: ${intervalMs}ms")
      promise.resolve(true)
    } catch (e: Exception) {
      LogInstrumentation.e("ShadowsocksR", "启动流量监控失败：${e.message}")
      promise.resolve(false)
    }
  }

  @ReactMethod
  override fun stopTrafficMonitor(promise: Promise) {
    stopTrafficMonitorInternal()
    promise.resolve(true)
  }

  @ReactMethod
  override fun getPrivateDnsStatus(promise: Promise) {
    try {
      // If anything throws, the method falls back to supported false with mode "unknown", so the
      // promise never rejects.
      val result = buildPrivateDnsStatus()
      promise.resolve(result)
    } catch (_: Throwable) {
      val result = Arguments.createMap()
      result.putBoolean("supported", false)
      result.putString("mode", "unknown")
      promise.resolve(result)
    }
  }

  @ReactMethod
  override fun openPrivateDnsSettings(promise: Promise) {
    // Private DNS settings exist only from API 28, so older versions resolve false without
    // starting any activity.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      promise.resolve(false)
      return
    }
    
    try {
      val pm = reactApplicationContext.packageManager
      // The dedicated settings screen is used when some activity resolves it, and the general
      // settings screen is the fallback. NEW_TASK is needed because the start comes from the
      // application context, not an activity.
      val intent = Intent("android.settings.PRIVATE_DNS_SETTINGS")
      
      if (intent.resolveActivity(pm) != null) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactApplicationContext.startActivity(intent)
        promise.resolve(true)
        return
      }
      
      val fallback = Intent(Settings.ACTION_SETTINGS)
      fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(fallback)
      promise.resolve(true)
    } catch (_: Throwable) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  override fun addListener(eventName: String?) {
    // 事件系统不需要手动实现
  }

  @ReactMethod
  override fun removeListeners(count: Double) {
    // 事件系统不需要手动实现
  }

  /**
   * VPN 授权准备（检查 + 可选弹窗）
   * 
   * 返回结果：
   * - true: VPN 已经授权（无需弹窗）
   * - false: 用户拒绝授权
   * 
   * 异常处理：
   * - 没有 activity context 时，直接返回 false（无法弹窗）
   * - 用户拒绝时，返回 false
   * 
   * 注意：start() 方法不会自动触发 VPN 授权弹窗
   * 必须先调用此方法检查授权状态，然后根据结果决定是否调用 start()
   */
  @ReactMethod
  override fun prepare(promise: Promise) {
    // VpnService.prepare returns null when this app already holds VPN consent; otherwise it
    // returns the intent for the system consent dialog.
    val intent = VpnService.prepare(reactApplicationContext)
    if (intent == null) {
      // VPN 已授权，无需弹窗
      promise.resolve(true)
      return
    }
    
    // 需要授权，检查是否有 activity context
    val activity = currentActivity
    if (activity == null) {
      // 没有 activity context，无法弹窗
      promise.resolve(false)
      return
    }
    
    // 保存 promise，等待 Activity 返回结果
    if (preparePromise != null) {
      // 已有请求在处理中，直接返回 false
      promise.resolve(false)
      return
    }
    
    // The promise is settled later by onActivityResult, not here.
    preparePromise = promise
    LogInstrumentation.i("ShadowsocksR", "请求 VPN 授权弹窗")
    activity.startActivityForResult(intent, REQUEST_CODE_PREPARE_VPN)
  }

  @ReactMethod
  override fun start(ssConfig: ReadableMap, tunConfig: ReadableMap?, promise: Promise) {
    try {
      // Parsing and validation errors surface as VpnError and reject with their own code; other
      // exceptions fall to the generic handler below.
      val serverProfile = ServerProfile.fromReadableMap(ssConfig)
      val tunConfigObj = TunConfig.fromReadableMap(tunConfig)
      
      // 验证配置
      try {
        serverProfile.validate()
      } catch (e: VpnError) {
        rejectWithVpnError(promise, e)
        return
      }
      
      // 检查 VPN 权限
      if (VpnService.prepare(reactApplicationContext) != null) {
        rejectWithVpnError(promise, VpnError.notPrepared())
        return
      }
      
      // 检查当前状态
      val currentState = ShadowsocksRVpnService.getState(reactApplicationContext)
      // Only Connecting is refused. A Connected or Stopping service still receives a new CONNECT,
      // and the TUN config is saved for a later update.
      if (currentState == "Connecting") {
        rejectWithVpnError(promise, VpnError.alreadyConnecting())
        return
      }
      
      // 保存 TUN 配置
      lastTunConfig = tunConfigObj
      
      // 启动 Service
      startServiceWithConfig(serverProfile, tunConfigObj, promise)
    } catch (e: VpnError) {
      rejectWithVpnError(promise, e)
    } catch (e: Exception) {
      LogInstrumentation.e("ShadowsocksR", "start 失败：${e.message}", e)
      rejectWithVpnError(promise, VpnError.fromMessage(e.message))
    }
  }

  /**
   * 内部方法：启动 VPN 服务
   */
  private fun startServiceWithConfig(
    serverProfile: ServerProfile,
    tunConfig: TunConfig?,
    promise: Promise,
  ) {
    // 保存服务器主机
    currentServerHost = serverProfile.host
    
    // 构建配置 JSON
    val configJson = buildConfigJson(serverProfile, tunConfig)
    
    // 启动 Service
    val serviceIntent = Intent(
      reactApplicationContext,
      ShadowsocksRVpnService::class.java,
    )
    // The service receives the whole configuration as one serialized JSON string extra.
    serviceIntent.action = "com.elnonix.proxyruntime.action.CONNECT"
    serviceIntent.putExtra("configJson", configJson.toString())
    // A previous start's error code must not end this start's wait.
    reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_ERROR, "").commit()
    
    // From Android O, a service started while the app may be in the background must be started
    // with startForegroundService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      reactApplicationContext.startForegroundService(serviceIntent)
    } else {
      reactApplicationContext.startService(serviceIntent)
    }
    
    LogInstrumentation.i("ShadowsocksR", "已发送启动服务指令")
    
    // 等待启动结果（通过轮询状态）
    waitForStartResult(promise, serverProfile.host)
  }

  /**
   * 等待启动结果
   */
  private fun waitForStartResult(promise: Promise, serverHost: String) {
    // Polls on a new thread every 100 ms for up to 50 checks, about five seconds. The promise is
    // settled exactly once, on the main looper.
    val prefs = reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    Thread {
      try {
        var connectedStatus: VpnStatus? = null
        var attempts = 0
        // The state still holds the previous Stopped until the service moves on: only a Stopped after
        // Connecting, or one with this start's error code, ends the wait.
        var connectingSeen = false
        val maxAttempts = 50 // 5秒超时（每100ms检查一次）
        
        while (attempts < maxAttempts) {
          val state = ShadowsocksRVpnService.getState(reactApplicationContext)
          
          // Reaching Connected ends the loop at once; the resolve happens after the loop.
          if (state == "Connected") {
            connectedStatus = VpnStatus.connected(serverHost)
            break
          } else if (state == "Connecting") {
            connectingSeen = true
          } else if (state == "Stopped" && (connectingSeen || !prefs.getString(KEY_ERROR, null).isNullOrEmpty())) {
            // 检查最后一次错误
            val lastError = prefs.getString(KEY_ERROR, null)
            
            // Known error codes map to typed errors, and any other value is passed on as the
            // message. Example: "tun_fd_send_failed" rejects as a tun subsystem failure, and a
            // null value gives the default start-failure message.
            mainHandler.post {
              when (lastError) {
                "invalid_config" -> rejectWithVpnError(promise, VpnError.invalidConfig("unknown", "配置验证失败"))
                "sslocal_start_failed" -> rejectWithVpnError(promise, VpnError.fromSubsystem("sslocal"))
                "tun_fd_send_failed" -> rejectWithVpnError(promise, VpnError.fromSubsystem("tun"))
                "protect_worker_timeout" -> rejectWithVpnError(promise, VpnError.fromMessage("ProtectWorker 启动超时"))
                "establish_failed" -> rejectWithVpnError(promise, VpnError.fromReason("VPN TUN 建立失败"))
                else -> rejectWithVpnError(promise, VpnError.fromMessage(lastError ?: "启动失败"))
              }
            }
            // Returning here skips the timeout block below, so the promise is not settled a second
            // time.
            return@Thread
          }
          
          Thread.sleep(100)
          attempts++
        }
        
        // 已连接则返回状态，否则超时
        mainHandler.post {
          val status = connectedStatus
          if (status != null) {
            resolveWithVpnStatus(promise, status)
          } else {
            rejectWithVpnError(promise, VpnError.fromMessage("启动超时"))
          }
        }
      } catch (e: Exception) {
        mainHandler.post {
          rejectWithVpnError(promise, VpnError.fromMessage(e.message))
        }
      }
    }.start()
  }

  /**
   * Stop never rejects; the service gets DISCONNECT through plain startService, and the promise
   * resolves as disconnected on every path.
   */
  @ReactMethod
  override fun stop(promise: Promise) {
    try {
      // 发送停止服务指令
      val serviceIntent = Intent(
        reactApplicationContext,
        ShadowsocksRVpnService::class.java,
      )
      serviceIntent.action = "com.elnonix.proxyruntime.action.DISCONNECT"
      reactApplicationContext.startService(serviceIntent)
      
      // 等待停止完成
      Thread {
        try {
          var attempts = 0
          // Thirty checks at 100 ms give about three seconds before the timeout path, which still
          // resolves as disconnected.
          val maxAttempts = 30 // 3秒超时
          
          while (attempts < maxAttempts) {
            try {
              val state = ShadowsocksRVpnService.getState(reactApplicationContext)
              
              if (state == "Stopped" || state == "Idle") {
                mainHandler.post {
                  resolveWithVpnStatus(promise, VpnStatus.disconnected())
                }
                return@Thread
              }
              
              Thread.sleep(100)
              attempts++
            } catch (e: Exception) {
              // An exception during a check ends polling early and falls through to the same
              // disconnected resolve.
              break
            }
          }
          
          // 超时也返回 disconnected（停止操作不应该失败）
          mainHandler.post {
            resolveWithVpnStatus(promise, VpnStatus.disconnected())
          }
        } catch (e: Exception) {
          mainHandler.post {
            resolveWithVpnStatus(promise, VpnStatus.disconnected())
          }
        }
      }.start()
    } catch (e: Exception) {
      LogInstrumentation.e("ShadowsocksR", "stop 失败：${e.message}", e)
      // 停止操作不应该失败，返回 disconnected
      resolveWithVpnStatus(promise, VpnStatus.disconnected())
    }
  }

  @ReactMethod
  override fun status(promise: Promise) {
    try {
      // The state string is read once and mapped as in emitStateChange. The host comes from the
      // last start and is not cleared by stop.
      val state = ShadowsocksRVpnService.getState(reactApplicationContext)
      
      // 转换状态
      val connectionState = when (state) {
        "Stopped" -> ConnectionState.DISCONNECTED
        "Idle" -> ConnectionState.DISCONNECTED
        "Connecting" -> ConnectionState.CONNECTING
        "Connected" -> ConnectionState.CONNECTED
        "Stopping" -> ConnectionState.DISCONNECTING
        else -> ConnectionState.DISCONNECTED
      }
      
      val vpnStatus = when (connectionState) {
        ConnectionState.CONNECTED -> VpnStatus.connected(currentServerHost ?: "unknown")
        ConnectionState.CONNECTING -> VpnStatus.connecting(currentServerHost)
        ConnectionState.DISCONNECTING -> VpnStatus.disconnecting(currentServerHost)
        else -> VpnStatus.disconnected()
      }
      
      resolveWithVpnStatus(promise, vpnStatus)
    } catch (e: Exception) {
      resolveWithVpnStatus(promise, VpnStatus.disconnected())
    }
  }

  @ReactMethod
  override fun update(ssConfig: ReadableMap, promise: Promise) {
    try {
      // The checks match start, and update additionally requires Connected. It reuses
      // lastTunConfig, which is null if start never ran on this instance, so tunnel defaults then
      // apply.
      val serverProfile = ServerProfile.fromReadableMap(ssConfig)
      
      // 验证配置
      try {
        serverProfile.validate()
      } catch (e: VpnError) {
        rejectWithVpnError(promise, e)
        return
      }
      
      // 检查 VPN 权限
      if (VpnService.prepare(reactApplicationContext) != null) {
        rejectWithVpnError(promise, VpnError.notPrepared())
        return
      }
      
      // 检查当前状态
      val currentState = ShadowsocksRVpnService.getState(reactApplicationContext)
      if (currentState == "Connecting") {
        rejectWithVpnError(promise, VpnError.alreadyConnecting())
        return
      }
      if (currentState == "Stopping") {
        rejectWithVpnError(promise, VpnError.stopping())
        return
      }
      
      // 如果没有连接，返回错误（update 只用于更新已连接的配置）
      if (currentState != "Connected") {
        rejectWithVpnError(promise, VpnError.fromMessage("VPN 未连接，无法更新配置"))
        return
      }
      
      // 重新启动（使用新配置）
      val tunConfig = lastTunConfig // 使用之前保存的 TUN 配置
      
      // 停止当前连接
      val serviceIntent = Intent(
        reactApplicationContext,
        ShadowsocksRVpnService::class.java,
      )
      serviceIntent.action = "com.elnonix.proxyruntime.action.DISCONNECT"
      // The service is told to disconnect, then a background poll waits for Stopped or Idle before
      // reconnecting with the new profile.
      reactApplicationContext.startService(serviceIntent)
      
      // 等待停止完成后重新启动
      Thread {
        try {
          var stopAttempts = 0
          val maxStopAttempts = 30
          while (stopAttempts < maxStopAttempts) {
            val state = ShadowsocksRVpnService.getState(reactApplicationContext)
            if (state == "Stopped" || state == "Idle") {
              // 重新启动
              startServiceWithConfig(serverProfile, tunConfig, promise)
              return@Thread
            }
            Thread.sleep(100)
            stopAttempts++
          }
          
          // 停止超时
          mainHandler.post {
            rejectWithVpnError(promise, VpnError.fromMessage("停止超时"))
          }
        } catch (e: Exception) {
          mainHandler.post {
            rejectWithVpnError(promise, VpnError.fromMessage(e.message))
          }
        }
      }.start()
    } catch (e: VpnError) {
      rejectWithVpnError(promise, e)
    } catch (e: Exception) {
      LogInstrumentation.e("ShadowsocksR", "update 失败：${e.message}", e)
      rejectWithVpnError(promise, VpnError.fromMessage(e.message))
    }
  }

  /**
   * 拒绝 promise 并附带错误详情
   */
  private fun rejectWithVpnError(promise: Promise, error: VpnError) {
    // The error code and message are passed twice: as reject arguments and inside the user-info
    // map, with any details as a nested map.
    val map = Arguments.createMap()
    map.putString("code", error.code.wireName)
    map.putString("message", error.message)
    error.details?.let { details ->
      val detailsMap = Arguments.createMap()
      details.field?.let { detailsMap.putString("field", it) }
      details.reason?.let { detailsMap.putString("reason", it) }
      details.host?.let { detailsMap.putString("host", it) }
      details.errno?.let { errno ->
        // errno 可能是数字或字符串
        if (errno is Number) {
          // A numeric errno is sent as a double, and any other type as its string form.
          detailsMap.putDouble("errno", errno.toDouble())
        } else {
          detailsMap.putString("errno", errno.toString())
        }
      }
      details.port?.let { detailsMap.putInt("port", it) }
      details.component?.let { detailsMap.putString("component", it) }
      details.exitCode?.let { detailsMap.putInt("exitCode", it) }
      map.putMap("details", detailsMap)
    }
    promise.reject(error.code.wireName, error.message, map)
  }

  /**
   * 返回 VpnStatus 给 JS 层
   */
  private fun resolveWithVpnStatus(promise: Promise, status: VpnStatus) {
    // Uses the same keys as the status-change event, so JavaScript can read both with the same
    // code.
    val result = Arguments.createMap()
    result.putString("state", status.state.wireName)
    status.error?.let { result.putString("error", it) }
    status.connectedAt?.let { result.putDouble("connectedAt", it.toDouble()) }
    status.serverHost?.let { result.putString("serverHost", it) }
    promise.resolve(result)
  }


  /**
   * Results with other request codes, or with no pending promise, are ignored. The pending promise
   * is cleared before it resolves, which lets a new prepare go ahead.
   */
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQUEST_CODE_PREPARE_VPN) {
      return
    }
    val promise = preparePromise ?: return
    preparePromise = null
    // Only RESULT_OK counts as consent; a cancelled or dismissed dialog resolves false.
    val result = resultCode == Activity.RESULT_OK
    LogInstrumentation.i("ShadowsocksR", "VPN 授权结果：$result")
    promise.resolve(result)
  }

  override fun onNewIntent(intent: Intent) {
  }

  /**
   * This undoes the listener registration from init or onHostResume and stops the traffic loop, so
   * neither outlives the host.
   */
  override fun onHostDestroy() {
    // 取消订阅 SharedPreferences
    sharedPrefs?.unregisterOnSharedPreferenceChangeListener(this)
    // 清理资源
    stopTrafficMonitorInternal()
  }

  override fun onHostPause() {
  }

  override fun onHostResume() {
    // A host recreated after onHostDestroy gets its state changes again.
    sharedPrefs?.registerOnSharedPreferenceChangeListener(this)
    // 应用返回前台时，检查状态变化并发送通知
    checkAndEmitState()
  }

  /**
   * SharedPreferences 变化回调
   */
  override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    // Writes to other keys, including KEY_ERROR, do not trigger a check, and an unchanged state
    // emits nothing.
    if (key == KEY_STATE) {
      // 检测状态变化并发送通知
      checkAndEmitState()
    }
  }
}
