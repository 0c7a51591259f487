package com.ralmero.app.proxyruntime

import android.os.Handler
import app.vpn.VpnProxyService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ralmero.app.proxyruntime.bg.ProxyNativeBridge

// The module's view of the service: its stored status, the engine's state, and the config last asked for.
class StatusBridge(
    private val context: ReactApplicationContext,
    private val handler: Handler,
    private val event: String,
    private val tag: String,
) {
    data class Snapshot(val status: String, val running: Boolean, val engine: String, val connectedSince: Long, val pending: Boolean)

    @Volatile
    private var options: Map<String, Any?>? = null

    @Volatile
    private var pending = false

    @Volatile
    private var connectedSince = 0L

    fun setPending(options: Map<String, Any?>) {
        this.options = options
        pending = true
        refresh()
    }

    fun currentConfig(): Map<String, Any?>? = options

    fun publish(since: Long) {
        connectedSince = since
        pending = false
        refresh()
    }

    fun snapshot(): Snapshot {
        val engine = ProxyNativeBridge.instance
        return Snapshot(VpnProxyService.currentConnectivity(context), VpnProxyService.isServiceRunning(), engine.status(), connectedSince, pending)
    }

    fun toMap(s: Snapshot): WritableMap = Arguments.createMap().apply {
        putString("state", if (s.running) "connected" else if (s.pending) "connecting" else "disconnected")
        putString("status", s.status)
        putString("engine", s.engine)
        if (s.connectedSince > 0L) putDouble("connectedSince", s.connectedSince.toDouble())
    }

    fun refresh() {
        val map = toMap(snapshot())
        handler.post {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, map)
        }
    }
}
