/*
 * Runs a VPN service that starts an sslocal child process and routes the device's tunnel traffic
 * through it. An intent carrying JSON config reaches onStartCommand, which shows the foreground
 * notification and launches one startVpn coroutine at a time. That coroutine brings parts up in a
 * fixed order: network tracking, the protect socket, sslocal, the local DNS worker, the TUN
 * interface and then tun2proxy. Any failure writes a Stopped state with an error code and calls
 * stopVpn, which tears the same parts down. The state lives in shared preferences, where getState
 * reads it back.
 */
package com.example.ssr.bg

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

import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import worker.LocalDnsWorker
import worker.LocalProcess
import worker.ProtectWorker
import worker.RawResolverWorker

import config.AndroidOptions
import config.AppFilter
import config.Config

import resolver.RawResolver

import app.AppHolder

@Instrumented
class ShadowsocksRVpnService : VpnService() {

    /**
     * Non-null only after establish succeeded; startVpn treats a non-null value as an already
     * running tunnel and just reports Connected.
     */
    private var tunDescriptor: ParcelFileDescriptor? = null
    private var config: Config? = null
    private var localProcess: LocalProcess? = null
    private var rawResolverWorker: RawResolverWorker? = null
    private var protectWorker: ProtectWorker? = null
    private var localDnsWorker: LocalDnsWorker? = null
    private var tun2proxyJob: Job? = null
    /**
     * Seeded from the active network and then updated by the network callback. Volatile so
     * rawResolver sees the latest value from whatever thread it runs on.
     */
    @Volatile private var underlyingNetwork: Network? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Keeps startForeground to one call per session; stopVpn clears it so the next start shows the
     * notification again.
     */
    @Volatile private var foregroundShown = false
    /**
     * True only while a startVpn coroutine is running; guarded by startLock so two start commands
     * cannot both launch one.
     */
    @Volatile private var started = false
    private val connectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * SupervisorJob keeps a failing child, such as the tun2proxy job, from cancelling its
     * siblings. onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val startLock = Any()

    companion object {
        // Set in onCreate and cleared in onDestroy; getState uses it to tell a live service from a
        // stale stored state.
        @Volatile
        private var instance: ShadowsocksRVpnService? = null

        // Writes asynchronously through apply(). A null error is stored as "", so readers never
        // get null back for a key that was written.
        private fun setState(context: Context, state: String, error: String?) {
            context.getSharedPreferences("rn_shadowsocksr_new", Context.MODE_PRIVATE).edit()
                .putString("state", state)
                .putString("error", error ?: "")
                .apply()
        }

        // Defaults to Stopped when nothing has been stored yet.
        fun getState(ctx: Context): String {
            val state = ctx.getSharedPreferences("rn_shadowsocksr_new", Context.MODE_PRIVATE)
                .getString("state", "Stopped") ?: "Stopped"
            // A running state without a live service instance is stale
            if ((state == "Connecting" || state == "Connected") && instance == null) {
                setState(ctx, "Stopped", null)
                return "Stopped"
            }
            return state
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Published before any start command arrives, so getState called during startup does not
        // take Connecting for stale.
        instance = this
        AppHolder.set(this)
        RawResolver.attach(this)
    }

    override fun onDestroy() {
        // Runs before scope.cancel because stopVpn passes scope to LocalDnsWorker.stop.
        stopVpn()
        instance = null
        AppHolder.set(null)
        scope.cancel()
        super.onDestroy()
    }

    override fun onRevoke() {
        // The system calls this when the user or another VPN app takes the VPN away, so every
        // worker and the tunnel are torn down.
        stopVpn()
        super.onRevoke()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A disconnect intent only tears down and never starts; START_NOT_STICKY keeps the system
        // from restarting the service for it.
        if (intent?.action == "com.example.ssr.action.DISCONNECT") {
            stopVpn()
            return START_NOT_STICKY
        }
        // After a sticky restart the intent is null, so the config becomes "{}" and Config.parse
        // works on an empty object. Malformed JSON also ends up as an empty object.
        val configJson = intent?.getStringExtra("configJson") ?: "{}"
        val parsed = runCatching { JSONObject(configJson) }.getOrDefault(JSONObject())
        val android = parsed.optJSONObject("android")?.let { AndroidOptions.parse(it) } ?: AndroidOptions()
        // Shown before the duplicate check, so a start command always reaches startForeground even
        // when the start is then ignored.
        showForegroundNotification(android)
        var shouldStart = false
        synchronized(startLock) {
          if (!started) {
            started = true
            shouldStart = true
          }
        }
        if (!shouldStart) {
          LogInstrumentation.w("ShadowsocksRVpnService", "启动请求被忽略：已有启动流程进行中")
          // The running start keeps its own config, and the config in this intent is dropped.
          return START_STICKY
        }
        scope.launch {
            try {
              startVpn(configJson)
            } finally {
              // Runs on success, failure and cancellation alike, so a later start command is never
              // blocked by a finished attempt.
              synchronized(startLock) {
                started = false
              }
            }
        }
        return START_STICKY
    }

    private fun showForegroundNotification(options: AndroidOptions) {
        if (foregroundShown) return
        foregroundShown = true
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O on. Older versions ignore the channel id passed to
        // the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          val channel = NotificationChannel(
                "shadowsocksr",
                options.channelName,
                NotificationManager.IMPORTANCE_LOW,
          )
          manager.createNotificationChannel(channel)
        }
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val contentIntent = launchIntent?.let {
          // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. If the
          // package has no launch activity, the notification simply has no tap action.
          PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = NotificationCompat.Builder(this, "shadowsocksr")
              .setContentTitle(options.title)
              .setContentText(options.text)
              .setSmallIcon(applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.sym_def_app_icon)
              .setContentIntent(contentIntent)
              .setOngoing(true)
              .build()
        // Uses notification id 1 and the special-use foreground type. stopVpn removes the
        // notification through stopForeground.
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    }

    private suspend fun startVpn(configJson: String) {
        // A second start after a successful one reports Connected without parsing the new config.
        if (tunDescriptor != null) {
          setState(this, "Connected", null)
          return
        }
        val parsed = runCatching { JSONObject(configJson) }.getOrDefault(JSONObject())
        val current = Config.parse(parsed)
        config = current
        try {
          current.profile.validate()
        } catch (e: IllegalArgumentException) {
          LogInstrumentation.e("ShadowsocksRVpnService", "配置验证失败：${e.message}")
          setState(this, "Stopped", "invalid_config")
          // Calls stopSelf directly because nothing has been registered or started yet at this
          // point.
          stopSelf()
          return
        }
        setState(this, "Connecting", null)
        // Registered before sslocal starts, because DNS queries from LocalDnsWorker go out through
        // underlyingNetwork.
        registerNetworkCallback()
        val local = LocalProcess(this, current)
        localProcess = local
        local.prepare()
        // The fatal-error callback switches to Main so stopVpn changes the service fields on the
        // same thread as the other lifecycle calls.
        rawResolverWorker = RawResolverWorker(scope) { error ->
          LogInstrumentation.e("ShadowsocksRVpnService", "进程致命错误：${error.message}")
          withContext(Dispatchers.Main) {
            setState(this@ShadowsocksRVpnService, "Stopped", "process_fatal")
            stopVpn()
          }
        }
        val protectSocketPath = File(local.workDir, "protect_path")
        // Each descriptor received on the protect socket is passed to VpnService.protect, so that
        // socket bypasses the tunnel instead of looping back into it.
        val protect = ProtectWorker(protectSocketPath, scope) { fd -> protect(fd) }
        protectWorker = protect
        protect.start()
        // Suspends until the worker reports ready; false leads to the protect_worker_timeout
        // error.
        val ready = protect.awaitReady()
        if (!ready) {
          LogInstrumentation.e("ShadowsocksRVpnService", "ProtectWorker 启动超时")
          setState(this, "Stopped", "protect_worker_timeout")
          stopVpn()
          return
        }
        LogInstrumentation.i("ShadowsocksRVpnService", "ProtectWorker 已准备就绪，socket 文件：${protectSocketPath.absolutePath} 存在=${protectSocketPath.exists()}")
        // This kills leftover libsslocal.so processes of this uid before sslocal is launched, off the
        // main thread: it reads every /proc entry and may sleep.
        withContext(Dispatchers.IO) { killStaleProcesses() }
        LogInstrumentation.i("ShadowsocksRVpnService", "启动 sslocal...")
        val args = local.args
        LogInstrumentation.i("ShadowsocksRVpnService", "sslocal 命令：${args.joinToString(" ")}")
        LogInstrumentation.i("ShadowsocksRVpnService", "sslocal 工作目录：${local.workDir.absolutePath}")
        LogInstrumentation.i("ShadowsocksRVpnService", "protect_path 位置：${protectSocketPath.absolutePath}")
        val binaryFile = File(local.binaryPath)
        LogInstrumentation.i("ShadowsocksRVpnService", "sslocal 可执行文件：${binaryFile.absolutePath} 存在=${binaryFile.exists()} 可执行=${binaryFile.canExecute()}")
        if (binaryFile.exists()) {
          // Integer division: a file of 1536000 bytes logs as 1500KB.
          LogInstrumentation.i("ShadowsocksRVpnService", "sslocal 文件信息：大小=${binaryFile.length() / 1024}KB (${binaryFile.length()} bytes)")
        }
        try {
          rawResolverWorker?.start(args, local.workDir)
        } catch (t: Exception) {
          LogInstrumentation.e("ShadowsocksRVpnService", "启动 sslocal 失败：${t.message}", t)
          setState(this, "Stopped", "sslocal_start_failed")
          stopVpn()
          return
        }
        val dnsSocketPath = local.socketPath
        // DNS queries arriving on the sslocal socket are answered by rawResolver over the physical
        // network.
        val dns = LocalDnsWorker(dnsSocketPath, ::rawResolver)
        dns.start()
        localDnsWorker = dns
        LogInstrumentation.i("ShadowsocksRVpnService", "LocalDnsWorker 已启动，socket 路径：${dnsSocketPath.absolutePath}")
        LogInstrumentation.i("ShadowsocksRVpnService", "sslocal 已启动，继续建立 VPN TUN...")
        // Built only after sslocal and DNS are running, so traffic has somewhere to go as soon as
        // the tunnel exists.
        val tun = createTunInterface(current)
        if (tun == null) {
          LogInstrumentation.e("ShadowsocksRVpnService", "建立 VPN TUN 失败")
          setState(this, "Stopped", "establish_failed")
          stopVpn()
          return
        }
        tunDescriptor = tun
        LogInstrumentation.i("ShadowsocksRVpnService", "启动 tun2proxy...")
        val localTun = tun
        val proxyUrl = "socks5://127.0.0.1:${current.localPort}"
        // The descriptor number is captured as an Int here; the ParcelFileDescriptor itself stays
        // open in tunDescriptor until stopVpn closes it.
        val tunFd = localTun.fd
        tun2proxyJob = scope.launch(Dispatchers.IO) {
          try {
            LogInstrumentation.i("ShadowsocksRVpnService", "tun2proxy 线程启动: proxyUrl=$proxyUrl, tunFd=$tunFd, mtu=${current.mtu}")
            // Runs on the IO dispatcher and returns only when tun2proxy exits, so the log line
            // after it marks the end of the session.
            val result = Tun2proxyWrapper.start(proxyUrl, tunFd, current.mtu, 0, 3)
            if (result.isSuccess) {
              LogInstrumentation.i("ShadowsocksRVpnService", "tun2proxy 正常退出")
            }
            val error = result.exceptionOrNull()
            // Only an error result tears the VPN down; a successful return just logs.
            if (error != null) {
              LogInstrumentation.e("ShadowsocksRVpnService", "tun2proxy 异常退出: ${error.message}", error)
              withContext(Dispatchers.Main) {
                setState(this@ShadowsocksRVpnService, "Stopped", "tun2proxy_error")
                stopVpn()
              }
            }
          } catch (e: CancellationException) {
            LogInstrumentation.i("ShadowsocksRVpnService", "tun2proxy 协程被取消")
          } catch (t: Exception) {
            LogInstrumentation.e("ShadowsocksRVpnService", "tun2proxy 协程异常: ${t.message}", t)
          }
        }
        // Gives the tun2proxy job 300 ms to start before checking isRunning; if it has not started
        // by then, the start counts as failed.
        delay(300)
        if (!Tun2proxyWrapper.isRunning()) {
          LogInstrumentation.e("ShadowsocksRVpnService", "tun2proxy 未能启动")
          setState(this, "Stopped", "tun2proxy_start_failed")
          stopVpn()
          return
        }
        setState(this, "Connected", null)
        LogInstrumentation.i("ShadowsocksRVpnService", "VPN 连接成功 (tun2proxy)")
    }

    private fun applyAppFilter(builder: Builder, filter: AppFilter?) {
        // This app itself always stays outside the tunnel: an allow list ("proxy") of other apps
        // leaves it out by itself, and the builder takes no excluded app beside allowed ones.
        try {
          // Example: with mode "proxy" and apps [packageName] alone, the none check is true, so
          // the app is excluded and the loop below adds no allowed apps. The whole device is then
          // tunnelled except this app.
          if (filter == null || !filter.isEnabled || filter.mode != "proxy" || filter.apps.none { it != packageName }) {
            builder.addDisallowedApplication(packageName)
          }
        } catch (_: PackageManager.NameNotFoundException) {
          LogInstrumentation.w("ShadowsocksRVpnService", "排除自己包名失败: $packageName")
        }
        // A disabled or null filter leaves every app except this one in the tunnel. An unknown
        // mode adds nothing beyond that exclusion.
        filter?.takeIf { it.isEnabled }?.let { rule ->
          when (rule.mode) {
            "proxy" -> rule.apps.filterNot { it == packageName }.forEach {
              try {
                builder.addAllowedApplication(it)
              } catch (_: PackageManager.NameNotFoundException) {
                LogInstrumentation.w("ShadowsocksRVpnService", "允许应用包名未找到: $it")
              }
            }
            "bypass" -> rule.apps.filterNot { it == packageName }.forEach {
              try {
                builder.addDisallowedApplication(it)
              } catch (_: PackageManager.NameNotFoundException) {
                LogInstrumentation.w("ShadowsocksRVpnService", "排除应用包名未找到: $it")
              }
            }
          }
        }
    }

    // Kills sslocal processes left over under this app's uid
    private fun killStaleProcesses() {
        try {
          LogInstrumentation.i("ShadowsocksRVpnService", "检查并清理残留进程...")
          val myUid = android.os.Process.myUid()
          val procDir = File("/proc")
          var killedCount = 0
          // An entry whose name fails toInt, or whose files cannot be read, is skipped by the
          // inner catch.
          procDir.listFiles()?.forEach { entry ->
            if (!entry.isDirectory || !Regex("\\d+").containsMatchIn(entry.name)) return@forEach
            try {
              val pid = entry.name.toInt()
              val cmdFile = File(entry, "cmdline")
              val cmdline = cmdFile.readText()
              val statusFile = File(entry, "status")
              val statusText = statusFile.readText()
              // Matches the real-uid field of the status file: for uid 10123 it looks for
              // "Uid:\t10123\t".
              if (!statusText.contains("Uid:\t$myUid\t")) return@forEach
              if (cmdline.contains("libsslocal.so")) {
                LogInstrumentation.i("ShadowsocksRVpnService", "发现残留进程: pid=$pid cmdline=${cmdline.take(100)}")
                android.os.Process.killProcess(pid)
                LogInstrumentation.i("ShadowsocksRVpnService", "已杀死进程: pid=$pid")
                killedCount++
              }
            } catch (_: Exception) {
              return@forEach
            }
          }
          if (killedCount > 0) {
            LogInstrumentation.i("ShadowsocksRVpnService", "已清理 $killedCount 个残留进程，等待端口释放...")
            // Runs only when something was killed, giving the old process's ports time to be
            // released before sslocal binds them.
            Thread.sleep(300)
          }
        } catch (e: Exception) {
          LogInstrumentation.e("ShadowsocksRVpnService", "清理残留进程失败: ${e.message}")
        }
    }

    private fun createTunInterface(config: Config): ParcelFileDescriptor? {
        val builder = Builder()
        builder.setBlocking(false)
        builder.setMtu(config.mtu)
        builder.addAddress("198.18.0.1", 15)
        // The default route sends all IPv4 traffic from tunnelled apps into the TUN.
        builder.addRoute("0.0.0.0", 0)
        builder.addDnsServer("198.18.0.2")
        applyAppFilter(builder, config.appFilter)
        builder.setSession(config.session.name)
        return try {
            // establish returns null when the app is not prepared or the VPN was revoked.
            // Exceptions are also mapped to null, so both cases lead to establish_failed.
            builder.establish()
        } catch (e: Exception) {
            LogInstrumentation.e("ShadowsocksRVpnService", "建立 TUN 失败：${e.message}", e)
            null
        }
    }

    private fun registerNetworkCallback() {
        // Read before the tunnel exists, so this is the physical network and not the VPN.
        val current = connectivityManager.activeNetwork
        underlyingNetwork = current
        LogInstrumentation.i("ShadowsocksRVpnService", "当前底层网络: $current")

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                LogInstrumentation.d("ShadowsocksRVpnService", "底层网络可用: $network")
                // The most recent available network wins, even if another one was already set.
                underlyingNetwork = network
            }

            override fun onLost(network: Network) {
                LogInstrumentation.d("ShadowsocksRVpnService", "底层网络丢失: $network")
                // Clears the field only when the current network is the one lost, so losing an
                // older network leaves a newer choice in place.
                if (network == underlyingNetwork) {
                    underlyingNetwork = null
                }
            }
        }
        networkCallback = callback
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Callbacks run on the main looper.
                connectivityManager.requestNetwork(request, callback, Handler(mainLooper))
            } else {
                connectivityManager.requestNetwork(request, callback)
            }
        } catch (e: Exception) {
            LogInstrumentation.w("ShadowsocksRVpnService", "注册网络回调失败: ${e.message}")
        }
    }

    /**
     * Every field is nulled after it is stopped, so a second call finds nothing left to stop. This
     * happens with onDestroy after stopSelf, or after a failed start.
     */
    private fun stopVpn() {
        if (foregroundShown) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        }

        foregroundShown = false
        // tun2proxy stops first, while sslocal is still up, so it does not see its proxy vanish
        // mid-run.
        tun2proxyJob?.cancel()
        tun2proxyJob = null
        Tun2proxyWrapper.stop()
        rawResolverWorker?.stop()
        rawResolverWorker = null
        localDnsWorker?.stop(scope)
        localDnsWorker = null
        protectWorker?.stop()
        protectWorker = null
        unregisterNetworkCallback()
        // Closing the descriptor ends the tunnel; an exception from close is ignored so the rest
        // of the teardown still runs.
        runCatching { tunDescriptor?.close() }
        tunDescriptor = null
        localProcess?.stop()
        localProcess = null
        config = null
        // A failed start has written its error code just before; it stays for the module to read.
        setState(this, "Stopped", getSharedPreferences("rn_shadowsocksr_new", Context.MODE_PRIVATE).getString("error", null))
        stopSelf()
    }

    private fun unregisterNetworkCallback() {
        val callback = networkCallback
        // Exceptions from unregistering are only logged, and the fields below are cleared either
        // way.
        if (callback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(callback)
            } catch (e: Exception) {
                LogInstrumentation.w("ShadowsocksRVpnService", "注销网络回调失败: ${e.message}")
            }
        }
        networkCallback = null
        underlyingNetwork = null
    }

    private suspend fun rawResolver(query: ByteArray): ByteArray {
        // Reads the volatile field once, so a concurrent onLost cannot turn it null between the
        // check and its use.
        val network = underlyingNetwork
        LogInstrumentation.i("ShadowsocksRVpnService", "rawResolver 被调用, underlyingNetwork=$network, query=${query.size} bytes")
        if (network == null) {
            LogInstrumentation.e("ShadowsocksRVpnService", "rawResolver 失败: 没有底层网络")
            throw IOException("no underlying network")
        }
        return try {
            val result = RawResolver.resolve(network, query)
            LogInstrumentation.i("ShadowsocksRVpnService", "rawResolver 成功: ${result.size} bytes")
            result
        } catch (e: Exception) {
            LogInstrumentation.e("ShadowsocksRVpnService", "rawResolver 异常: ${e.message}", e)
            // Rethrown after logging, so the DNS worker sees the same failure.
            throw e
        }
    }

}
