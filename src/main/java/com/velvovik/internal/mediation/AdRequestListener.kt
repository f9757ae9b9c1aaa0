package com.velvovik.internal.mediation

import api.AdSize
import api.AdType
import com.velvovik.mediation.FullscreenAdapter
import com.velvovik.mediation.MediationUnit

/**
 * Hears the load results of the agents and units that a request source (bidding or waterfall)
 * started.
 */
interface AdRequestListener {
    val type: AdType

    /** The banner size of the source, null for fullscreen formats. */
    val adSize: AdSize?

    val logTag: String

    fun onWinnerLoaded(agent: FullscreenAdapter)

    fun onWinnerLoadFailed(agent: FullscreenAdapter)

    fun onUnitRejected(unit: MediationUnit)
}
