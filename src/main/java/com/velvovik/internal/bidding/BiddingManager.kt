/*
 * Coordinates one bidding round for a placement: units are ranked by price, a BiddingRequestTask
 * kept in requestTask walks them, bid answers come back through onBidUnitResponse, and
 * loadWinnerContent loads the chosen unit's adapter. Load outcomes come back through
 * onWinnerLoaded and onWinnerLoadFailed. Both cancel winnerLoadTask and clear the adapter's
 * manager link. The first then schedules the controller's loaded callback, and the second asks the
 * controller for a new request. Placement, name and context all come from the shared controller,
 * and findReadyAd picks the cached adapter to present.
 */
package com.velvovik.internal.bidding

import android.content.Context
import android.util.Log
import api.AdSize
import api.AdType
import com.velvovik.internal.mediation.AdRequestController
import com.velvovik.internal.mediation.AdRequestListener
import com.velvovik.internal.mediation.ContextProvider
import com.velvovik.internal.mediation.WinnerLoadTask
import com.velvovik.internal.services.Services
import com.velvovik.internal.ClassUtils
import com.velvovik.mediation.FullscreenAdapter
import com.velvovik.mediation.MediationUnit
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.Dispatcher

/**
 * Also acts as the comparator, so BiddingRequestTask can sort units with sortedArrayWith(manager).
 */
internal class BiddingManager(
    override val type: AdType,
    val units: Array<BiddingUnit>,
    val controller: AdRequestController
) : AdRequestListener, Comparator<BiddingUnit>, ContextProvider {

    override val adSize: AdSize?
        get() = controller.placement
    override val logTag: String
        get() = controller.name + " Bidding"

    /**
     * Null when the controller's holder is empty or its referent has been collected.
     */
    override val context: Context?
        get() = controller.contextHolder.ref?.get() as Context?

    val winnerLoadTask = WinnerLoadTask()
    /**
     * BiddingRequestTask.run clears this only when the running task is this same instance, and
     * that is also the only time resolveWinner is called.
     */
    var requestTask: BiddingRequestTask? = null

    /**
     * Descending by sortingPrice: for prices 2.0 and 1.5, comparing (2.0, 1.5) gives
     * 1.5.compareTo(2.0) = -1, so the 2.0 unit sorts first.
     */
    override fun compare(o1: BiddingUnit, o2: BiddingUnit): Int {
        return o2.sortingPrice().compareTo(o1.sortingPrice())
    }

    override fun onWinnerLoaded(agent: FullscreenAdapter) {
        if (Services.debugEnabled)
            Log.println(Log.DEBUG, "CAS.AI", "$logTag [${agent.networkInfo.identifier}] Winner content loaded")
        winnerLoadTask.cancel()
        // Clears the manager link that loadWinnerContent set on this agent.
        agent.setManager(null)
        val unit = units.firstOrNull { it.getAgent() == agent }
        if (unit != null){
            // Loss notices go out across all units with code 102 and the owning unit's CPM and
            // network; no notices are sent if no unit owns this agent.
            BidNoticeSender(this, unit, 102, unit.getCpm(), unit.network)
                .sendLossNotice(units)
        }
        controller.scheduleLoadedCallback()
    }

    override fun onWinnerLoadFailed(agent: FullscreenAdapter) {
        if (Services.debugEnabled)
            Log.println(Log.DEBUG, "CAS.AI", "$logTag [${agent.networkInfo.identifier}] Winner content failed to load: ${agent.error}")

        winnerLoadTask.cancel()
        // TODO Is Need remove unit from available units ???

        agent.setManager(null)
        val unit = units.firstOrNull { it.getAgent() == agent }
        if (unit != null) {
            // Status 40 reattaches the agent to its unit and takes the onRequestTimeout path; any
            // other status is mapped by ClassUtils.statusToError and reported as a failure with
            // 360000 as the last argument.
            if (agent.statusCode == 40) {
                agent.setManager(unit)
                unit.onRequestTimeout()
            }
            else unit.onRequestFailed(agent.error, ClassUtils.statusToError(agent.statusCode), 360000)
        }
        // Whatever happened to the unit, the controller is asked to request again.
        controller.requestAd()
    }

    override fun onUnitRejected(unit: MediationUnit) {
        controller.notifyUnitChanged(unit, 1)
    }

    fun loadWinnerContent(winner: BiddingUnit) {
        try {
            // Reuses the unit's agent or creates one; a throw here or in the branches below lands
            // in the catch.
            val winnerAgent = winner.getAgent() ?: winner.createAgent()
            winnerAgent.setManager(this)
            // Checked in order: status 2 only logs, an agent that is already cached completes at
            // once through onWinnerLoaded, and otherwise the unit binds the agent before
            // winnerLoadTask starts loading it.
            when {
                winnerAgent.statusCode == 2 -> {
                    if (Services.debugEnabled)
                        Log.println(Log.VERBOSE, "CAS.AI", "$logTag [${winner.networkInfo.identifier}] Wait of Ad content loaded")
                }
                winnerAgent.isAdCached -> {
                    if (Services.debugEnabled)
                        Log.println(Log.VERBOSE, "CAS.AI", "$logTag [${winner.networkInfo.identifier}] Ready to present Ad content")
                    onWinnerLoaded(winnerAgent)
                }
                else -> {
                    winner.bindWinner(winnerAgent, this)
                    if (Services.debugEnabled)
                        Log.println(Log.VERBOSE, "CAS.AI", "$logTag [${winner.networkInfo.identifier}] Begin load Ad content")
                    winnerLoadTask.startLoad(winnerAgent)
                }
            }
        } catch (e: Throwable) {
            // Any failure stops the load task, reports the unit to the controller and restarts the
            // request, so the placement keeps moving past a broken unit.
            winnerLoadTask.cancel()
            controller.onUnitFailed(winner, e)
            controller.requestAd()
        }
    }

    /**
     * The stored request task is re-posted to the main thread. If removeUnit returns true the
     * loader is cancelled; otherwise the response is only logged as no longer current.
     */
    fun onBidUnitResponse(unit: BiddingUnit) {
        controller.notifyUnitChanged(unit, 1)
        requestTask?.let { task ->
            Dispatcher.main.post(task)
            if (task.loader.removeUnit(unit)) task.loader.cancel()
            else {
                val sender = task.managerRef.ref?.get()
                if (Services.debugEnabled && sender != null)
                    Log.println(Log.VERBOSE, "CAS.AI", "${sender.logTag} [${unit.networkInfo.identifier}] Bid response is not actual")
            }
        }
    }

    /**
     * Keeps the cached agent with the highest CPM. A unit replaces the current pick unless the
     * pick's CPM is strictly greater, so for CPMs 1.0 then 1.0 the second unit wins. Offline,
     * agents that can't show without a network are skipped, and null means nothing is ready.
     */
    fun findReadyAd(): FullscreenAdapter? {
        val isOnline = Services.connectivity.isConnected()
        var readyAgent: FullscreenAdapter? = null
        for (unit in units) {
            if (unit.isAdCached && (readyAgent == null || !(readyAgent.getCpm() > unit.getCpm()))) {
                val agent = unit.getAgent()
                if (agent != null && agent.isAdCached) {
                    if (!isOnline && !agent.isShowWithoutNetwork) {
                        if (Services.debugEnabled)
                            Log.println(Log.DEBUG, "CAS.AI", "$logTag [${unit.networkInfo.identifier}] Ready but show are not allowed without network connection")
                    } else {
                        readyAgent = agent
                    }
                }
            }
        }
        return readyAgent
    }

}
