// Stands in for the real network that serves app-open ads (looked up under a blank name); no ad
// SDK is called. The results come from the app-open ad unit id of the remote configuration, read
// as "<account>/<unit>?fill=true|false&cpm=1.5".
package com.velvovik.adapters

import android.app.Activity
import android.content.Context
import android.net.Uri
import api.AdContentInfo
import api.AdError
import api.AdLoadCallback
import api.AdManager
import api.AdPaidCallback
import api.AdType
import com.velvovik.mediation.AppOpenAdAdapter
import com.velvovik.sdk.base.Dispatcher

class Adapter : NetworkStandIn("") {

    override fun initAppOpenAd(settings: String, manager: AdManager): AppOpenAdAdapter =
        StandInAppOpenAd(net, settings)
}

class StandInAppOpenAd(private val network: String, private val unitId: String) : AppOpenAdAdapter(), AdContentInfo {

    private val query = Uri.parse("unit://$unitId")
    private var ready = false

    override fun isAdReady(): Boolean = ready

    override fun load(context: Context, flag: Boolean, listener: AdLoadCallback?) {
        Dispatcher.post(Runnable {
            if (query.getQueryParameter("fill") != "false") {
                ready = true
                listener?.onAdLoaded()
            } else {
                listener?.onAdFailedToLoad(AdError(1001))
            }
        })
    }

    override fun show(activity: Activity, callback: AdPaidCallback, showOnLoad: Boolean) {
        ready = false
        Dispatcher.post(Runnable {
            callback.onAdLoadedWithPrice(this)
            Dispatcher.post(Runnable {
                callback.onAdDismissed()
                callback.onClosed()
            })
        })
    }

    override fun getAdType(): AdType = AdType.AppOpen

    override fun getNetwork(): String = network

    override fun getIdentifier(): String = unitId

    override fun getCreativeIdentifier(): String? = null

    override fun getPriceAccuracy(): Int = 0

    override fun getCpm(): Double = query.getQueryParameter("cpm")?.toDoubleOrNull() ?: 0.0
}
