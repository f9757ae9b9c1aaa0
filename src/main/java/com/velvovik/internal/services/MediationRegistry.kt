/*
 * Creates network adapters by reflection on first lookup and caches each result, null included, so
 * a missing adapter class is looked up only once. register and applyUnit pass a unit's settings to
 * its adapter through prepare, which runs at most once per unit instance. setGlobalMuted reaches
 * only adapters already created.
 */
package com.velvovik.internal.services

import android.util.Log
import com.velvovik.internal.ClassUtils
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.mediation.BaseNetworkAdapter
import debug.DebugSettings
import java.util.Collections
import java.util.IdentityHashMap

/**
 * The network adapters. The adapter of a network is the class
 * "com.velvovik.adapters.<network>Adapter" with a no-arg constructor, created on first use; a
 * network without one is kept as null.
 */
internal class MediationRegistry {

    val adapters: MutableMap<String, BaseNetworkAdapter?> = Collections.synchronizedMap(HashMap())

    var lockedNetworks: MutableList<String>? = null

    /** Units whose settings were already given to their adapter. */
    private val prepared: MutableSet<MediationUnit> = Collections.synchronizedSet(
        Collections.newSetFromMap(IdentityHashMap())
    )

    fun find(network: String): BaseNetworkAdapter? {
        // The lock is released while create runs reflection, so two threads may both create an
        // adapter; the second check keeps the first one stored, and every caller gets that same
        // instance.
        synchronized(adapters) {
            if (adapters.containsKey(network)) return adapters[network]
        }
        val adapter = create(network)
        synchronized(adapters) {
            if (adapters.containsKey(network)) return adapters[network]
            adapters[network] = adapter
        }
        // Only the stored adapter reaches here. It takes on the current debug and mute settings,
        // because earlier broadcasts reached only adapters that already existed.
        if (adapter != null) {
            if (Services.debugEnabled) adapter.onDebugModeChanged(true)
            if (DebugSettings.settings.isMuted()) adapter.onMuteAdSoundsChanged(true)
        }
        return adapter
    }

    /** Gives the unit's settings to its adapter once, before the adapter is asked for ads. */
    fun register(unit: MediationUnit) {
        find(unit.network)?.let { prepare(unit, it) }
    }

    fun setGlobalMuted(muted: Boolean) {
        for (adapter in created()) adapter.onMuteAdSoundsChanged(muted)
    }

    fun created(): List<BaseNetworkAdapter> = synchronized(adapters) { adapters.values.filterNotNull() }

    private fun create(network: String): BaseNetworkAdapter? {
        val type = ClassUtils.findClass("com.velvovik.adapters." + network + "Adapter") ?: return null
        return try {
            type.getDeclaredConstructor().newInstance() as BaseNetworkAdapter
        } catch (e: Throwable) {
            Log.println(Log.ERROR, "MediationRegistry", "Create adapter of [$network] failed: $e")
            null
        }
    }

    private fun prepare(unit: MediationUnit, adapter: BaseNetworkAdapter) {
        // Identity set: the same unit instance is prepared once, while a unit parsed again from a
        // new config is prepared anew.
        if (!prepared.add(unit)) return
        try {
            adapter.prepareSettings(unit)
        } catch (e: Throwable) {
            adapter.warning("Prepare settings failed: $e")
        }
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun applyUnit(unit: MediationUnit, config: RemoteConfig, adapter: BaseNetworkAdapter) {
            Services.registry().prepare(unit, adapter)
        }
    }
}
