/*
 * Bridges three Android network queries to JavaScript: the active network's transport type,
 * internet capability and IPv6 presence; the operator name; and a TCP reachability probe. The
 * probe runs on a shared cached pool so the bridge call returns at once. From there it fans
 * host/port pairs out to a bounded per-call fixed pool through a completion service. All probe
 * tasks share one AtomicBoolean that the first successful connect sets, so queued and running
 * tasks can stop early. Each bridge method resolves its promise with a fallback value on errors
 * instead of rejecting.
 */
package com.fenrodor

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 网络信息模块。提供网络类型检测（WiFi/蜂窝/以太网/VPN 等）和 TCP 连通性探测。
 * TCP 探测并发连接候选域名:端口，任一连接成功即视为连通。
 */
@ReactModule(name = NetworkInfoModule.NAME)
class NetworkInfoModule(private val reactContext: ReactApplicationContext) :
  NativeNetworkInfoSpec(reactContext) {
    /**
     * Tries each resolved address of one host in turn and returns true on the first connect within
     * timeoutMs. A failed DNS lookup, connect errors on every address, or the shared flag already
     * being set give false. Each socket is closed right after its attempt, so success only proves
     * reachability and no connection is kept.
     */
    private fun checkSingleEndpoint(
        host: String,
        port: Int,
        timeoutMs: Int,
        found: AtomicBoolean
    ): Boolean {
        // 解析域名为所有 IP
        val addresses = runCatching { InetAddress.getAllByName(host) }.getOrNull() ?: return false

        // 依次尝试每个 IP
        for (address in addresses) {
            // Checked before every address so that, once another task has succeeded or
            // cancel(true) has interrupted this thread, the remaining addresses are skipped.
            if (found.get() || Thread.currentThread().isInterrupted) return false
            val socket = Socket()
            val connected = try {
                // timeoutMs is at least 200 here because checkTcpConnectivity clamps it; a zero
                // timeout would make the connect wait indefinitely.
                socket.connect(InetSocketAddress(address, port), timeoutMs)
                true
            } catch (_: Throwable) {
                false
            } finally {
                runCatching { socket.close() }
            }
            if (connected) return true
        }
        return false
    }
    /**
     * Builds every host/port pair in host-major order, so each host's 443 comes before its 80: 12
     * hosts by 2 ports gives 24 candidates. It submits one task per pair and reads results in
     * completion order. The first true cancels all futures and returns true; 24 false results
     * return false.
     */
    private fun checkTcpConnectivityInternal(timeoutMs: Int): Boolean {
        // 构建候选列表
        val candidates = buildList<Pair<String, Int>>(
            TCP_PROBE_HOSTS.size * TCP_PROBE_PORTS.size
        ) {
            for (host in TCP_PROBE_HOSTS) {
                for (port in TCP_PROBE_PORTS) {
                    add(host to port)
                }
            }
        }
        // Only reachable if the host or port array is empty, which would otherwise give a
        // workerCount of 0 and make newFixedThreadPool throw.
        if (candidates.isEmpty()) {
            return false
        }

        // 任一端点连通后置位，其余任务据此提前结束
        val found = AtomicBoolean(false)
        // With 24 candidates this is min(8, 24) = 8 threads, so at most 8 endpoints are probed at
        // once and the rest wait in the pool's queue.
        val workerCount = minOf(MAX_WORKER_COUNT, candidates.size)
        val executor = Executors.newFixedThreadPool(workerCount)
        val ecs = ExecutorCompletionService<Boolean>(executor)
        val futures = ArrayList<Future<Boolean>>(candidates.size)

        try {
            // 提交并发任务
            for ((host, port) in candidates) {
                futures.add(
                    ecs.submit(Callable {
                        // Tasks still queued when a success arrives return at once instead of
                        // starting a DNS lookup.
                        if (found.get() || Thread.currentThread().isInterrupted) {
                            return@Callable false
                        }
                        val reachable = checkSingleEndpoint(host, port, timeoutMs, found)
                        if (reachable) {
                            // Setting the flag here lets other tasks stop between addresses even
                            // before the waiting loop has taken this result.
                            found.compareAndSet(false, true)
                        }
                        reachable
                    })
                )
            }

            // 等待第一个成功结果，或全部失败
            repeat(candidates.size) {
                // take() blocks until some task finishes; calling it once per candidate ends the
                // loop only on a success or after every task has reported.
                val task = ecs.take()
                // A task that threw or was cancelled counts as false instead of aborting the wait.
                val result = runCatching { task.get() }.getOrDefault(false)
                if (result) {
                    // 取消其余任务
                    for (future in futures) {
                        // cancel(true) interrupts running tasks, which checkSingleEndpoint notices
                        // before trying its next address.
                        future.cancel(true)
                    }
                    return true
                }
            }
        } catch (_: Throwable) {
            // 出错时以是否已有端点连通为准
            return found.get()
        } finally {
            // Runs on every exit path, interrupting leftover workers and dropping queued tasks so
            // this call's pool does not outlive it.
            executor.shutdownNow()
        }

        return false
    }

    @ReactMethod
    override fun checkTcpConnectivity(timeout: Double, promise: Promise) {
        // abs(timeout) <= MAX_VALUE is false only for NaN and the infinities. Finite values are
        // truncated and raised to at least 200 ms, e.g. 50.7 becomes 200, -5 becomes 200 and
        // 1500.9 becomes 1500.
        val timeoutMs = if (kotlin.math.abs(timeout) <= Double.MAX_VALUE) {
            timeout.toLong().coerceAtLeast(MIN_TCP_TIMEOUT_MS.toLong()).toInt()
        } else {
            DEFAULT_TCP_TIMEOUT_MS
        }

        // 在后台线程执行探测，避免阻塞 JS 线程
        BACKGROUND_EXECUTOR.execute {
            // Any exception escaping the probe becomes false, so the promise is resolved in every
            // case.
            val result = runCatching { checkTcpConnectivityInternal(timeoutMs) }
            promise.resolve(result.getOrElse { false })
        }
    }

    @ReactMethod
    override fun getCarrier(promise: Promise) {
        try {
            // A missing telephony service gives the empty string, the same value resolved when the
            // lookup throws.
            val telephonyManager = reactContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val carrier = telephonyManager?.networkOperatorName ?: ""
            promise.resolve(carrier)
        } catch (_: Throwable) {
            promise.resolve("")
        }
    }

    override fun getName(): String {
        return NAME
    }

    @ReactMethod
    override fun getNetworkState(promise: Promise) {
        try {
            val connectivityManager = reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val activeNetwork: Network? = connectivityManager?.activeNetwork

            // With no ConnectivityManager or no active network the type is "none"; "unknown" is
            // kept for unrecognised transports and for errors.
            if (connectivityManager == null || activeNetwork == null) {
                val map = Arguments.createMap()
                map.putString("type", "none")
                map.putBoolean("isConnected", false)
                map.putBoolean("supportsIPv6", false)
                promise.resolve(map)
                return
            }

            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            val linkProperties = connectivityManager.getLinkProperties(activeNetwork)

            // 检测网络类型
            val type = when {
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "cellular"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "vpn"
                else -> "unknown"
            }

            // 是否已连接到互联网
            val isConnected = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

            // 是否有 IPv6 地址（排除链路本地地址）
            val supportsIPv6 = linkProperties?.linkAddresses?.any { linkAddress ->
                linkAddress.address is Inet6Address && !linkAddress.address.isLinkLocalAddress
            } ?: false

            val map = Arguments.createMap()
            map.putString("type", type)
            map.putBoolean("isConnected", isConnected)
            map.putBoolean("supportsIPv6", supportsIPv6)
            promise.resolve(map)
        } catch (_: Throwable) {
            val map = Arguments.createMap()
            map.putString("type", "unknown")
            map.putBoolean("isConnected", false)
            map.putBoolean("supportsIPv6", false)
            promise.resolve(map)
        }
    }

    companion object {
        const val NAME = "NetworkInfo"
        private const val DEFAULT_TCP_TIMEOUT_MS = 1200
        private const val MIN_TCP_TIMEOUT_MS = 200
        /**
         * Caps the per-call fixed pool so a large candidate list cannot open more than 8
         * concurrent connects.
         */
        private const val MAX_WORKER_COUNT = 8
        private val TCP_PROBE_HOSTS = arrayOf(
            "www.qq.com", "www.baidu.com", "www.aliyun.com", "www.taobao.com",
            "www.jd.com", "www.bilibili.com", "www.zhihu.com", "www.douyin.com", "www.meituan.com", "www.weibo.com",
            "www.163.com", "www.sohu.com"
        )
        private val TCP_PROBE_PORTS = intArrayOf(443, 80)
        /**
         * Shared by all checkTcpConnectivity calls; each call holds one thread here while its
         * probe blocks, and the cached pool reclaims idle threads.
         */
        private val BACKGROUND_EXECUTOR = Executors.newCachedThreadPool()
    }
}
