package com.velvovik.internal.content

import api.AdContentInfo
import api.AdType

/**
 * One paid impression. [revenue] is the price of this single impression, so getCpm() is a
 * thousand times it.
 */
internal class ImpressionInfo(
    private val adType: AdType,
    private val network: String,
    private val identifier: String,
    private val creativeId: String?,
    private val priceAccuracy: Int,
    private val revenue: Double
) : AdContentInfo {

    override fun getAdType(): AdType = adType

    override fun getNetwork(): String = network

    override fun getIdentifier(): String = identifier

    override fun getCreativeIdentifier(): String? = creativeId

    override fun getPriceAccuracy(): Int = priceAccuracy

    override fun getCpm(): Double = revenue * 1000.0

    fun getRevenue(): Double = revenue
}
