// Stands in for a real ad network that bids; see NetworkStandIn.
package com.velvovik.adapters

import api.AdSize
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.mediation.NetworkInfo
import com.velvovik.mediation.bidding.BiddingUnit

class GammaAdapter : NetworkStandIn("Gamma") {

    override fun supportBidding(): Int = 1

    override fun initBidding(type: Int, info: NetworkInfo, size: AdSize?): BiddingUnit? {
        // The sizeless banner variant (flag 8) is not offered.
        if (type and 8 != 0) return null
        return StandInBidUnit(type, info as MediationUnit, contextService.context)
    }
}
