/*
 * Keeps one process-wide Context that is set through attach and readable from any thread, since
 * the field is @Volatile. attach(null) clears it.
 */
package holder

import android.content.Context

/** The running service's context, for code that has none at hand. */
object ContextHolder {
    @Volatile
    var context: Context? = null
        private set

    fun attach(context: Context?) {
        this.context = context
    }
}
