package com.velvovik.mediation.bidding

import android.util.Log
import api.AdSize
import api.AdType
import com.velvovik.internal.ClassUtils
import com.velvovik.internal.bidding.BiddingManager
import com.velvovik.internal.mediation.AdRequestListener
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.internal.services.BidResponse
import com.velvovik.internal.services.Services
import com.velvovik.mediation.FullscreenAdapter
import com.velvovik.mediation.NetworkInfo

/**
 * One bidder. The adapter author implements [sendRequest], answering with [onRequestSuccess] or
 * [onRequestFailed], and [createAgent] for the ad that is loaded when the bid wins.
 */
abstract class BiddingUnit(
    private val typeCode: Int,
    val data: MediationUnit,
    private val mediation: String
) : com.velvovik.mediation.MediationUnit, AdRequestListener {

    val network: String
        get() = data.network

    override val networkInfo: NetworkInfo
        get() = data

    override var statusCode = 1

    var error = ""
        private set

    val placementId: String
        get() = data.config.optString("id")

    private var price = 0.0
    private var penaltyUntil = 0L
    private var agent: FullscreenAdapter? = null
    private var manager: AdRequestListener? = null

    open val isAdCached: Boolean
        get() = statusCode == 0

    val isAdLoaded: Boolean
        get() = statusCode == 0

    abstract fun createAgent(): FullscreenAdapter

    abstract fun sendRequest(request: BidRequest)

    /**
     * A win notice (priority 0) is accepted at once, which loads the winner's ad. A loss notice is
     * only logged.
     */
    open fun sendNotice(item: BidItem) {
        if (item.priority == 0) {
            item.handleResponse(BidResponse(200, null, null))
        } else {
            log("Loss notice ${item.priority}, clearing price ${item.price} from ${item.network}")
        }
    }

    fun getCpm(): Double = price

    fun sortingPrice(): Double = price

    fun getMediationName(): String = mediation

    fun getAgent(): FullscreenAdapter? = agent

    override fun setManager(manager: AdRequestListener?) {
        this.manager = manager
    }

    fun onRequestSuccess(price: Double) {
        if (price <= 0.0) {
            // A zero bid can never win a notice, so it counts as no bid. The delay keeps the unit
            // out of the rest of this flow; without one the flow would ask it again at once.
            onRequestFailed("No bid", 1001, 360000)
            return
        }
        this.price = price
        error = ""
        penaltyUntil = 0
        statusCode = 0
        notifyResponse()
    }

    fun onRequestFailed(message: String, code: Int, delayMs: Int) {
        setErrorDelay(message, code, delayMs)
        notifyResponse()
    }

    // Like a failed request, the unit waits out a delay, so the flow does not ask it again at once.
    fun onRequestTimeout() {
        onRequestFailed("Timeout", 3, 360000)
    }

    fun setErrorDelay(message: String, code: Int, delayMs: Int) {
        error = message
        price = 0.0
        if (delayMs > 0) {
            statusCode = 41
            penaltyUntil = System.currentTimeMillis() + delayMs
        } else {
            statusCode = 30
            penaltyUntil = 0
        }
        log("Failed with code $code: $message")
    }

    fun setError(message: String) {
        error = message
        price = 0.0
        penaltyUntil = 0
        statusCode = 30
    }

    fun isRequestAllowed(): Boolean = System.currentTimeMillis() >= penaltyUntil

    fun isBidReady(): Boolean = agent?.isAdCached == true

    fun bindWinner(agent: FullscreenAdapter, manager: AdRequestListener) {
        this.agent = agent
        agent.priceAccuracy = 1
        agent.setManager(manager)
    }

    fun disposeAd() {
        agent?.let {
            it.setManager(null)
            it.destroy()
        }
        agent = null
        price = 0.0
        statusCode = 1
    }

    /** The shown agent leaves this unit; [replacement] (usually null) takes its place. */
    fun detach(replacement: FullscreenAdapter?) {
        agent = replacement
    }

    /** The bid has been used by an impression. */
    fun present() {
        log("Present")
        price = 0.0
        statusCode = 1
    }

    fun log(message: String) {
        if (Services.debugEnabled) {
            Log.println(Log.DEBUG, "BiddingUnit", "[${networkInfo.identifier}] $message")
        }
    }

    private fun notifyResponse() {
        (manager as? BiddingManager)?.onBidUnitResponse(this)
    }

    override val type: AdType
        get() = AdType.entries.firstOrNull { typeCode and it.code != 0 } ?: AdType.Interstitial

    override val adSize: AdSize?
        get() = null

    override val logTag: String
        get() = networkInfo.identifier

    // The agent reports here only after its load timed out in the bidding manager.
    override fun onWinnerLoaded(agent: FullscreenAdapter) {
        if (agent == this.agent) {
            statusCode = 0
        }
    }

    override fun onWinnerLoadFailed(agent: FullscreenAdapter) {
        if (agent == this.agent) {
            setErrorDelay(agent.error, ClassUtils.statusToError(agent.statusCode), 360000)
        }
    }

    override fun onUnitRejected(unit: com.velvovik.mediation.MediationUnit) {
    }
}
