/*
 * Wraps the native tun2proxy library for the VPN service by keeping one shared run flag and a set
 * of traffic counters, and by turning native return codes into Kotlin Result values. The nested
 * object loads the library the first time it is used, and only start and stop reach the native
 * functions. A call to start claims the flag, zeroes the counters and then calls native run. A
 * call to stop asks the native side to stop only while the flag is set. getStats reads the
 * counters at any time without locking anything.
 */
package com.example.ssr.bg

import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import traffic.TrafficTotals

object Tun2proxyWrapper {
    private val running = AtomicBoolean(false)
    private val rxBytes = AtomicLong(0L)
    private val txBytes = AtomicLong(0L)
    private val connectionCount = AtomicLong(0L)
    private val packetCount = AtomicLong(0L)
    private val errorCount = AtomicLong(0L)

    @Instrumented
    private object Tun2proxy {
        // Runs once, on the first call to run or stop. Rethrowing makes a load failure reach the
        // caller of start instead of being swallowed here.
        init {
            try {
                System.loadLibrary("tun2proxy")
                LogInstrumentation.i("Tun2proxyWrapper", "tun2proxy 库加载成功")
            } catch (e: UnsatisfiedLinkError) {
                LogInstrumentation.e("Tun2proxyWrapper", "tun2proxy 库加载失败: ${e.message}", e)
                throw e
            }
        }

        // The MTU crosses as a Kotlin Char, an unsigned 16-bit value, so 1500 arrives as 1500. A
        // value above 65535 keeps only its low 16 bits, so 70000 becomes 4464.
        external fun run(
            proxyUrl: String,
            tunFd: Int,
            closeFdOnDrop: Boolean,
            tunMtu: Char,
            verbosity: Int,
            dnsStrategy: Int
        ): Int

        external fun stop(): Int
    }

    /**
     * Called only from start, after the flag is claimed, so a rejected second start leaves the
     * live session's counters untouched.
     */
    private fun resetStats() {
        rxBytes.set(0L)
        txBytes.set(0L)
        connectionCount.set(0L)
        packetCount.set(0L)
        errorCount.set(0L)
    }

    /**
     * The timestamp is the wall-clock time of this read, not the time the counters last changed.
     */
    fun getStats(): TrafficTotals = TrafficTotals(rxBytes.get(), txBytes.get(), System.currentTimeMillis())

    fun isRunning(): Boolean = running.get()

    fun start(
        proxyUrl: String,
        tunFd: Int,
        tunMtu: Int,
        dnsStrategy: Int,
        verbosity: Int
    ): Result<Unit> {
        LogInstrumentation.i(
            "Tun2proxyWrapper",
            "run() 被调用: proxyUrl=$proxyUrl, tunFd=$tunFd, mtu=$tunMtu, dns=$dnsStrategy"
        )

        // getAndSet claims the flag atomically before the native call, so a concurrent second
        // start is rejected here. Every non-zero result and everything thrown clears the flag again.
        if (running.getAndSet(true)) {
            LogInstrumentation.w("Tun2proxyWrapper", "tun2proxy 已在运行中")
            return Result.failure(IllegalStateException("tun2proxy 已在运行中"))
        }

        resetStats()

        return try {
            // closeFdOnDrop is always false here, and the Int MTU is narrowed to Char to match the
            // native signature.
            val result = Tun2proxy.run(
                proxyUrl = proxyUrl,
                tunFd = tunFd,
                closeFdOnDrop = false,
                tunMtu = tunMtu.toChar(),
                verbosity = verbosity,
                dnsStrategy = dnsStrategy
            )

            // Only 0 leaves the flag set. Every other code, known or not, clears it, so a later
            // start can try again.
            when (result) {
                0 -> {
                    LogInstrumentation.i("Tun2proxyWrapper", "tun2proxy 启动成功")
                    Result.success(Unit)
                }
                -1 -> {
                    running.set(false)
                    LogInstrumentation.e("Tun2proxyWrapper", "tun2proxy 启动失败: 已在运行中")
                    Result.failure(IllegalStateException("tun2proxy 已在运行中"))
                }
                -3 -> {
                    running.set(false)
                    LogInstrumentation.e("Tun2proxyWrapper", "tun2proxy 启动失败: Tokio 运行时创建失败")
                    Result.failure(RuntimeException("Tokio 运行时创建失败"))
                }
                -4 -> {
                    running.set(false)
                    LogInstrumentation.e("Tun2proxyWrapper", "tun2proxy 启动失败: 运行时异常")
                    Result.failure(RuntimeException("运行时异常"))
                }
                else -> {
                    running.set(false)
                    LogInstrumentation.e("Tun2proxyWrapper", "tun2proxy 启动失败: 未知错误 $result")
                    Result.failure(RuntimeException("未知错误: $result"))
                }
            }
        } catch (e: Throwable) {
            // A missing native library throws an Error (UnsatisfiedLinkError, then NoClassDefFoundError).
            running.set(false)
            LogInstrumentation.e("Tun2proxyWrapper", "tun2proxy 启动异常: ${e.message}", e)
            Result.failure(e)
        }
    }

    fun stop(): Result<Unit> {
        LogInstrumentation.i("Tun2proxyWrapper", "stop() 被调用")

        // Returning early keeps a stop without a started session from forcing the native library
        // to load.
        if (!running.get()) {
            LogInstrumentation.d("Tun2proxyWrapper", "tun2proxy 未运行，无需停止")
            return Result.success(Unit)
        }

        return try {
            val result = Tun2proxy.stop()
            // The flag is cleared before the code is checked, so even a failed native stop allows
            // a new start. Because the catch takes only Exception, an Error thrown by the native
            // call leaves the flag set.
            running.set(false)

            when (result) {
                0 -> {
                    LogInstrumentation.i("Tun2proxyWrapper", "tun2proxy 停止成功")
                    Result.success(Unit)
                }
                -1 -> {
                    // The native side reporting that it is not running is treated as a successful
                    // stop.
                    LogInstrumentation.w("Tun2proxyWrapper", "tun2proxy 停止: 未在运行")
                    Result.success(Unit)
                }
                else -> {
                    LogInstrumentation.e("Tun2proxyWrapper", "tun2proxy 停止失败: 错误码 $result")
                    Result.failure(RuntimeException("停止失败: $result"))
                }
            }
        } catch (e: Exception) {
            running.set(false)
            LogInstrumentation.e("Tun2proxyWrapper", "tun2proxy 停止异常: ${e.message}", e)
            Result.failure(e)
        }
    }
}
