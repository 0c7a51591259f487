/*
 * Bridges a React Native JavaScript layer to a background VPN service: JS calls prepare, start,
 * update, stop, status and the traffic and Private DNS helpers, and gets results through promises
 * or device events. A start turns the parsed config into a JSON intent extra, clears the stored
 * error, launches the service and polls its state on a worker thread until it reports Connected,
 * reports Stopped with an error, or times out. Start errors are read from one private
 * SharedPreferences file, and changes to that file's state key drive onStatusChange events through
 * the registered listener. Traffic figures come from a lazily created TrafficMonitor and are
 * pushed on a main-thread ticker that startTrafficMonitor arms and stopTrafficMonitorInternal
 * cancels. Start and update need prepare to have obtained VPN permission first.
 */
package com.example.ssr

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
import com.example.ssr.bg.ShadowsocksRVpnService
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
import java.io.File
import org.json.JSONObject
import monitor.TrafficMonitor
import model.ConnectionState
import model.ShadowsocksConfig
import model.TunConfig
import model.VpnException
import model.VpnStatus

/**
 * Registered under NAME; one instance listens for activity results (the VPN consent dialog), host
 * lifecycle events and preference changes, and init hooks up all three.
 */
@ReactModule(name = ShadowsocksRModule.NAME)
@Instrumented
class ShadowsocksRModule(context: ReactApplicationContext) :
  NativeShadowsocksRSpec(context),
  ActivityEventListener,
  LifecycleEventListener,
  android.content.SharedPreferences.OnSharedPreferenceChangeListener {

  companion object {
    const val NAME = "ShadowsocksR"
    /**
     * Tags the consent activity started by prepare, so onActivityResult can ignore results meant
     * for other requests.
     */
    private const val REQUEST_CODE_PREPARE_VPN = 4243

    // 事件名称
    private const val EVENT_STATUS_CHANGE = "onStatusChange"
    private const val EVENT_TRAFFIC_UPDATE = "onTrafficUpdate"

    // SharedPreferences 键名
    private const val PREFS_NAME = "rn_shadowsocksr_new"
    /**
     * Cleared before each start and read back by waitForStartResult once the service reports
     * Stopped.
     */
    private const val KEY_ERROR = "error"
    /**
     * onSharedPreferenceChanged reacts only to this key; it is also reused as the map key for the
     * state field sent to JS.
     */
    private const val KEY_STATE = "state"
  }

  /**
   * Holds the one pending prepare call; non-null means a consent dialog is open. It is cleared
   * before it is resolved, so it resolves only once.
   */
  private var preparePromise: Promise? = null

  // 流量监控
  private var trafficMonitor: TrafficMonitor? = null

  // 状态监听
  @Volatile
  private var currentServerHost: String? = null

  // 上一次的 TUN 配置（用于热切换）
  @Volatile
  private var lastTunConfig: TunConfig? = null

  /**
   * Last state string sent to JS. It is null until the first check, so the first checkAndEmitState
   * after creation always emits.
   */
  private var lastState: String? = null
  /**
   * Handler on the main looper. Worker threads post promise settlement here, and the traffic
   * ticker runs on it.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Kept so that onHostResume and onHostDestroy register and unregister the listener on the same
   * file.
   */
  private var sharedPrefs: android.content.SharedPreferences? = null

  // 事件轮询定时器
  private var isTrafficMonitoringEnabled = false
  /**
   * The single ticker runnable; it is kept so it can be removed from mainHandler when monitoring
   * stops.
   */
  private var trafficUpdateRunnable: Runnable? = null

  init {
    context.addActivityEventListener(this)
    context.addLifecycleEventListener(this)

    // 注册 SharedPreferences 监听器（监听 VPN 状态变化）
    sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // Registered at construction, so state changes are heard before the first host resume.
    sharedPrefs?.registerOnSharedPreferenceChangeListener(this)
  }

  /**
   * 构建配置 JSON（从 ShadowsocksConfig）
   */
  private fun buildConfigJson(config: ShadowsocksConfig, tunConfig: TunConfig?): JSONObject {
    // Produces {profile:{host, remotePort, password, method, optional protocol/obfs fields}, mtu,
    // optional aclPath}. Optional fields that are null are left out of the JSON rather than
    // written as null.
    val root = JSONObject()

    // profile 配置
    val profile = JSONObject()
    profile.put("host", config.host)
    profile.put("remotePort", config.remotePort.toInt())
    profile.put("password", config.password)
    profile.put("method", config.method)
    config.protocol?.let { profile.put("protocol", it) }
    config.protocolParam?.let { profile.put("protocolParam", it) }
    config.obfs?.let { profile.put("obfs", it) }
    config.obfsParam?.let { profile.put("obfsParam", it) }
    root.put("profile", profile)

    // TUN 配置
    val mtuValue = tunConfig?.mtu ?: 1500  // 从 TunConfig 获取 MTU，默认为 1500
    // When tunConfig is null, mtu falls back to 1500; for example, a start with no TUN map sends
    // mtu 1500.
    root.put("mtu", mtuValue.toInt())

    // ACL 配置
    config.acl?.path?.let { root.put("aclPath", it) }

    return root
  }

  /**
   * Below Android P it returns only supported=false and mode unsupported. Otherwise it reads the
   * mode and specifier from global settings and the active network's link properties.
   */
  private fun buildPrivateDnsStatus(): WritableMap {
    val out = Arguments.createMap()
    val sdk = Build.VERSION.SDK_INT
    if (sdk < Build.VERSION_CODES.P) {
      out.putBoolean("supported", false)
      out.putString("mode", "unsupported")
      return out
    }

    out.putBoolean("supported", true)

    var mode: String? = null
    var specifier: String? = null
    try {
      // A missing or blank mode setting is reported as opportunistic. If reading throws, mode
      // stays null and is reported as unknown below.
      mode = Settings.Global.getString(reactApplicationContext.contentResolver, "private_dns_mode")
        ?.takeUnless { it.isBlank() } ?: "opportunistic"
      specifier = Settings.Global.getString(reactApplicationContext.contentResolver, "private_dns_specifier")
    } catch (_: Throwable) {
      // 读取失败时保留默认值
    }
    out.putString("mode", mode ?: "unknown")

    val cm = reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val lp = cm.activeNetwork?.let { cm.getLinkProperties(it) }
    // active is true only when there is an active network whose link properties say Private DNS is
    // on; with no network it is false.
    out.putBoolean("active", lp?.isPrivateDnsActive == true)

    // The live server name from the link properties wins. The configured specifier is used only
    // when that name is missing or blank, and serverName is omitted when both are.
    var serverName: String? = null
    if (lp != null) {
      serverName = lp.privateDnsServerName?.takeUnless { it.isBlank() }
    }
    if (serverName == null && specifier != null && !specifier.isBlank()) {
      serverName = specifier
    }
    if (serverName != null && !serverName.isBlank()) {
      out.putString("serverName", serverName)
    }
    return out
  }

  /**
   * 检查状态并发送事件（如果状态有变化）
   */
  private fun checkAndEmitState() {
    // Emits only on a change, so repeated writes or resumes with the same state send one event;
    // for example, Connecting, Connecting, Connected sends two events.
    val currentState = ShadowsocksRVpnService.getState(reactApplicationContext)
    if (currentState != lastState) {
      lastState = currentState
      emitStateChange(currentState)
    }
  }

  /**
   * 发送状态变化事件给 JS
   */
  private fun emitStateChange(state: String) {
    // Idle and Stopped both count as disconnected, as does any unrecognised string.
    val connectionState = when (state) {
      "Connected" -> ConnectionState.CONNECTED
      "Connecting" -> ConnectionState.CONNECTING
      "Stopping" -> ConnectionState.DISCONNECTING
      "Stopped", "Idle" -> ConnectionState.DISCONNECTED
      else -> ConnectionState.DISCONNECTED
    }

    // The map is built and emitted on the main thread. A failure while emitting is logged and
    // dropped rather than rethrown.
    mainHandler.post {
      try {
        val status = when (connectionState) {
          // A connected status with no known host reports serverHost as unknown.
          ConnectionState.CONNECTED -> VpnStatus.connected(currentServerHost ?: "unknown")
          ConnectionState.CONNECTING -> VpnStatus.connecting(currentServerHost)
          ConnectionState.DISCONNECTING -> VpnStatus.disconnecting(currentServerHost)
          else -> VpnStatus.disconnected()
        }

        val params = Arguments.createMap()
        params.putString(KEY_STATE, status.state.value)
        status.error?.let { params.putString(KEY_ERROR, it) }
        status.connectedAt?.let { params.putDouble("connectedAt", it.toDouble()) }
        status.serverHost?.let { params.putString("serverHost", it) }

        reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(EVENT_STATUS_CHANGE, params)

        LogInstrumentation.d(NAME, "状态变化事件已发送：${status.state.value}")
      } catch (e: Exception) {
        LogInstrumentation.e(NAME, "发送状态变化事件失败：${e.message}")
      }
    }
  }

  /**
   * 发送流量更新事件给 JS
   */
  private fun emitTrafficUpdate() {
    // Called from the ticker on the main thread. Every field is sent as 0 while the monitor is
    // absent or returns null.
    try {
      val totals = trafficMonitor?.totals()
      val speed = trafficMonitor?.speed()

      val params = Arguments.createMap()
      params.putDouble("tx", totals?.tx?.toDouble() ?: 0.0)
      params.putDouble("rx", totals?.rx?.toDouble() ?: 0.0)
      params.putDouble("txSpeed", speed?.tx?.toDouble() ?: 0.0)
      params.putDouble("rxSpeed", speed?.rx?.toDouble() ?: 0.0)

      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_TRAFFIC_UPDATE, params)
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, "发送流量更新事件失败：${e.message}")
    }
  }

  /**
   * Creates the monitor once, over a stat file in the no-backup files directory; later calls reuse
   * it.
   */
  private fun ensureTrafficMonitor() {
    if (trafficMonitor == null) {
      val filesDir = reactApplicationContext.noBackupFilesDir
      trafficMonitor = TrafficMonitor(File(filesDir, "stat"))
    }
  }

  /**
   * 拒绝 Promise 并返回 VpnException（错误码 + 详情）
   */
  private fun rejectWithVpnError(promise: Promise, error: VpnException) {
    // The promise is rejected with the error code as its code and a user-info map holding code,
    // message and a details map built only from the fields that are set.
    val params = Arguments.createMap()
    params.putString("code", error.code.value)
    params.putString("message", error.message)
    error.details?.let { details ->
      val detailMap = Arguments.createMap()
      details.field?.let { detailMap.putString("field", it) }
      details.reason?.let { detailMap.putString("reason", it) }
      details.host?.let { detailMap.putString("host", it) }
      details.errno?.let {
        // errno may be numeric or not: a Number such as 111 is stored as the double 111.0, and
        // anything else as its string form.
        if (it is Number) {
          detailMap.putDouble("errno", it.toDouble())
        } else {
          detailMap.putString("errno", it.toString())
        }
      }
      details.port?.let { detailMap.putInt("port", it.toInt()) }
      details.component?.let { detailMap.putString("component", it) }
      details.exitCode?.let { detailMap.putInt("exitCode", it.toInt()) }
      params.putMap("details", detailMap)
    }
    promise.reject(error.code.value, error.message, params)
  }

  @ReactMethod
  override fun status(promise: Promise) {
    // Maps the state string the same way emitStateChange does. It never rejects: any exception
    // while reading the state resolves as disconnected.
    try {
      val state = ShadowsocksRVpnService.getState(reactApplicationContext)
      val connectionState = when (state) {
        "Connected" -> ConnectionState.CONNECTED
        "Connecting" -> ConnectionState.CONNECTING
        "Stopping" -> ConnectionState.DISCONNECTING
        "Stopped", "Idle" -> ConnectionState.DISCONNECTED
        else -> ConnectionState.DISCONNECTED
      }

      val status = when (connectionState) {
        ConnectionState.CONNECTED -> VpnStatus.connected(currentServerHost ?: "unknown")
        ConnectionState.CONNECTING -> VpnStatus.connecting(currentServerHost)
        ConnectionState.DISCONNECTING -> VpnStatus.disconnecting(currentServerHost)
        else -> VpnStatus.disconnected()
      }

      resolveWithVpnStatus(promise, status)
    } catch (e: Exception) {
      resolveWithVpnStatus(promise, VpnStatus.disconnected())
    }
  }

  /**
   * 将 VpnStatus 转换为 WritableMap 并 resolve
   */
  private fun resolveWithVpnStatus(promise: Promise, status: VpnStatus) {
    // Same map shape as the status event: state is always present, while error, connectedAt and
    // serverHost appear only when set.
    val params = Arguments.createMap()
    params.putString(KEY_STATE, status.state.value)
    status.error?.let { params.putString(KEY_ERROR, it) }
    status.connectedAt?.let { params.putDouble("connectedAt", it.toDouble()) }
    status.serverHost?.let { params.putString("serverHost", it) }
    promise.resolve(params)
  }

  // ==================== 服务控制辅助方法 ====================

  /**
   * 发送服务启动 Intent 并等待启动结果
   */
  private fun startServiceWithConfig(
    config: ShadowsocksConfig,
    tunConfig: TunConfig?,
    promise: Promise
  ) {
    // 保存当前服务器主机
    currentServerHost = config.host

    // 构建配置数据
    val configData = buildConfigJson(config, tunConfig)
    // The service receives the whole profile through the configJson extra of a CONNECT action.
    val intent = Intent(reactApplicationContext, ShadowsocksRVpnService::class.java).apply {
      action = "com.example.ssr.action.CONNECT"
      putExtra("configJson", configData.toString())
    }
    // A previous start's error code must not end this start's wait.
    reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_ERROR, "").commit()

    // From Android O onward, an app that may be in the background has to use
    // startForegroundService to start the service.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      reactApplicationContext.startForegroundService(intent)
    } else {
      reactApplicationContext.startService(intent)
    }

    LogInstrumentation.i(NAME, "已发送启动服务指令")

    // 等待状态变化，然后解析 Promise
    waitForStartResult(config.host, promise)
  }

  /**
   * 等待启动结果
   */
  private fun waitForStartResult(serverHost: String, promise: Promise) {
    // Polls on a new thread instead of the caller's. Each path (Connected, Stopped with a cause,
    // timeout, exception) posts exactly one resolve or reject to the main thread.
    Thread {
      try {
        var result: VpnStatus? = null
        val maxWaitTime = 5000L // 最多等待5秒
        val checkInterval = 100L // 每100ms检查一次
        // 5000 / 100 gives 50 polls, which is the five-second limit. The Connected case breaks
        // without sleeping.
        val maxAttempts = (maxWaitTime / checkInterval).toInt()
        // The state still holds the previous Stopped until the service takes this start: only a
        // Stopped after Connecting, or one with this start's error code, ends the wait.
        var connectingSeen = false

        for (attempt in 0 until maxAttempts) {
          val currentState = ShadowsocksRVpnService.getState(reactApplicationContext)

          when (currentState) {
            "Connected" -> {
              result = VpnStatus.connected(serverHost)
              break
            }
            "Stopped" -> {
              // 尝试从 SharedPreferences 获取错误信息
              val prefs = reactApplicationContext.getSharedPreferences(
                "rn_shadowsocksr_new",
                Context.MODE_PRIVATE
              )
              val error = prefs.getString("error", null)
              // Example: the previous run left the state at Stopped and start cleared error to
              // empty, so this Stopped is skipped. Once Connecting has been seen, or the service
              // has written a code such as establish_failed, a Stopped counts as this start's
              // failure.
              if (!connectingSeen && error.isNullOrEmpty()) {
                Thread.sleep(checkInterval)
                continue
              }
              mainHandler.post {
                // Known error codes map to specific VpnException kinds, and any other text becomes
                // the message. A null error falls back to a generic start-failed message, while an
                // empty one is passed to fromMessage as it is.
                when (error) {
                  "protect_worker_timeout" -> rejectWithVpnError(promise, VpnException.fromMessage("ProtectWorker 启动超时"))
                  "establish_failed" -> rejectWithVpnError(promise, VpnException.tunEstablishFailed("VPN TUN 建立失败"))
                  "invalid_config" -> rejectWithVpnError(promise, VpnException.withCode("unknown", "配置验证失败"))
                  "sslocal_start_failed" -> rejectWithVpnError(promise, VpnException.componentFailure("sslocal"))
                  "tun2proxy_start_failed" -> rejectWithVpnError(promise, VpnException.componentFailure("tun2proxy"))
                  "tun2proxy_error" -> rejectWithVpnError(promise, VpnException.componentFailure("tun2proxy"))
                  else -> rejectWithVpnError(promise, VpnException.fromMessage(error ?: "启动失败"))
                }
              }
              return@Thread
            }
            else -> {
              // 继续等待
              if (currentState == "Connecting") connectingSeen = true
              Thread.sleep(checkInterval)
            }
          }
        }

        // 超时检查
        mainHandler.post {
          // Only the Connected branch sets result, so arriving here without it means all 50 polls
          // passed with no final state.
          if (result != null) {
            resolveWithVpnStatus(promise, result)
          } else {
            rejectWithVpnError(promise, VpnException.fromMessage("启动超时"))
          }
        }
      } catch (e: Exception) {
        mainHandler.post {
          rejectWithVpnError(promise, VpnException.fromMessage(e.message))
        }
      }
    }.start()
  }

  override fun getName(): String = NAME

  // 接口要求的空实现
  @ReactMethod
  override fun addListener(eventName: String) {}
  /**
   * Hooks that the event-emitter contract requires. They do nothing, and events are emitted
   * whether or not JS has called them.
   */
  @ReactMethod
  override fun removeListeners(count: Double) {}
  /**
   * Required by ActivityEventListener; no action is needed here.
   */
  override fun onNewIntent(intent: Intent?) {}


  /**
   * The promise is never rejected: any throw while building the status resolves supported=false
   * with mode unknown.
   */
  @ReactMethod
  override fun getPrivateDnsStatus(promise: Promise) {
    // Wrap to ensure fail closed.
    try {
      promise.resolve(buildPrivateDnsStatus())
    } catch (e: Throwable) {
      val out = Arguments.createMap()
      out.putBoolean("supported", false)
      out.putString("mode", "unknown")
      promise.resolve(out)
    }
  }

  /**
   * Creates the monitor if needed, then resolves the same four fields the ticker sends. On any
   * exception it resolves all four as 0 instead of rejecting.
   */
  @ReactMethod
  override fun getTrafficStats(promise: Promise) {
    try {
      ensureTrafficMonitor()
      val totals = trafficMonitor?.totals()
      val speed = trafficMonitor?.speed()

      val params = Arguments.createMap()
      params.putDouble("tx", totals?.tx?.toDouble() ?: 0.0)
      params.putDouble("rx", totals?.rx?.toDouble() ?: 0.0)
      params.putDouble("txSpeed", speed?.tx?.toDouble() ?: 0.0)
      params.putDouble("rxSpeed", speed?.rx?.toDouble() ?: 0.0)

      promise.resolve(params)
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, "获取流量统计失败：${e.message}")
      val params = Arguments.createMap()
      params.putDouble("tx", 0.0)
      params.putDouble("rx", 0.0)
      params.putDouble("txSpeed", 0.0)
      params.putDouble("rxSpeed", 0.0)
      promise.resolve(params)
    }
  }

  /**
   * Results with another request code, or that arrive with no pending prepare, are ignored. The
   * promise resolves true only for RESULT_OK, so a dismissed dialog gives false.
   */
  override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQUEST_CODE_PREPARE_VPN) return

    val p = preparePromise ?: return
    preparePromise = null
    LogInstrumentation.i(NAME, "VPN 授权结果：${resultCode == Activity.RESULT_OK}")
    p.resolve(resultCode == Activity.RESULT_OK)
  }

  /**
   * checkAndEmitState then sends the current state to JS if it differs from the last one emitted.
   */
  override fun onHostResume() {
    // onHostDestroy drops the listener while this module lives on; take it again for the new host.
    sharedPrefs?.registerOnSharedPreferenceChangeListener(this)
    // 应用恢复时检查状态
    checkAndEmitState()
  }

  /**
   * Pausing keeps both the preference listener and the ticker running; only onHostDestroy stops
   * them.
   */
  override fun onHostPause() {}

  /**
   * Unregistering pairs with the registration in init and onHostResume. Stopping the ticker also drops any pending
   * runnable, so no traffic event is posted after the host is gone.
   */
  override fun onHostDestroy() {
    // 模块销毁时取消注册监听器
    sharedPrefs?.unregisterOnSharedPreferenceChangeListener(this)
    stopTrafficMonitorInternal()
  }

  /**
   * Only the state key triggers a check; writes to the error key, such as the clearing done before
   * each start, are ignored.
   */
  override fun onSharedPreferenceChanged(prefs: android.content.SharedPreferences?, key: String?) {
    // 监听状态变化，自动发送事件
    if (key == KEY_STATE) {
      checkAndEmitState()
    }
  }

  /**
   * Resolves false below Android P or if launching throws. Otherwise it opens the Private DNS
   * screen when some activity handles that action, or the general settings screen if none does,
   * and resolves true either way.
   */
  @ReactMethod
  override fun openPrivateDnsSettings(promise: Promise) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      promise.resolve(false)
      return
    }
    try {
      val pm = reactApplicationContext.packageManager
      val intent = Intent("android.settings.PRIVATE_DNS_SETTINGS")
      if (intent.resolveActivity(pm) != null) {
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactApplicationContext.startActivity(intent)
        promise.resolve(true)
        return
      }

      // Fallback: system settings.
      val fallback = Intent(Settings.ACTION_SETTINGS)
      fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(fallback)
      promise.resolve(true)
    } catch (e: Throwable) {
      promise.resolve(false)
    }
  }

  /**
   * Resolves true when permission is already held, because VpnService.prepare returns null. It
   * resolves false when there is no foreground activity or another request is pending. Otherwise
   * the answer arrives later through onActivityResult.
   */
  @ReactMethod
  override fun prepare(promise: Promise) {
    val intent = VpnService.prepare(reactApplicationContext)
    if (intent == null) {
      promise.resolve(true)
      return
    }

    val activity = currentActivity
    if (activity == null) {
      promise.resolve(false)
      return
    }

    if (preparePromise != null) {
      // A prepare request is already in-flight.
      promise.resolve(false)
      return
    }

    preparePromise = promise
    LogInstrumentation.i(NAME, "请求 VPN 授权弹窗")
    activity.startActivityForResult(intent, REQUEST_CODE_PREPARE_VPN)
  }

  /**
   * The checks run in order: parse, validate, permission, not already Connecting. Each failure
   * rejects before any service intent is sent.
   */
  @ReactMethod
  override fun start(ssConfig: ReadableMap, tunConfig: ReadableMap?, promise: Promise) {
    try {
      val config = ShadowsocksConfig.parse(ssConfig)
      val tun = TunConfig.parse(tunConfig)

      // 1. 验证配置
      try {
        config.validate()
      } catch (e: VpnException) {
        rejectWithVpnError(promise, e)
        return
      }

      // 2. 检查 VPN 权限
      if (VpnService.prepare(reactApplicationContext) != null) {
        rejectWithVpnError(promise, VpnException.notPrepared())
        return
      }

      // 3. 检查是否已在连接中
      val currentState = ShadowsocksRVpnService.getState(reactApplicationContext)
      // Only Connecting is refused here; Connected, Stopping and Idle or Stopped all go on to send
      // CONNECT.
      if (currentState == "Connecting") {
        rejectWithVpnError(promise, VpnException.alreadyConnecting())
        return
      }

      // 4. 保存配置供后续使用
      lastTunConfig = tun

      // 5. 启动服务
      startServiceWithConfig(config, tun, promise)
    } catch (e: VpnException) {
      // VpnException 已经包含详细信息
      rejectWithVpnError(promise, e)
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, "start 失败：${e.message}", e)
      // Any other exception becomes a generic VpnException built from its message.
      rejectWithVpnError(promise, VpnException.fromMessage(e.message))
    }
  }

  /**
   * Cancels any previous ticker first, so at most one runnable is posted at a time.
   */
  @ReactMethod
  override fun startTrafficMonitor(interval: Double, promise: Promise) {
    try {
      stopTrafficMonitorInternal()
      ensureTrafficMonitor()

      // The interval is truncated to whole milliseconds and raised to at least 500: 200.7 becomes
      // 500, and 1500.9 becomes 1500.
      val intervalLong = interval.toLong().coerceAtLeast(500L)
      isTrafficMonitoringEnabled = true

      // 创建定时任务
      trafficUpdateRunnable = object : Runnable {
        override fun run() {
          // The flag check lets a run that is already queued end itself after
          // stopTrafficMonitorInternal. Otherwise the runnable emits and then reschedules itself
          // with the same delay.
          if (!isTrafficMonitoringEnabled) return
          emitTrafficUpdate()
          mainHandler.postDelayed(this, intervalLong)
        }
      }

      // 延迟一个间隔后开始定时任务
      mainHandler.postDelayed(trafficUpdateRunnable!!, intervalLong)
      LogInstrumentation.d(NAME, "流量监控已启动，间隔: ${intervalLong}ms")
      promise.resolve(true)
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, "启动流量监控失败：${e.message}")
      promise.resolve(false)
    }
  }

  /**
   * 停止流量监控（内部使用）
   */
  private fun stopTrafficMonitorInternal() {
    // Works with no ticker running. Once the flag is cleared, any later run exits at its first
    // check, so nothing reschedules.
    isTrafficMonitoringEnabled = false
    trafficUpdateRunnable?.let { mainHandler.removeCallbacks(it) }
    trafficUpdateRunnable = null
  }

  /**
   * Sends DISCONNECT and always resolves as disconnected: whether or not Stopped or Idle appears
   * within 30 polls of 100 ms (3 s), and even if sending the intent throws.
   */
  @ReactMethod
  override fun stop(promise: Promise) {
    try {
      // 调用 VPN 服务的断开功能
      val stopIntent = Intent(reactApplicationContext, ShadowsocksRVpnService::class.java).apply {
        action = "com.example.ssr.action.DISCONNECT"
      }
      reactApplicationContext.startService(stopIntent)

      // 等待服务停止（最多等待3秒）
      Thread {
        try {
          val maxWaitTime = 3000L
          val checkInterval = 100L
          val maxAttempts = (maxWaitTime / checkInterval).toInt()

          for (attempt in 0 until maxAttempts) {
            val currentState = ShadowsocksRVpnService.getState(reactApplicationContext)
            if (currentState == "Stopped" ||
                currentState == "Idle") {
              break
            }
            Thread.sleep(checkInterval)
          }

          // 解析 Promise
          mainHandler.post {
            val status = VpnStatus.disconnected()
            resolveWithVpnStatus(promise, status)
          }
        } catch (e: Exception) {
          mainHandler.post {
            val status = VpnStatus.disconnected()
            resolveWithVpnStatus(promise, status)
          }
        }
      }.start()
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, "stop 失败：${e.message}", e)
      val status = VpnStatus.disconnected()
      resolveWithVpnStatus(promise, status)
    }
  }

  @ReactMethod
  override fun stopTrafficMonitor(promise: Promise) {
    stopTrafficMonitorInternal()
    promise.resolve(true)
  }

  /**
   * Only a Connected VPN can be updated. It is stopped with DISCONNECT and, once Stopped or Idle
   * is seen within 3 s, started again with the new profile. Stopping, Connecting and every other
   * state reject at once.
   */
  @ReactMethod
  override fun update(ssConfig: ReadableMap, promise: Promise) {
    try {
      val config = ShadowsocksConfig.parse(ssConfig)

      // 1. 验证配置
      try {
        config.validate()
      } catch (e: VpnException) {
        rejectWithVpnError(promise, e)
        return
      }

      // 2. 检查 VPN 权限
      if (VpnService.prepare(reactApplicationContext) != null) {
        rejectWithVpnError(promise, VpnException.notPrepared())
        return
      }

      // 3. 使用状态机验证
      val currentState = ShadowsocksRVpnService.getState(reactApplicationContext)
      when (currentState) {
        "Connected" -> {
          // 只有 Connected 状态才允许更新
          val tunConfig = lastTunConfig
          // lastTunConfig was copied just above, before stopping, so the restart reuses the TUN
          // settings of the previous start; update takes no TUN map of its own.
          val stopIntent = Intent(reactApplicationContext, ShadowsocksRVpnService::class.java).apply {
            action = "com.example.ssr.action.DISCONNECT"
          }
          reactApplicationContext.startService(stopIntent)

          // 等待服务停止后重新启动
          Thread {
            try {
              val maxWaitTime = 3000L
              val checkInterval = 100L
              val maxAttempts = (maxWaitTime / checkInterval).toInt()

              for (attempt in 0 until maxAttempts) {
                val state = ShadowsocksRVpnService.getState(reactApplicationContext)
                // startServiceWithConfig runs on this worker thread and starts its own wait
                // thread, which settles the promise; this thread then ends.
                if (state == "Stopped" || state == "Idle") {
                  // 服务已停止，以新配置启动
                  startServiceWithConfig(config, tunConfig, promise)
                  return@Thread
                }
                Thread.sleep(checkInterval)
              }

              // 停止超时
              mainHandler.post {
                // Reached when 30 polls see neither Stopped nor Idle; the new profile is then not
                // started.
                rejectWithVpnError(promise, VpnException.fromMessage("停止超时"))
              }
            } catch (e: Exception) {
              mainHandler.post {
                rejectWithVpnError(promise, VpnException.fromMessage(e.message))
              }
            }
          }.start()
        }
        "Stopping" -> {
          // Stopping 状态：拒绝操作
          rejectWithVpnError(promise, VpnException.stopInProgress())
        }
        "Connecting" -> {
          // Connecting 状态：拒绝操作
          rejectWithVpnError(promise, VpnException.alreadyConnecting())
        }
        else -> {
          // Idle/Stopped: 拒绝操作
          rejectWithVpnError(promise, VpnException.fromMessage("VPN 未连接，无法更新配置"))
        }
      }
    } catch (e: VpnException) {
      rejectWithVpnError(promise, e)
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, "update 失败：${e.message}", e)
      rejectWithVpnError(promise, VpnException.fromMessage(e.message))
    }
  }
}
