/*
 * Bridges a JavaScript VPN control API to an Android VPN service: it starts, updates and stops
 * that service with intents, then watches the state the service stores to settle each call's
 * promise and to emit status events. Start and update parse the incoming maps into server, route
 * and tun objects, turn them into one JSON config and pass it as an intent extra. Background
 * threads poll the stored state every 100 ms until a connectivity resolver reports success,
 * failure or timeout, and then settle the promise on the main thread. Every state change shown to
 * JavaScript goes through one dedup point, which also starts or stops the local proxy keeper. A
 * main-thread runnable loop sends traffic counters on demand.
 */
package com.elroro.proxyruntime

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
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
import com.elroro.proxyruntime.bg.SsLocalNativeBridge
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import m0991e16744ef.ServerConfig
import m0991e16744ef.RouteSelection
import m0991e16744ef.TunConfig
import m0991e16744ef.VisibleVpnState
import m0991e16744ef.VpnStatus
import m0991e16744ef.RawState
import m0991e16744ef.TrafficRate
import m0991e16744ef.TrafficTotals
import m0991e16744ef.VpnException
import i6632acf49288.LocalProxyKeeper

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

import v4953b6ad2e48.ServiceBridge
import v4953b6ad2e48.TrafficMonitor

/**
 * Registered as a React Native native module. It also listens for activity results (the VPN
 * consent dialog), host lifecycle events and changes to the preferences opened in init. Much of
 * its state is read on the main thread and written from worker threads, so the fields those
 * threads share are volatile.
 */
@ReactModule(name = "ShadowsocksR")
@Instrumented
class ShadowsocksRModule(
  reactContext: ReactApplicationContext,
) : NativeShadowsocksRSpec(reactContext), ActivityEventListener, LifecycleEventListener,
  SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * NAME is the module name that getName returns and the log tag for every log call. The other
   * strings are the preference file, the preference keys and the event names used below.
   */
  companion object {
    @JvmField
    val NAME: String = ScrambledStrings.decode(byteArrayOf(), byteArrayOf())
    
    private val PREFS_NAME: String = ScrambledStrings.decode(byteArrayOf(), byteArrayOf())
    private val KEY_STATE: String = ScrambledStrings.decode(byteArrayOf(), byteArrayOf())
    private val KEY_ERROR: String = ScrambledStrings.decode(byteArrayOf(), byteArrayOf())
    private val EVENT_STATUS_CHANGE: String = ScrambledStrings.decode(byteArrayOf(), byteArrayOf())
    private val EVENT_TRAFFIC_UPDATE: String = ScrambledStrings.decode(byteArrayOf(), byteArrayOf())
    /**
     * Matches the consent activity started in prepare with the result that comes back in
     * onActivityResult; other request codes are ignored.
     */
    private const val REQUEST_CODE_PREPARE_VPN = 4243
  }

  /**
   * At most one pending consent request. It is set only in prepare and cleared in onActivityResult
   * before that promise is resolved.
   */
  private var preparePromise: Promise? = null
  private var sharedPrefs: SharedPreferences? = null
  /**
   * Promise settlement, event emission and the traffic loop are all posted here so they run on the
   * main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private var trafficMonitor: TrafficMonitor? = null
  /**
   * Checked by each run of the traffic runnable, so a loop that is already queued stops itself
   * once this is false.
   */
  private var isTrafficMonitoringEnabled = false
  private var trafficUpdateRunnable: Runnable? = null
  /**
   * Written in startServiceWithConfig, which update can call from a worker thread. It is read
   * inside posted main-thread blocks when status objects are built.
   */
  @Volatile
  private var currentServerHost: String? = null
  /**
   * Zero means no connect attempt is in progress. It is set just after the service intent is sent,
   * and reset on start failure, on stop and when the visible state becomes DISCONNECTED. The
   * resolver uses it to measure elapsed time.
   */
  @Volatile
  private var currentConnectAttemptStartedAtMs: Long = 0L
  /**
   * Kept from the last start call because update takes no tun argument and passes this value on
   * unchanged.
   */
  @Volatile
  private var lastTunConfig: TunConfig? = null
  /**
   * The last state sent as an event. Recomputed states equal to it are dropped, so repeated
   * preference writes or resumes do not emit duplicate events.
   */
  private var lastEmittedVpnState: VisibleVpnState? = null
  /**
   * Resolved lazily on first use and cached for the module's lifetime, so the class lookup runs at
   * most once.
   */
  private val vpnServiceClass: Class<out Service> by lazy {
    resolveVpnServiceClass()
  }

  /**
   * Registers the module for activity results, lifecycle callbacks and preference changes. If the
   * stored service state already equals the compared value when the module is created, the local
   * proxy keeper is restarted with the same argument 51080 that emitStateChange passes on
   * CONNECTED.
   */
  init {
    SsLocalNativeBridge.initialize(reactContext)
    reactContext.addActivityEventListener(this)
    reactContext.addLifecycleEventListener(this)
    sharedPrefs = reactContext.getSharedPreferences(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), Context.MODE_PRIVATE)
    sharedPrefs?.registerOnSharedPreferenceChangeListener(this)
    if (ServiceBridge.getLastState(reactContext) == ScrambledStrings.decode(byteArrayOf(), byteArrayOf())) {
      LocalProxyKeeper.start(51080)
    }
  }

  /**
   * Events are emitted directly through RCTDeviceEventEmitter, so listener counts reported from
   * JavaScript need no bookkeeping here.
   */
  @Suppress("UNUSED_PARAMETER")
  @ReactMethod
  override fun addListener(eventName: String?) {
  }

  @Suppress("UNUSED_PARAMETER")
  @ReactMethod
  override fun removeListeners(count: Double) {
  }

  override fun getName(): String = NAME

  /**
   * Creates the monitor on first need. getTrafficStats and startTrafficMonitor call this, and
   * emitTrafficUpdate relies on it having already run.
   */
  private fun ensureTrafficMonitor() {
    if (trafficMonitor == null) {
      trafficMonitor = TrafficMonitor()
    }
  }

  /**
   * Clears the flag first, so a runnable that is already running returns without rescheduling,
   * then removes any queued copy from the handler.
   */
  private fun stopTrafficMonitorInternal() {
    isTrafficMonitoringEnabled = false
    trafficUpdateRunnable?.let { runnable ->
      mainHandler.removeCallbacks(runnable)
    }
    trafficUpdateRunnable = null
  }

  /**
   * Falls back to ServiceBridge in three cases: the configured name is blank, the class cannot be
   * loaded, or the class does not extend Service.
   */
  private fun resolveVpnServiceClass(): Class<out Service> {
    val className = ScrambledStrings.decode(byteArrayOf(), byteArrayOf())
    if (className.isBlank()) {
      return ServiceBridge::class.java
    }

    return try {
      val serviceClass = Class.forName(className)
      if (Service::class.java.isAssignableFrom(serviceClass)) {
        @Suppress("UNCHECKED_CAST")
        serviceClass as Class<out Service>
      } else {
        // Thrown inside the try so that the catch below logs it and takes the same ServiceBridge
        // fallback as a load failure.
        throw IllegalArgumentException(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + className)
      }
    } catch (e: Throwable) {
      LogInstrumentation.w(
        NAME,
        ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + e.message
      )
      ServiceBridge::class.java
    }
  }

  /**
   * The service publishes its state through ServiceBridge as a wire string. This parses the
   * current value on each call, with no caching.
   */
  private fun currentRawState(): RawState = RawState.fromWireValue(ServiceBridge.getLastState(reactApplicationContext))

  /**
   * Reads the connectivity file from disk on every call; the wait loop calls this each 100 ms
   * iteration.
   */
  private fun currentConnectivitySnapshot(): ConnectivitySnapshot = ConnectivityResolver.snapshotOf(readConnectivityStatus())

  /**
   * The state shown to JavaScript depends on the raw service state, the latest connectivity
   * snapshot and when the current attempt began. For example, the same raw state can map
   * differently once an attempt is old enough.
   */
  private fun resolveVisibleVpnState(raw: RawState): VisibleVpnState {
    return ConnectivityResolver.visibleState(raw, currentConnectivitySnapshot(), currentConnectAttemptStartedAtMs)
  }

  /**
   * Before API level P the map holds only a false support flag and a fixed stage string. From P on
   * it reports support, the stage from global settings, whether Private DNS is active on the
   * active network, and a hostname when one is known.
   */
  private fun buildPrivateDnsStatus(): WritableMap {
    var map = Arguments.createMap()

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      map.putBoolean(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), false)
      map.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))
      
      return map
    } else {
      map.putBoolean(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), true)
    }

    var stageValue = ScrambledStrings.decode(byteArrayOf(), byteArrayOf())
    var fallbackHostname: String? = null

    try {
      val stage = Settings.Global.getString(
        reactApplicationContext.contentResolver,
        ScrambledStrings.decode(byteArrayOf(), byteArrayOf())
      )?.takeIf { it.isNotBlank() }
      // A missing or blank setting is replaced with the default stage value, so the stage key is
      // always present from P on.
      stageValue = stage ?: ScrambledStrings.decode(byteArrayOf(), byteArrayOf())
      fallbackHostname = Settings.Global.getString(
        reactApplicationContext.contentResolver,
        ScrambledStrings.decode(byteArrayOf(), byteArrayOf())
      )
    } catch (throwable: Throwable) {
      // Reading the global settings is best-effort.
    }

    map.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), stageValue)

    // Link properties come from the active network only. With no active network, linkProperties is
    // null and the active flag below becomes false.
    val connectivityManager = reactApplicationContext.getSystemService(ScrambledStrings.decode(byteArrayOf(), byteArrayOf())) as ConnectivityManager
    val activeNetwork: Network? = connectivityManager.activeNetwork
    val linkProperties = activeNetwork?.let { connectivityManager.getLinkProperties(it) }
    val isPrivateDnsActive = linkProperties?.isPrivateDnsActive == true
    map.putBoolean(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), isPrivateDnsActive)

    // The hostname from the network's link properties wins over the global setting. If both are
    // blank, the hostname key is left out of the map.
    val hostname = linkProperties?.privateDnsServerName?.takeIf { it.isNotBlank() }
      ?: fallbackHostname?.takeIf { it.isNotBlank() }
    if (!hostname.isNullOrBlank()) {
      map.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), hostname)
    }

    return map
  }

  /**
   * Every consent result uses this shape: status plus three fixed entries. The reason is added
   * only when one is given.
   */
  private fun makePrepareObservation(status: String, reason: String? = null): WritableMap {
    val map = Arguments.createMap()
    map.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))
    map.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), status)
    map.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))
    map.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))
    if (reason != null) {
      map.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), reason)
    }
    return map
  }

  /**
   * Status queries never reject. Any failure while reading or resolving state reports idle
   * instead.
   */
  @ReactMethod
  override fun status(promise: Promise) {
    try {
      resolveWithVpnStatus(promise, buildVisibleStatus(currentRawState()))
    } catch (e: Exception) {
      resolveWithVpnStatus(promise, VpnStatus.idle())
    }
  }

  /**
   * Never rejects. It resolves at once when consent is already granted (prepare returns null),
   * when there is no foreground activity, or when another request is pending. Otherwise it stores
   * the promise and waits for onActivityResult.
   */
  @ReactMethod
  override fun prepare(promise: Promise) {
    val intent = VpnService.prepare(reactApplicationContext)
    if (intent == null) {
      promise.resolve(makePrepareObservation(ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
      return
    }

    val activity = currentActivity
    if (activity == null) {
      promise.resolve(makePrepareObservation(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
      return
    }

    // A second concurrent call is answered at once rather than replacing the stored promise, which
    // would leave the first caller unresolved.
    if (preparePromise != null) {
      promise.resolve(makePrepareObservation(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
      return
    }

    preparePromise = promise
    LogInstrumentation.i(NAME, ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))
    activity.startActivityForResult(intent, REQUEST_CODE_PREPARE_VPN)
  }

  /**
   * Missing rate or totals count as 0.0. On any exception, all four fields are 0.0, so callers
   * always get a full map.
   */
  @ReactMethod
  override fun getTrafficStats(promise: Promise) {
    try {
      ensureTrafficMonitor()
      val rate: TrafficRate? = trafficMonitor?.rate()
      val totals: TrafficTotals? = trafficMonitor?.totals()

      val map = Arguments.createMap()
      map.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), rate?.upload ?: 0.0)
      map.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), rate?.download ?: 0.0)
      map.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), totals?.upload ?: 0.0)
      map.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), totals?.download ?: 0.0)
      promise.resolve(map)
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + e.message)
      val map = Arguments.createMap()
      map.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), 0.0)
      map.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), 0.0)
      map.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), 0.0)
      map.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), 0.0)
      promise.resolve(map)
    }
  }

  /**
   * Any failure while building the status gives the same two-field map that devices before API
   * level P produce.
   */
  @ReactMethod
  override fun getPrivateDnsStatus(promise: Promise) {
    try {
      promise.resolve(buildPrivateDnsStatus())
    } catch (throwable: Throwable) {
      val map = Arguments.createMap()
      map.putBoolean(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), false)
      map.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))
      promise.resolve(map)
    }
  }

  /**
   * Resolves false before API level P or on any throw. From P on, the primary settings screen is
   * opened when an activity can handle it; otherwise a fallback screen is launched without that
   * check, and a throw from launching it also gives false.
   */
  @ReactMethod
  override fun openPrivateDnsSettings(promise: Promise) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      promise.resolve(false)
      return
    }

    try {
      val packageManager = reactApplicationContext.packageManager
      val primaryIntent = Intent(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))
      if (primaryIntent.resolveActivity(packageManager) != null) {
        // The activity is started from the application context rather than an activity, and
        // Android requires FLAG_ACTIVITY_NEW_TASK for that.
        primaryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactApplicationContext.startActivity(primaryIntent)
        promise.resolve(true)
        return
      }

      val fallbackIntent = Intent(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))
      fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(fallbackIntent)
      promise.resolve(true)
    } catch (throwable: Throwable) {
      promise.resolve(false)
    }
  }

  /**
   * Only results for the consent request matter. Results that arrive with no pending promise are
   * dropped.
   */
  override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQUEST_CODE_PREPARE_VPN) {
      return
    }

    val pending = preparePromise ?: return
    // Cleared before resolving so a later prepare call is not refused as already pending.
    preparePromise = null

    val allowed = resultCode == Activity.RESULT_OK
    LogInstrumentation.i(NAME, ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + allowed)
    pending.resolve(
      makePrepareObservation(
        if (allowed) ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) else ScrambledStrings.decode(byteArrayOf(), byteArrayOf()),
      ),
    )
  }

  override fun onNewIntent(intent: Intent?) {
    // no-op
  }

  override fun onHostResume() {
    // onHostDestroy drops the listener while this module lives on; take it again for the new host.
    sharedPrefs?.registerOnSharedPreferenceChangeListener(this)
    // Check state on resume
    checkAndEmitState()
  }

  override fun onHostPause() {
    // no-op
  }

  /**
   * Besides dropping the preference listener, this ends any traffic loop so no runnable keeps
   * posting after the host is gone.
   */
  override fun onHostDestroy() {
    sharedPrefs?.unregisterOnSharedPreferenceChangeListener(this)
    stopTrafficMonitorInternal()
  }

  /**
   * Only writes to the state key trigger a re-evaluation; writes to the error key or any other key
   * are ignored here.
   */
  override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
    if (key == KEY_STATE) {
      checkAndEmitState()
    }
  }

  private fun checkAndEmitState() {
    val lastState = ServiceBridge.getLastState(reactApplicationContext)
    emitStateChange(lastState)
  }

  /**
   * This is the single path for status events. It recomputes the visible state, drops it if
   * unchanged, updates the proxy keeper and the attempt timestamp, then posts the event build and
   * emit to the main thread. The dedup field is updated before the post.
   */
  private fun emitStateChange(lastState: String) {
    val visible = resolveVisibleVpnState(RawState.fromWireValue(lastState))
    if (visible == lastEmittedVpnState) {
      return
    }

    lastEmittedVpnState = visible
    // Once the resolver reports DISCONNECTED, the attempt is over. Clearing the timestamp means
    // later resolutions do not treat it as still connecting.
    if (visible == VisibleVpnState.DISCONNECTED) {
      currentConnectAttemptStartedAtMs = 0L
    }
    // CONNECTED starts the keeper, DISCONNECTED and STOPPED stop it, and CONNECTING and ERROR
    // leave it as it is.
    when (visible) {
      VisibleVpnState.CONNECTED -> LocalProxyKeeper.start(51080)
      VisibleVpnState.DISCONNECTED, VisibleVpnState.STOPPED -> LocalProxyKeeper.stop()
      else -> Unit
    }

    mainHandler.post {
      try {
        // Same mapping as buildVisibleStatus, so an event and a status query made at the same
        // moment agree; change both together.
        val status = when (visible) {
          VisibleVpnState.CONNECTED -> VpnStatus.connected(currentServerHost ?: ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))
          VisibleVpnState.CONNECTING -> VpnStatus.connecting(currentServerHost)
          VisibleVpnState.ERROR -> VpnStatus.error(currentServerHost)
          else -> VpnStatus.idle()
        }

        val params = Arguments.createMap()
        params.putString(KEY_STATE, status.kind.wireName)
        status.message?.let { params.putString(KEY_ERROR, it) }
        status.connectedSince?.let { params.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it.toDouble()) }
        status.host?.let { params.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it) }

        reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(EVENT_STATUS_CHANGE, params)

        LogInstrumentation.d(NAME, ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + status.kind.wireName)
      } catch (e: Exception) {
        LogInstrumentation.e(NAME, ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + e.message)
      }
    }
  }

  /**
   * Runs on its own thread. It polls up to 200 times with a 100 ms sleep, which is about 20 s and
   * matches timeoutMs. Each pass asks the resolver for SUCCESS, FAILURE, TIMEOUT or WAITING, using
   * the attempt start time and the current clock. Only SUCCESS resolves the promise; every other
   * ending rejects it, on the main thread.
   */
  private fun waitForStartResult(serverId: String, promise: Promise) {
    Thread {
      try {
        val maxAttempts = 200
        val timeoutMs = 20_000L
        var startingObserved = false
        var finalStatus: VpnStatus? = null

        for (i in 0 until maxAttempts) {
          val raw = currentRawState()
          val result = ConnectivityResolver.waitState(raw, currentConnectivitySnapshot(), currentConnectAttemptStartedAtMs, System.currentTimeMillis(), timeoutMs, startingObserved)
          // Sticky once set. It is updated after the resolver call, so the first pass always sends
          // false, and a later pass still sees true after the raw state has moved past STARTING or
          // STOPPING.
          startingObserved =
            startingObserved || raw == RawState.STARTING || raw == RawState.STOPPING
          when (result) {
            StartWaitState.SUCCESS -> {
              finalStatus = VpnStatus.connected(serverId)
              mainHandler.post {
                // Posted so the new state is emitted and deduped on the main thread, and the proxy
                // keeper starts, without waiting for the service's preference write.
                emitStateChange(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))
              }
              break
            }

            StartWaitState.FAILURE -> {
              currentConnectAttemptStartedAtMs = 0L
              // The service leaves its failure reason under KEY_ERROR in PREFS_NAME. Known values
              // map to specific error kinds; unknown values become the message of a generic error,
              // and null uses a default message.
              val error = reactApplicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_ERROR, null)
              mainHandler.post {
                when (error) {
                  ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) -> rejectWithVpnError(promise, VpnException.invalidConfig(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
                  ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) -> rejectWithVpnError(promise, VpnException.startFailed(ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
                  ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) -> rejectWithVpnError(promise, VpnException.generic(ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
                  ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) -> rejectWithVpnError(promise, VpnException.timeout(ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
                  ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) -> rejectWithVpnError(promise, VpnException.startFailed(ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
                  ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) -> rejectWithVpnError(promise, VpnException.startFailed(ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
                  else -> rejectWithVpnError(promise, VpnException.generic(error ?: ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
                }
              }
              // Leaves the thread so the final block does not settle the promise a second time
              // after the rejection above.
              return@Thread
            }

            // Leaves the loop with finalStatus still null, so the final block rejects the call.
            StartWaitState.TIMEOUT -> break

            StartWaitState.WAITING -> Unit
          }
          Thread.sleep(100)
        }

        mainHandler.post {
          val status = finalStatus
          if (status != null) {
            resolveWithVpnStatus(promise, status)
          } else {
            // The message includes the timeout in whole seconds: 20_000 / 1000 = 20.
            rejectWithVpnError(promise, VpnException.generic(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + timeoutMs / 1000 + ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
          }
        }
      } catch (e: Exception) {
        mainHandler.post {
          rejectWithVpnError(promise, VpnException.generic(e.message))
        }
      }
    }.start()
  }

  /**
   * Checks run in this order: servers parse, each server validates, VPN consent, not already
   * running. Only then is the tun config saved and the service started. Any exception that escapes
   * is turned into a rejection, so the promise is settled on every path.
   */
  @ReactMethod
  override fun start(servers: ReadableMap, tun: ReadableMap?, promise: Promise) {
    try {
      val parsedServers = parseServersFromReadableMap(servers)
      if (parsedServers.isEmpty()) {
        rejectWithVpnError(
          promise,
          VpnException.invalidConfig(
            ScrambledStrings.decode(byteArrayOf(), byteArrayOf()),
            ScrambledStrings.decode(byteArrayOf(), byteArrayOf())
          )
        )
        return
      }

      // Top-level fields such as key material, TLS settings and the enabled flag come from the
      // whole map, even when the server list itself came from a nested array.
      val baseConfig = ServerConfig.parse(servers)
      val route = parseSelectionFromReadableMap(servers)
      val tunConfig = TunConfig.parse(tun)

      try {
        parsedServers.forEach { it.validate() }
      } catch (error: VpnException) {
        rejectWithVpnError(promise, error)
        return
      }

      // A non-null prepare intent means consent was never granted. Start rejects instead of
      // showing the dialog, so JavaScript must call prepare first.
      val prepareIntent = VpnService.prepare(reactApplicationContext)
      if (prepareIntent != null) {
        rejectWithVpnError(promise, VpnException.permissionDenied())
        return
      }

      val currentState = ServiceBridge.getLastState(reactApplicationContext)
      if (currentState == ScrambledStrings.decode(byteArrayOf(), byteArrayOf())) {
        rejectWithVpnError(promise, VpnException.alreadyRunning())
        return
      }

      // Saved before the service is started, so a later update rebuilds the config with the same
      // tun settings.
      lastTunConfig = tunConfig
      startServiceWithConfig(parsedServers, baseConfig, route, tunConfig, promise)
    } catch (e: VpnException) {
      rejectWithVpnError(promise, e)
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
      rejectWithVpnError(promise, VpnException.generic(e.message))
    }
  }

  /**
   * Common method to start service with given config
   */
    private fun startServiceWithConfig(
    parsedServers: List<ServerConfig>,
    baseConfig: ServerConfig,
    route: RouteSelection?,
    tunConfig: TunConfig?,
    promise: Promise
    ) {
    // parseServersFromReadableMap always returns at least one entry, so first() does not throw.
    // The first entry's host becomes the host reported in status objects and events.
    val activeServerId = parsedServers.first()
    currentServerHost = activeServerId.server
    val config = buildConfigJson(parsedServers, baseConfig, route, tunConfig)

    LogInstrumentation.i(
      NAME,
      ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + parsedServers.size + ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) +
        (activeServerId.plugin?.name ?: ScrambledStrings.decode(byteArrayOf(), byteArrayOf())) +
        ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + (baseConfig.enabled == true) +
        ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + route?.settings?.enabled +
        ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + (baseConfig.keyMaterial?.keyPair?.publicKey ?: ScrambledStrings.decode(byteArrayOf(), byteArrayOf())) +
        ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + (baseConfig.keyMaterial?.keyPair?.keyId ?: ScrambledStrings.decode(byteArrayOf(), byteArrayOf())) +
        ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + config.optBoolean(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), false) +
        ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) +
        (
          ((config.optJSONObject(ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))?.optJSONObject(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))?.let {
            JSONObjectInstrumentation.toString(it)
          }) ?: ScrambledStrings.decode(byteArrayOf(), byteArrayOf())
        ),
    )

    // The whole config travels as one JSON string extra on the start action to the service class
    // chosen by resolveVpnServiceClass.
    val intent = Intent(reactApplicationContext, vpnServiceClass).apply {
      action = ServiceBridge.ACTION_START
      putExtra(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), JSONObjectInstrumentation.toString(config))
    }
    // From Android O on, a service started from the background must be started as a foreground
    // service, and it must then call startForeground promptly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      reactApplicationContext.startForegroundService(intent)
    } else {
      reactApplicationContext.startService(intent)
    }

    LogInstrumentation.i(NAME, ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))
    // Set after the intent is sent. The resolver measures the 20 s timeout from this value.
    currentConnectAttemptStartedAtMs = System.currentTimeMillis()

    waitForStartResult(activeServerId.server, promise)
    }

  /**
   * Updates a running connection with new servers. It validates like start, then reads the stored
   * state: one value is rejected as not running, one proceeds, one is rejected as already running,
   * and any other value gives a generic error. update takes no tun argument and reuses the tun
   * config saved by the last start.
   */
  @ReactMethod
  override fun update(servers: ReadableMap, promise: Promise) {
    try {
      val parsedServers = parseServersFromReadableMap(servers)
      if (parsedServers.isEmpty()) {
        rejectWithVpnError(
          promise,
          VpnException.invalidConfig(
            ScrambledStrings.decode(byteArrayOf(), byteArrayOf()),
            ScrambledStrings.decode(byteArrayOf(), byteArrayOf())
          )
        )
        return
      }

      val baseConfig = ServerConfig.parse(servers)
      val route = parseSelectionFromReadableMap(servers)

      try {
        parsedServers.forEach { it.validate() }
      } catch (error: VpnException) {
        rejectWithVpnError(promise, error)
        return
      }

      // 1. Check VPN permission first
      val prepareIntent = VpnService.prepare(reactApplicationContext)
      if (prepareIntent != null) {
        rejectWithVpnError(promise, VpnException.permissionDenied())
        return
      }

      // 2. Check current state
      val currentState = ServiceBridge.getLastState(reactApplicationContext)
      when (currentState) {
        ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) -> {
          rejectWithVpnError(promise, VpnException.notRunning())
          return
        }
        // Sends a stop, polls on a worker thread up to 30 times at 100 ms (about 3 s) for either
        // stopped value, and then starts the service again with the new config. The promise is
        // then settled by the wait thread that startServiceWithConfig launches, or rejected here
        // if the stop never completes.
        ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) -> {
          // Proceed with update
          val tunConfig = lastTunConfig
          
          // 3. Stop current service
          val stopIntent = Intent(reactApplicationContext, vpnServiceClass).apply {
            action = ServiceBridge.ACTION_STOP
          }
          reactApplicationContext.startService(stopIntent)
          
          // 4. Wait for the service to stop, then start it with the new config
          Thread {
            try {
              var attempts = 0
              while (attempts < 30) {
                val state = ServiceBridge.getLastState(reactApplicationContext)
                if (state == ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) || state == ScrambledStrings.decode(byteArrayOf(), byteArrayOf())) {
                  // Called on this worker thread, which is why currentServerHost and
                  // currentConnectAttemptStartedAtMs are volatile.
                  startServiceWithConfig(parsedServers, baseConfig, route, tunConfig, promise)
                  return@Thread
                }
                Thread.sleep(100)
                attempts++
              }
              
              mainHandler.post {
                rejectWithVpnError(promise, VpnException.generic(ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
              }
            } catch (e: Exception) {
              mainHandler.post {
                rejectWithVpnError(promise, VpnException.generic(e.message))
              }
            }
          }.start()
          return
        }
        ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) -> {
          rejectWithVpnError(promise, VpnException.alreadyRunning())
          return
        }
        else -> {
          // Unexpected state
          rejectWithVpnError(promise, VpnException.generic(ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
          return
        }
      }
    } catch (error: VpnException) {
      rejectWithVpnError(promise, error)
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
      rejectWithVpnError(promise, VpnException.generic(e.message))
    }
  }

  /**
   * Never rejects. It resolves idle after the service reports one of the two stopped values, after
   * 30 polls of 100 ms (about 3 s), on an exception in the poll thread, or when sending the stop
   * intent itself throws.
   */
  @ReactMethod
  override fun stop(promise: Promise) {
    try {
      val intent = Intent(reactApplicationContext, vpnServiceClass).apply {
        action = ServiceBridge.ACTION_STOP
      }
      reactApplicationContext.startService(intent)

      Thread {
        try {
          var attempts = 0
          while (attempts < 30) {
            val state = ServiceBridge.getLastState(reactApplicationContext)
            if (state == ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) || state == ScrambledStrings.decode(byteArrayOf(), byteArrayOf())) {
              break
            }
            Thread.sleep(100)
            attempts += 1
          }

          // Clearing the attempt start means status queries made after stop do not treat a stale
          // attempt as still connecting.
          currentConnectAttemptStartedAtMs = 0L
          mainHandler.post {
            resolveWithVpnStatus(promise, VpnStatus.idle())
          }
        } catch (e: Exception) {
          currentConnectAttemptStartedAtMs = 0L
          mainHandler.post {
            resolveWithVpnStatus(promise, VpnStatus.idle())
          }
        }
      }.start()
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + e.message, e)
      currentConnectAttemptStartedAtMs = 0L
      resolveWithVpnStatus(promise, VpnStatus.idle())
    }
  }

  /**
   * Resolves null when the connectivity file is missing, unreadable, blank or not valid JSON. The
   * three optional numbers are copied only when present, the duration only when it is a non-empty
   * string, and the last number defaults to 0.0.
   */
  @ReactMethod
  override fun getConnectivityStatus(promise: Promise) {
    try {
      val json = readConnectivityStatus()
      if (json == null) {
        promise.resolve(null)
        return
      }

      val map = Arguments.createMap()
      map.putString(KEY_STATE, json.optString(KEY_STATE, ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
      map.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), json.optString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), ""))
      if (json.has(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))) {
        map.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), json.optDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
      }
      if (json.has(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))) {
        map.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), json.optDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
      }
      if (json.has(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))) {
        map.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), json.optDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
      }
      if (json.has(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))) {
        val duration = json.optString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), "")
        if (duration.isNotEmpty()) {
          map.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), duration)
        }
      }
      map.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), json.optDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), 0.0))
      promise.resolve(map)
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + e.message)
      promise.resolve(null)
    }
  }

  /**
   * The status file lives in a subdirectory of noBackupFilesDir. Each failure step (missing file,
   * read error, blank text, invalid JSON) gives null rather than throwing.
   */
  private fun readConnectivityStatus(): JSONObject? {
    val path = File(File(reactApplicationContext.noBackupFilesDir, ScrambledStrings.decode(byteArrayOf(), byteArrayOf())), ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))
    if (!path.exists()) {
      return null
    }

    return runCatching { path.readText() }
      .getOrNull()
      ?.takeIf { it.isNotBlank() }
      ?.let { runCatching { JSONObject(it) }.getOrNull() }
  }

  /**
   * Restarting replaces any earlier loop, so at most one runnable is queued. The interval is
   * truncated to whole milliseconds with a floor of 500: 200 becomes 500, 750.9 becomes 750. The
   * first update is sent after one interval, not immediately.
   */
  @ReactMethod
  override fun startTrafficMonitor(intervalMs: Double, promise: Promise) {
    try {
      stopTrafficMonitorInternal()
      ensureTrafficMonitor()
      val actualInterval = maxOf(intervalMs.toLong(), 500L)

      isTrafficMonitoringEnabled = true
      val runnable = object : Runnable {
        override fun run() {
          if (!isTrafficMonitoringEnabled) return

          emitTrafficUpdate()
          // The runnable schedules its next run only after emitting, so runs never overlap on the
          // handler.
          mainHandler.postDelayed(this, actualInterval)
        }
      }
      trafficUpdateRunnable = runnable
      mainHandler.postDelayed(runnable, actualInterval)

      LogInstrumentation.d(NAME, ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + actualInterval + ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))
      promise.resolve(true)
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + e.message)
      promise.resolve(false)
    }
  }

  @ReactMethod
  override fun stopTrafficMonitor(promise: Promise) {
    stopTrafficMonitorInternal()
    promise.resolve(true)
  }

  /**
   * A null monitor or missing values send zeros, so every event carries all four fields.
   */
  private fun emitTrafficUpdate() {
    try {
      val rate: TrafficRate? = trafficMonitor?.rate()
      val totals: TrafficTotals? = trafficMonitor?.totals()

      val params = Arguments.createMap()
      params.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), rate?.upload ?: 0.0)
      params.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), rate?.download ?: 0.0)
      params.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), totals?.upload ?: 0.0)
      params.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), totals?.download ?: 0.0)

      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_TRAFFIC_UPDATE, params)
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, ScrambledStrings.decode(byteArrayOf(), byteArrayOf()) + e.message)
    }
  }

  /**
   * Rejects with the error kind's code. The user-info map repeats the code and message and adds a
   * details map only when details exist. A number value is stored as a double and any other value
   * as a string, and the two integer fields are narrowed with toInt.
   */
  private fun rejectWithVpnError(promise: Promise, error: VpnException) {
    val map = Arguments.createMap()
    map.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), error.kind.code)
    map.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), error.message)
    error.details?.let { details ->
      val detailsMap = Arguments.createMap()
      details.first?.let { detailsMap.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it) }
      details.second?.let { detailsMap.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it) }
      details.third?.let { detailsMap.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it) }
      details.value?.let { value ->
        when (value) {
          is Number -> detailsMap.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), value.toDouble())
          else -> detailsMap.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), value.toString())
        }
      }
      details.number1?.let { detailsMap.putInt(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it.toInt()) }
      details.text?.let { detailsMap.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it) }
      details.number2?.let { detailsMap.putInt(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it.toInt()) }
      map.putMap(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), detailsMap)
    }
    promise.reject(error.kind.code, error.message, map)
  }

  /**
   * Shares its state-to-status mapping with emitStateChange; the host defaults to the fixed string
   * when no start has set one.
   */
  private fun buildVisibleStatus(raw: RawState): VpnStatus {
    return when (resolveVisibleVpnState(raw)) {
      VisibleVpnState.CONNECTED -> VpnStatus.connected(currentServerHost ?: ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))
      VisibleVpnState.CONNECTING -> VpnStatus.connecting(currentServerHost)
      VisibleVpnState.ERROR -> VpnStatus.error(currentServerHost)
      else -> VpnStatus.idle()
    }
  }

  /**
   * Uses the same key set as the status event payload, so JavaScript can read resolved statuses
   * and events the same way.
   */
  private fun resolveWithVpnStatus(promise: Promise, status: VpnStatus) {
    val map = Arguments.createMap()
    map.putString(KEY_STATE, status.kind.wireName)
    status.message?.let { map.putString(KEY_ERROR, it) }
    status.connectedSince?.let { map.putDouble(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it.toDouble()) }
    status.host?.let { map.putString(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it) }
    promise.resolve(map)
  }

  /**
   * Builds the config JSON sent to the service. Optional server fields are omitted when null, and
   * the plugin block is added only when its JSON is non-empty. mtu defaults to 1500 and the
   * address to a fixed value when no tun config is given. The TLS version and timeout fields are
   * written as Int, the enabled flag only when it is true, and the route only when its JSON has
   * entries.
   */
  private fun buildConfigJson(
    parsedServers: List<ServerConfig>,
    baseConfig: ServerConfig,
    route: RouteSelection?,
    tun: TunConfig?,
  ): JSONObject {
    val config = JSONObject()

    val serversKey = ScrambledStrings.decode(byteArrayOf(), byteArrayOf())
    val serversArray = JSONArray()
    parsedServers.forEach { server ->
      val entry = JSONObject().apply {
        put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), server.server)
        put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), server.serverPort)
        put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), server.method)
        put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), server.password)
        put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), server.obfs)
        put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), server.protocol)
        server.obfsParam?.let { put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it) }
        server.protocolParam?.let { put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it) }
        server.remarks?.let { put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it) }
        server.group?.let { put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it) }
        server.plugin?.toJson()?.let { pluginJson ->
          if (pluginJson.length() > 0) {
            put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), pluginJson)
          }
        }
      }
      serversArray.put(entry)
    }
    config.put(serversKey, serversArray)

    config.put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), tun?.mtu ?: 1500)
    config.put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), tun?.address ?: ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))

    baseConfig.keyMaterial?.let { keyMaterial ->
      config.put(
        ScrambledStrings.decode(byteArrayOf(), byteArrayOf()),
        keyMaterial.toJson()
      )
    }

    baseConfig.tlsConfig?.let { tlsConfig ->
      val tlsKey = ScrambledStrings.decode(byteArrayOf(), byteArrayOf())
      val tlsConfigJson = JSONObject().apply {
        tlsConfig.serverName?.let { put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it) }
        tlsConfig.minVersion?.let { put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it.toInt()) }
        tlsConfig.maxVersion?.let { put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it.toInt()) }
        tlsConfig.timeout?.let { put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it.toInt()) }
        tlsConfig.alpn?.let { put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), it) }
      }
      config.put(tlsKey, tlsConfigJson)
    }

    if (baseConfig.enabled == true) {
      config.put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), true)
    }

    route?.toJson()?.let { routeJson ->
      if (routeJson.length() > 0) {
        config.put(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()), routeJson)
      }
    }

    return config
  }

  /**
   * Uses the nested array when it is present, non-null and non-empty, skipping null entries. If
   * that yields nothing, the top-level map is parsed as one server, so the result always has at
   * least one element.
   */
  private fun parseServersFromReadableMap(servers: ReadableMap): List<ServerConfig> {
    val array = if (servers.hasKey(ScrambledStrings.decode(byteArrayOf(), byteArrayOf())) && !servers.isNull(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))) {
      servers.getArray(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))
    } else {
      null
    }
    if (array != null && array.size() > 0) {
      val list = (0 until array.size()).mapNotNull { index ->
        array.getMap(index)?.let { ServerConfig.parse(it) }
      }
      if (list.isNotEmpty()) {
        return list
      }
    }
    return listOf(ServerConfig.parse(servers))
  }

  /**
   * The route selection is optional; a missing or null nested map gives null, and buildConfigJson
   * then leaves the route out.
   */
  private fun parseSelectionFromReadableMap(servers: ReadableMap): RouteSelection? {
    return if (servers.hasKey(ScrambledStrings.decode(byteArrayOf(), byteArrayOf())) && !servers.isNull(ScrambledStrings.decode(byteArrayOf(), byteArrayOf()))) {
      RouteSelection.parse(servers.getMap(ScrambledStrings.decode(byteArrayOf(), byteArrayOf())))
    } else {
      null
    }
  }
}
