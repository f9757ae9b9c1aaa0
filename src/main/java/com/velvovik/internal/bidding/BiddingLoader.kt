package com.velvovik.internal.bidding

import android.content.Context
import api.AdSize
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.Dispatcher
import com.velvovik.sdk.base.Task

/**
 * Sends one bid request at a time. A bidder that does not answer in time is timed out, so the
 * bidding flow goes on.
 */
internal class BiddingLoader(private val context: Context, private val size: AdSize?) {
    private var current: BiddingUnit? = null
    private var timeout: Task? = null

    fun isActive(): Boolean = current != null

    fun load(unit: BiddingUnit, floor: Double) {
        unit.statusCode = 2
        current = unit
        timeout?.cancel()
        timeout = Dispatcher.schedule(TIMEOUT_MS, Runnable {
            if (current === unit && unit.statusCode == 2) unit.onRequestTimeout()
        })
        unit.sendRequest(BidRequest(floor, size, context))
    }

    fun removeUnit(unit: BiddingUnit): Boolean {
        if (current !== unit) return false
        current = null
        return true
    }

    fun cancel() {
        timeout?.cancel()
        timeout = null
        current = null
    }

    private companion object {
        const val TIMEOUT_MS = 10000
    }
}
