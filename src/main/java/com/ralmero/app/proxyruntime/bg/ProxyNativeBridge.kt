package com.ralmero.app.proxyruntime.bg

import android.content.Context

// The in-process proxy engine (libproxyengine): start blocks until the engine is up (0 = ok), apply replaces
// the session bypass routes.
class ProxyNativeBridge private constructor() {
    fun start(payloadJson: String, protectSocketPath: String, workDir: String): Int =
        nativeStart(payloadJson, protectSocketPath, workDir)

    fun stop(): Int = nativeStop()

    fun isRunning(): Boolean = nativeIsRunning()

    fun lastError(): String = nativeLastError() ?: ""

    fun status(): String = nativeStatus() ?: ""

    fun apply(v4Json: String, v6Json: String): Int = nativeApply(v4Json, v6Json)

    private external fun nativeStart(payloadJson: String, protectSocketPath: String, workDir: String): Int
    private external fun nativeStop(): Int
    private external fun nativeIsRunning(): Boolean
    private external fun nativeLastError(): String?
    private external fun nativeStatus(): String?
    private external fun nativeApply(v4Json: String, v6Json: String): Int

    companion object {
        @Volatile
        private var context: Context? = null

        val instance: ProxyNativeBridge by lazy {
            System.loadLibrary("proxyengine")
            ProxyNativeBridge()
        }

        @JvmStatic
        fun attach(ctx: Context) {
            context = ctx.applicationContext
            instance
        }
    }
}
