package com.monitor.nestedscrollview

import android.content.Context
import android.content.Intent

/** Starts an activity from any context; false when none can be started. */
fun safeStartActivity(context: Context, intent: Intent): Boolean {
  return try {
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
  } catch (_: Exception) {
    false
  }
}
