package api

import android.app.Activity
import com.velvovik.sdk.base.Listeners

/**
 * The ads manager of one source id, created by ManagerBuilderImpl.build().
 */
interface AdController {
    fun getSourceId(): String
    fun isTypeEnabled(type: AdType): Boolean
    fun setEnabled(type: AdType, value: Boolean)

    /** Stops return-to-app ads. */
    fun reset()

    /** Skips the next return-to-app ad. */
    fun release()

    fun loadInterstitial()
    fun loadRewarded()

    /** Enables return-to-app ads shown with [callback]. */
    fun addListener(callback: AdCallback)

    /** The listeners of load events (onLoaded / onStatus). */
    fun getInitListeners(): Listeners<AdCallback>

    fun isFullscreenAdVisible(): Boolean
    fun isTestMode(): Boolean
    fun setLastPageAdContent(content: LastPageAd?)
    fun isInterstitialReady(): Boolean
    fun isRewardedReady(): Boolean
    fun showInterstitial(activity: Activity, listener: AdCallback?)
    fun showRewarded(activity: Activity, listener: AdCallback?)
}
