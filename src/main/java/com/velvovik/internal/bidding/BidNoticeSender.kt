/*
 * Relays a bidding round's win and loss notices between the manager and the bidding units. A win
 * notice makes the manager load the winning unit's content. sendLossNotice passes this item to
 * each other cached unit, and a send that throws falls back to the win path with a null payload.
 * handleResponse turns a bid response into a win notice.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.services.BidResponse
import com.velvovik.internal.services.Services
import com.velvovik.mediation.bidding.BidItem
import com.velvovik.mediation.bidding.BiddingUnit
import org.json.JSONObject

internal class BidNoticeSender(
    val manager: BiddingManager,
    val unit: BiddingUnit?,
    priority: Int, price: Double, network: String
) : BidItem(priority, price, network) {

    override fun sendWinNotice(obj: JSONObject?) {
        // Acts only when isValid passes and a unit is attached; otherwise the notice is dropped
        // without logging.
        if (isValid() && unit != null) {
            if (Services.debugEnabled) Log.println(
                Log.VERBOSE, "CAS.AI",
                manager.logTag + " [" + unit.networkInfo.identifier + "] Response Win notice"
            )
            manager.loadWinnerContent(unit)
        }
    }

    fun sendNotice(unit: BiddingUnit) {
        try {
            unit.sendNotice(this)
        } catch (t: Throwable) {
            Log.println(
                Log.WARN, "CAS.AI",
                manager.logTag + " [" + unit.networkInfo.identifier + "] " + "Send notice failed: $t"
            )
            // Even when a unit's notice throws, the win path still runs, so the manager's load is
            // not skipped.
            sendWinNotice(null)
        }
    }

    fun sendLossNotice(units: Array<BiddingUnit>) {
        val message = buildString {
            append("Send Loss notice, clearing price ")
            append(Services.formatForPrice.format(price))
            append(":")

            for (unit in units) {
                // Skips this item's own unit and any unit without a cached ad; only the remaining
                // units are notified and named in the log.
                if (unit == this@BidNoticeSender.unit
                    || !unit.isAdCached
                ) continue

                append(" ")
                append(unit.network)
                sendNotice(unit)
            }
        }
        if (Services.debugEnabled) Log.println(Log.VERBOSE, "CAS.AI", manager.logTag + ": " + message)
    }

    override fun handleResponse(response: BidResponse) {
        // Without a JSON body, report the error and code as the result instead
        val obj = response.json()
            ?: JSONObject().put("error", response.error.toString()).put("code", response.code)
        sendWinNotice(obj)
    }
}
