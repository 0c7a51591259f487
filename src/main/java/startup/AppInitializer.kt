/*
 * Keeps the application context in a volatile field that any thread can read after init. It is
 * null until init runs.
 */
package startup

import android.content.Context

/**
 * Start-up work that runs in every process, before the main-process check.
 */
object AppInitializer {
    @Volatile
    var appContext: Context? = null
        private set

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext
    }
}
