/*
 * Stores the answer as one boolean in the private privacy_gate preferences. isAccepted reports
 * false until markAccepted runs. apply writes to disk asynchronously, but the new value reads back
 * at once within the process.
 */
package core

import android.content.Context

/**
 * The user's consent to the privacy terms, kept across starts.
 */
object PrivacyManager {
    private const val PREFS = "privacy_gate"
    private const val KEY_ACCEPTED = "accepted"

    fun isAccepted(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ACCEPTED, false)

    fun markAccepted(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ACCEPTED, true).apply()
    }
}
