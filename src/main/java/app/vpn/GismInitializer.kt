/*
 * Builds the attribution SDK's config from the application and the three values the JS app
 * supplies, then initializes the SDK. The volatile flag then tells any thread that init has
 * returned.
 */
package app.vpn

import android.app.Application
import com.gism.sdk.GismConfig
import com.gism.sdk.GismSDK

/** Starts the Gism attribution SDK once the JS app gives its app id, name and channel. */
object GismInitializer {
  @Volatile
  private var initialized = false

  fun init(application: Application, appID: String, appName: String, appChannel: String) {
    GismSDK.init(
      GismConfig.newBuilder(application)
        .appID(appID)
        .appName(appName)
        .appChannel(appChannel)
        .build()
    )
    // Set only after GismSDK.init returns, so an init that throws leaves isInitialized false.
    initialized = true
  }

  fun isInitialized(): Boolean = initialized
}
