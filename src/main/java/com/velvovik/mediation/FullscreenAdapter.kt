package com.velvovik.mediation

import android.app.Activity
import api.AdCallback
import api.AdContentInfo
import api.AdType
import com.velvovik.internal.mediation.AdRequestListener

/**
 * A network ad agent. The adapter author implements [load] and [show] and reports the results
 * through the `onAd...` callbacks.
 */
abstract class FullscreenAdapter(override val networkInfo: NetworkInfo) : MediationUnit, AdContentInfo {

    override var statusCode = 1

    var error = ""
        internal set

    private var cpm = 0.0

    internal var listener: AdRequestListener? = null
        private set

    private var callback: AdCallback? = null

    // Kept after the listener is detached, so a shown ad still reports its format.
    private var adType: AdType? = null

    /** 0 for a waterfall price, 1 for a bid. */
    internal var priceAccuracy = 0

    open val isAdCached: Boolean
        get() = statusCode == 0

    open val isShowWithoutNetwork: Boolean
        get() = false

    abstract fun load()

    abstract fun show(activity: Activity)

    override fun setManager(manager: AdRequestListener?) {
        listener = manager
        if (manager != null) adType = manager.type
    }

    fun requestLoad() {
        statusCode = 2
        error = ""
        load()
    }

    fun showAd(activity: Activity, callback: AdCallback?) {
        this.callback = callback
        // A shown ad is used up: it no longer counts as ready.
        statusCode = 1
        show(activity)
    }

    open fun destroy() {
        statusCode = 1
        callback = null
        listener = null
    }

    fun onAdLoaded(cpm: Double) {
        this.cpm = cpm
        error = ""
        statusCode = 0
        listener?.onWinnerLoaded(this)
    }

    fun onAdFailedToLoad(message: String, status: Int) {
        error = message
        statusCode = status
        listener?.onWinnerLoadFailed(this)
    }

    fun onAdShown() {
        callback?.onShown(this)
    }

    fun onAdClicked() {
        callback?.onClicked()
    }

    fun onAdCompleted() {
        callback?.onComplete()
    }

    fun onAdClosed() {
        statusCode = 1
        val callback = callback
        this.callback = null
        callback?.onClosed()
    }

    override fun getAdType(): AdType = listener?.type ?: adType ?: AdType.Interstitial

    override fun getNetwork(): String = networkInfo.name

    override fun getIdentifier(): String = networkInfo.identifier

    override fun getCreativeIdentifier(): String? = null

    override fun getPriceAccuracy(): Int = priceAccuracy

    override fun getCpm(): Double = cpm
}
