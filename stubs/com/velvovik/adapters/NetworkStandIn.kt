// Stands in for a real ad network SDK and its adapter: no ads are fetched. Every result comes from
// the unit's "settings" object in the remote configuration:
// {"fill": true|false, "cpm": 1.5, "bid": 2.0, "delay": 10, "click": true}.
package com.velvovik.adapters

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import api.AdSize
import api.AdType
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.mediation.BannerAdapter
import com.velvovik.mediation.BaseNetworkAdapter
import com.velvovik.mediation.FullscreenAdapter
import com.velvovik.mediation.NetworkInfo
import com.velvovik.mediation.bidding.BidItem
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.Dispatcher

abstract class NetworkStandIn(net: String) : BaseNetworkAdapter(net) {

    override fun initMain() {
        onInitialized()
    }

    override fun getRequiredVersion(): String = "1.0"

    override fun getVersionAndVerify(): String = "1.0"

    override fun supportBidding(): Int = 0

    override fun initInterstitial(info: NetworkInfo): FullscreenAdapter = StandInAd(info, false, null)

    override fun initRewarded(info: NetworkInfo): FullscreenAdapter = StandInAd(info, true, null)

    override fun initBanner(info: NetworkInfo, size: AdSize): BannerAdapter =
        StandInBanner(info, size, contextService.context, null)

    companion object {
        /** Every bid notice the stand-in bidders received, in order. */
        @JvmStatic
        val notices = ArrayList<BidItem>()
    }
}

private fun loadFromSettings(agent: FullscreenAdapter, bid: BiddingUnit?) {
    val settings = agent.networkInfo.readSettings()
    Dispatcher.post(settings.optInt("delay"), Runnable {
        if (settings.optBoolean("fill", true)) {
            // An ad bought by a bid is priced at the bid.
            agent.onAdLoaded(bid?.getCpm() ?: settings.optDouble("cpm", 0.0))
        } else {
            agent.onAdFailedToLoad("No Fill", 30)
        }
    })
}

class StandInAd(info: NetworkInfo, private val rewarded: Boolean, private val bid: BiddingUnit?) :
    FullscreenAdapter(info) {

    override fun load() {
        loadFromSettings(this, bid)
    }

    override fun show(activity: Activity) {
        val settings = networkInfo.readSettings()
        Dispatcher.post(Runnable {
            onAdShown()
            if (settings.optBoolean("click")) onAdClicked()
            if (rewarded) onAdCompleted()
            onAdClosed()
        })
    }
}

class StandInBanner(info: NetworkInfo, size: AdSize, context: Context, private val bid: BiddingUnit?) :
    BannerAdapter(info, size) {

    override val view: View by lazy {
        val density = context.resources.displayMetrics.density
        View(context).apply {
            layoutParams = ViewGroup.LayoutParams((size.width * density).toInt(), (size.height * density).toInt())
        }
    }

    override fun load() {
        loadFromSettings(this, bid)
    }
}

/**
 * Bids the settings' "bid" price; without one, or below the floor, it answers no bid.
 */
class StandInBidUnit(type: Int, data: MediationUnit, private val context: Context) :
    BiddingUnit(type, data, "") {

    private var size: AdSize? = null

    override fun sendRequest(request: BidRequest) {
        size = request.size
        val settings = networkInfo.readSettings()
        Dispatcher.post(settings.optInt("delay"), Runnable {
            val bid = settings.optDouble("bid", 0.0)
            when {
                // A network that passes waits before it is asked again.
                !settings.has("bid") -> onRequestFailed("No bid", 1001, 360000)
                bid < request.floor -> onRequestFailed("Bid below floor", 1001, 360000)
                else -> onRequestSuccess(bid)
            }
        })
    }

    override fun sendNotice(item: BidItem) {
        NetworkStandIn.notices.add(item)
        super.sendNotice(item)
    }

    override fun createAgent(): FullscreenAdapter = when (type) {
        AdType.Banner -> StandInBanner(networkInfo, size ?: AdSize.BANNER, context, this)
        else -> StandInAd(networkInfo, type == AdType.Rewarded, this)
    }
}
