/*
 * Supporting pieces of the proxy VPN service. Each session's files live in a work dir under
 * noBackupFilesDir. The TUN descriptor goes to the engine over a filesystem unix socket, and a
 * second socket server receives the engine's sockets and protects them. TunConfig.parse wraps the
 * root config and also replaces the process-wide RouteSet that RouteSet.current() returns. A
 * watchdog thread polls a file the engine writes, NetworkMonitor tracks the underlying network,
 * and ActiveVpnService, RuntimeHooks and ProxySession each hold one shared instance in volatile
 * fields.
 */
package app.vpn

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.Network
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// Hidden-string decoder stand-in: returns the data bytes as text and ignores the key.
fun decode(data: ByteArray, key: ByteArray): String = String(data, Charsets.UTF_8)

// Hands the TUN descriptor to the engine over its unix socket, retrying until it accepts (10 s).
suspend fun sendTunDescriptor(descriptor: ParcelFileDescriptor, socketFile: File, timeoutMs: Long = 10_000L): Boolean =
    withContext(Dispatchers.IO) {
        // The deadline is wall-clock time, so the 10 s budget covers the connect attempts and the
        // 50 ms waits between them.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            try {
                // Uses a fresh socket for each attempt. use closes it after the one byte is
                // written, and the descriptor travels as ancillary data with that byte.
                LocalSocket().use { socket ->
                    socket.connect(LocalSocketAddress(socketFile.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
                    socket.setFileDescriptorsForSend(arrayOf(descriptor.fileDescriptor))
                    // Ancillary descriptors are only sent with at least one data byte, and the
                    // receiving side reads exactly one.
                    socket.outputStream.apply { write(1); flush() }
                }
                return@withContext true
            } catch (e: Exception) {
                // Any failure is retried after 50 ms until the deadline, for example when the
                // engine's socket does not exist yet.
                delay(50L)
            }
        }
        // Reached only when every attempt before the deadline failed.
        false
    }

// Protects the sockets the engine sends over the unix socket, so they bypass the tunnel.
class SocketProtector(private val file: File, private val scope: CoroutineScope, private val protect: (Int) -> Boolean) {
    /**
     * Non-null while the server runs. stop clears it, which ends the accept loop.
     */
    private var server: LocalServerSocket? = null
    private val ready = CompletableDeferred<Boolean>()

    fun start() {
        // Removes a leftover socket file first, because binding to an existing path fails.
        file.delete()
        val socket = LocalSocket()
        socket.bind(LocalSocketAddress(file.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
        // Wraps the descriptor that is already bound, so the server listens at the filesystem path
        // rather than in the abstract namespace.
        val srv = LocalServerSocket(socket.fileDescriptor)
        server = srv
        // Completed as soon as the path is bound, before the accept loop starts; awaitReady waits
        // on this.
        ready.complete(true)
        scope.launch(Dispatchers.IO) {
            while (server != null) {
                // accept throws once stop has closed the server, and the resulting null ends the
                // loop.
                val client = runCatching { srv.accept() }.getOrNull() ?: break
                client.use {
                    // Reads the one data byte. ancillaryFileDescriptors is filled only after a
                    // read.
                    it.inputStream.read()
                    val fds = it.ancillaryFileDescriptors ?: emptyArray()
                    for (fd in fds) {
                        // Protects a duplicate and then closes it, leaving the received descriptor
                        // as it was.
                        val pfd = ParcelFileDescriptor.dup(fd)
                        val ok = protect(pfd.fd)
                        pfd.close()
                        // Sends one reply byte per descriptor, in order: 0 when protected, 1 when
                        // protect returned false.
                        it.outputStream.write(if (ok) 0 else 1)
                    }
                }
            }
        }
    }

    /**
     * True once start has bound the socket; false if that has not happened within 5 s.
     */
    suspend fun awaitReady(): Boolean = withTimeoutOrNull(5_000L) { ready.await() } ?: false

    fun stop() {
        // server is cleared before the close, so the accept loop sees null when its accept fails.
        val srv = server
        server = null
        runCatching { srv?.close() }
        file.delete()
    }
}

// The engine's work dir and files for one session.
class EngineFiles(private val service: VpnProxyService, private val tun: TunConfig) {
    /**
     * The directory is created when the instance is built and is the same for every session.
     */
    private val dir = File(service.noBackupFilesDir, "proxyengine").apply { mkdirs() }

    fun workDir(): File = dir

    fun file(): File = File(dir, "config.json")

    fun tunFile(): File = File(dir, "tun.sock")

    fun watchdogFile(): File = File(dir, "watchdog")

    /**
     * Copies every top-level key of the tun config, then sets workDir and tunSocket so the engine
     * gets this session's paths. For example, a config that already has a workDir gets it
     * replaced. Writes the result to config.json and returns the same map.
     */
    fun toMap(): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        for (key in tun.json.keys()) map[key] = tun.json.get(key)
        map["workDir"] = dir.absolutePath
        map["tunSocket"] = tunFile().absolutePath
        file().writeText(JSONObject(map).toString())
        return map
    }

    /**
     * Leaves the work dir and the watchdog file in place.
     */
    fun release() {
        file().delete()
        tunFile().delete()
    }
}

// Writes the engine config the service built, for the engine to read; the engine runs in-process.
class ProxyRunner(private val file: File) {
    private val active = AtomicBoolean(false)

    fun start() {
        // The config file must already exist, for example written by EngineFiles.toMap; otherwise
        // this throws IllegalStateException.
        check(file.isFile) { "no engine config at $file" }
        active.set(true)
    }

    fun stop(scope: CoroutineScope) {
        active.set(false)
    }
}

// Stops the session when the engine writes a reason into the watchdog file.
class ProxyWatchdog(private val file: File, private val onFail: (String) -> Unit) {
    @Volatile
    private var running = false

    fun start() {
        // Deletes any leftover reason file first, so one from an earlier session does not stop
        // this one at once.
        file.delete()
        running = true
        Thread {
            while (running) {
                // Polls once a second, so a failure is noticed up to about a second late and the
                // thread may take as long to end after stop.
                Thread.sleep(1000L)
                if (running && file.isFile) {
                    // running is cleared before onFail is called, so the callback fires at most
                    // once per start and the thread then exits.
                    running = false
                    onFail(file.readText().trim())
                }
            }
        }.start()
    }

    fun stop(scope: CoroutineScope) {
        running = false
    }
}

class AppFilter(private val json: JSONObject) {
    /**
     * A missing "enabled" key means the filter is off.
     */
    fun enabled(): Boolean = json.optBoolean("enabled", false)

    fun mode(): String = json.optString("mode", "exclude")

    fun packages(): List<String> {
        val list = json.optJSONArray("packages") ?: return emptyList()
        // Keeps the array's order and does not remove duplicates.
        return (0 until list.length()).map { list.getString(it) }
    }
}

class TunConfig(val json: JSONObject) {
    class Endpoint(private val json: JSONObject) {
        fun validate() {
            // A missing port reads as 0 and fails the range check, just like a blank or missing
            // server.
            require(json.optString("server").isNotBlank()) { "endpoint without server" }
            require(json.optInt("port") in 1..65535) { "bad endpoint port" }
        }
    }

    class Session(private val name: String) {
        fun name(): String = name
    }

    fun endpoints(): List<Endpoint> {
        val list = json.optJSONArray("endpoints") ?: return emptyList()
        // An entry that is not an object becomes an empty Endpoint, which validate then rejects.
        return (0 until list.length()).map { Endpoint(list.optJSONObject(it) ?: JSONObject()) }
    }

    fun mtu(): Int = json.optInt("mtu", 1500)

    fun apps(): AppFilter? = json.optJSONObject("apps")?.let { AppFilter(it) }

    fun session(): Session = Session(json.optString("session", "ProxyEngine"))

    fun watchdogEnabled(): Boolean = watchdogMode() != "off"

    fun watchdogMode(): Any? = json.optString("watchdog", "off")

    companion object {
        fun parse(root: JSONObject): TunConfig {
            // Every parse also replaces the global RouteSet, which changes what RouteSet.current()
            // returns for all callers.
            val tun = TunConfig(root)
            RouteSet.use(root)
            return tun
        }
    }
}

// The tunnel's addresses, routes and DNS servers of the config last parsed.
class RouteSet(private val routes: List<Cidr>, private val dns: List<String>) {
    class Cidr(private val host: String, private val prefix: Int) {
        fun host(): String = host

        fun prefix(): Int = prefix
    }

    /**
     * These tunnel addresses are fixed and do not depend on the parsed config.
     */
    fun addresses(): List<Cidr> = listOf(Cidr("172.19.0.1", 30), Cidr("fdfe:dcba:9876::1", 126))

    fun routes(): List<Cidr> = routes

    fun dnsServers(): List<String> = dns

    companion object {
        /**
         * Replaced whole on each use call, so a reader gets either the old set or the new one,
         * never a mix.
         */
        @Volatile
        private var current = RouteSet(emptyList(), emptyList())

        fun current(): RouteSet = current

        fun use(root: JSONObject) {
            // A missing routes or dnsServers array gives an empty list.
            val r = root.optJSONArray("routes")
            val d = root.optJSONArray("dnsServers")
            current = RouteSet(
                (0 until (r?.length() ?: 0)).map { r!!.getString(it).split('/').let { p -> Cidr(p[0], p.getOrNull(1)?.toInt() ?: 32) } },
                (0 until (d?.length() ?: 0)).map { d!!.getString(it) },
            )
        }
    }
}

class NotificationConfig(private val name: String = "VPN", private val title: String? = null, private val text: String? = null) {
    fun name(): CharSequence = name

    fun title(): CharSequence? = title

    fun text(): CharSequence? = text

    companion object {
        /**
         * An empty or missing title or text becomes null, and the channel name defaults to "VPN".
         */
        fun parse(json: JSONObject) = NotificationConfig(
            json.optString("channelName", "VPN"),
            json.optString("title").ifEmpty { null },
            json.optString("text").ifEmpty { null },
        )
    }
}

interface NetworkListener {
    fun onAvailable(network: Network)

    fun onLost(network: Network)
}

interface NetworkProvider {
    fun activeNetwork(): Network?

    fun register(listener: NetworkListener)

    fun unregister(listener: NetworkListener)
}

// Follows the underlying (non-VPN) network and reports each change.
class NetworkMonitor(
    private val provider: NetworkProvider,
    private val onChange: (Network?) -> Unit,
    private val info: (String) -> Unit,
    private val warn: (String) -> Unit,
) : NetworkListener {
    /**
     * Volatile so that network() sees the latest value written by start or by a callback.
     */
    @Volatile
    private var current: Network? = null

    fun start() {
        // Takes the active network before registering, so network() has a value before the first
        // callback.
        current = provider.activeNetwork()
        // A failed registration is only logged. Monitoring then keeps the starting network and
        // gets no updates.
        runCatching { provider.register(this) }.onFailure { warn("network callback: ${it.message}") }
    }

    fun stop() {
        runCatching { provider.unregister(this) }
    }

    fun network(): Network? = current

    override fun onAvailable(network: Network) {
        current = network
        info("network available $network")
        onChange(network)
    }

    override fun onLost(network: Network) {
        // Ignores the loss of any network that is not the current one, so no change is reported
        // for it.
        if (current != network) return
        // Falls back to whatever the provider reports as active, which may be null, and passes
        // that to onChange.
        current = provider.activeNetwork()
        warn("network lost $network")
        onChange(current)
    }

    suspend fun exchange(bytes: ByteArray, handler: (ByteArray) -> ByteArray): ByteArray = handler(bytes)
}

// The running service, for the parts that protect sockets from outside it.
object ActiveVpnService {
    @Volatile
    var service: VpnProxyService? = null
        private set

    fun bind(service: VpnProxyService?) {
        this.service = service
    }
}

class RuntimeHooks {
    @Volatile
    private var service: VpnProxyService? = null

    fun bind(service: VpnProxyService) {
        this.service = service
    }

    companion object {
        val instance = RuntimeHooks()
    }
}

// The engine session's per-start state.
class ProxySession {
    /**
     * Zero means not started, which is what reset restores.
     */
    @Volatile
    var startedAt = 0L

    fun reset() {
        startedAt = 0L
    }

    companion object {
        val instance = ProxySession()
    }
}

class ProxyEngineService : VpnProxyService()
