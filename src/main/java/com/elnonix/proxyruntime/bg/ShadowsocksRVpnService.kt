/*
 * Runs a foreground VPN service that starts a local sslocal child process and hands it the TUN
 * descriptor. It records progress as state and error strings in SharedPreferences, which callers
 * read through getState. onStartCommand promotes the service to the foreground, admits one start
 * at a time and launches startFromConfig on the main-thread scope. That method starts the protect
 * and stat socket workers before the process and the DNS worker after it, and only then builds the
 * TUN and passes its fd over a local socket. Every failure path writes its own error code and
 * calls stopVpn, which tears components down and keeps that code, while a network callback tracks
 * the non-VPN network that rawResolver uses so DNS lookups bypass the tunnel.
 */
package com.elnonix.proxyruntime.bg

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.ParcelFileDescriptor

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.newrelic.agent.android.instrumentation.LogInstrumentation

import config.AppFilterConfig
import config.NotificationConfig
import config.ShadowsocksRConfig

import dns.NetworkDnsClient

import holder.ContextHolder

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import runtime.GuardedProcess
import runtime.LocalDnsWorker
import runtime.LocalStatWorker
import runtime.ProtectWorker
import runtime.RuntimeState
import runtime.SslocalRunner

/**
 * Android 前台 VpnService。
 *
 * 连接流程（local-tun 模式）：
 * 1. 解析配置
 * 2. 注册网络回调，保存底层网络引用
 * 3. 启动 ProtectWorker（LocalSocket listener），等待 protect socket 文件创建
 * 4. 启动 LocalStatWorker
 * 5. 清理残留 sslocal 进程
 * 6. 启动 sslocal
 * 7. 启动 LocalDnsWorker
 * 8. 建立 VPN TUN（最后建立）
 * 9. 发送 TUN fd 给 sslocal
 * 10. 更新状态为 Connected
 *
 * 直接使用 android.net.VpnService 建立 TUN。
 */
class ShadowsocksRVpnService : VpnService() {

    /**
     * Process-wide flags that callers can read without a service reference; both are volatile so
     * writes made by the service are seen on other threads.
     */
    companion object {
        @Volatile
        private var running = false

        /**
         * Turns true while the TUN is being built, when applyAppFilter excludes this package, not
         * only once the state is Connected; stopVpn clears it.
         */
        fun isRunning(): Boolean = running

        /** 运行中的服务实例，服务停止时为 null */
        @Volatile
        private var instance: ShadowsocksRVpnService? = null

        private fun setRunning(value: Boolean) {
            running = value
        }

        /**
         * A null error is stored as an empty string, so after any write the error key is always
         * present; apply() persists asynchronously.
         */
        private fun writeState(context: Context, state: String, error: String?) {
            val prefs = context.getSharedPreferences("rn_shadowsocksr_new", Context.MODE_PRIVATE)
            prefs.edit()
                .putString("state", state)
                .putString("error", error ?: "")
                .apply()
        }

        /**
         * Example: the process was killed while Connected, so a fresh process has no instance; the
         * stored Connected is rewritten to Stopped with an empty error and Stopped is returned.
         * Stopped or any other value passes through unchanged.
         */
        fun getState(ctx: Context): String {
            val prefs = ctx.getSharedPreferences("rn_shadowsocksr_new", Context.MODE_PRIVATE)
            val stored = prefs.getString("state", "Stopped")
                ?: "Stopped"
            // 进程被杀后 SharedPreferences 仍为 Connecting/Connected，
            // VpnService 实例也已不存在，需矫正为 Stopped
            return if ((stored == "Connecting" ||
                        stored == "Connected") &&
                instance == null
            ) {
                writeState(ctx, "Stopped", null)
                "Stopped"
            } else {
                stored
            }
        }
    }

    /**
     * Guards only the check-and-set of startInProgress in onStartCommand and its reset when the
     * launched start finishes.
     */
    private val lock = Any()
    // serviceScope 含 SupervisorJob，单个子协程失败不影响其他子协程
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ===== local-tun 相关资源 =====
    private var tunDescriptor: android.os.ParcelFileDescriptor? = null
    // 当前连接配置，启动时写入，供 VPN Builder 使用
    private var config: ShadowsocksRConfig? = null
    /**
     * Owns the work directory and the socket file paths; stopVpn calls cleanup on it only after
     * the process and workers that use those paths are stopped.
     */
    private var sslocalRunner: SslocalRunner? = null
    /**
     * Created before the process is launched so its fatal-exit callback is in place when start
     * runs.
     */
    private var sslocalProcess: GuardedProcess? = null
    private var protectWorker: ProtectWorker? = null
    private var localDnsWorker: LocalDnsWorker? = null
    private var localStatWorker: LocalStatWorker? = null

    // 底层物理网络引用，rawResolver 直接使用，不走 VPN
    @Volatile private var underlyingNetwork: Network? = null
    // 网络回调引用，停止时必须注销
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Set by showForegroundNotification and cleared by stopVpn, so stopForeground follows a
     * startForeground and the next start command posts the notification again.
     */
    @Volatile private var foregroundStarted = false
    // 启动互斥标志，防止并发 start 请求导致重复初始化
    @Volatile private var startInProgress = false

    // 使用 lazy 按实际使用时获取
    private val connectivityManager: ConnectivityManager by lazy {
        // Resolved on first access, which happens in registerNetworkCallback, rawResolver or
        // onLost.
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    override fun onCreate() {
        super.onCreate()
        // While instance is set, getState stops correcting Connecting or Connected; a new instance
        // holds no connection, so the state starts at Stopped.
        instance = this
        writeState(this, "Stopped", null)
        // 绑定 context
        ContextHolder.attach(this)
        // 初始化 DNS 解析器，存储 Context
        NetworkDnsClient.init(this)
    }

    /**
     * stopVpn runs before the scope is cancelled because it hands serviceScope to the DNS and stat
     * worker shutdowns.
     */
    override fun onDestroy() {
        stopVpn()
        instance = null
        ContextHolder.attach(null)
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Called by the system when VPN permission is withdrawn; the same teardown as a user
     * disconnect runs.
     */
    override fun onRevoke() {
        stopVpn()
        super.onRevoke()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A disconnect command stops without posting the notification, and START_NOT_STICKY keeps
        // the system from recreating the service for it.
        if (intent?.action == "com.elnonix.proxyruntime.action.DISCONNECT") {
            stopVpn()
            return START_NOT_STICKY
        }
        // A missing or malformed payload becomes an empty object, so the notification falls back
        // to defaults and config validation decides later.
        val configJson = intent?.getStringExtra("configJson") ?: "{}"
        val configObj = try { JSONObject(configJson) } catch (e: Throwable) { JSONObject() }
        val androidObj = configObj.optJSONObject("android")
        val notif = androidObj?.let { NotificationConfig.fromJson(it) } ?: NotificationConfig()
        // Posted before the start guard, so even an ignored duplicate command goes through the
        // foreground path; the method itself returns early once started.
        showForegroundNotification(notif)
        
        // 启动互斥检查：防止快速多次点击导致并发初始化
        var shouldStart = false
        // Check-and-set under the lock, so of two near-simultaneous commands only one sees
        // shouldStart true.
        synchronized(lock) {
            if (!startInProgress) {
                startInProgress = true
                shouldStart = true
            }
        }
        
        if (!shouldStart) {
            LogInstrumentation.w("ShadowsocksRVpnService", "启动请求被忽略：已有启动流程进行中")
            // A duplicate request leaves the stored state and every component untouched.
            return START_STICKY
        }
        
        // 异步启动，结束后清除启动标志
        serviceScope.launch {
            try {
                // Runs on the main dispatcher; the finally clears the flag whether the start
                // returns, fails or its scope is cancelled.
                startFromConfig(configJson)
            } finally {
                // 无论成功或失败，都清除标志
                synchronized(lock) {
                    startInProgress = false
                }
            }
        }
        return START_STICKY
    }

    private suspend fun startFromConfig(configJson: String) {
        // 已有运行中连接，更新状态即可
        if (tunDescriptor != null) {
            writeState(this, "Connected", null)
            return
        }

        // 解析并校验配置
        val configObj = try { JSONObject(configJson) } catch (e: Throwable) { JSONObject() }
        config = ShadowsocksRConfig.fromJson(configObj)
        val parsedConfig = config!!
        try {
            parsedConfig.server.validate()
        } catch (e: IllegalArgumentException) {
            LogInstrumentation.e("ShadowsocksRVpnService", "配置验证失败：${e.message}")
            // Nothing has been started yet, so stopSelf is enough here, and the invalid_config
            // code stays stored.
            writeState(this@ShadowsocksRVpnService, "Stopped", "invalid_config")
            stopSelf()
            return
        }

        // Connecting with a null error overwrites any error code left by an earlier failed
        // attempt.
        writeState(this, "Connecting", null)

        // 注册底层网络引用（DNS 查询直接走底层网络，不经过 VPN）
        registerNetworkCallback()

        // 创建 sslocal 运行器，提供路径和启动命令
        val runner = SslocalRunner(this, parsedConfig)
        sslocalRunner = runner

        // 准备运行环境
        runner.prepare()

        // 创建进程管理器，注册退出回调
        sslocalProcess = GuardedProcess(serviceScope) { e: IOException ->
            LogInstrumentation.e("ShadowsocksRVpnService", "进程致命错误：${e.message}")
            // 退出回调切换到 Main 线程
            withContext(Dispatchers.Main) {
                // The fatal-exit path switches to Main so its writeState and stopVpn run on the
                // same thread as startFromConfig and the other component field writes.
                writeState(this@ShadowsocksRVpnService, "Stopped", "process_fatal")
                stopVpn()
            }
        }

        // 在启动 sslocal 之前就启动 ProtectWorker，使 socket 文件提前写入工作目录。
        val protectSocketFile = File(runner.workDir, "protect_path")
        // Each fd the worker receives is passed to VpnService.protect, which keeps that socket's
        // traffic outside this VPN.
        val pw = ProtectWorker(protectSocketFile, serviceScope) { fd -> protect(fd) }
        protectWorker = pw
        pw.start()

        // sslocal 启动前阻塞等待 ProtectWorker 的 LocalSocket 文件创建。
        val protectReady = pw.awaitReady()
        // On timeout only the runner, the network callback and this worker exist; stopVpn releases
        // them and keeps protect_worker_timeout.
        if (!protectReady) {
            LogInstrumentation.e("ShadowsocksRVpnService", "ProtectWorker 启动超时")
            writeState(this, "Stopped", "protect_worker_timeout")
            stopVpn()
            return
        }
        LogInstrumentation.i(
            "ShadowsocksRVpnService",
            "ProtectWorker 已准备就绪，socket 文件：${protectSocketFile.absolutePath} 存在=${protectSocketFile.exists()}"
        )

        // sslocal 启动前就启动 LocalStatWorker。
        val statSocketFile = runner.statSocketFile
        // Also started before sslocal, so its socket path is being served when the process starts.
        val statWorker = LocalStatWorker(statSocketFile)
        statWorker.start()
        localStatWorker = statWorker
        LogInstrumentation.i("ShadowsocksRVpnService", "LocalStatWorker 已启动，socket 路径：${statSocketFile.absolutePath}")

        // 清理残留的 sslocal 进程，避免端口占用。
        killLeftoverProcesses()

        // 启动 sslocal
        LogInstrumentation.i("ShadowsocksRVpnService", "启动 sslocal...")
        val sslocalCmd = runner.buildCommand()
        LogInstrumentation.i("ShadowsocksRVpnService", "sslocal 命令：${sslocalCmd.joinToString(" ")}")
        LogInstrumentation.i("ShadowsocksRVpnService", "sslocal 工作目录：${runner.workDir.absolutePath}")
        LogInstrumentation.i("ShadowsocksRVpnService", "protect_path 位置：${protectSocketFile.absolutePath}")
        val sslocalFile = File(runner.executablePath)
        LogInstrumentation.i("ShadowsocksRVpnService", "sslocal 可执行文件：${sslocalFile.absolutePath} 存在=${sslocalFile.exists()} 可执行=${sslocalFile.canExecute()}")
        // 输出文件大小
        if (sslocalFile.exists()) {
            // Integer division, so a 1500-byte file is logged as 1KB.
            val fileSizeKB = sslocalFile.length() / 1024
            LogInstrumentation.i("ShadowsocksRVpnService", "sslocal 文件信息：大小=${fileSizeKB}KB (${sslocalFile.length()} bytes)")
        }
        try {
            // sslocalProcess was assigned just above, so the safe call always reaches start here.
            sslocalProcess?.start(sslocalCmd, runner.workDir)
        } catch (e: Exception) {
            LogInstrumentation.e("ShadowsocksRVpnService", "启动 sslocal 失败：${e.message}", e)
            writeState(this, "Stopped", "sslocal_start_failed")
            stopVpn()
            return
        }

        // 启动 LocalDnsWorker（在 sslocal 启动后，开始处理 VPN DNS 请求）
        val dnsSocketFile = runner.dnsSocketFile
        // Queries arriving on the DNS socket are answered through rawResolver, that is over
        // underlyingNetwork rather than the tunnel.
        val dw = LocalDnsWorker(dnsSocketFile, ::rawResolver)
        dw.start()
        localDnsWorker = dw
        LogInstrumentation.i("ShadowsocksRVpnService", "LocalDnsWorker 已启动，socket 路径：${dnsSocketFile.absolutePath}")

        // sslocal 已启动，开始建立 VPN TUN
        LogInstrumentation.i("ShadowsocksRVpnService", "sslocal 已启动，继续建立 VPN TUN...")

        // 建立 VPN TUN（在 sslocal 启动后，拿到 descriptor 再发送）
        val descriptor = establishTun(parsedConfig)
        // Null covers both an establish that returns null and one that throws.
        if (descriptor == null) {
            LogInstrumentation.e("ShadowsocksRVpnService", "建立 VPN TUN 失败")
            writeState(this, "Stopped", "establish_failed")
            stopVpn()
            return
        }
        // Stored before the handoff so stopVpn closes it if sending fails.
        tunDescriptor = descriptor

        // 发送 TUN fd 给 sslocal；失败则中止 VPN
        val tunSocketFile = runner.tunSocketFile
        // Can take up to twice its timeout, 20 seconds by default, before returning false.
        val sent = sendTunFd(descriptor, tunSocketFile)
        if (!sent) {
            LogInstrumentation.e("ShadowsocksRVpnService", "TUN fd 交接失败")
            writeState(this, "Stopped", "tun_fd_send_failed")
            stopVpn()
            return
        }

        writeState(this, "Connected", null)
        LogInstrumentation.i("ShadowsocksRVpnService", "VPN 连接成功 (local-tun)")
    }

    // 使用真实引用停止所有工作组件；未成功启动的组件保持为 null
    private fun stopVpn() {
        // stopForeground is only called when startForeground ran for this instance.
        if (foregroundStarted) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        foregroundStarted = false
        setRunning(false)
        // 先停止进程
        sslocalProcess?.destroy()
        sslocalProcess = null
        // 停止套接字监听
        localDnsWorker?.shutdown(serviceScope)
        localDnsWorker = null
        localStatWorker?.shutdown(serviceScope)
        localStatWorker = null
        // Reset after the stat worker has stopped.
        RuntimeState.reset()
        protectWorker?.stop()
        protectWorker = null
        // 注销网络回调，防止内存泄漏
        unregisterNetworkCallback()
        // 关闭 TUN descriptor
        runCatching { tunDescriptor?.close() }
        tunDescriptor = null
        // The runner's cleanup comes after everything that uses its work directory has been
        // stopped.
        sslocalRunner?.cleanup()
        sslocalRunner = null
        config = null
        // A failed start has written its error code just before; it stays for the module to read.
        writeState(this, "Stopped", getSharedPreferences("rn_shadowsocksr_new", Context.MODE_PRIVATE).getString("error", null))
        // onDestroy calls stopVpn again after stopSelf; that second pass finds every field null
        // and only rewrites the same state and error.
        stopSelf()
    }

    /**
     * Both references are cleared even if unregistering throws, so a second call does nothing.
     */
    private fun unregisterNetworkCallback() {
        val cb = networkCallback
        if (cb != null) {
            try {
                connectivityManager.unregisterNetworkCallback(cb)
            } catch (e: Exception) {
                LogInstrumentation.w("ShadowsocksRVpnService", "注销网络回调失败: ${e.message}")
            }
        }
        networkCallback = null
        underlyingNetwork = null
    }

    // 注册底层网络回调，追踪真实物理网络（非 VPN TUN）
    private fun registerNetworkCallback() {
        // Read before establishTun, so it is not yet this service's TUN; callbacks then replace
        // it.
        underlyingNetwork = connectivityManager.activeNetwork
        LogInstrumentation.i("ShadowsocksRVpnService", "当前底层网络: $underlyingNetwork")
        // Only unrestricted internet networks without the VPN transport match, so this service's
        // own TUN is never reported to the callback.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                LogInstrumentation.i("ShadowsocksRVpnService", "底层网络可用: $network")
                underlyingNetwork = network
            }

            // Only fills an empty slot after a loss; a network already held is not switched for
            // another one here.
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // 网络能力变化时（如从无网络恢复），更新底层网络引用
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                    underlyingNetwork == null
                ) {
                    LogInstrumentation.i("ShadowsocksRVpnService", "网络恢复可用: $network")
                    underlyingNetwork = network
                }
            }

            // Example: the held network is lost and another network is active, so it becomes the
            // new underlying network. If the active network is null or is the lost one, the slot
            // is emptied and rawResolver retries activeNetwork per query.
            override fun onLost(network: Network) {
                LogInstrumentation.w("ShadowsocksRVpnService", "底层网络丢失: $network")
                if (underlyingNetwork == network) {
                    // 尝试切换到备用网络
                    val fallback = connectivityManager.activeNetwork
                    if (fallback != null && fallback != network) {
                        LogInstrumentation.i("ShadowsocksRVpnService", "切换到备用网络: $fallback")
                        underlyingNetwork = fallback
                    } else {
                        LogInstrumentation.w("ShadowsocksRVpnService", "无可用备用网络")
                        underlyingNetwork = null
                    }
                }
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // With a Handler on mainLooper the callbacks run on the main thread; below O the
                // overload without a handler is used.
                connectivityManager.requestNetwork(request, networkCallback!!, Handler(mainLooper))
            } else {
                connectivityManager.requestNetwork(request, networkCallback!!)
            }
        } catch (e: Exception) {
            // If registration fails, the value seeded from activeNetwork stays and the connection
            // still proceeds.
            LogInstrumentation.w("ShadowsocksRVpnService", "注册网络回调失败: ${e.message}")
        }
    }

    // 使用 android.net.VpnService 建立 TUN（local-tun 模式，显式配置路由、DNS）
    private fun establishTun(config: ShadowsocksRConfig): android.os.ParcelFileDescriptor? {
        val builder = Builder()
        // The TUN fd is handed to sslocal in non-blocking mode.
        builder.setBlocking(false)
        builder.setMtu(config.mtu)
        builder.addAddress("172.19.0.1", 24)
        builder.addRoute("0.0.0.0", 0)
        // A single fixed DNS server is announced to apps using the tunnel.
        builder.addDnsServer("8.8.8.8")
        applyAppFilter(builder, config.appFilter)
        // The profile name is the session label shown by the system's VPN UI.
        builder.setSession(config.profile.name)
        return try {
            // establish returns null if the app has not been prepared for VPN, and the caller
            // treats null as failure.
            builder.establish()
        } catch (e: Exception) {
            LogInstrumentation.e("ShadowsocksRVpnService", "建立 TUN 失败：${e.message}", e)
            null
        }
    }

    /**
     * Examples: null or disabled excludes only this app; proxy with [self] excludes self and
     * allows nothing; proxy with [self, a.b] allows only a.b; bypass with [a.b] excludes self and
     * a.b.
     */
    private fun applyAppFilter(builder: VpnService.Builder, appScope: AppFilterConfig?) {
        // 始终排除自身
        try {
            // Apps are excluded by UID, so this app and the sslocal child it starts (same UID)
            // send their traffic outside the TUN and do not loop back into it. An allow list ("proxy") of
            // other apps leaves this app out by itself, and the builder takes no excluded app beside allowed ones.
            if (appScope == null || !appScope.enabled || appScope.mode != "proxy" || appScope.packages.none { it != packageName }) {
                builder.addDisallowedApplication(packageName)
            }
            // The running flag is set here, during TUN building, and reset if this package cannot
            // be excluded.
            setRunning(true)
        } catch (e: PackageManager.NameNotFoundException) {
            LogInstrumentation.w("ShadowsocksRVpnService", "排除自己包名失败: $packageName")
            setRunning(false)
        }
        if (appScope == null || !appScope.enabled) return
        // Any mode other than proxy or bypass leaves only the self exclusion in place.
        when (appScope.mode) {
            "proxy" -> appScope.packages.filter { it != packageName }.forEach { pkg ->
                try { builder.addAllowedApplication(pkg) } catch (e: PackageManager.NameNotFoundException) {
                    LogInstrumentation.w("ShadowsocksRVpnService", "允许应用包名未找到: $pkg")
                }
            }
            "bypass" -> appScope.packages.filter { it != packageName }.forEach { pkg ->
                try { builder.addDisallowedApplication(pkg) } catch (e: PackageManager.NameNotFoundException) {
                    LogInstrumentation.w("ShadowsocksRVpnService", "排除应用包名未找到: $pkg")
                }
            }
        }
    }

    // 清理残留的 sslocal 进程：遍历 /proc 下的 PID 目录，
    // 找出属于当前 UID 且 cmdline 中包含 libsslocal.so 的进程并杀死。
    private fun killLeftoverProcesses() {
        try {
            LogInstrumentation.i("ShadowsocksRVpnService", "检查并清理残留进程...")
            val myUid = android.os.Process.myUid()
            // Matches the first UID column of the status file's Uid line, which is the real UID,
            // because the value is wrapped in tabs.
            val selfUidLine = "Uid:\t$myUid\t"
            val procDir = File("/proc")
            // Numeric directory names are PIDs; if the listing cannot be read, there is nothing to
            // clean.
            val candidates = procDir.listFiles { f -> f.isDirectory && f.name.all { it.isDigit() } }
                ?: return
            var killedCount = 0
            for (pidDir in candidates) {
                try {
                    // A name of digits only may still overflow Int, and such an entry is skipped.
                    val pid = pidDir.name.toIntOrNull() ?: continue
                    val statusFile = File(pidDir, "status")
                    val cmdlineFile = File(pidDir, "cmdline")

                    // 检查是否是自己 UID 的进程
                    if (!statusFile.exists() || !statusFile.readText().contains(selfUidLine))
                        continue

                    // 匹配 sslocal 进程
                    if (!cmdlineFile.exists() || "libsslocal.so" !in cmdlineFile.readText())
                        continue  // 不是 sslocal 进程，跳过

                    LogInstrumentation.i("ShadowsocksRVpnService", "发现残留进程: pid=$pid")
                    // Same-UID processes can be killed by this app; the loop keeps going after
                    // each kill.
                    android.os.Process.killProcess(pid)
                    LogInstrumentation.i("ShadowsocksRVpnService", "已杀死进程: pid=$pid")
                    killedCount++
                } catch (e: Exception) {
                    // 忽略单个进程异常
                }
            }
            if (killedCount > 0) {
                LogInstrumentation.i("ShadowsocksRVpnService", "已清理 $killedCount 个残留进程，等待端口释放...")
                // The pause happens only when something was killed, and it blocks the calling
                // thread, which is the main thread here.
                Thread.sleep(300L)
            }
        } catch (e: Exception) {
            LogInstrumentation.e("ShadowsocksRVpnService", "清理残留进程失败: ${e.message}")
        }
    }

    // 直接通过底层网络解析 DNS，不经过 VPN TUN，避免回环问题
    private suspend fun rawResolver(query: ByteArray): ByteArray {
        // With no tracked network, the current active network is cached for later queries; with
        // none at all the query fails with IOException.
        val net = underlyingNetwork ?: run {
            // 如果没有底层网络，尝试重新获取
            val activeNet = connectivityManager.activeNetwork
            if (activeNet != null) {
                LogInstrumentation.i("ShadowsocksRVpnService", "rawResolver: 重新获取到网络 $activeNet")
                underlyingNetwork = activeNet
                activeNet
            } else {
                LogInstrumentation.w("ShadowsocksRVpnService", "rawResolver 失败: 没有底层网络")
                throw IOException("no underlying network")
            }
        }
        try {
            return NetworkDnsClient.resolve(net, query)
        } catch (e: TimeoutCancellationException) {
            LogInstrumentation.w("ShadowsocksRVpnService", "rawResolver 超时: ${query.size} bytes")
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogInstrumentation.w("ShadowsocksRVpnService", "rawResolver 异常: ${e.message}")
            throw e
        }
    }

    /**
     * 等待 sslocal 创建 socket 文件后连接，发送 TUN fd。
     *
     * 分两个阶段：
     * 1. 等待文件存在（最多 timeoutMs）
     * 2. 重试连接（每次间隔 50ms，总计最多 timeoutMs）—— 文件存在不代表新进程已进入 accept()，
     *    必须持续重试直到发送成功，不可单次尝试
     */
    private suspend fun sendTunFd(
        descriptor: android.os.ParcelFileDescriptor,
        socketFile: File,
        timeoutMs: Long = 10000L,
    ): Boolean {
        // 阶段 1：等待文件存在
        val fileWaitStart = System.currentTimeMillis()
        // Phase 1 polls every 20 ms until the file exists or timeoutMs passes, and continues even
        // if the file never appears.
        while (!socketFile.exists() && System.currentTimeMillis() - fileWaitStart < timeoutMs) {
            delay(20L)
        }
        // 阶段 2：持续重试连接，确保 accept() 存活
        val connectDeadline = System.currentTimeMillis() + timeoutMs
        var lastError: Exception? = null
        // The connect phase gets its own deadline, so the worst case is 2 × timeoutMs; with a
        // missing file each connect fails until then.
        while (System.currentTimeMillis() < connectDeadline) {
            val socket = LocalSocket()
            try {
                socket.connect(LocalSocketAddress(socketFile.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
                // The descriptor travels as ancillary data on the next write, so the single byte
                // written below carries it; this service keeps its own copy open in tunDescriptor.
                socket.setFileDescriptorsForSend(arrayOf(descriptor.fileDescriptor))
                socket.getOutputStream().apply { write(1); flush() }
                socket.close()
                LogInstrumentation.i("ShadowsocksRVpnService", "TUN fd 已发送: ${descriptor.fd}")
                return true
            } catch (e: Exception) {
                // A failed attempt's socket is closed before the next one.
                runCatching { socket.close() }
                lastError = e
                delay(50L)
            }
        }
        LogInstrumentation.e("ShadowsocksRVpnService", "TUN fd 发送失败: ${lastError?.message}")
        return false
    }

    private fun showForegroundNotification(notif: NotificationConfig) {
        // Only the first call per start posts the notification; stopVpn clears the flag.
        if (foregroundStarted) return
        foregroundStarted = true
        
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset its importance, so
            // repeated starts are harmless here.
            val channel = NotificationChannel(
                "shadowsocksr",
                notif.channelName,
                NotificationManager.IMPORTANCE_LOW,
            )
            nm.createNotificationChannel(channel)
        }
        // Null when the package has no launch activity, and the notification then has no tap
        // action.
        val activityIntent: PendingIntent? = packageManager
            .getLaunchIntentForPackage(packageName)
            ?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
        val notification: Notification = NotificationCompat.Builder(this, "shadowsocksr")
            .setContentTitle(notif.title)
            .setContentText(notif.text)
            .setSmallIcon(
                applicationInfo.icon.takeIf { it != 0 }
                    ?: android.R.drawable.sym_def_app_icon,
            )
            .setContentIntent(activityIntent)
            .setOngoing(true)
            .build()
        // Notification id 1 with the data-sync foreground type; it stays until stopVpn removes it.
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }
}
