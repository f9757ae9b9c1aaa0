package com.velvovik.sdk.base

import android.os.Handler

/**
 * A handle to a scheduled runnable.
 */
interface Task : Runnable {
    fun cancel()
    fun setHandler(newHandler: Handler?)
    fun isActive(): Boolean
}
