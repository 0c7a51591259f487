/*
 * Runs a VPN that routes device traffic through a native proxy engine and keeps it in the
 * foreground with an ongoing notification. A start intent carries a JSON config, which is parsed
 * on a background coroutine. The service then builds engine files, starts a socket protector,
 * starts the native engine and builds the tunnel, hands the tunnel descriptor over, and finally
 * starts watchdogs and an expiry timer. Companion functions reach the live instance to add or
 * clear routes at runtime. Route lists and their revision number are shared state guarded by one
 * lock. Stopping hands native shutdown to a thread whose completion Job the next start waits on.
 */
package app.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.ralmero.app.proxyruntime.bg.ProxyNativeBridge
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * Abstract VpnService subclass whose companion holds process-wide route state and the single live
 * instance, so other code can query or change routes without a service reference.
 */
abstract class VpnProxyService : VpnService() {
    companion object {
        /**
         * Each string constant here comes from decode at class initialization; the extras and
         * actions are public so callers can build matching intents.
         */
        private val TAG = decode(byteArrayOf(), byteArrayOf())

        @JvmField
        val EXTRA_CONFIG = decode(byteArrayOf(), byteArrayOf())

        @JvmField
        val EXTRA_TIMEOUT = decode(byteArrayOf(), byteArrayOf())

        @JvmField
        val EXTRA_START_TIME = decode(byteArrayOf(), byteArrayOf())

        private val CHANNEL_ID = decode(byteArrayOf(), byteArrayOf())
        private val ALERT_CHANNEL_ID = decode(byteArrayOf(), byteArrayOf())
        private val SPARE_TEXT = decode(byteArrayOf(), byteArrayOf())
        private val SPARE_DETAIL = decode(byteArrayOf(), byteArrayOf())

        @JvmField
        val START_ACTION = decode(byteArrayOf(), byteArrayOf())

        @JvmField
        val ACTION_STOP = decode(byteArrayOf(), byteArrayOf())

        private val PREFS_NAME = decode(byteArrayOf(), byteArrayOf())
        /**
         * Guards revision and both route lists together, so every ProxyState built under it is a
         * consistent snapshot.
         */
        private val LOCK_TOKEN = Any()

        /**
         * Rises by one on each accepted route change and returns to 0 on reset, so callers can
         * tell whether two snapshots differ.
         */
        @Volatile
        private var revision: Long = 0

        /**
         * Set in onCreate and cleared in onDestroy and onRevoke; the companion entry points return
         * false when it is null.
         */
        @Volatile
        private var instance: VpnProxyService? = null

        @Volatile
        private var running = false

        /**
         * Replaced as a whole with a read-only copy under LOCK_TOKEN and never changed in place,
         * so a reader that skips the lock still sees a complete list.
         */
        @Volatile
        private var routesV4: List<String> = emptyList()

        @Volatile
        private var routesV6: List<String> = emptyList()

        private fun markRunning(value: Boolean) {
            running = value
        }

        // Merges the given nets into the current lists; the flag tells whether anything was added.
        private fun mergeRoutes(v4: List<String>, v6: List<String>): Pair<ProxyState, Boolean> {
            // Trace: with routesV4 holding x and revision 3, input v4 of x, y, y gives nextV4 of
            // x, y. The second y is already present, so it is skipped, changed becomes true and
            // revision becomes 4. Input made only of known nets leaves revision at 3 and returns
            // false.
            return synchronized(LOCK_TOKEN) {
                val nextV4 = routesV4.toMutableList()
                val nextV6 = routesV6.toMutableList()
                var changed = false
                for (item in v4) {
                    if (!nextV4.contains(item)) {
                        nextV4.add(item)
                        changed = true
                    }
                }
                for (item in v6) {
                    if (!nextV6.contains(item)) {
                        nextV6.add(item)
                        changed = true
                    }
                }
                val nextRevision = if (changed) revision + 1L else revision
                if (changed) {
                    revision = nextRevision
                    routesV4 = nextV4.toList()
                    routesV6 = nextV6.toList()
                }
                // Returns copies, so the caller cannot change the stored lists through the
                // snapshot.
                ProxyState(nextRevision, routesV4.toList(), routesV6.toList()) to changed
            }
        }

        private fun resetRoutes() {
            synchronized(LOCK_TOKEN) {
                revision = 0L
                routesV4 = emptyList()
                routesV6 = emptyList()
            }
        }

        /**
         * apply() writes asynchronously; a null reason is stored as an empty string, so readers
         * never see a missing value after a save.
         */
        private fun savePrefs(context: Context, status: String, reason: String?) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(decode(byteArrayOf(), byteArrayOf()), status)
                .putString(decode(byteArrayOf(), byteArrayOf()), reason ?: "")
                .apply()
        }

        /**
         * Unlike mergeRoutes, this always bumps the revision, even when the new lists equal the
         * old ones.
         */
        private fun replaceRoutes(v4: List<String>, v6: List<String>): ProxyState {
            return synchronized(LOCK_TOKEN) {
                revision = revision + 1L
                routesV4 = v4.toList()
                routesV6 = v6.toList()
                ProxyState(revision, routesV4.toList(), routesV6.toList())
            }
        }

        fun clearNets(): Boolean {
            val service = instance ?: return false
            return service.clearNets()
        }

        /**
         * Reads the stored status with a default. If it holds either of the two active values
         * while no service instance exists, the status is rewritten and the replacement value is
         * returned. So reading this can also write preferences.
         */
        fun currentConnectivity(context: Context): String {
            val status = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(decode(byteArrayOf(), byteArrayOf()), decode(byteArrayOf(), byteArrayOf()))
                ?: decode(byteArrayOf(), byteArrayOf())
            if ((status == decode(byteArrayOf(), byteArrayOf()) || status == decode(byteArrayOf(), byteArrayOf())) &&
                instance == null
            ) {
                // A stored active status without a live service is stale
                savePrefs(context, decode(byteArrayOf(), byteArrayOf()), null)
                return decode(byteArrayOf(), byteArrayOf())
            }
            return status
        }

        /**
         * Returns false when no service is live; otherwise the instance's result, which may also
         * be an IllegalStateException from the engine.
         */
        fun updateNetsOf(v4: List<String>, v6: List<String>): Boolean {
            val service = instance ?: return false
            return service.updateNets(v4, v6)
        }

        fun isServiceRunning(): Boolean = instance?.isServiceRunning() ?: false

        fun currentState(): ProxyState {
            return synchronized(LOCK_TOKEN) {
                ProxyState(revision, routesV4.toList(), routesV6.toList())
            }
        }

        /**
         * Immutable snapshot of the route state; revision lets a caller match the lists to the
         * change that produced them.
         */
        data class ProxyState(
            val revision: Long,
            val routesV4: List<String>,
            val routesV6: List<String>
        )
    }

    /**
     * Lazy because system services are only reliable once the service has a context, after
     * construction.
     */
    private val connectivityManager by lazy {
        getSystemService(decode(byteArrayOf(), byteArrayOf())) as ConnectivityManager
    }
    /**
     * SupervisorJob keeps one failing child, such as the watchdog loop, from cancelling the start
     * or timeout coroutines; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Guards only the started flag, which onStartCommand and the start coroutine's finally block
     * both change.
     */
    private val lock = Any()
    /**
     * Holds the Job that the cleanup thread in stopVpn completes. startVpnInternal takes and joins
     * it, and a non-null value after the engine starts tells startup that a stop arrived
     * meanwhile.
     */
    private val stopping = AtomicReference<Job?>(null)
    /**
     * Remaining-minute marks, checked in ascending order by tryConsumeMinute.
     */
    private val notifyThresholds = longArrayOf(10L, 20L, 30L).toList()

    /**
     * A fresh array is assigned on each start, so marks fired in one session do not carry into the
     * next.
     */
    @Volatile
    private var thresholdFired = BooleanArray(notifyThresholds.size) { false }

    /**
     * Session resources from here to config are set during startVpnInternal; stopVpn clears each
     * field before handing the objects to its cleanup thread.
     */
    private var protector: SocketProtector? = null
    private var proxyRunner: ProxyRunner? = null
    private var tunFd: ParcelFileDescriptor? = null
    private var engineFiles: EngineFiles? = null
    private var config: TunConfig? = null

    /**
     * Written by stopWithReason and saved to preferences by stopVpn; a plain ACTION_STOP clears it
     * first.
     */
    @Volatile
    private var stopReason: String? = null
    private var networkMonitor: NetworkMonitor? = null

    /**
     * Zero means no expiry; otherwise it is compared with System.currentTimeMillis as an absolute
     * instant.
     */
    @Volatile
    private var expiryTime = 0L

    /**
     * Lets onStartCommand skip re-entering the foreground, and lets stopVpn call stopForeground
     * only when startForeground succeeded.
     */
    @Volatile
    private var notificationShown = false

    /**
     * True while a start coroutine is running, so a second start command arriving meanwhile is
     * refused.
     */
    @Volatile
    private var started = false
    private var watchdog: ProxyWatchdog? = null
    private var timeoutJob: Job? = null
    private var watchdogJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        // A failure here is tolerated: notificationShown stays false, so onStartCommand tries
        // again.
        runCatching {
            showForegroundNotification(NotificationConfig())
        }
        stopReason = null
        // A new service starts from a known status with empty routes before it is published to
        // ActiveVpnService and RuntimeHooks.
        savePrefs(this, decode(byteArrayOf(), byteArrayOf()), null)
        resetRoutes()
        ActiveVpnService.bind(this)
        RuntimeHooks.instance.bind(this)
    }

    override fun onDestroy() {
        // Passes false so a reason set by a failure earlier stays in the saved status.
        stopVpn(fromDestroy = false)
        instance = null
        ActiveVpnService.bind(null)
        // Cancelled only after stopVpn, which still passes this scope to the watchdog and runner
        // stop calls.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Called when the system takes the VPN away; the scope is left alone here because onDestroy
     * cancels it.
     */
    override fun onRevoke() {
        stopVpn(fromDestroy = false)
        instance = null
        ActiveVpnService.bind(null)
        super.onRevoke()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service must enter the foreground soon after each start, so this runs before the
        // intent is even read.
        if (!notificationShown) {
            runCatching {
                showForegroundNotification(NotificationConfig())
            }
        }
        if (intent?.action == ACTION_STOP) {
            // The default fromDestroy of true clears any earlier reason, so a requested stop saves
            // no failure reason.
            stopVpn()
            return START_NOT_STICKY
        }

        val configJson = intent?.getStringExtra(EXTRA_CONFIG) ?: decode(byteArrayOf(), byteArrayOf())
        // Missing extras read as -1, and takeIf turns any non-positive value into null, meaning
        // none.
        val timeoutMs = intent?.getLongExtra(EXTRA_TIMEOUT, -1L)?.takeIf { it > 0L }
        val startTime = intent?.getLongExtra(EXTRA_START_TIME, -1L)?.takeIf { it > 0L }
        // Malformed or empty config text becomes an empty object, so the notification falls back
        // to defaults instead of failing here.
        val root = runCatching {
            JSONObject(configJson)
        }.getOrDefault(JSONObject())
        val notificationConfig = root.optJSONObject(decode(byteArrayOf(), byteArrayOf()))?.let {
            NotificationConfig.parse(it)
        } ?: NotificationConfig()
        showForegroundNotification(notificationConfig)
        var claimed = false
        // Test-and-set under lock: only the caller that flips started from false claims the start.
        synchronized(lock) {
            if (!started) {
                started = true
                claimed = true
            }
        }
        if (!claimed) {
            LogInstrumentation.w(TAG, decode(byteArrayOf(), byteArrayOf()))
            // START_STICKY is still returned, so the running start is not affected by the refused
            // one.
            return START_STICKY
        }
        scope.launch {
            try {
                startVpnInternal(configJson, timeoutMs, startTime)
            } finally {
                synchronized(lock) {
                    started = false
                }
            }
        }
        return START_STICKY
    }

    private fun showForegroundNotification(config: NotificationConfig) {
        val manager = getSystemService(decode(byteArrayOf(), byteArrayOf())) as NotificationManager
        // Creating a channel that already exists has no effect, so this is safe to repeat on each
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                config.name(),
                NotificationManager.IMPORTANCE_LOW
            )
            manager.createNotificationChannel(channel)
        }

        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent =
            launchIntent?.let {
                // FLAG_IMMUTABLE is required for PendingIntents on newer Android;
                // FLAG_UPDATE_CURRENT reuses request code 0 with the latest intent.
                PendingIntent.getActivity(
                    this,
                    0,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(config.title())
            .setContentText(config.text())
            .setSmallIcon(applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.sym_def_app_icon)
            .setContentIntent(pendingIntent)
            .setOngoing(true)

        val notification = builder.build()

        runCatching {
            // Notification id 1 is shared by every call, so a later config replaces the
            // notification text instead of adding one.
            ServiceCompat.startForeground(
                this,
                1,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
            notificationShown = true
        }.onFailure {
            // Retry without a foreground service type
            runCatching {
                ServiceCompat.startForeground(this, 1, notification, 0)
                notificationShown = true
            }.onFailure { fallback ->
                LogInstrumentation.e(TAG, decode(byteArrayOf(), byteArrayOf()) + fallback.message, fallback)
            }
        }
    }

    /**
     * Every stop path runs through here. stopping is set first so an in-flight start notices.
     * Fields are captured and nulled before the cleanup thread runs, so a new start sees no stale
     * tunnel, and the native engine, protector, descriptor and files are released off the calling
     * thread.
     */
    private fun stopVpn(fromDestroy: Boolean = true) {
        if (fromDestroy) {
            stopReason = null
        }
        // The next startVpnInternal joins this Job, so it cannot start the engine before the
        // native stop and file release finish.
        val done = Job()
        stopping.set(done)
        if (notificationShown) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        notificationShown = false
        markRunning(false)
        resetRoutes()
        // Saves the stopped status with whatever reason stopWithReason left, or an empty string
        // after a cleared reason.
        savePrefs(this, decode(byteArrayOf(), byteArrayOf()), stopReason)
        stopSelf()
        watchdogJob?.cancel()
        watchdogJob = null
        timeoutJob?.cancel()
        timeoutJob = null
        val protectorRef = protector
        protector = null
        val descriptor = tunFd
        tunFd = null
        val files = engineFiles
        engineFiles = null
        config = null
        // Native shutdown and file cleanup run off the main thread; the next start waits for `done`
        Thread({
            runCatching {
                val code = ProxyNativeBridge.instance.stop()
                LogInstrumentation.i(TAG, decode(byteArrayOf(), byteArrayOf()) + code)
            }.onFailure { error ->
                LogInstrumentation.w(TAG, decode(byteArrayOf(), byteArrayOf()) + error.message)
            }
            protectorRef?.stop()
            runCatching {
                // Closing the descriptor tears down the tunnel interface; any close error is
                // ignored so the files are still released and done still completes.
                descriptor?.close()
            }
            files?.release()
            done.complete()
        }, decode(byteArrayOf(), byteArrayOf())).start()
        watchdog?.stop(scope)
        watchdog = null
        proxyRunner?.stop(scope)
        proxyRunner = null
        // Resets the shared session object so a later start begins without leftover session state.
        ProxySession.instance.reset()
        releaseNetworkMonitor()
    }

    private fun releaseNetworkMonitor() {
        networkMonitor?.stop()
        networkMonitor = null
    }

    /**
     * Sets the reason before stopping so stopVpn saves it with the stopped status.
     */
    private fun stopWithReason(reason: String) {
        stopReason = reason
        stopVpn(fromDestroy = false)
    }

    /**
     * Once a second, polls the native engine on the IO dispatcher. When it reports not running,
     * the loop logs the last error, stops with a reason and ends itself.
     */
    private fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            while (isActive) {
                delay(1000L)
                val alive = withContext(Dispatchers.IO) { ProxyNativeBridge.instance.isRunning() }
                if (!alive) {
                    val error = withContext(Dispatchers.IO) { ProxyNativeBridge.instance.lastError() }
                    LogInstrumentation.e(
                        decode(byteArrayOf(), byteArrayOf()),
                        decode(byteArrayOf(), byteArrayOf()) + error
                    )
                    stopWithReason(decode(byteArrayOf(), byteArrayOf()))
                    return@launch
                }
            }
        }
    }

    /**
     * Trace: with expiry 1,500,000 ms after now, leftMinutes is 25 by integer division.
     * tryConsumeMinute then fires the 30 mark, and one alert shows. At or past expiry, the service
     * stops instead.
     */
    private fun checkExpiry() {
        val expiry = expiryTime
        if (expiry <= 0L) return
        val now = System.currentTimeMillis()
        if (now >= expiry) {
            LogInstrumentation.i(TAG, decode(byteArrayOf(), byteArrayOf()))
            stopWithReason(decode(byteArrayOf(), byteArrayOf()))
            return
        }
        val leftMinutes = (expiry - now) / 60_000L
        LogInstrumentation.i(
            TAG,
            decode(byteArrayOf(), byteArrayOf()) + leftMinutes + decode(byteArrayOf(), byteArrayOf())
        )
        if (tryConsumeMinute(leftMinutes)) {
            showTimeLeftNotification(leftMinutes)
        }
    }

    /**
     * Scans marks from smallest to largest and fires the first one that minutes fits under. Trace:
     * 25 fires 30; a later 15 fires 20; 8 fires 10. After the 10 mark has fired, the break stops
     * every later scan. A first reading of 8 fires 10 at once and no alert follows.
     */
    private fun tryConsumeMinute(minutes: Long): Boolean {
        if (thresholdFired.all { it }) return false
        for (i in notifyThresholds.indices) {
            if (thresholdFired[i]) break
            if (minutes <= notifyThresholds[i]) {
                thresholdFired[i] = true
                LogInstrumentation.i(
                    TAG,
                    decode(byteArrayOf(), byteArrayOf()) + notifyThresholds[i] +
                        decode(byteArrayOf(), byteArrayOf()) + minutes + decode(byteArrayOf(), byteArrayOf())
                )
                return true
            }
        }
        return false
    }

    private fun showTimeLeftNotification(minutes: Long) {
        // From Android 13 posting needs the runtime notification permission; without it the alert
        // is skipped and only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(decode(byteArrayOf(), byteArrayOf())) != PackageManager.PERMISSION_GRANTED) {
                LogInstrumentation.w(TAG, decode(byteArrayOf(), byteArrayOf()))
                return
            }
        }
        val manager = getSystemService(decode(byteArrayOf(), byteArrayOf())) as NotificationManager
        // Separate high-importance channel, so alerts can make noise while the ongoing
        // notification stays low.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                ALERT_CHANNEL_ID,
                decode(byteArrayOf(), byteArrayOf()),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = decode(byteArrayOf(), byteArrayOf())
                enableLights(true)
            }
            manager.createNotificationChannel(channel)
        }
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent = launchIntent?.let {
            PendingIntent.getActivity(
                this,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        val builder =
            NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
                .setContentTitle(decode(byteArrayOf(), byteArrayOf()))
                .setContentText(
                    decode(byteArrayOf(), byteArrayOf()) + minutes + decode(byteArrayOf(), byteArrayOf())
                )
                .setSmallIcon(
                    applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.sym_def_app_icon
                )
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

        val notification = builder.build()

        // Id 2 differs from the foreground id 1, so each new alert replaces the previous alert but
        // leaves the ongoing notification in place.
        manager.notify(2, notification)
    }

    /**
     * Intervals below one second are raised to 1000 ms; the previous timer is cancelled, so only
     * one expiry loop runs.
     */
    private fun scheduleTimeout(intervalMs: Long) {
        val interval = intervalMs.coerceAtLeast(1000L)
        timeoutJob?.cancel()
        timeoutJob = scope.launch {
            while (isActive) {
                delay(interval)
                checkExpiry()
            }
        }
    }

    private fun setUnderlyingNetworkOf(network: Network?) {
        // Ignored until a tunnel exists. A null network is passed through, which the VpnService
        // API treats as following the system default network.
        tunFd ?: return
        setUnderlyingNetworks(network?.let { arrayOf(it) })
        LogInstrumentation.i(TAG, decode(byteArrayOf(), byteArrayOf()) + network)
    }

    /**
     * Runs once per session; stopVpn releases the monitor so the next start creates a new one.
     */
    private fun startNetworkMonitor() {
        if (networkMonitor != null) return
        val monitor = NetworkMonitor(
            object : NetworkProvider {
                private val callbacks = LinkedHashMap<NetworkListener, ConnectivityManager.NetworkCallback>()

                // Returns the active network only when it is not itself a VPN, so the tunnel is
                // never made its own underlying network.
                override fun activeNetwork(): Network? {
                    val active = connectivityManager.activeNetwork ?: return null
                    val capabilities = connectivityManager.getNetworkCapabilities(active) ?: return null
                    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                        return active
                    }
                    return null
                }

                override fun unregister(listener: NetworkListener) {
                    val callback = callbacks.remove(listener)
                    if (callback != null) {
                        connectivityManager.unregisterNetworkCallback(callback)
                    }
                }

                // Requests internet-capable non-VPN networks and forwards availability and loss to
                // the listener. The callback is stored first so unregister can find it.
                override fun register(listener: NetworkListener) {
                    val request = NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build()
                    val callback = object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            listener.onAvailable(network)
                        }

                        override fun onLost(network: Network) {
                            listener.onLost(network)
                        }
                    }
                    callbacks[listener] = callback
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From Android O the callbacks are posted to the main looper's handler;
                        // earlier versions use the default callback thread.
                        connectivityManager.registerNetworkCallback(request, callback, Handler(mainLooper))
                        return
                    }
                    connectivityManager.registerNetworkCallback(request, callback)
                }
            },
            { network -> setUnderlyingNetworkOf(network) },
            { message -> LogInstrumentation.i(TAG, message) },
            { message -> LogInstrumentation.w(TAG, message) }
        )
        monitor.start()
        networkMonitor = monitor
    }

    /**
     * Decides which apps use the tunnel. Unless the config sets the first mode with at least one
     * other package, this app is excluded. That mode then allows the listed packages other than
     * this app, and the second mode excludes them. Unknown packages are logged and skipped, so one
     * bad name does not fail the tunnel.
     */
    private fun configureApps(builder: Builder, apps: AppFilter?) {
        try {
            // An allow list of other apps leaves this app out by itself, and the builder takes no excluded app beside allowed ones
            if (apps == null || !apps.enabled() || apps.mode() != decode(byteArrayOf(), byteArrayOf()) || apps.packages().none { it != packageName }) {
                builder.addDisallowedApplication(packageName)
            }
            // The running flag is set after the exclusion attempt and cleared when this app's own
            // package cannot be found.
            markRunning(true)
        } catch (_: PackageManager.NameNotFoundException) {
            LogInstrumentation.w(TAG, decode(byteArrayOf(), byteArrayOf()) + packageName)
            markRunning(false)
        }
        // A missing or disabled filter leaves only the self-exclusion above, so all other apps use
        // the tunnel.
        if (apps == null || !apps.enabled()) return
        val mode = apps.mode()
        if (mode == decode(byteArrayOf(), byteArrayOf())) {
            for (pkg in apps.packages().filter { it != packageName }) {
                try {
                    builder.addAllowedApplication(pkg)
                } catch (_: PackageManager.NameNotFoundException) {
                    LogInstrumentation.w(TAG, decode(byteArrayOf(), byteArrayOf()) + pkg)
                }
            }
            return
        }
        if (mode == decode(byteArrayOf(), byteArrayOf())) {
            for (pkg in apps.packages().filter { it != packageName }) {
                try {
                    builder.addDisallowedApplication(pkg)
                } catch (_: PackageManager.NameNotFoundException) {
                    LogInstrumentation.w(TAG, decode(byteArrayOf(), byteArrayOf()) + pkg)
                }
            }
        }
    }

    /**
     * Builds a non-blocking interface with the configured MTU, takes addresses, routes and DNS
     * servers from RouteSet.current(), and applies the app filter. It pins the monitor's current
     * network when one exists. Returns null when establish throws, and also when establish itself
     * returns null.
     */
    private suspend fun establishTunnel(tun: TunConfig): ParcelFileDescriptor? {
        val builder = Builder()
        builder.setBlocking(false)
        builder.setMtu(tun.mtu())
        val routes = RouteSet.current()
        for (addr in routes.addresses()) {
            builder.addAddress(addr.host(), addr.prefix())
        }
        for (route in routes.routes()) {
            builder.addRoute(route.host(), route.prefix())
        }
        for (entry in routes.dnsServers()) {
            builder.addDnsServer(entry)
        }
        configureApps(builder, tun.apps())
        networkMonitor?.network()?.let { candidate ->
            builder.setUnderlyingNetworks(arrayOf(candidate))
            LogInstrumentation.i(TAG, decode(byteArrayOf(), byteArrayOf()) + candidate)
        }
        builder.setSession(tun.session().name())
        return try {
            withContext(Dispatchers.IO) {
                // establish runs on the IO dispatcher because it can block while the system
                // creates the interface.
                builder.establish()
            }
        } catch (error: Exception) {
            LogInstrumentation.e(TAG, decode(byteArrayOf(), byteArrayOf()) + error.message, error)
            null
        }
    }

    /**
     * Passes bytes through the network monitor's exchange and rethrows every failure after
     * logging. The monitor must exist, so this only works after startNetworkMonitor.
     */
    private suspend fun sendBytes(bytes: ByteArray): ByteArray {
        val monitor = networkMonitor
        if (monitor == null) {
            LogInstrumentation.w(TAG, decode(byteArrayOf(), byteArrayOf()))
            throw IOException(decode(byteArrayOf(), byteArrayOf()))
        }
        return try {
            monitor.exchange(bytes) { it }
        } catch (error: TimeoutCancellationException) {
            LogInstrumentation.w(
                TAG,
                decode(byteArrayOf(), byteArrayOf()) + bytes.size + decode(byteArrayOf(), byteArrayOf())
            )
            throw error
        } catch (error: CancellationException) {
            // Rethrown unlogged so cooperative cancellation is not treated as an error.
            throw error
        } catch (error: Exception) {
            LogInstrumentation.w(TAG, decode(byteArrayOf(), byteArrayOf()) + error.message)
            throw error
        }
    }

    /**
     * Startup order is fixed. Wait for the previous cleanup, validate endpoints, start the network
     * monitor and engine files, then the socket protector. The native engine then starts alongside
     * building the tunnel, the descriptor is handed over, and the engine result is awaited.
     * Finally the watchdogs and expiry timer start. Each failure stops with a reason and returns.
     */
    private suspend fun startVpnInternal(config: String, timeoutMs: Long?, startTime: Long?) {
        // Wait for a previous shutdown to finish its cleanup
        stopping.getAndSet(null)?.let { pending ->
            LogInstrumentation.i(TAG, decode(byteArrayOf(), byteArrayOf()))
            pending.join()
            LogInstrumentation.i(TAG, decode(byteArrayOf(), byteArrayOf()))
        }
        // A tunnel already exists, so this start only rewrites the status and leaves the session
        // untouched.
        if (tunFd != null) {
            savePrefs(this, decode(byteArrayOf(), byteArrayOf()), null)
            return
        }
        // Resets expiry and marks before parsing, so a config that fails validation leaves no
        // timer state from the previous session.
        expiryTime = timeoutMs ?: 0L
        thresholdFired = BooleanArray(notifyThresholds.size) { false }
        resetRoutes()
        val root = runCatching {
            JSONObject(config)
        }.getOrDefault(JSONObject())
        val tun = TunConfig.parse(root)
        this.config = tun
        try {
            // An empty endpoint list is reported through the same IllegalArgumentException path as
            // a failing validate() call.
            if (tun.endpoints().isEmpty()) {
                throw IllegalArgumentException(decode(byteArrayOf(), byteArrayOf()))
            }
            for (endpoint in tun.endpoints()) {
                endpoint.validate()
            }
        } catch (error: IllegalArgumentException) {
            LogInstrumentation.e(TAG, decode(byteArrayOf(), byteArrayOf()) + error.message)
            stopWithReason(decode(byteArrayOf(), byteArrayOf()))
            return
        }
        savePrefs(this, decode(byteArrayOf(), byteArrayOf()), null)
        startNetworkMonitor()
        val files = EngineFiles(this, tun)
        engineFiles = files
        // The engine payload is the file map plus the timeout and start time when given, under the
        // same keys as the intent extras.
        val payload = JSONObject(files.toMap())
        if (timeoutMs != null) {
            payload.put(EXTRA_TIMEOUT, timeoutMs)
        }
        if (startTime != null) {
            payload.put(EXTRA_START_TIME, startTime)
        }
        val payloadText = JSONObjectInstrumentation.toString(payload)
        val socketFile = File(files.workDir(), decode(byteArrayOf(), byteArrayOf()))
        runCatching {
            // The protector calls VpnService.protect on each descriptor it receives, so those
            // sockets bypass the tunnel instead of looping through it.
            SocketProtector(socketFile, scope) { fd -> protect(fd) }.also { protector = it }.start()
        }.onFailure { error ->
            val parentFile = socketFile.parentFile
            LogInstrumentation.e(
                TAG,
                decode(byteArrayOf(), byteArrayOf()) + socketFile.absolutePath +
                    decode(byteArrayOf(), byteArrayOf()) + socketFile.exists() +
                    decode(byteArrayOf(), byteArrayOf()) + socketFile.isFile +
                    decode(byteArrayOf(), byteArrayOf()) + socketFile.isDirectory +
                    decode(byteArrayOf(), byteArrayOf()) + (parentFile != null && parentFile.exists()),
                error
            )
            stopWithReason(decode(byteArrayOf(), byteArrayOf()))
            return
        }
        // A protector that never became ready, or none at all, counts as a failure, so the engine
        // never starts without socket protection.
        val ready = protector?.awaitReady() ?: false
        if (!ready) {
            LogInstrumentation.e(TAG, decode(byteArrayOf(), byteArrayOf()))
            stopWithReason(decode(byteArrayOf(), byteArrayOf()))
            return
        }
        LogInstrumentation.i(
            TAG,
            decode(byteArrayOf(), byteArrayOf()) + socketFile.absolutePath +
                decode(byteArrayOf(), byteArrayOf()) + socketFile.exists()
        )
        val runnerFile = files.file()
        val runner = ProxyRunner(runnerFile)
        runner.start()
        proxyRunner = runner
        LogInstrumentation.i(TAG, decode(byteArrayOf(), byteArrayOf()) + runnerFile.absolutePath)
        LogInstrumentation.i(TAG, decode(byteArrayOf(), byteArrayOf()))
        LogInstrumentation.i(
            TAG,
            decode(byteArrayOf(), byteArrayOf()) + payloadText.length + decode(byteArrayOf(), byteArrayOf())
        )
        LogInstrumentation.i(TAG, decode(byteArrayOf(), byteArrayOf()) + socketFile.absolutePath)
        // Native start runs on the IO dispatcher while the tunnel is built and handed over; its
        // result is awaited only after the handoff.
        val startResult = scope.async(Dispatchers.IO) {
            ProxyNativeBridge.instance.start(payloadText, socketFile.absolutePath, files.workDir().absolutePath)
        }
        LogInstrumentation.i(TAG, decode(byteArrayOf(), byteArrayOf()))
        val descriptor = establishTunnel(tun)
        if (descriptor == null) {
            LogInstrumentation.e(TAG, decode(byteArrayOf(), byteArrayOf()))
            stopWithReason(decode(byteArrayOf(), byteArrayOf()))
            return
        }
        // Stored before the handoff so stopVpn closes the descriptor if the handoff or the engine
        // fails.
        tunFd = descriptor
        val handedOff = sendTunDescriptor(descriptor, files.tunFile())
        if (!handedOff) {
            LogInstrumentation.e(TAG, decode(byteArrayOf(), byteArrayOf()))
            stopWithReason(decode(byteArrayOf(), byteArrayOf()))
            return
        }
        val code = try {
            // Waits at most 30 seconds for the native start; on timeout the engine's last error is
            // added to the log.
            withTimeout(30_000L) {
                startResult.await()
            }
        } catch (error: TimeoutCancellationException) {
            val detail = withContext(Dispatchers.IO) { ProxyNativeBridge.instance.lastError() }
            LogInstrumentation.e(
                TAG,
                decode(byteArrayOf(), byteArrayOf()) + error.message +
                    decode(byteArrayOf(), byteArrayOf()) + detail
            )
            stopWithReason(decode(byteArrayOf(), byteArrayOf()))
            return
        } catch (error: Exception) {
            LogInstrumentation.e(TAG, decode(byteArrayOf(), byteArrayOf()) + error.message, error)
            stopWithReason(decode(byteArrayOf(), byteArrayOf()))
            return
        }
        // A stop that came during startup left what was set up after it: release that too
        if (stopping.get() != null) {
            stopVpn(fromDestroy = false)
            return
        }
        // A zero code alone is not trusted: the engine must also report itself running, or startup
        // stops with a reason.
        if (code != 0) {
            val detail = withContext(Dispatchers.IO) { ProxyNativeBridge.instance.lastError() }
            LogInstrumentation.e(
                TAG,
                decode(byteArrayOf(), byteArrayOf()) + code + decode(byteArrayOf(), byteArrayOf()) + detail
            )
            stopWithReason(decode(byteArrayOf(), byteArrayOf()))
            return
        }
        val alive = withContext(Dispatchers.IO) { ProxyNativeBridge.instance.isRunning() }
        if (!alive) {
            val detail = withContext(Dispatchers.IO) { ProxyNativeBridge.instance.lastError() }
            LogInstrumentation.e(TAG, decode(byteArrayOf(), byteArrayOf()) + detail)
            stopWithReason(decode(byteArrayOf(), byteArrayOf()))
            return
        }
        val status = withContext(Dispatchers.IO) { ProxyNativeBridge.instance.status() }
        LogInstrumentation.i(TAG, decode(byteArrayOf(), byteArrayOf()) + status)
        startWatchdog()
        // Expiry is checked every 10 seconds; checkExpiry returns at once when expiryTime is 0.
        scheduleTimeout(10_000L)
        val current = this.config
        // The file watchdog is optional per config, and its callback stops the service with the
        // reason it supplies.
        if (current != null && current.watchdogEnabled()) {
            val watchdogFile = files.watchdogFile()
            val monitor = ProxyWatchdog(watchdogFile) { reason -> stopWithReason(reason) }
            monitor.start()
            watchdog = monitor
            LogInstrumentation.i(TAG, decode(byteArrayOf(), byteArrayOf()) + watchdogFile.absolutePath)
        } else {
            watchdog = null
            LogInstrumentation.i(TAG, decode(byteArrayOf(), byteArrayOf()) + this.config?.watchdogMode())
        }
        // The running status is saved only after every step has passed, so isServiceRunning stays
        // false during startup.
        savePrefs(this, decode(byteArrayOf(), byteArrayOf()), null)
        LogInstrumentation.i(TAG, decode(byteArrayOf(), byteArrayOf()))
    }

    /**
     * Returns false when not running. When both lists are already empty it returns true without
     * calling the engine. Otherwise the state is replaced before apply, so on a non-zero code the
     * stored lists stay empty while the exception carries the engine's message or the code.
     */
    private fun clearNets(): Boolean {
        if (!isServiceRunning()) return false
        val state = currentState()
        if (state.routesV4.isEmpty() && state.routesV6.isEmpty()) return true
        val target = replaceRoutes(emptyList(), emptyList())
        val bridge = ProxyNativeBridge.instance
        val code = bridge.apply(
            JSONArrayInstrumentation.toString(JSONArray(target.routesV4)),
            JSONArrayInstrumentation.toString(JSONArray(target.routesV6))
        )
        if (code != 0) {
            val message = bridge.lastError()
            throw IllegalStateException(
                if (message.isBlank()) decode(byteArrayOf(), byteArrayOf()) + code else message
            )
        }
        return true
    }

    /**
     * Needs all three: a tunnel descriptor, the running status in preferences and a live native
     * engine. Reading the status can also rewrite a stale stored value.
     */
    private fun isServiceRunning(): Boolean =
        tunFd != null && currentConnectivity(this) == decode(byteArrayOf(), byteArrayOf()) &&
            ProxyNativeBridge.instance.isRunning()

    /**
     * Merges first; when nothing new was added it returns true without calling the engine.
     * Otherwise it sends the full merged lists, not just the additions, and throws on a non-zero
     * code.
     */
    private fun updateNets(v4: List<String>, v6: List<String>): Boolean {
        if (!isServiceRunning()) return false
        val result = mergeRoutes(v4, v6)
        if (!result.second) return true
        val target = result.first
        val bridge = ProxyNativeBridge.instance
        val code = bridge.apply(
            JSONArrayInstrumentation.toString(JSONArray(target.routesV4)),
            JSONArrayInstrumentation.toString(JSONArray(target.routesV6))
        )
        if (code != 0) {
            val message = bridge.lastError()
            throw IllegalStateException(
                if (message.isBlank()) decode(byteArrayOf(), byteArrayOf()) + code else message
            )
        }
        return true
    }
}
