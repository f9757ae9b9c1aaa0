/*
 * Base runnable for consent platforms. run() calls request() until isInfoUpdated is set and
 * resume() afterwards. Every entry point first checks that this platform is still the one
 * registered in ConsentFlow, so a closed or replaced platform does nothing. Outcomes end in
 * fail(), which either keeps the flow open (waiting for an activity or retrying) or closes it
 * through closeWithStatus. fallBack() swaps in a Simple GDPR platform.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import api.ConsentRequest
import com.velvovik.internal.content.FullScreenContentWrapper
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.Dispatcher

internal abstract class ConsentPlatform : Runnable {

    var tag: String? = null
    var activity: Activity? = null
    var listener: ConsentRequest.ConsentListener? = null
    /**
     * Once set, run() calls resume() instead of request(), and retries keep it.
     */
    var isInfoUpdated = false
    var runtime = false
    var forceTesting = false

    // Without UI context the platform waits for a new activity instead of closing the flow
    var waitForActivity = true
    var debugGeography = 1
    var retryCount = 0

    /**
     * Uses the cached activity or the context service's current one. It reports 12 through fail()
     * when the activity is missing, has no window or is destroyed, or when a fullscreen ad is on
     * screen, and caches a usable one.
     */
    fun findActivity(): Activity? {
        var cached = activity
        if (cached == null) cached = Services.contextService.getActivityOrNull()
        if (cached == null) {
            Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Activity is null")
            fail(12)
            return null
        }
        if (cached.window == null) {
            Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Activity with null windows is passed in.")
            fail(12)
            return null
        }
        if (cached.isDestroyed) {
            Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Activity is destroyed")
            fail(12)
            return null
        }
        if (FullScreenContentWrapper.current != null ||
            cached.javaClass.name == "com.google.android.gms.ads.AdActivity"
        ) {
            Log.println(Log.WARN, "CAS.AI", "Consent Flow: Fullscreen Ad is visible")
            fail(12)
            return null
        }
        activity = cached
        return cached
    }

    abstract fun request()

    abstract fun resume()

    fun fallBack() {
        val flow = Services.consentFlow
        if (flow.platform != this) return

        // Simple GDPR has nothing to fall back to, so the flow closes with 10 (logged as failed
        // internal).
        if (this is SimpleGdprPlatform) {
            flow.closeWithStatus(10, listener)
        } else {
            // platformType 1 makes later flows skip Google UMP too; the replacement copies the
            // request settings, is registered, and runs immediately on the current thread.
            flow.platformType = 1
            if (Services.debugEnabled) {
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Create Simple GDPR platform")
            }
            val platform: ConsentPlatform = SimpleGdprPlatform()
            platform.listener = listener
            platform.activity = activity
            platform.tag = tag
            platform.waitForActivity = waitForActivity
            platform.runtime = runtime
            platform.forceTesting = forceTesting
            platform.debugGeography = debugGeography
            platform.retryCount = retryCount
            flow.platform = platform
            platform.run()
        }
    }

    open fun fail(status: Int) {
        val flow = Services.consentFlow
        if (flow.platform != this) return

        when (status) {
            // With waitForActivity, a missing UI only drops the activity and keeps the platform
            // registered, so the flow stays open until run() is called again.
            12 -> if (waitForActivity) {
                activity = null
                return
            }
            11 -> {
                // Reposts this platform with 1000 while retries remain; with retryCount 3 the
                // fourth connection failure closes the flow with 11.
                if (retryCount > 0) {
                    retryCount--
                    Dispatcher.post(1000, this)
                    return
                }
            }
        }

        flow.closeWithStatus(status, listener)
        activity = null
        listener = null
    }

    override fun run() {
        val flow = Services.consentFlow
        if (flow.platform != this) return

        if (isInfoUpdated) {
            resume()
        } else {
            request()
        }
    }
}
