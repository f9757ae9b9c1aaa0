/*
 * Stateless helpers used across the SDK: class lookup, error texts, status-to-error mapping,
 * config storage keys, banner size names and flags, and guarded calls that log a Throwable instead
 * of passing it on.
 */
package com.velvovik.internal

import android.util.Log
import api.AdSize
import api.SdkSettings
import com.velvovik.internal.impl.AdsControllerImpl
import com.velvovik.internal.impl.ManagerInfo
import com.velvovik.mediation.FullscreenAdapter

internal object ClassUtils {

    /**
     * Any Throwable, linkage errors included, yields null, so callers only test for null.
     */
    fun findClass(name: String): Class<*>? {
        return try {
            Class.forName(name)
        } catch (e: Throwable) {
            null
        }
    }

    fun getErrorMessage(code: Int): String = when (code) {
        2 -> "No internet connection"
        3 -> "Timeout"
        6 -> "Invalid configuration"
        1001 -> "No Fill"
        1002 -> "Ad format is disabled"
        2001 -> "Interval has not yet passed"
        2002 -> "Another fullscreen ad is already showing"
        else -> "Internal error"
    }

    /**
     * Maps a unit status code (30..39 failures) to an error code.
     */
    fun statusToError(status: Int): Int = when (status) {
        // For example status 33 gives 3, whose message is Timeout, while 31 gives 0, shown as the
        // generic internal error; any other status becomes 1001, No Fill.
        31 -> 0
        32 -> 2
        33 -> 3
        35 -> 6
        else -> 1001
    }

    /**
     * Keys are the prefix plus the id, e.g. an id abc gives cfg_abc; other owner types throw
     * IllegalArgumentException.
     */
    fun getConfigKey(owner: Any): String = when (owner) {
        is AdsControllerImpl -> "cfg_" + owner.sourceId
        is ManagerInfo -> "cfg_" + owner.managerId
        else -> throw IllegalArgumentException("No config key for " + owner.javaClass.name)
    }

    fun describe(size: AdSize): String? = when (size) {
        AdSize.BANNER -> "Banner"
        AdSize.LEADERBOARD -> "Leaderboard"
        AdSize.MEDIUM_RECTANGLE -> "MediumRectangle"
        else -> size.toString()
    }

    /**
     * Bit values so sizes can be combined in a mask; every non-standard size shares 8.
     */
    fun getSizeFlag(size: AdSize): Int = when (size) {
        AdSize.BANNER -> 1
        AdSize.LEADERBOARD -> 2
        AdSize.MEDIUM_RECTANGLE -> 4
        else -> 8
    }

    fun runSafe(task: Runnable?) {
        try {
            task?.run()
        } catch (e: Throwable) {
            Log.e("ClassUtils", "Task failed: " + e.javaClass.name, e)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun retryDelay(settings: SdkSettings): Int = 10000

    fun destroyAgent(agent: FullscreenAdapter) {
        try {
            agent.destroy()
        } catch (e: Throwable) {
            Log.e("ClassUtils", "Destroy ad failed: " + e.javaClass.name, e)
        }
    }
}
