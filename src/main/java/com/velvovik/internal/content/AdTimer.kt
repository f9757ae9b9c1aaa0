package com.velvovik.internal.content

import debug.DebugSettings

/**
 * The interstitial interval countdown, started when an interstitial closes.
 */
internal object AdTimer {

    /** Milliseconds until the next interstitial may show; 0 when it may show now. */
    fun remaining(): Int {
        val last = FullScreenContentWrapper.lastInterstitialTime.get()
        if (last == 0L) return 0
        val left = DebugSettings.settings.getInterstitialInterval() * 1000L - (System.currentTimeMillis() - last)
        return if (left > 0) left.toInt() else 0
    }
}
