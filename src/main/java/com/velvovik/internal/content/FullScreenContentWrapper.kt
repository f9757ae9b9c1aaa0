/*
 * Runs one fullscreen show: it refuses while another wrapper is on screen, takes the controller's
 * winner, for rewarded falls back to the interstitial winner when settings allow, and else to the
 * manager's last page ad. The current wrapper blocks other shows until its close callback clears
 * it, records interstitial close times and reloads the source's ad type.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.util.Log
import api.AdCallback
import api.AdContentInfo
import api.AdError
import api.AdType
import com.velvovik.internal.mediation.AdRequestController
import com.velvovik.internal.services.Services
import debug.DebugSettings
import java.util.concurrent.atomic.AtomicLong

/**
 * One show request of an interstitial or rewarded ad: takes the controller's winner and reports
 * the show lifecycle to [listener].
 */
internal class FullScreenContentWrapper(val controller: AdRequestController, val listener: AdCallback?) {

    var flags = 0

    fun show(activity: Activity) {
        // The companion's current is shared by all wrappers, so a second show gets error 2002
        // while one is up.
        if (current != null) {
            listener?.onAdFailed(AdError(2002))
            return
        }
        var source = controller
        var agent = source.pickWinner()
        if (agent == null && source.adType == AdType.Rewarded
            && DebugSettings.settings.allowInterstitialForRewarded()
        ) {
            // On fallback source switches to the interstitial controller, so impression, tracking
            // and reload on close use interstitial.
            val interstitial = source.manager?.interstitial
            if (interstitial != null) {
                agent = interstitial.pickWinner()
                if (agent != null) source = interstitial
            }
        }
        // With no winner anywhere only the manager's last page ad can show; without one the
        // listener gets 1001.
        if (agent == null) {
            val lastPageAd = controller.manager?.lastPageAd
            if (lastPageAd == null) {
                listener?.onAdFailed(AdError(1001))
                return
            }
            val impression = ImpressionInfo(controller.adType, "LastPage", "LastPage", null, 0, 0.0)
            current = this
            try {
                LastPageAdScreen(activity, lastPageAd, impression, ShowCallback(controller, impression)).show()
            } catch (e: Throwable) {
                // A finishing activity refuses new windows.
                Log.println(Log.ERROR, "FullScreenContentWrapper", "Last page ad show failed: $e")
                // Resetting current keeps this failure from blocking later shows; code 0 reads as
                // the generic internal error.
                current = null
                listener?.onAdFailed(AdError(0))
            }
            return
        }
        // The network's cpm is divided by 1000 before it is stored, e.g. 2.5 becomes 0.0025.
        val impression = ImpressionInfo(
            source.adType,
            agent.getNetwork(),
            agent.networkInfo.identifier,
            agent.getCreativeIdentifier(),
            agent.getPriceAccuracy(),
            agent.getCpm() / 1000.0
        )
        // current is set before showAd, so callbacks fired during the show find it set.
        current = this
        agent.showAd(activity, ShowCallback(source, impression))
    }

    private inner class ShowCallback(
        private val source: AdRequestController,
        private val impression: ImpressionInfo
    ) : AdCallback {

        override fun onShown(ad: AdContentInfo) {
            listener?.onShown(impression)
            Services.trackImpression(impression, source.adType.name)
        }

        override fun onClicked() {
            listener?.onClicked()
        }

        override fun onComplete() {
            listener?.onComplete()
        }

        override fun onClosed() {
            // Only the wrapper still current clears it, so a stale close cannot release a newer
            // show.
            if (current === this@FullScreenContentWrapper) current = null
            if (source.adType == AdType.Interstitial) {
                // This close time starts the interval AdTimer counts down.
                lastInterstitialTime.set(System.currentTimeMillis())
            }
            listener?.onClosed()
            source.manager?.let {
                if (source.adType == AdType.Interstitial) it.loadInterstitial() else it.loadRewarded()
            }
        }
    }

    companion object {
        /** The fullscreen ad on screen, null when none. */
        @Volatile
        var current: FullScreenContentWrapper? = null

        /** When the last interstitial closed (ms), 0 before any. */
        val lastInterstitialTime = AtomicLong(0)
    }
}
