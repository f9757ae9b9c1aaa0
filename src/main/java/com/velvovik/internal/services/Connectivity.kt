package com.velvovik.internal.services

import android.content.Context
import android.net.ConnectivityManager
import com.velvovik.internal.RemoteConfig

/**
 * The device's network state.
 */
internal class Connectivity {

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val context = Services.contextService.getContextOrNull() ?: return true
        return try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                ?: return true
            manager.activeNetworkInfo?.isConnected == true
        } catch (e: SecurityException) {
            // Without the network-state permission the request itself tells.
            true
        }
    }
}

/**
 * Where the applied remote config came from: 0 none yet, 1 local (never fetched), 2 a stale
 * cache, 3 fetched from the server within the last hour.
 */
internal class ConnectionService {

    @Volatile
    var status = 0
        private set

    fun applyConfig(config: RemoteConfig) {
        status = when {
            config.timestamp <= 0L -> 1
            config.isFresh -> 3
            else -> 2
        }
    }
}
