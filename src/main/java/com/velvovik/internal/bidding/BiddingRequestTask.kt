/*
 * Runs one pass of a bidding request: it walks the manager's units from highest to lowest
 * sortingPrice and starts at most one bid request through a BiddingLoader before stopping. The
 * task holds the manager only weakly. It is posted to Dispatcher.main again by
 * onMediationInitialized once an adapter has initialized, and by BiddingManager.onBidUnitResponse
 * after each bid answer. A pass that ends without starting or waiting on anything clears
 * manager.requestTask and calls resolveWinner, but only if it is still the manager's current task.
 */
package com.velvovik.internal.bidding

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.velvovik.internal.WeakReferenceHolder
import com.velvovik.internal.services.Services
import com.velvovik.mediation.BaseNetworkAdapter
import com.velvovik.mediation.InitializeListener
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.Dispatcher
import java.lang.ref.WeakReference

internal class BiddingRequestTask(manager: BiddingManager, context: Context): Runnable,
    InitializeListener {

    val loader = BiddingLoader(context, manager.adSize)
    /**
     * Sorted once at construction, so later passes keep this order even if prices change.
     */
    private val units = manager.units.sortedArrayWith(manager)
    private val logRequest = StringBuilder()
    val managerRef = WeakReferenceHolder(WeakReference(manager))

    init {
        for (unit in units) {
            // Units with status 41 get their error delay reset with both numbers set to 0 before
            // any pass runs.
            if (unit.statusCode == 41) {
                unit.setErrorDelay(unit.error, 0, 0)
            }
        }
    }

    private fun logUnitStatus(unit: BiddingUnit, status: String) {
        // Lines are collected only in debug mode; they are printed and cleared at the end of run.
        if (Services.debugEnabled) logRequest.append("├── ").append(unit.networkInfo.identifier).append(": ").append(status).append('\n')
    }

    override fun onMediationInitialized(wrapper: BaseNetworkAdapter) {
        Dispatcher.main.post(this)
    }

    override fun run() {
        // If the manager has been collected, the task just ends.
        val manager = managerRef.ref?.get() ?: return
        if (Services.isPostponed(this)){
            if (Services.debugEnabled)
                BiddingLog.log(manager.logTag, ": Flow was postponed", Log.VERBOSE, "CAS.AI")
            return
        }

        // A loader that is still active means a request is in flight, so this pass leaves every
        // unit untouched.
        if (loader.isActive()){
            if (Services.debugEnabled)
                BiddingLog.log(manager.logTag, ": Flow is already running", Log.VERBOSE, "CAS.AI")
            return
        }

        if (Services.debugEnabled) logRequest.clear().appendLine("Flow state")

        // Inside forEach, a bare return leaves run itself, which skips the debug dump and
        // resolveWinner, while return@forEach moves on to the next unit.
        units.forEach { unit ->
            if (unit.statusCode == 2) {
                if (Services.debugEnabled)
                    Log.println(Log.VERBOSE, "CAS.AI", "${manager.logTag} [${unit.networkInfo.identifier}] Loading")
                return
            }
            // Units that aren't allowed to request are logged as Penalty when they have no error
            // text, otherwise with the error, and are then skipped.
            if (!unit.isRequestAllowed()){
                if (unit.error.isEmpty()){
                    logUnitStatus(unit, "Penalty")
                } else logUnitStatus(unit, unit.error)
                return@forEach
            }
            if (unit.isAdLoaded) {
                logUnitStatus(unit, "Received")
                val cpm = unit.getCpm()
                // A bid that has already loaded passes its CPM to the controller's applyFloor, and
                // the pass goes on to lower-ranked units.
                managerRef.ref?.get()?.controller?.applyFloor(cpm)
                return@forEach
            }
            try {
                val adapter = Services.registry().find(unit.network)
                when {
                    adapter == null -> {
                        unit.setError("Adapter not found")
                        logUnitStatus(unit, unit.error)
                        return@forEach
                    }
                    // An initialized adapter gets the request: the unit is tied to the manager and
                    // loaded with the controller's current floor price, and the pass waits to be
                    // posted again.
                    adapter.isInitialized() -> {
                        if (Services.debugEnabled)
                            Log.println(Log.VERBOSE, "CAS.AI", "${manager.logTag} [${unit.networkInfo.identifier}] Begin request")
                        unit.setManager(manager)
                        loader.load(unit, manager.controller.floorPrice)
                        return
                    }
                    else -> {
                        val errorMsg = adapter.errorMessage
                        // With no adapter error, the unit is set to status 1 and initialization
                        // starts with this task as listener, so onMediationInitialized re-posts
                        // it; with an error, the unit is marked and skipped.
                        if (errorMsg == null){
                            if (Services.debugEnabled)
                                Log.println(Log.VERBOSE, "CAS.AI", "${manager.logTag} [${unit.networkInfo.identifier}] Wait of network initialization")
                            unit.setError("Initialize")
                            unit.statusCode = 1
                            adapter.initialize(this)
                            return
                        }
                        logUnitStatus(unit, "Init error: $errorMsg")
                        unit.setError(errorMsg)
                    }
                }
            } catch (e: ActivityNotFoundException) {
                // Failures differ only in the last argument to onRequestFailed: 5000 for
                // ActivityNotFoundException and 360000 for anything else.
                unit.onRequestFailed("Required Activity context",
                    0, 5000)
            } catch (e: Throwable) {
                unit.onRequestFailed(e.toString(),
                    0, 360000)
            } finally {
                // finally also runs on the returns above, so every unit that reaches the try,
                // including the one just requested, is reported to the controller.
                manager.controller.notifyUnitChanged(unit, 1)
            }
        }
        if (Services.debugEnabled) {
            Log.println(Log.VERBOSE, "CAS.AI", "${manager.logTag}: $logRequest")
            logRequest.clear()
        }

        // Only the current task finishes the round; a task that has been replaced just logs the
        // mismatch.
        if (this == manager.requestTask) {
            manager.requestTask = null
            manager.controller.resolveWinner()
        } else if (Services.debugEnabled)
            BiddingLog.log(manager.logTag, ": Request Task mismatch", Log.VERBOSE, "CAS.AI")
    }

}
