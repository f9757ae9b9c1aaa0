package com.velvovik.mediation.bidding

import com.velvovik.internal.services.BidResponse
import org.json.JSONObject

/**
 * A win (priority 0) or loss notice for a bid, with the clearing price and the network that set it.
 */
open class BidItem(val priority: Int, val price: Double, val network: String) {

    open fun sendWinNotice(obj: JSONObject?) {
    }

    fun isValid(): Boolean = priority == 0 && price > 0

    internal open fun handleResponse(response: BidResponse) {
        sendWinNotice(response.json())
    }
}
