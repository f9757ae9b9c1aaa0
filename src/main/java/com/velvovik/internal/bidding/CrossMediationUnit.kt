/*
 * A bidding unit for another mediation platform: it maps placementId to a display name, only logs
 * requests, is never cached, and throws from createAgent, which the Throwable catch in
 * BiddingManager.loadWinnerContent turns into a unit failure when the unit has no agent.
 */
package com.velvovik.internal.bidding

import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.mediation.FullscreenAdapter
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit

internal class CrossMediationUnit(
    roundId: Int,
    data: MediationUnit,
    mediation: String
) : BiddingUnit(roundId, data, mediation) {

    fun getNetworkName() = when (placementId) {
        "is" -> "IronSource"
        "max" -> "AppLovin"
        "admob" -> "AdMob"
        else -> placementId
    }

    override val isAdCached: Boolean
        get() = false

    override fun createAgent(): FullscreenAdapter {
        throw NotImplementedError()
    }

    override fun sendRequest(request: BidRequest) {
        log("Cross mediation: " + placementId)
    }
}
