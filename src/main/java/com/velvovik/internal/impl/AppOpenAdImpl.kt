/*
 * Loads and shows an app-open ad through a mediation adapter. The first load has no adapter yet,
 * so it stores the context and load callback and sets up the adapter on a background thread. The
 * adapter initializes with this object as its listener, and onMediationInitialized then resolves
 * the ad unit ID from the controller config or stored config. That method creates the adapter ad
 * and loads it on the main thread with the stored callback. Later loads go straight to the
 * adapter. show checks readiness and whether another fullscreen ad is visible, and adapter
 * callbacks are forwarded to the app's AdListener.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.ClassUtils
import com.velvovik.internal.ConfigStorage
import com.velvovik.internal.LogSource
import com.velvovik.internal.bidding.BiddingLog
import com.velvovik.internal.content.ImpressionInfo
import com.velvovik.internal.services.AnalyticsHelper
import com.velvovik.internal.services.Services
import com.velvovik.mediation.AppOpenAdAdapter
import com.velvovik.mediation.BaseNetworkAdapter
import com.velvovik.mediation.InitializeListener
import com.velvovik.sdk.base.Dispatcher
import api.AdContentInfo
import api.AdError
import api.AdListener
import api.AdLoadCallback
import api.AdManager
import api.AdType
import api.AdPaidCallback
import api.AdController

internal class AppOpenAdImpl(private val managerId: String) : AdManager(), InitializeListener,
    AdPaidCallback, LogSource {

    /**
     * Null until onMediationInitialized succeeds; while null, load goes through adapter setup.
     */
    private var adapterAd: AppOpenAdAdapter? = null

    /**
     * Kept only between load and onMediationInitialized, which clears it.
     */
    private var context: Context? = null

    /**
     * Held only while waiting for adapter setup, and cleared once it is handed to the adapter or
     * notified of an error.
     */
    private var loadListener: AdLoadCallback? = null

    /**
     * Passed to the adapter's show call unchanged.
     */
    var showOnLoad = false

    private var adListener: AdListener? = null

    /**
     * If this is an AdsControllerImpl, its config is used for the ad unit ID; show also uses it to
     * block overlapping fullscreen ads.
     */
    var adManager: AdController? = null

    override val isAdReady: Boolean
        get() = adapterAd?.isAdReady() == true

    override fun setAdListener(listener: AdListener?) {
        adListener = listener
    }

    override fun load(context: Context, listener: AdLoadCallback?) {
        this.context = context
        val adapter = adapterAd
        if (adapter != null) {
            if (Services.debugEnabled) BiddingLog.log("AppOpenAd", ": Begin load adapter ad", Log.DEBUG, "")
            // The callback goes straight to the adapter, so the stored loadListener is cleared.
            adapter.load(context, false, listener)
            loadListener = null
        } else {
            // Each load made before setup finishes replaces this callback, so only the last one is
            // notified.
            loadListener = listener
            Dispatcher.runInBackground {
                initializeAdapter(context, this)
            }
        }
    }

    override fun show(activity: Activity) {
        val adapter = adapterAd
        // Errors found here are reported through onError, which logs them and forwards them to the
        // AdListener; no load callback is involved.
        if (adapter == null || !adapter.isAdReady()) {
            onError(ClassUtils.getErrorMessage(1001))
            return
        }
        if (adManager?.isFullscreenAdVisible() == true) {
            onError(ClassUtils.getErrorMessage(2002))
            return
        }
        if (Services.debugEnabled) BiddingLog.log("AppOpenAd", ": Begin show adapter ad", Log.DEBUG, "")
        adapter.show(activity, this, showOnLoad)
    }

    override fun onError(message: String) {
        BiddingLog.log("AppOpenAd", ": ", message, Log.ERROR, "")
        adListener?.onError(message)
    }

    override fun onAdClicked(ad: AdContentInfo) {
        adListener?.onAdClicked(ad)
    }

    override fun onAdDismissed() {
        adListener?.onAdDismissed()
    }

    override fun onClosed() {
        adListener?.onClosed()
    }

    /**
     * Converts the adapter's CPM into per-impression revenue: a CPM of 2.5 becomes 0.0025.
     */
    override fun onAdLoadedWithPrice(ad: AdContentInfo) {
        val impression = ImpressionInfo(
            ad.getAdType(),
            ad.getNetwork(),
            ad.getIdentifier(),
            ad.getCreativeIdentifier(),
            ad.getPriceAccuracy(),
            ad.getCpm() / 1000.0
        )
        Services.trackImpression(impression, "AppOpen")
        (adListener as? AdPaidCallback)?.onAdLoadedWithPrice(impression)
    }

    override fun onMediationInitialized(wrapper: BaseNetworkAdapter) {
        // Falls back to the application context when no load context was captured.
        val context = context ?: Services.contextService.context
        this.context = null
        // Uses the assigned controller when it is an AdsControllerImpl, otherwise looks up the
        // registered manager by ID.
        val adManager = adManager as? AdsControllerImpl ?: Services.managers[managerId]?.get()

        val unitId = when {
            managerId == "demo"
                    || adManager != null && Services.isTestMode() -> ""

            // With no controller at all, the manager's stored config is read, and the backup copy
            // is tried if that is missing.
            adManager != null -> adManager.config.appOpenAdUnitId
            else -> {
                val manager = ManagerInfo(managerId)
                val configKey = ClassUtils.getConfigKey(manager)
                var config = ConfigStorage.load(context, configKey)
                if (config == null) {
                    config = ConfigStorage.loadBackup(context, configKey)
                }
                config?.appOpenAdUnitId
            }
        }
        // A usable ID must be non-empty and contain at least one '/'; otherwise the load fails
        // with AdError(6).
        if (unitId.isNullOrEmpty() || unitId.count { it == '/' } == 0) {
            Log.println(Log.WARN, "", "AppOpenAd: Invalid AdUnit ID $unitId")
            notifyLoadError(AdError(6))
            return
        }
        if (!wrapper.isInitialized()) {
            Log.println(Log.WARN, "", "AppOpenAd: Adapter initialization failed")
            notifyLoadError(AdError(0))
            return
        }
        val adapterAd = wrapper.initAppOpenAd(unitId, this)
        if (adapterAd == null) {
            Log.println(Log.WARN, "", "AppOpenAd: Adapter not supported required format")
            notifyLoadError(AdError(0))
            return
        }
        if (Services.debugEnabled) Log.println(Log.DEBUG, "", "AppOpenAd: Adapter initialized")
        // Stored before loading, so the next load call goes straight to the adapter.
        this.adapterAd = adapterAd
        Dispatcher.runOnMain {
            loadAdapterAd(this@AppOpenAdImpl, adapterAd, context)
        }
    }

    /**
     * The callback is taken and cleared before posting, so each stored callback gets at most one
     * failure; with none stored, nothing happens.
     */
    fun notifyLoadError(error: AdError) {
        loadListener?.let { loadListener ->
            this.loadListener = null
            Dispatcher.runOnMain {
                notifyLoadFailed(loadListener, error)
            }
        }
    }

    private fun notifyLoadFailed(listener: AdLoadCallback, error: AdError) {
        listener.onAdFailedToLoad(error)
    }


    companion object {
        private fun initializeAdapter(context: Context, ad: AppOpenAdImpl) {
            // If bit 1 of initFlags is not set, a context service is created from the caller's
            // context before Services.contextService is used.
            if ((Services.initFlags and 1) != 1) {
                Services.setContextService(Services.createContextService(context))
            }
            AnalyticsHelper.sendSetup(AnalyticsHelper.get(Services.contextService.context), AdType.AppOpen.code)
            val adapter = Services.registry().find("")
            if (adapter != null) {
                // This ad is passed as the InitializeListener for the adapter's initialization.
                adapter.initialize(ad)
            } else {
                Log.println(Log.WARN, "", "AppOpenAd: Google Ads adapter not integrated")
                ad.notifyLoadError(AdError(6))
            }
        }

        private fun loadAdapterAd(ad: AppOpenAdImpl, adapter: AppOpenAdAdapter, context: Context) {
            if (Services.debugEnabled) BiddingLog.log("AppOpenAd", ": Begin load adapter ad", Log.DEBUG, "")
            // Hands over the callback saved during the first load and clears it, as the direct
            // path in load does.
            adapter.load(context, false, ad.loadListener)
            ad.loadListener = null
        }
    }


    override val name: String
        get() = "AppOpenAd"
}
