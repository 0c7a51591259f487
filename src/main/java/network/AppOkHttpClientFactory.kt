/*
 * Builds the OkHttp client that React Native uses for network requests. Connect, read and write
 * timeouts are all 0, which OkHttp treats as no limit, so a request waits for as long as the peer
 * keeps the connection open.
 */
package network

import com.facebook.react.modules.network.OkHttpClientFactory
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The client of React Native's network module: no timeouts, as React Native's own default.
 */
class AppOkHttpClientFactory : OkHttpClientFactory {
    override fun createNewNetworkModuleClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .build()
}
