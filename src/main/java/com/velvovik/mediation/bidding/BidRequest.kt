package com.velvovik.mediation.bidding

import android.content.Context
import api.AdSize

/**
 * What a bidder is asked: a bid above [floor] for an ad of [size] (null for fullscreen formats).
 */
class BidRequest(val floor: Double, val size: AdSize?, val context: Context)
