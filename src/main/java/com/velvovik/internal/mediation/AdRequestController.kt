/*
 * Builds, for one ad format and optional size, a bidding manager and a waterfall manager from the
 * remote unit list and a per-unit floor array. It then drives requests, winner choice and load or
 * status notifications for that format. The constructor splits units: those a network agent can
 * bid for go to bidding, and the rest with a non-negative floor go to the waterfall. requestAd
 * starts a bidding task and the next waterfall step. resolveWinner waits until neither side is
 * pending, compares the best cached bid with the first cached waterfall ad, sends win or loss
 * notices, then reports loaded or schedules a retry with a growing delay. The state field, the
 * retry and loaded tasks and the attached AdsControllerImpl are shared by these methods; reset
 * cancels them, and rebuild hands the manager to a fresh controller.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.util.Log
import com.velvovik.internal.LogSource
import com.velvovik.internal.ClassUtils
import com.velvovik.internal.WeakReferenceHolder
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.bidding.BidNoticeSender
import com.velvovik.internal.bidding.BiddingLog
import com.velvovik.internal.bidding.BiddingManager
import com.velvovik.internal.bidding.BiddingRequestTask
import com.velvovik.internal.bidding.CrossMediationUnit
import com.velvovik.internal.content.AdTimer
import com.velvovik.internal.impl.AdsControllerImpl
import com.velvovik.internal.services.Services
import com.velvovik.mediation.FullscreenAdapter
import com.velvovik.mediation.NetworkUnit
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.UnitListener
import com.velvovik.sdk.base.Dispatcher
import com.velvovik.sdk.base.Task
import java.lang.ref.WeakReference
import api.AdCallback
import api.AdSize
import api.AdType
import debug.DebugSettings

/**
 * One instance serves one ad type and placement, and as a LogSource it logs under the type name.
 */
internal open class AdRequestController(
    @JvmField val adType: AdType,
    remoteData: RemoteConfig,
    floors: FloatArray,
    @JvmField val placement: AdSize?
) : LogSource {

    override val name: String
        get() = adType.name

    /**
     * Starts at 3 under load mode 5, otherwise 0. notifyLoaded sets it to 1, notifyStatus sets the
     * value it is given, requestAd sets 4 before manager init, and onEnabled sets 0. Several
     * checks below treat state 3 under load mode 5 as blocking.
     */
    var state = if (DebugSettings.settings.getLoadMode() != 5) 0 else 3
    /**
     * At most one automatic request is pending, because each new schedule, load or request cancels
     * the previous one first.
     */
    var retryTask: Task? = null
    var loadedTask: Task? = null
    /**
     * Multiplier for the retry delay in resolveWinner; it is cleared when an ad loads.
     */
    var retryCount = 0

    /**
     * Optional context for bidding requests; requestAd falls back to the context service when the
     * holder is empty or its referent has been collected.
     */
    val contextHolder = WeakReferenceHolder<Any>(null)
    /**
     * Holds the UnitListener that notifyUnitChanged forwards to.
     */
    val listenerHolder = WeakReferenceHolder<Any>(null)

    @JvmField
    val biddingManager: BiddingManager
    @JvmField
    val waterfallManager: WaterfallManager

    @JvmField
    var manager: AdsControllerImpl? = null
    /**
     * Highest floor applied during the current request. requestAd and resolveWinner reset it to 0,
     * and applyFloor only raises it.
     */
    var floorPrice = 0.0

    init {
        // Log label: the type name, followed by the placement when one is given.
        val typeName = if (placement == null) adType.name
        else adType.name + placement

        // Pairs each remote unit with the floor at the same index. Floors past the end of the unit
        // list are ignored. A floor of -0.1 or below drops the unit, while 0 keeps it, so floors
        // [1.5, -1, 0] keep units 0 and 2.
        val activePrograms = ArrayList<Pair<MediationUnit, Float>>()
        if (remoteData.unitsEnabled) {
            val units = remoteData.units
            var programIndex = 0
            for (floor in floors) {
                if (programIndex < units.size && floor > -0.1f) {
                    activePrograms.add(units[programIndex] to floor)
                }
                programIndex++
            }
        }
        // The sorted order is the order in which both passes below visit the units.
        if (activePrograms.size > 1) {
            val comparator = MediationSort.comparator
            activePrograms.sortWith { first, second -> comparator(first, second) }
        }

        val biddingNetworks = ArrayList<BiddingUnit>()
        val adTypeCode = adType.code
        // For banners, a second bidding unit is created with this flag and no placement. It is
        // used alone if the first call returns null.
        val iteratorFlag = adTypeCode or 0x8
        // First pass; the list iterator lets the current pair be replaced in place to mark units
        // taken for bidding.
        val programIterator = activePrograms.listIterator()
        while (programIterator.hasNext()) {
            val program = programIterator.next()
            val unit = program.first

            val agent = Services.registry().find(unit.network)
            // Units skipped here keep their floor, so a unit whose agent lacks bidding support can
            // still enter the waterfall pass.
            if (agent == null
                || agent.state == 52
                || agent.supportBidding() == 0
            ) {
                continue
            }
            try {
                var bidUnit: BiddingUnit? = null
                // A non-empty mediation entry other than the one checked here wraps the unit in a
                // CrossMediationUnit. The wrapper is used only if it resolves to a network other
                // than the unit's own.
                val mediatorName = unit.config.optString("mediation")
                if (mediatorName.isNotEmpty()) {
                    val name = mediatorName.lowercase()
                    if (name != "cas") {
                        val crossUnit = CrossMediationUnit(adTypeCode, unit, name)
                        if (crossUnit.getNetworkName() != unit.network) {
                            bidUnit = crossUnit
                            // Migrating and connecting each have their own catch, so a failure in
                            // either is logged as a warning and the cross unit is still kept.
                            try {
                                val mediation = crossUnit.getMediationName().uppercase()
                                agent.log("Migrate to '$mediation' mediation")
                                agent.migrateToMediation(crossUnit.getNetworkName(), adTypeCode, unit)
                            } catch (e: Throwable) {
                                agent.warning("Migrate to mediation: $e")
                            }
                            try {
                                val mediationAdapter = Services.registry().find(crossUnit.getNetworkName())
                                mediationAdapter?.connectToOwnMediation(crossUnit)
                            } catch (e: Throwable) {
                                agent.warning("Connect to mediation: $e")
                            }
                        }
                    }
                }
                // For plain bidding, the unit is registered before its agent builds the bidding
                // unit.
                if (bidUnit == null) {
                    Services.registry().register(unit)
                    bidUnit = agent.initBidding(adTypeCode, unit, placement)
                    if (adType == AdType.Banner) {
                        val newUnit = agent.initBidding(iteratorFlag, unit, null)
                        if (bidUnit == null) {
                            bidUnit = newUnit
                        } else if (newUnit != null) {
                            biddingNetworks.add(newUnit)
                        }
                    }
                }
                // Replacing the floor with -1 keeps this unit out of the waterfall pass. If any
                // step above threw, the floor stays and the unit may still go to the waterfall.
                if (bidUnit != null) {
                    biddingNetworks.add(bidUnit)
                    programIterator.set(unit to -1.0f)
                }
            } catch (th: Throwable) {
                Log.println(Log.ERROR, "CAS.AI", "$typeName [${unit.network}] ${th}")
            }
        }
        // Second pass: builds the waterfall from units with a non-negative floor and tracks the
        // highest unit priority.
        val waterfallNetworks = ArrayList<NetworkUnit>()
        var hasEndlessSourcePSV = false
        var maxPriority = 0
        for (program in activePrograms) {
            val priceFactor = program.second
            if (priceFactor < 0.0f) continue

            val unit = program.first
            val agent = Services.registry().find(unit.network) ?: continue
            if (agent.state == 52) continue

            // When the agent does not allow waterfall alongside bidding, a unit is left out if its
            // network already appears in the bidding list, cross units included.
            if (!agent.isWaterfallAllowedWithBidding() && biddingNetworks.containsNetwork(unit.network)) {
                continue
            }
            if (maxPriority < unit.priority) maxPriority = unit.priority
            if (!hasEndlessSourcePSV && unit.network == "PSVTarget") {
                hasEndlessSourcePSV = true
            }
            waterfallNetworks.add(WaterfallUnit(unit, priceFactor.toDouble()))
        }
        // An extra endless unit with a price factor of 0 is appended last when a unit of that
        // network entered the waterfall and the remote flag is non-zero.
        if (hasEndlessSourcePSV && remoteData.psvEndless != 0) {
            val unit = MediationUnit("PSVTarget", "Endless", 12)
            waterfallNetworks.add(WaterfallUnit(unit, 0.0))
        }
        // The priority passed to WaterfallManager becomes 0 for rewarded ads, or when fewer than 6
        // waterfall units exist, counting the endless one.
        if (adType == AdType.Rewarded || waterfallNetworks.size < 6) {
            maxPriority = 0
        }

        // CrossMediationUnit entries are dropped here, so a cross-mediated unit ends up in neither
        // manager.
        val bidding = ArrayList<BiddingUnit>()
        for (unit in biddingNetworks) {
            if (unit !is CrossMediationUnit) {
                bidding.add(unit)
            }
        }
        biddingManager = BiddingManager(adType, bidding.toTypedArray(), this)
        waterfallManager = WaterfallManager(adType, waterfallNetworks.toTypedArray(), maxPriority, this)

        // Each unit gets a back-reference to the manager that owns it.
        for (unit in biddingManager.units) {
            unit.setManager(biddingManager)
        }
        for (unit in waterfallManager.units) {
            unit.setManager(waterfallManager)
        }
        if ((bidding.isNotEmpty() || waterfallNetworks.isNotEmpty())
            && Services.debugEnabled
        ) {
            BiddingLog.log(
                typeName, ": ",
                "Init Bidding[${bidding.size}] and Waterfall[${waterfallNetworks.size}] networks", Log.DEBUG, "CAS.AI"
            )
        }
    }

    /**
     * Creates a controller from new remote data with the same type and placement and moves the
     * attached manager to it. The new controller requests at once if this one was waiting for init
     * (state 4) or load mode is not 5. This controller is then reset, so it has no manager and its
     * waterfall counts as finished.
     */
    open fun rebuild(data: RemoteConfig, floors: FloatArray): AdRequestController {
        val newController = AdRequestController(adType, data, floors, placement)
        newController.manager = manager
        if (state == 4 || DebugSettings.settings.getLoadMode() != 5) {
            newController.requestAd()
        }
        reset()
        return newController
    }

    /**
     * Matches by network name only.
     */
    private fun ArrayList<BiddingUnit>.containsNetwork(network: String): Boolean {
        for (unit in this) {
            if (unit.network == network) return true
        }
        return false
    }

    /**
     * Only raises the floor; a lower or equal price is ignored. With a floor of 1.2, a price of
     * 0.8 leaves 1.2 and a price of 2.0 sets 2.0.
     */
    fun applyFloor(price: Double) {
        if (floorPrice < price) {
            floorPrice = price
            if (Services.debugEnabled) {
                val display = Services.formatForPrice.format(price)
                BiddingLog.log(name, ": ", "Apply request floor $display", Log.DEBUG, "CAS.AI")
            }
        }
    }

    /**
     * The task holds the controller weakly, so a pending timer does not keep it alive; if the
     * controller has been collected when the timer fires, nothing happens.
     */
    fun scheduleRequest(timer: Int) {
        if (Services.debugEnabled) {
            BiddingLog.log(name, ": ", "Wait of automatic request after $timer ms", Log.DEBUG, "CAS.AI")
        }
        retryTask?.cancel()
        val wr = WeakReference(this)
        retryTask = Dispatcher.schedule(timer) {
            val that = wr.get()
            if (that != null) {
                if (Services.debugEnabled) {
                    BiddingLog.log(that.name, ": ", "Automatic request retry ${that.retryCount}", Log.DEBUG, "CAS.AI")
                }
                that.retryRequest()
            }
        }
    }

    /**
     * Runs on success. It clears the retry count and any pending retry, then reports loaded either
     * at once or after the remaining banner refresh or interstitial interval. A timer under 100 ms
     * counts as immediate, so 80 notifies now while 5000 waits five seconds. Nothing is reported
     * in state 3 under load mode 5.
     */
    fun scheduleLoadedCallback() {
        retryCount = 0
        retryTask?.cancel()
        retryTask = null
        loadedTask?.cancel()
        if (state == 3 && DebugSettings.settings.getLoadMode() == 5) return

        if (Services.debugEnabled) {
            BiddingLog.log(name, ": Ads status: Loaded", Log.DEBUG, "CAS.AI")
        }
        val timer = when (adType) {
            AdType.Banner -> Services.bannerRefreshDelay()
            AdType.Interstitial -> AdTimer.remaining()
            else -> 0
        }
        if (timer < 100) {
            notifyLoaded()
        } else {
            if (Services.debugEnabled) {
                BiddingLog.log(name, ": ", "Wait of loaded callback after $timer ms", Log.DEBUG, "CAS.AI")
            }
            val wr = WeakReference(this)
            loadedTask = Dispatcher.schedule(timer) {
                wr.get()?.notifyLoaded()
            }
        }
    }

    /**
     * The state guard makes repeated calls notify only once until the state changes. Banners
     * update the state but get no listener callbacks.
     */
    open fun notifyLoaded() {
        if (state == 1) return

        state = 1

        if (adType == AdType.Banner) return

        // Each listener's exception is caught and logged, so the remaining listeners are still
        // called.
        val events = manager?.listeners ?: return
        var event = events.head
        while (event != null) {
            val next = event.next
            try {
                (event.value as AdCallback).onLoaded(adType)
            } catch (th: Throwable) {
                Log.e("CAS", "From event", th)
            }
            event = next
        }
    }

    /**
     * The parameter state shadows the field. In state 3 nothing happens. In state 2 the status is
     * only logged, so listeners hear of failures once until something else changes the state.
     */
    open fun notifyStatus(errorCode: Int, state: Int) {
        if (this.state == 3) return

        if (Services.debugEnabled) {
            BiddingLog.log(name, ": ", "Ads status: ${ClassUtils.getErrorMessage(errorCode)}", Log.DEBUG, "CAS.AI")
        }
        if (this.state == 2) return

        this.state = state

        if (adType == AdType.Banner) return

        val text = ClassUtils.getErrorMessage(errorCode)
        val events = manager?.listeners ?: return
        var event = events.head
        while (event != null) {
            val next = event.next
            try {
                (event.value as AdCallback).onStatus(adType, text)
            } catch (th: Throwable) {
                Log.e("CAS", "From event", th)
            }
            event = next
        }
    }

    /**
     * Does nothing when no listener is held or the listener has been collected.
     */
    fun notifyUnitChanged(unit: NetworkUnit, action: Int) {
        (listenerHolder.ref?.get() as UnitListener?)
            ?.onUnitChanged(unit, action)
    }

    /**
     * A failure of the unit named LastPage also drops the manager's last-page ad, so isAdReady and
     * resolveWinner stop counting on it.
     */
    fun onUnitFailed(unit: NetworkUnit, error: Throwable) {
        val unitName = unit.networkInfo.name
        val errorText = error.javaClass.name
        Log.e("CAS.AI", "$name The Ad from $unitName was failed with: $errorText", error)
        if (unitName == "LastPage") {
            manager?.lastPageAd = null
        }
    }

    /**
     * Ready when a last-page ad, a ready waterfall ad or a ready bid exists, unless the state is 3
     * under load mode 5.
     */
    fun isAdReady(manager: AdsControllerImpl): Boolean {
        return (state != 3 || DebugSettings.settings.getLoadMode() != 5)
                && (manager.lastPageAd != null
                || waterfallManager.findReadyAd() != null
                || biddingManager.findReadyAd() != null)
    }

    fun attach(manager: AdsControllerImpl) {
        this.manager = manager
    }

    /**
     * Returns false, letting the request go on, while the first value is below delay. Otherwise it
     * takes over the request. It schedules an automatic request after the excess, so 75000 against
     * 60000 waits 15000 ms. Under load mode 5 it instead logs the remaining whole minutes and
     * reports status 2001 with state 2.
     */
    fun requestAfter(sinceLastShow: Int, delay: Int): Boolean {
        if (sinceLastShow < delay) return false

        if (DebugSettings.settings.getLoadMode() != 5) {
            scheduleRequest(sinceLastShow - delay)
        } else {
            if (Services.debugEnabled) {
                val mins = (sinceLastShow - delay) / 60000
                BiddingLog.log(name, ": ", "Request will be available in $mins minutes", Log.DEBUG, "CAS.AI")
            }
            notifyStatus(2001, 2)
        }
        return true
    }

    /**
     * Cancels both local tasks and the bidding winner load, detaches the in-flight bidding task
     * from its manager, disposes bidding ads and destroys fullscreen waterfall agents.
     */
    fun reset() {
        retryTask?.cancel()
        retryTask = null
        loadedTask?.cancel()
        manager = null
        val bidding = biddingManager
        bidding.winnerLoadTask.cancel()
        val task = bidding.requestTask
        if (task != null) {
            task.managerRef.ref = null
            bidding.requestTask = null
        }
        for (unit in bidding.units) {
            unit.disposeAd()
        }
        val waterfall = waterfallManager
        waterfall.loadTask.cancel()
        for (unit in waterfall.units) {
            if (unit is FullscreenAdapter) {
                unit.setManager(null)
                ClassUtils.destroyAgent(unit)
            }
        }
        // Setting the index to the unit count marks the waterfall as finished, which resolveWinner
        // checks before it picks a winner.
        waterfall.index = waterfall.units.size
    }

    /**
     * Entry point for a load. It cancels pending work, returns quietly when no manager is
     * attached, and defers with state 4 until the manager is initialized.
     */
    open fun requestAd() {
        retryTask?.cancel()
        retryTask = null
        loadedTask?.cancel()
        val manager = this.manager ?: return
        if (!manager.initialized) {
            // rebuild replays the request for a controller left in this state.
            state = 4 // Wait init
            return
        }
        if (!manager.isTypeEnabled(adType)) {
            BiddingLog.log(name, ": Request was rejected due to a disabled manager", Log.WARN, "CAS.AI")
            notifyStatus(1002, 2)
            return
        }

        // requestAfter may turn a banner or interstitial request into a scheduled retry, with
        // thresholds of 60000 ms and 180000 ms.
        if (adType == AdType.Banner) {
            if (requestAfter(Services.bannerRefreshDelay(), 60000)) return
        } else if (adType == AdType.Interstitial) {
            if (requestAfter(AdTimer.remaining(), 180000)) return
        }

        floorPrice = 0.0

        val bidding = biddingManager
        // A new bidding request starts only when none is in flight and no winner is loading. With
        // no bidding units, the waterfall runs alone.
        if (bidding.requestTask == null && !bidding.winnerLoadTask.isActive) {
            if (bidding.units.isEmpty()) {
                if (Services.debugEnabled) {
                    BiddingLog.log(bidding.logTag, ": Skip empty request", Log.VERBOSE, "CAS.AI")
                }
                waterfallManager.requestNext(this)
                return
            }

            if (Services.debugEnabled) {
                BiddingLog.log(bidding.logTag, ": Begin request", Log.VERBOSE, "CAS.AI")
            }
            val context = contextHolder.ref?.get() as Context? ?: Services.contextService.context
            bidding.requestTask = BiddingRequestTask(bidding, context)
        } else {
            // Otherwise the floor is raised to the highest CPM among bids already cached; on equal
            // CPM the later unit is taken, which gives the same price.
            var bestLoss: BiddingUnit? = null
            for (lossCandidate in bidding.units) {
                if (lossCandidate.isAdCached && (bestLoss == null || !(bestLoss.getCpm() > lossCandidate.getCpm()))) {
                    bestLoss = lossCandidate
                }
            }
            if (bestLoss != null) {
                applyFloor(bestLoss.getCpm())
            }
        }
        // The bidding task and the next waterfall step both run for the same request.
        bidding.requestTask?.let {
            Dispatcher.execute(it)
        }
        waterfallManager.requestNext(this)
    }

    /**
     * The format was enabled again.
     */
    fun onEnabled() {
        // Clearing the state first lets notifyStatus and notifyLoaded report again.
        state = 0
        requestAd()
    }

    /**
     * Automatic retries do nothing under load mode 5.
     */
    open fun retryRequest() {
        if (DebugSettings.settings.getLoadMode() != 5) {
            requestAd()
        }
    }

    /**
     * Decides only after every source has answered. It returns while a bidding request or winner
     * load is active, or while the waterfall index has not reached its end.
     */
    fun resolveWinner() {
        if (biddingManager.requestTask != null || biddingManager.winnerLoadTask.isActive) {
            if (Services.debugEnabled) {
                BiddingLog.log(name, ": Wait of Bidding response", Log.DEBUG, "CAS.AI")
            }
            return
        }
        if (waterfallManager.index < waterfallManager.units.size) {
            if (Services.debugEnabled) {
                BiddingLog.log(name, ": Wait of Waterfall response", Log.DEBUG, "CAS.AI")
            }
            return
        }
        floorPrice = 0.0

        // Picks the best cached bid by CPM and the first cached fullscreen waterfall unit in list
        // order.
        var winner: BiddingUnit? = null
        for (unit in biddingManager.units) {
            if (unit.isAdCached && (winner == null || !(winner.getCpm() > unit.getCpm()))) {
                winner = unit
            }
        }
        var prevWaterfall: FullscreenAdapter? = null
        for (unit in waterfallManager.units) {
            if (unit is FullscreenAdapter && unit.isAdCached) {
                prevWaterfall = unit
                break
            }
        }

        // Bidding wins only with a strictly higher CPM than the cached waterfall ad, or when no
        // waterfall ad is cached.
        if (winner != null && (prevWaterfall == null || prevWaterfall.getCpm() < winner.getCpm())) {
            if (prevWaterfall != null && Services.debugEnabled) {
                val display = Services.formatForPrice.format(prevWaterfall.getCpm())
                Log.println(
                    Log.DEBUG, "CAS.AI",
                    "${waterfallManager.logTag} [${prevWaterfall.networkInfo.identifier}] Loss with $display"
                )
            }
            biddingManager.let { manager ->
                if (Services.debugEnabled) {
                    val display = Services.formatForPrice.format(winner.getCpm())
                    Log.println(
                        Log.DEBUG, "CAS.AI",
                        "${manager.logTag} [${winner.networkInfo.identifier}] Won with $display"
                    )
                }
                // A ready bid loads its content; otherwise a win notice is sent with a clearing
                // price worked out below.
                if (winner.isBidReady()) {
                    manager.loadWinnerContent(winner)
                } else {
                    // The clearing price starts 10% of the way from the waterfall CPM to the
                    // winner's CPM, then rises to any other bid lying between it and the winner.
                    // If nothing is found it becomes 80% of the winning CPM. For a winner at 3.0
                    // and waterfall at 2.0 it starts at 2.1; a 2.5 bid lifts it to 2.5; with
                    // neither it is 2.4.
                    var clearPrice = 0.0
                    var network = ""
                    prevWaterfall?.let {
                        clearPrice = it.getCpm()
                        network = it.getNetwork()
                        clearPrice += 0.1 * (winner.getCpm() - clearPrice)
                    }
                    for (unit in manager.units) {
                        if (unit != winner && clearPrice < unit.getCpm() && unit.getCpm() < winner.getCpm()) {
                            clearPrice = unit.getCpm()
                            network = unit.network
                        }
                    }
                    if (clearPrice < 0.0001) {
                        clearPrice = winner.getCpm() * 0.8
                    }
                    if (Services.debugEnabled) {
                        val display = Services.formatForPrice.format(clearPrice)
                        Log.println(
                            Log.VERBOSE, "CAS.AI",
                            "${manager.logTag} [${winner.networkInfo.identifier}] Send Win notice, clearing price: $display"
                        )
                    }
                    BidNoticeSender(manager, winner, 0, clearPrice, network).sendNotice(winner)
                }
            }
            return
        }
        // When the waterfall wins, every bidding unit gets a loss notice with code 103 and the
        // waterfall price, then loaded is reported through the waterfall manager's controller.
        if (prevWaterfall != null) {
            biddingManager.also { manager ->
                if (winner != null && Services.debugEnabled) {
                    val display = Services.formatForPrice.format(winner.getCpm())
                    Log.println(
                        Log.DEBUG, "CAS.AI",
                        "${manager.logTag} [${winner.networkInfo.identifier}] Loss with $display"
                    )
                }
                val sender = BidNoticeSender(manager, null, 103, prevWaterfall.getCpm(), prevWaterfall.getNetwork())
                sender.sendLossNotice(manager.units)
            }
            waterfallManager.also { manager ->
                if (Services.debugEnabled) {
                    val display = Services.formatForPrice.format(prevWaterfall.getCpm())
                    Log.println(
                        Log.DEBUG, "CAS.AI",
                        "${manager.logTag} [${prevWaterfall.networkInfo.identifier}] Won with $display"
                    )
                }
                manager.controller.scheduleLoadedCallback()
            }
            return
        }

        // With nothing cached, the reported error comes from the highest unit status strictly
        // between 30 and 40, or from 30 when no unit has one.
        var cumulativeState = 30
        for (unit in waterfallManager.units) {
            if (cumulativeState < unit.statusCode && unit.statusCode < 40) {
                cumulativeState = unit.statusCode
            }
        }
        for (unit in biddingManager.units) {
            if (cumulativeState < unit.statusCode && unit.statusCode < 40) {
                cumulativeState = unit.statusCode
            }
        }
        val result = ClassUtils.statusToError(cumulativeState)
        val manager = manager
        if (manager != null) {
            // A last-page ad still counts as loaded, and the retry count is restored because
            // scheduleLoadedCallback clears it. Otherwise a failure is reported only from state 0.
            if (manager.lastPageAd != null) {
                val lastRetry = retryCount
                scheduleLoadedCallback()
                retryCount = lastRetry
            } else if (state == 0) {
                notifyStatus(result, 2)
            }

            val settings = DebugSettings.settings
            // Retries go on while any unit exists and load mode is not 5. The delay is the base
            // divided by 5, with integer division done first, times the count, so a 10000 base
            // gives 2000, 4000 and 6000 ms. Once the count has passed 200 it restarts at 1.
            if (settings.getLoadMode() != 5
                && (waterfallManager.units.isNotEmpty() || biddingManager.units.isNotEmpty())
            ) {
                if (retryCount > 200) {
                    retryCount = 0
                }
                retryCount++
                scheduleRequest(ClassUtils.retryDelay(settings) / 5 * retryCount)
            }
        }
    }

    /**
     * Chooses the ad to show. A bid wins only if its CPM is strictly higher than the ready
     * waterfall ad, so ties go to the waterfall. The chosen bidding unit is detached and
     * presented. For banners, the waterfall unit gets its network floor and is started again at
     * its index, while an agent not found in the list only logs a warning.
     */
    fun pickWinner(): FullscreenAdapter? {
        val waterfallWinner = waterfallManager.findReadyAd()
        val biddingWinner = biddingManager.findReadyAd()
        if (biddingWinner != null && (waterfallWinner == null || waterfallWinner.getCpm() < biddingWinner.getCpm())) {
            biddingManager.also {
                if (Services.debugEnabled) {
                    Log.println(
                        Log.VERBOSE, "CAS.AI",
                        "${it.logTag} [${biddingWinner.networkInfo.identifier}] Prepare to present"
                    )
                }
                val adapter = it.units.find { unit -> unit.getAgent() == biddingWinner }
                adapter?.detach(null)
                adapter?.present()
            }
            return biddingWinner
        }
        if (waterfallWinner != null) {
            waterfallManager.also {
                if (Services.debugEnabled) {
                    Log.println(
                        Log.VERBOSE, "CAS.AI",
                        "${it.logTag} [${waterfallWinner.networkInfo.identifier}] Prepare to present"
                    )
                }
                if (it.adType == AdType.Banner) {
                    val index = it.units.indexOf(waterfallWinner)
                    if (index < 0) {
                        Log.println(
                            Log.WARN, "CAS.AI",
                            "${it.logTag} [${waterfallWinner.networkInfo.identifier}] " +
                                    "Try Free detached agent from waterfall"
                        )
                    } else {
                        val floor = Services.networkFloors.find(waterfallWinner.networkInfo.name)
                        it.setFloor(index, floor)
                        it.startUnit(it.units[index])
                    }
                }
            }
            return waterfallWinner
        }
        return null
    }

}
