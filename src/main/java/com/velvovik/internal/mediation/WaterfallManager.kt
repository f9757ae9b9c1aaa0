package com.velvovik.internal.mediation

import android.util.Log
import api.AdSize
import api.AdType
import com.velvovik.internal.services.Services
import com.velvovik.mediation.BaseNetworkAdapter
import com.velvovik.mediation.FullscreenAdapter
import com.velvovik.mediation.InitializeListener
import com.velvovik.mediation.MediationUnit as RuntimeUnit
import com.velvovik.mediation.NetworkUnit

/**
 * Loads the waterfall units one after another in their order until one fills, then lets the
 * controller pick the winner. A slot holds a [WaterfallUnit] until its network makes an agent.
 */
internal class WaterfallManager(
    val adType: AdType,
    val units: Array<NetworkUnit>,
    val maxPriority: Int,
    val controller: AdRequestController
) : AdRequestListener, InitializeListener {

    override val type: AdType
        get() = adType

    override val adSize: AdSize?
        get() = controller.placement

    override val logTag: String
        get() = controller.name + " Waterfall"

    /** The slot being requested; units.size when no walk is running. */
    var index = units.size

    val loadTask = WinnerLoadTask()

    // The agent whose answer moves the walk on. Answers of other agents only leave them cached.
    private var current: FullscreenAdapter? = null

    fun requestNext(controller: AdRequestController) {
        if (index < units.size) return
        index = 0
        loadCurrent()
    }

    private fun loadCurrent() {
        while (index < units.size) {
            val unit = units[index]
            if (unit is FullscreenAdapter) {
                if (unit.isAdCached) {
                    // An ad kept from an earlier walk is the answer at once.
                    index = units.size
                    break
                }
                current = unit
                // An agent still loading from startUnit is waited for, within the load timeout.
                loadTask.startLoad(unit)
                return
            }
            val info = unit.networkInfo as MediationUnit
            val adapter = Services.registry().find(info.network)
            if (adapter == null) {
                unit.statusCode = 35
                index++
                continue
            }
            if (!adapter.isInitialized()) {
                unit.statusCode = 1
                // Answers through onMediationInitialized, at once when the adapter cannot start.
                adapter.initialize(this)
                return
            }
            try {
                val agent = createAgent(adapter, info)
                units[index] = agent
                current = agent
                loadTask.startLoad(agent)
                return
            } catch (e: Throwable) {
                loadTask.cancel()
                current = null
                unit.statusCode = 31
                controller.onUnitFailed(unit, e)
                index++
            }
        }
        controller.resolveWinner()
    }

    private fun createAgent(adapter: BaseNetworkAdapter, info: MediationUnit): FullscreenAdapter {
        val agent = when (adType) {
            AdType.Banner -> adapter.initBanner(info, controller.placement ?: AdSize.BANNER)
            AdType.Rewarded -> adapter.initRewarded(info)
            else -> adapter.initInterstitial(info)
        }
        agent.setManager(this)
        return agent
    }

    override fun onMediationInitialized(wrapper: BaseNetworkAdapter) {
        if (current != null || index >= units.size) return
        val unit = units[index]
        if (unit is FullscreenAdapter || unit.networkInfo.name != wrapper.net) return
        if (!wrapper.isInitialized()) {
            if (Services.debugEnabled) {
                Log.println(Log.DEBUG, "WaterfallManager", "$logTag [${unit.networkInfo.identifier}] Init error: ${wrapper.errorMessage}")
            }
            unit.statusCode = 31
            index++
        }
        loadCurrent()
    }

    override fun onWinnerLoaded(agent: FullscreenAdapter) {
        if (agent != current) return
        loadTask.cancel()
        current = null
        index = units.size
        controller.resolveWinner()
    }

    override fun onWinnerLoadFailed(agent: FullscreenAdapter) {
        if (agent != current) return
        loadTask.cancel()
        current = null
        index++
        loadCurrent()
    }

    override fun onUnitRejected(unit: RuntimeUnit) {
        controller.notifyUnitChanged(unit, 1)
    }

    fun findReadyAd(): FullscreenAdapter? {
        val isOnline = Services.connectivity.isConnected()
        for (unit in units) {
            if (unit is FullscreenAdapter && unit.isAdCached && (isOnline || unit.isShowWithoutNetwork)) {
                return unit
            }
        }
        return null
    }

    /** Puts a new slot with [floor] in place of the agent at [index]. */
    fun setFloor(index: Int, floor: Double) {
        val info = units[index].networkInfo as? MediationUnit ?: return
        units[index] = WaterfallUnit(info, floor)
    }

    /** Loads the slot of [unit] outside the walk, so it holds the next ad. */
    fun startUnit(unit: NetworkUnit) {
        val slot = units.indexOf(unit)
        if (slot < 0) return
        try {
            val agent = if (unit is FullscreenAdapter) unit else {
                val info = unit.networkInfo as MediationUnit
                val adapter = Services.registry().find(info.network)
                if (adapter == null || !adapter.isInitialized()) return
                createAgent(adapter, info).also { units[slot] = it }
            }
            if (agent.statusCode != 2 && !agent.isAdCached) agent.requestLoad()
        } catch (e: Throwable) {
            controller.onUnitFailed(unit, e)
        }
    }
}
