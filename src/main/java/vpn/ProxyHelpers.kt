/*
 * Helpers for the VPN proxy's React Native module: error codes and promise settling, maps handed
 * to JS, config parsing and building, bypass target bookkeeping, Private DNS status and the
 * service launch. buildConfig produces the map shape that parseConfig reads back into a VpnConfig,
 * and launch serialises that config into the start intent, then settles the promise from a polling
 * thread once the service is up or 30 s pass.
 */
package vpn

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import app.vpn.ProxyEngineService
import app.vpn.VpnProxyService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.ralmero.app.proxyruntime.StatusBridge
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Hidden-string decoder stand-in: returns the data bytes as text and ignores the key.
object StringDecoder {
    @JvmStatic
    fun decode(data: ByteArray, key: ByteArray): String = String(data, Charsets.UTF_8)
}

/**
 * code becomes the promise rejection code in PromiseResults.reject, so JS sees strings such as
 * not_running.
 */
class ProxyError(val code: String, message: String?) : Exception(message) {
    companion object {
        fun of(message: String?) = ProxyError("proxy_error", message ?: "unknown error")
        fun notPrepared() = ProxyError("not_prepared", "VPN permission not granted")
        fun alreadyRunning() = ProxyError("already_running", "VPN already running")
        fun notRunning() = ProxyError("not_running", "VPN not running")
    }
}

object ProxyErrors {
    fun unavailable(): WritableMap = Arguments.createMap().apply { putString("state", "idle") }

    /**
     * Both maps share the state key, so JS reads one field to tell idle from error.
     */
    fun describe(message: String): WritableMap = Arguments.createMap().apply {
        putString("state", "error")
        putString("error", message)
    }
}

object PromiseResults {
    fun reject(promise: Promise, error: ProxyError) = promise.reject(error.code, error.message, error)

    fun resolve(promise: Promise, value: Any?) = promise.resolve(value)
}

object ResultMaps {
    // The engine writes its connectivity probe here.
    fun readStatus(dir: File): JSONObject? {
        val file = File(dir, "proxyengine/connectivity.json")
        // A missing file yields null; a present but malformed file throws JSONException from the
        // constructor.
        return if (file.isFile) JSONObject(file.readText()) else null
    }

    fun toWritableMap(json: JSONObject): WritableMap = Arguments.makeNativeMap(toMap(json))

    fun resultOf(status: String, reason: String? = null): WritableMap = Arguments.createMap().apply {
        putString("status", status)
        if (reason != null) putString("reason", reason)
    }

    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { key -> json.opt(key).takeIf { it != JSONObject.NULL } }
}

object ArrayUtils {
    /**
     * A null entry becomes an empty string, so the list keeps the array's length and positions.
     */
    fun toList(array: ReadableArray): List<String> = (0 until array.size()).map { array.getString(it) ?: "" }
}

object ServiceStarter {
    fun startService(context: Context, intent: Intent) {
        // On Android 8 and later the service started this way must call startForeground promptly.
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Any exception from starting the activity, such as no app handling the intent, is reported as
     * false instead of thrown.
     */
    fun startForResult(activity: Activity, intent: Intent, requestCode: Int): Boolean = try {
        activity.startActivityForResult(intent, requestCode)
        true
    } catch (e: Exception) {
        false
    }
}

// The targets this session keeps off the tunnel, and the local port their traffic goes to.
object SessionBypass {
    /**
     * Insertion-ordered and duplicate-free; touched only inside the two synchronized methods.
     */
    private val targets = LinkedHashSet<String>()

    @Volatile
    var port = 0
        private set

    fun listen(localPort: Int) {
        port = localPort
    }

    @Synchronized
    fun addAll(cidrs: List<String>) {
        targets.addAll(cidrs)
    }

    @Synchronized
    fun clear() {
        targets.clear()
        // Also clears the service's networks, while the port stays as last set by listen.
        VpnProxyService.clearNets()
    }
}

object PrivateDns {
    fun status(context: Context): WritableMap {
        val resolver = context.contentResolver
        // An unset setting is read as opportunistic mode.
        val mode = Settings.Global.getString(resolver, "private_dns_mode") ?: "opportunistic"
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network leaves props null, which reports active as false and takes the server
        // name from the specifier setting.
        val props = cm.activeNetwork?.let { cm.getLinkProperties(it) }
        return Arguments.createMap().apply {
            putBoolean("supported", true)
            putString("mode", mode)
            putBoolean("active", props?.isPrivateDnsActive ?: false)
            putString("serverName", props?.privateDnsServerName ?: Settings.Global.getString(resolver, "private_dns_specifier"))
        }
    }

    fun openSettings(context: Context): Boolean {
        // Tries the Private DNS screen first, then the general settings screen; true as soon as
        // one starts, false if both throw.
        for (action in listOf("android.settings.PRIVATE_DNS_SETTINGS", Settings.ACTION_SETTINGS)) {
            try {
                context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (e: Exception) {
                continue
            }
        }
        return false
    }
}

/**
 * apps is null when the input had no apps map; the lists and options are always filled by
 * parseConfig.
 */
data class VpnConfig(
    val apps: Map<String, Any?>?,
    val dnsServers: List<String>,
    val routes: List<String>,
    val options: Map<String, Any?>,
)

object ConfigUtils {
    fun serviceClass(name: String): Class<out Service> = ProxyEngineService::class.java

    // Missing keys fall back to the current config (updateWithConfig); a config needs endpoints.
    fun parseConfig(map: ReadableMap, current: Map<String, Any?>? = null): VpnConfig {
        val all = map.toHashMap()
        @Suppress("UNCHECKED_CAST")
        val options = (all["options"] as? Map<String, Any?>) ?: current
            ?: throw ProxyError("invalid_config", "options missing")
        val endpoints = options["endpoints"] as? List<*>
        // A missing or empty endpoints list is rejected before any endpoint is looked at.
        if (endpoints.isNullOrEmpty()) throw ProxyError("invalid_config", "no endpoints")
        for (e in endpoints) {
            val ep = e as? Map<*, *> ?: throw ProxyError("invalid_config", "bad endpoint")
            // A missing or non-numeric port becomes 0 and fails the range check; a JS number such
            // as 8080.0 is truncated to 8080.
            val port = (ep["port"] as? Number)?.toInt() ?: 0
            // Each endpoint needs a non-blank server and a port from 1 to 65535, so 70000 or an
            // empty server string fails with the endpoint in the message.
            if ((ep["server"] as? String).isNullOrBlank() || port !in 1..65535) {
                throw ProxyError("invalid_config", "bad endpoint: $ep")
            }
        }
        // Absent dnsServers and routes fall back to one default server and the whole IPv4 range;
        // apps stays null when it is not a map.
        @Suppress("UNCHECKED_CAST")
        return VpnConfig(
            all["apps"] as? Map<String, Any?>,
            (all["dnsServers"] as? List<*>)?.map { it.toString() } ?: listOf("1.1.1.1"),
            (all["routes"] as? List<*>)?.map { it.toString() } ?: listOf("0.0.0.0/0"),
            options,
        )
    }

    fun validate(apps: Map<String, Any?>?) {
        // Only a Boolean true enables the check: a string "true" or a missing apps map skips it.
        if (apps == null || apps["enabled"] != true) return
        if (apps["mode"] !in listOf("include", "exclude")) throw ProxyError("invalid_config", "bad app mode")
    }

    // Waits up to 5 s for the service to go down.
    fun awaitStopped(context: Context): Boolean {
        // Polls every 100 ms on the calling thread; false means the service was still running
        // after the 5 s deadline.
        val end = System.currentTimeMillis() + 5000L
        while (VpnProxyService.isServiceRunning()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(100L)
        }
        return true
    }
}

object ConfigParser {
    fun buildConfig(params: ReadableMap, context: Context): Map<String, Any?> {
        val node = params.toHashMap()
        val server = node["server"] as? String
        val port = (node["port"] as? Number)?.toInt() ?: 0
        // require throws IllegalArgumentException, not ProxyError, when the node lacks a server or
        // a port in range.
        require(!server.isNullOrBlank() && port in 1..65535) { "node needs server and port" }
        // The node itself becomes the single endpoint, so parseConfig's endpoint checks apply to
        // it; apps is disabled, so validate returns early, and mtu defaults to 1500.
        return mapOf(
            "apps" to mapOf("enabled" to false, "mode" to "exclude", "packages" to listOf<String>()),
            "dnsServers" to ((node["dnsServers"] as? List<*>) ?: listOf("1.1.1.1", "8.8.8.8")),
            "routes" to listOf("0.0.0.0/0", "::/0"),
            "options" to mapOf(
                "endpoints" to listOf(node),
                "mtu" to ((node["mtu"] as? Number)?.toInt() ?: 1500),
                "session" to context.packageName,
            ),
        )
    }

    // IPv4 and IPv6 CIDRs; a bare address covers just itself.
    fun split(inputs: List<String>): Pair<List<String>, List<String>> {
        val v4 = ArrayList<String>()
        val v6 = ArrayList<String>()
        // Inputs are trimmed and blank ones dropped before sorting.
        for (raw in inputs.map { it.trim() }.filter { it.isNotEmpty() }) {
            val host = raw.substringBefore('/')
            // Any colon marks IPv6; such hosts are not checked further, and a bare one gets /128.
            if (':' in host) {
                v6.add(if ('/' in raw) raw else "$raw/128")
            } else {
                // IPv4 hosts need four dot-separated parts each from 0 to 255, so a host name like
                // example.com or a part above 255 throws IllegalArgumentException; a bare one gets
                // /32.
                require(host.split('.').let { p -> p.size == 4 && p.all { it.toIntOrNull() in 0..255 } }) { "bad target $raw" }
                v4.add(if ('/' in raw) raw else "$raw/32")
            }
        }
        return v4 to v6
    }
}

object VpnLauncher {
    // Starts the service with the config and answers once it is up or has stopped.
    fun launch(
        context: Context,
        serviceClass: Class<out Service>,
        apps: Map<String, Any?>?,
        dnsServers: List<String>,
        routes: List<String>,
        options: Map<String, Any?>,
        promise: Promise,
        statusBridge: StatusBridge,
        tag: String,
        tunFamilyPref: Long? = null,
        revision: Long? = null,
    ) {
        // Copies options into a JSONObject and adds the rest; put with a null value removes the
        // key, so a null apps, tunFamilyPref or revision is left out of the JSON.
        val config = JSONObject(options)
            .put("apps", apps?.let { JSONObject(it) })
            .put("dnsServers", JSONArray(dnsServers))
            .put("routes", JSONArray(routes))
            .put("tunFamily", tunFamilyPref)
            .put("revision", revision)
        val intent = Intent(context, serviceClass)
            .putExtra(VpnProxyService.EXTRA_CONFIG, config.toString())
            .putExtra(VpnProxyService.EXTRA_START_TIME, System.currentTimeMillis())
        (options["expiresAt"] as? Number)?.let { intent.putExtra(VpnProxyService.EXTRA_TIMEOUT, it.toLong()) }
        ServiceStarter.startService(context, intent)
        // The wait runs on a new thread so the caller returns at once; the promise is settled from
        // that thread, polling every 100 ms for up to 30 s.
        Thread {
            val end = System.currentTimeMillis() + 30_000L
            while (!VpnProxyService.isServiceRunning() && System.currentTimeMillis() < end) Thread.sleep(100L)
            // Checked again after the loop so a service that came up on the last tick still
            // resolves.
            if (VpnProxyService.isServiceRunning()) {
                // The bridge gets the current time as a start stamp on success and 0 on failure,
                // before the promise is settled.
                statusBridge.publish(System.currentTimeMillis())
                promise.resolve(statusBridge.toMap(statusBridge.snapshot()))
            } else {
                statusBridge.publish(0L)
                // Rejected with code proxy_error; a tag of "start" gives the message "start:
                // service did not start".
                PromiseResults.reject(promise, ProxyError.of("$tag: service did not start"))
            }
        }.start()
    }
}
