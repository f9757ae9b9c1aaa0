/*
 * Writes bidding log lines at the given priority under logTag, joining tag, optional separator and
 * message without spaces.
 */
package com.velvovik.internal.bidding

import android.util.Log

internal object BiddingLog {

    fun log(tag: String, message: String, priority: Int, logTag: String) {
        Log.println(priority, logTag, tag + message)
    }

    fun log(tag: String, separator: String, message: String, priority: Int, logTag: String) {
        Log.println(priority, logTag, tag + separator + message)
    }
}
