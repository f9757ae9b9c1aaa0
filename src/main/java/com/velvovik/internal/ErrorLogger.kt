/*
 * Logs prefix plus e, with cause's trace; an empty tag becomes ErrorLogger.
 */
package com.velvovik.internal

import android.util.Log

internal object ErrorLogger {

    fun log(e: Throwable, prefix: String, tag: String, cause: Throwable) {
        Log.e(tag.ifEmpty { "ErrorLogger" }, prefix + e, cause)
    }
}
