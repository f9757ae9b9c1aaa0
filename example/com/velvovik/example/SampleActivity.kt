package com.velvovik.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import api.AdCallback
import api.AdContentInfo
import api.AdController
import api.AdError
import api.AdType
import api.AdViewListener
import api.CASBannerView
import com.velvovik.internal.impl.ManagerBuilderImpl

/** A sample app: initializes a manager, shows an interstitial, then a rewarded ad, and a banner. */
class SampleActivity : Activity() {

    /** Everything the app saw, in order. */
    val events = ArrayList<String>()
    private lateinit var manager: AdController
    private lateinit var banner: CASBannerView
    // 0 waits for the interstitial, 1 shows it, 2 waits for the rewarded ad, 3 shows it
    private var step = 0

    /** Both fullscreen ads are done (closed or failed). */
    val finished: Boolean
        get() = step > 3

    private fun say(text: String) {
        events.add(text)
        println("[SampleApp] $text")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manager = ManagerBuilderImpl(this)
            .withManagerId("com.velvovik.sample")
            .withInitListener { status ->
                say("Initialized: error ${status.error}, country ${status.countryCode}")
                if (status.error == null) {
                    manager.loadInterstitial()
                    manager.loadRewarded()
                    banner.loadNextAd()
                }
            }
            .build()
        manager.getInitListeners().add(object : AdCallback {
            override fun onLoaded(type: AdType) {
                say("Loaded: $type")
                showNext()
            }

            override fun onStatus(type: AdType, status: String) = say("Load status $type: $status")
        })

        banner = CASBannerView(this, manager)
        banner.setAdListener(object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) = say("Banner loaded (${view.size})")
            override fun onAdViewFailed(view: CASBannerView, error: AdError) = say("Banner failed: $error")
        })
        setContentView(FrameLayout(this).apply { addView(banner) })
    }

    /** Shows the interstitial first and the rewarded ad after it closes, each once it is ready. */
    private fun showNext() {
        if (step == 0 && manager.isInterstitialReady()) {
            step = 1
            manager.showInterstitial(this, ShowCallback("Interstitial"))
        } else if (step == 2 && manager.isRewardedReady()) {
            step = 3
            manager.showRewarded(this, ShowCallback("Rewarded"))
        }
    }

    private inner class ShowCallback(private val name: String) : AdCallback {
        override fun onShown(ad: AdContentInfo) = say("$name shown from ${ad.getNetwork()} at cpm ${ad.getCpm()}")
        override fun onAdFailed(error: AdError) = next("$name failed: $error")
        override fun onClicked() = say("$name clicked")
        override fun onComplete() = say("$name completed")
        override fun onClosed() = next("$name closed")

        private fun next(text: String) {
            say(text)
            step++
            showNext()
        }
    }
}
