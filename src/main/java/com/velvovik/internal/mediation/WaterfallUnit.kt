package com.velvovik.internal.mediation

import com.velvovik.mediation.NetworkInfo
import com.velvovik.mediation.NetworkUnit

/**
 * A waterfall slot before its network has made an agent for it.
 */
internal class WaterfallUnit(val unit: MediationUnit, val priceFactor: Double) : NetworkUnit {

    override val networkInfo: NetworkInfo
        get() = unit

    override var statusCode = 1

    // A slot reports nothing until its agent exists; the agent gets the manager then.
    override fun setManager(manager: AdRequestListener?) {
    }
}
