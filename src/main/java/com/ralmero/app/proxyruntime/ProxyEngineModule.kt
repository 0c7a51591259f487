/*
 * Exposes a JavaScript control API for an Android VpnService. The start and update methods check
 * user consent and the service's connectivity state, then launch, stop or relaunch the service
 * through ServiceStarter and VpnLauncher and settle the caller's promise. Status reaches
 * JavaScript through StatusBridge, which refreshes when the state key changes in the module's
 * preferences file or when the host resumes; TrafficReporter handles traffic polling and events.
 * Consent uses one pending promise kept between prepare and onActivityResult. Waits for the
 * service to stop run on plain threads, which post their promise results back to the main looper.
 */
package com.ralmero.app.proxyruntime

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import vpn.ArrayUtils
import vpn.ConfigParser
import vpn.ConfigUtils
import vpn.PrivateDns
import vpn.ProxyError
import vpn.ProxyErrors
import vpn.PromiseResults
import vpn.ResultMaps
import vpn.ServiceStarter
import vpn.SessionBypass
import vpn.StringDecoder
import app.vpn.TrafficReporter
import vpn.VpnLauncher
import app.vpn.VpnProxyService
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.ralmero.app.proxyruntime.bg.ProxyNativeBridge

/**
 * React module that also listens for activity results, host lifecycle and preference changes, so
 * one instance keeps the consent promise, the status bridge and the traffic reporter in step with
 * the running service.
 */
@Instrumented
@ReactModule(name = "ProxyEngine")
class ProxyEngineModule(reactContext: ReactApplicationContext) : NativeProxyEngineSpec(reactContext),
  ActivityEventListener,
  LifecycleEventListener,
  SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Promise of the one consent request in flight. It is set in prepare and cleared in
   * onActivityResult, or in prepare when the consent screen fails to launch. While it is non-null,
   * other prepare calls are answered at once instead of opening a second consent screen.
   */
  private var preparePromise: Promise? = null
  /**
   * Main-looper handler shared with both helpers. Background threads in stop and updateWithConfig
   * post promise results through it, so React promises are settled on the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Built lazily on first use, so the status event name and module name are read from the
   * companion only when a status method first runs.
   */
  private val statusBridge: StatusBridge by lazy {
    StatusBridge(
      reactApplicationContext,
      mainHandler,
      EVENT_STATUS_CHANGE,
      NAME,
    )
  }

  /**
   * Also lazy. onHostDestroy touches it to release it, so a module that never monitored traffic
   * still creates one at that point.
   */
  private val trafficReporter: TrafficReporter by lazy {
    TrafficReporter(
      reactApplicationContext,
      mainHandler,
      EVENT_TRAFFIC_UPDATE,
      NAME,
    )
  }

  /**
   * Service class that every start and stop intent targets. It is resolved once by module name and
   * reused, so start, stop and update all address the same service.
   */
  private val vpnServiceClass: Class<out Service> by lazy {
    ConfigUtils.serviceClass(NAME)
  }

  /**
   * Kept so onHostResume and onHostDestroy can register and unregister the listener on the same
   * preferences object.
   */
  private var sharedPrefs: SharedPreferences? = null

  /**
   * Registration runs in the constructor, so activity results and preference changes reach this
   * instance from the moment React creates it.
   */
  init {
    ProxyNativeBridge.attach(reactContext)
    reactContext.addActivityEventListener(this)
    reactContext.addLifecycleEventListener(this)
    sharedPrefs = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    sharedPrefs?.registerOnSharedPreferenceChangeListener(this)
    // If the service already reports the decoded connectivity value when the module is created,
    // for example when JavaScript reloads while the VPN runs, session bypass listening starts
    // here, because startWithConfig is not called again.
    if (VpnProxyService.currentConnectivity(reactContext) == StringDecoder.decode(
        byteArrayOf(),
        byteArrayOf(),
      )
    ) {
      SessionBypass.listen(51080)
    }
  }

  /**
   * Resolves null without doing anything, so callers can treat service installation as always
   * complete on this platform.
   */
  @ReactMethod
  override fun installService(promise: Promise) {
    promise.resolve(null)
  }

  /**
   * Hands the promise to TrafficReporter, which settles it.
   */
  @ReactMethod
  override fun drainUserTraffic(promise: Promise) {
    trafficReporter.drain(promise)
  }

  override fun getName(): String = NAME

  /**
   * Always resolves true, and the service is never contacted.
   */
  @ReactMethod
  override fun daemonPing(promise: Promise) {
    promise.resolve(true)
  }

  /**
   * Always resolves true with no check.
   */
  @ReactMethod
  override fun isElevated(promise: Promise) {
    promise.resolve(true)
  }

  /**
   * Empty because React Native's event emitter calls addListener and removeListeners on modules
   * that send events. Events go out through the helpers whether or not JavaScript registered.
   */
  @ReactMethod
  override fun addListener(eventName: String?) {
  }

  @ReactMethod
  override fun removeListeners(count: Double) {
  }

  /**
   * Resolves null with no checks; consent and running state are checked in startWithConfig
   * instead.
   */
  @ReactMethod
  override fun ensureReadyForVpnStart(promise: Promise) {
    promise.resolve(null)
  }

  @ReactMethod
  override fun getLastError(promise: Promise) {
    promise.resolve(null)
  }

  /**
   * Reads the status that the service last stored under noBackupFilesDir. A missing record and a
   * read failure both resolve null, so JavaScript never sees a rejection from this call.
   */
  @ReactMethod
  override fun getConnectivityStatus(promise: Promise) {
    try {
      val state = ResultMaps.readStatus(reactApplicationContext.noBackupFilesDir)
      if (state == null) {
        promise.resolve(null)
      } else {
        promise.resolve(ResultMaps.toWritableMap(state))
      }
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, StringDecoder.decode(
        byteArrayOf(),
        byteArrayOf(),
      ) + e.message)
      promise.resolve(null)
    }
  }

  /**
   * Turns JavaScript parameters into a native map. Any failure is logged with its stack and
   * rejected as a ProxyError carrying the exception message.
   */
  @ReactMethod
  override fun buildNodeVpnConfig(params: ReadableMap, promise: Promise) {
    try {
      val built = ConfigParser.buildConfig(params, reactApplicationContext)
      promise.resolve(Arguments.makeNativeMap(built))
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, StringDecoder.decode(
        byteArrayOf(),
        byteArrayOf(),
      ) + e.message, e)
      PromiseResults.reject(promise, ProxyError.of(e.message))
    }
  }

  /**
   * Start sequence: parse and validate the config, require VPN consent, refuse if already
   * connected, mark the options as pending in StatusBridge, then hand everything, the promise
   * included, to VpnLauncher.
   */
  @ReactMethod
  override fun startWithConfig(config: ReadableMap, promise: Promise) {
    try {
      val vpn = ConfigUtils.parseConfig(config)
      ConfigUtils.validate(vpn.apps)

      // VpnService.prepare returns an intent while the user has not yet granted VPN consent.
      // Starting without consent would fail, so this rejects and the caller must run prepare
      // first.
      if (VpnService.prepare(reactApplicationContext) != null) {
        PromiseResults.reject(promise, ProxyError.notPrepared())
        return
      }

      // Rejects when the service already reports the decoded value treated as running, so a second
      // start never launches over a live tunnel.
      if (VpnProxyService.currentConnectivity(reactApplicationContext) ==
        StringDecoder.decode(
          byteArrayOf(),
          byteArrayOf(),
        )
      ) {
        PromiseResults.reject(promise, ProxyError.alreadyRunning())
        return
      }

      // Pending options are recorded before launching, so status snapshots taken during startup
      // already show the requested options.
      statusBridge.setPending(vpn.options)

      // JavaScript numbers arrive as doubles and are cut to Long toward zero; for example 2.0
      // becomes 2 and 1.9 becomes 1. An absent or null key gives null, leaving the preference
      // unset.
      val tunFamilyPref = if (config.hasKey(StringDecoder.decode(
          byteArrayOf(),
          byteArrayOf(),
        )) &&
        !config.isNull(StringDecoder.decode(
          byteArrayOf(),
          byteArrayOf(),
        ))
      ) {
        config.getDouble(StringDecoder.decode(
          byteArrayOf(),
          byteArrayOf(),
        )).toLong()
      } else {
        null
      }

      // Read the same way as tunFamilyPref: missing or null gives null, otherwise the double is
      // truncated to a Long.
      val revision = if (config.hasKey(StringDecoder.decode(
          byteArrayOf(),
          byteArrayOf(),
        )) &&
        !config.isNull(StringDecoder.decode(
          byteArrayOf(),
          byteArrayOf(),
        ))
      ) {
        config.getDouble(StringDecoder.decode(
          byteArrayOf(),
          byteArrayOf(),
        )).toLong()
      } else {
        null
      }

      VpnLauncher.launch(
        reactApplicationContext,
        vpnServiceClass,
        vpn.apps,
        vpn.dnsServers,
        vpn.routes,
        vpn.options,
        promise,
        statusBridge,
        NAME,
        tunFamilyPref,
        revision,
      )
    } catch (e: ProxyError) {
      PromiseResults.reject(promise, e)
    } catch (e: Exception) {
      LogInstrumentation.e(
        NAME,
        StringDecoder.decode(
          byteArrayOf(),
          byteArrayOf(),
        ) + e.message,
        e,
      )
      PromiseResults.reject(promise, ProxyError.of(e.message))
    }
  }

  /**
   * Sends the stop action to the service, then waits off the main thread, because awaitStopped can
   * block. In every path, success, wait failure or send failure, status is published as 0 and the
   * promise resolves (never rejects) with ProxyErrors.unavailable().
   */
  @ReactMethod
  override fun stop(promise: Promise) {
    try {
      val serviceIntent = Intent(reactApplicationContext, vpnServiceClass)
      serviceIntent.action = VpnProxyService.ACTION_STOP
      ServiceStarter.startService(reactApplicationContext, serviceIntent)
      Thread {
        try {
          // The return value is ignored here, so status is published as 0 even if the wait reports
          // that the service did not stop.
          ConfigUtils.awaitStopped(reactApplicationContext)
          statusBridge.publish(0L)
          mainHandler.post {
            PromiseResults.resolve(promise, ProxyErrors.unavailable())
          }
        } catch (e: Exception) {
          LogInstrumentation.w(NAME, StringDecoder.decode(
            byteArrayOf(),
            byteArrayOf(),
          ) + e.message, e)
          statusBridge.publish(0L)
          mainHandler.post {
            PromiseResults.resolve(promise, ProxyErrors.unavailable())
          }
        }
      }.start()
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, StringDecoder.decode(
        byteArrayOf(),
        byteArrayOf(),
      ) + e.message, e)
      statusBridge.publish(0L)
      PromiseResults.resolve(promise, ProxyErrors.unavailable())
    }
  }

  /**
   * Builds the reply from StatusBridge's in-memory snapshot, not from the service. On error the
   * promise still resolves with a described error, using a decoded fallback text when the
   * exception has no message.
   */
  @ReactMethod
  override fun status(promise: Promise) {
    try {
      val snap = statusBridge.snapshot()
      val map = statusBridge.toMap(snap)
      PromiseResults.resolve(promise, map)
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, StringDecoder.decode(
        byteArrayOf(),
        byteArrayOf(),
      ) + e.message, e)
      PromiseResults.resolve(promise, ProxyErrors.describe(e.message ?: StringDecoder.decode(
        byteArrayOf(),
        byteArrayOf(),
      )))
    }
  }

  /**
   * Parses the new parameters with the bridge's current config as a second input. Once consent is
   * confirmed, it branches on the service's reported connectivity, and only the third decoded
   * value triggers a stop-then-relaunch; every other value rejects.
   */
  @ReactMethod
  override fun updateWithConfig(params: ReadableMap, promise: Promise) {
    try {
      val vpn = ConfigUtils.parseConfig(params, statusBridge.currentConfig())
      ConfigUtils.validate(vpn.apps)

      if (VpnService.prepare(reactApplicationContext) != null) {
        PromiseResults.reject(promise, ProxyError.notPrepared())
        return
      }

      when (VpnProxyService.currentConnectivity(reactApplicationContext)) {
        StringDecoder.decode(
          byteArrayOf(),
          byteArrayOf(),
        ) -> {
          PromiseResults.reject(promise, ProxyError.notRunning())
        }
        StringDecoder.decode(
          byteArrayOf(),
          byteArrayOf(),
        ) -> {
          PromiseResults.reject(promise, ProxyError.alreadyRunning())
        }
        StringDecoder.decode(
          byteArrayOf(),
          byteArrayOf(),
        ) -> {
          val options = vpn.options
          statusBridge.setPending(options)
          val serviceIntent = Intent(reactApplicationContext, vpnServiceClass)
          serviceIntent.action = VpnProxyService.ACTION_STOP
          ServiceStarter.startService(reactApplicationContext, serviceIntent)

          // Relaunch with the new config in the background once the running service is stopped.
          Thread {
            try {
              if (!ConfigUtils.awaitStopped(reactApplicationContext)) {
                mainHandler.post {
                  PromiseResults.reject(promise, ProxyError.of(StringDecoder.decode(
                    byteArrayOf(),
                    byteArrayOf(),
                  )))
                }
                return@Thread
              }
              VpnLauncher.launch(
                reactApplicationContext,
                vpnServiceClass,
                vpn.apps,
                vpn.dnsServers,
                vpn.routes,
                options,
                promise,
                statusBridge,
                NAME,
              )
            } catch (e: Exception) {
              mainHandler.post {
                PromiseResults.reject(promise, ProxyError.of(e.message))
              }
            }
          }.start()
        }
        else -> {
          PromiseResults.reject(promise, ProxyError.of(StringDecoder.decode(
            byteArrayOf(),
            byteArrayOf(),
          )))
        }
      }
    } catch (e: ProxyError) {
      PromiseResults.reject(promise, e)
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, StringDecoder.decode(
        byteArrayOf(),
        byteArrayOf(),
      ) + e.message, e)
      PromiseResults.reject(promise, ProxyError.of(e.message))
    }
  }

  /**
   * Splits mixed inputs into two lists. Both go to the service through updateNetsOf, and its
   * result is resolved. Only the first list is also added to SessionBypass, and only when it is
   * non-empty. updateNetsOf runs first, so a failure in addAll leaves the service updated but
   * rejects the promise.
   */
  @ReactMethod
  override fun addSessionBypassTargetsFromInputs(inputs: ReadableArray, promise: Promise) {
    try {
      val raw = ArrayUtils.toList(inputs)
      val parsed = ConfigParser.split(raw)
      val out = VpnProxyService.updateNetsOf(parsed.first, parsed.second)
      if (parsed.first.isNotEmpty()) {
        SessionBypass.addAll(parsed.first)
      }
      promise.resolve(out)
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, StringDecoder.decode(
        byteArrayOf(),
        byteArrayOf(),
      ) + e.message, e)
      PromiseResults.reject(promise, ProxyError.of(e.message))
    }
  }

  /**
   * Same flow as the input-based variant with lists supplied directly; only the v4 list is added
   * to SessionBypass.
   */
  @ReactMethod
  override fun addSessionBypassTargets(v4: ReadableArray, v6: ReadableArray, promise: Promise) {
    try {
      val cidrs = ArrayUtils.toList(v4)
      val ipv6 = ArrayUtils.toList(v6)
      val out = VpnProxyService.updateNetsOf(cidrs, ipv6)
      if (cidrs.isNotEmpty()) {
        SessionBypass.addAll(cidrs)
      }
      promise.resolve(out)
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, StringDecoder.decode(
        byteArrayOf(),
        byteArrayOf(),
      ) + e.message, e)
      PromiseResults.reject(promise, ProxyError.of(e.message))
    }
  }

  /**
   * Reads whether the service is running before clearing, and resolves that flag. The clear
   * touches SessionBypass only; updateNetsOf is not called.
   */
  @ReactMethod
  override fun clearSessionBypassTargets(promise: Promise) {
    try {
      val active = VpnProxyService.isServiceRunning()
      SessionBypass.clear()
      promise.resolve(active)
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, StringDecoder.decode(
        byteArrayOf(),
        byteArrayOf(),
      ) + e.message, e)
      PromiseResults.reject(promise, ProxyError.of(e.message))
    }
  }

  /**
   * No try block, so an exception thrown here escapes instead of rejecting the promise. The
   * revision is sent as a double because JavaScript numbers are doubles, which is exact only up to
   * 2^53.
   */
  @ReactMethod
  override fun getSessionBypassTargets(promise: Promise) {
    val snapshot = VpnProxyService.currentState()
    val out = Arguments.createMap()
    out.putDouble(StringDecoder.decode(
      byteArrayOf(),
      byteArrayOf(),
    ), snapshot.revision.toDouble())
    out.putArray(
      StringDecoder.decode(
        byteArrayOf(),
        byteArrayOf(),
      ),
      Arguments.fromList(snapshot.routesV4),
    )
    out.putArray(
      StringDecoder.decode(
        byteArrayOf(),
        byteArrayOf(),
      ),
      Arguments.fromList(snapshot.routesV6),
    )
    promise.resolve(out)
  }

  /**
   * If the status lookup fails, this resolves a fallback map with the boolean false and a decoded
   * text, so JavaScript still gets a result of the usual shape.
   */
  @ReactMethod
  override fun getPrivateDnsStatus(promise: Promise) {
    try {
      promise.resolve(PrivateDns.status(reactApplicationContext))
    } catch (e: Exception) {
      LogInstrumentation.e(NAME, StringDecoder.decode(
        byteArrayOf(),
        byteArrayOf(),
      ) + e.message, e)
      val out = Arguments.createMap()
      out.putBoolean(
        StringDecoder.decode(
          byteArrayOf(),
          byteArrayOf(),
        ),
        false,
      )
      out.putString(
        StringDecoder.decode(
          byteArrayOf(),
          byteArrayOf(),
        ),
        StringDecoder.decode(
          byteArrayOf(),
          byteArrayOf(),
        ),
      )
      promise.resolve(out)
    }
  }

  @ReactMethod
  override fun openPrivateDnsSettings(promise: Promise) {
    promise.resolve(PrivateDns.openSettings(reactApplicationContext))
  }

  /**
   * Consent flow that always resolves. It resolves at once when consent already exists, when there
   * is no activity to show the screen, or when a request is already pending. Otherwise it stores
   * the promise and opens the system consent screen, and onActivityResult answers later.
   */
  @ReactMethod
  override fun prepare(promise: Promise) {
    val intent = VpnService.prepare(reactApplicationContext)
    if (intent == null) {
      promise.resolve(
        ResultMaps.resultOf(
          StringDecoder.decode(
            byteArrayOf(),
            byteArrayOf(),
          ),
        ),
      )
      return
    }

    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.resolve(
        ResultMaps.resultOf(
          StringDecoder.decode(
            byteArrayOf(),
            byteArrayOf(),
          ),
          StringDecoder.decode(
            byteArrayOf(),
            byteArrayOf(),
          ),
        ),
      )
      return
    }

    // The earlier caller keeps its pending promise; this call gets an immediate result, so two
    // consent screens never stack.
    if (preparePromise != null) {
      promise.resolve(
        ResultMaps.resultOf(
          StringDecoder.decode(
            byteArrayOf(),
            byteArrayOf(),
          ),
          StringDecoder.decode(
            byteArrayOf(),
            byteArrayOf(),
          ),
        ),
      )
      return
    }

    preparePromise = promise
    LogInstrumentation.i(NAME, StringDecoder.decode(
      byteArrayOf(),
      byteArrayOf(),
    ))

    // If the activity cannot be started, the stored promise is cleared before resolving, so a
    // later prepare is not blocked by a request that will never return.
    val launched = ServiceStarter.startForResult(activity, intent, REQUEST_CODE_PREPARE_VPN)
    if (!launched) {
      preparePromise = null
      promise.resolve(
        ResultMaps.resultOf(
          StringDecoder.decode(
            byteArrayOf(),
            byteArrayOf(),
          ),
          StringDecoder.decode(
            byteArrayOf(),
            byteArrayOf(),
          ),
        ),
      )
    }
  }

  override fun onNewIntent(intent: Intent) {
  }

  /**
   * Results for other request codes belong to other modules and are ignored. The pending promise
   * is cleared before resolving, so a prepare from inside the resolution starts clean. RESULT_OK
   * counts as granted, and any other code, such as a user cancel, takes the other result.
   */
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != REQUEST_CODE_PREPARE_VPN) {
      return
    }
    val promise = preparePromise ?: return
    preparePromise = null
    val granted = resultCode == Activity.RESULT_OK
    LogInstrumentation.i(NAME, StringDecoder.decode(
      byteArrayOf(),
      byteArrayOf(),
    ) + granted)
    promise.resolve(
      ResultMaps.resultOf(
        if (granted) StringDecoder.decode(
          byteArrayOf(),
          byteArrayOf(),
        ) else StringDecoder.decode(
          byteArrayOf(),
          byteArrayOf(),
        ),
      ),
    )
  }

  @ReactMethod
  override fun startTrafficMonitor(periodMs: Double, promise: Promise) {
    trafficReporter.start(periodMs, promise)
  }

  @ReactMethod
  override fun stopTrafficMonitor(promise: Promise) {
    trafficReporter.stopMonitor(promise)
  }

  @ReactMethod
  override fun getTrafficStats(promise: Promise) {
    trafficReporter.stats(promise)
  }

  /**
   * Only the state key refreshes the bridge; changes to other keys, KEY_ERROR included, are
   * ignored here.
   */
  override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
    if (key == KEY_STATE) {
      statusBridge.refresh()
    }
  }

  override fun onHostResume() {
    // onHostDestroy drops the listener while this module lives on; take it again for the new host.
    sharedPrefs?.registerOnSharedPreferenceChangeListener(this)
    // Refreshes at once to catch up on state written while the listener was unregistered.
    statusBridge.refresh()
  }

  override fun onHostPause() {
  }

  /**
   * Stops preference callbacks and releases the traffic reporter. Because the reporter is lazy,
   * this creates it first if it was never used.
   */
  override fun onHostDestroy() {
    sharedPrefs?.unregisterOnSharedPreferenceChangeListener(this)
    trafficReporter.release()
  }

  companion object {
    @JvmField
    val NAME = StringDecoder.decode(
      byteArrayOf(),
      byteArrayOf(),
    )

    /**
     * Must differ from any other request code the host activity uses, because onActivityResult
     * matches on this value alone.
     */
    const val REQUEST_CODE_PREPARE_VPN = 4243

    @JvmField
    val KEY_STATE = StringDecoder.decode(
      byteArrayOf(),
      byteArrayOf(),
    )

    @JvmField
    val KEY_ERROR = StringDecoder.decode(
      byteArrayOf(),
      byteArrayOf(),
    )

    private val EVENT_STATUS_CHANGE = StringDecoder.decode(
      byteArrayOf(),
      byteArrayOf(),
    )

    private val EVENT_TRAFFIC_UPDATE = StringDecoder.decode(
      byteArrayOf(),
      byteArrayOf(),
    )

    /**
     * Name of the private preferences file watched for state changes. It is public so other code
     * can open the same file.
     */
    val PREFS_NAME = StringDecoder.decode(
      byteArrayOf(),
      byteArrayOf(),
    )
  }
}
