/*
 * Reads the optional mtu and remoteDnsAddress from the start options. A null map gives a null
 * config, and a missing or null mtu stays null.
 */
package model

import com.facebook.react.bridge.ReadableMap

/** The TUN options of start: both optional. */
data class TunConfig(val mtu: Int?, val remoteDnsAddress: String?) {
    companion object {
        fun fromReadableMap(map: ReadableMap?): TunConfig? = map?.let {
            TunConfig(
                if (it.hasKey("mtu") && !it.isNull("mtu")) it.getInt("mtu") else null,
                if (it.hasKey("remoteDnsAddress")) it.getString("remoteDnsAddress") else null,
            )
        }
    }
}
