/*
 * Records SDK usage in private preferences. The flag values are ORed into what is stored, so bits
 * build up across calls and are never cleared, while the enabled types are overwritten.
 */
package com.velvovik.internal.services

import android.content.Context
import android.content.SharedPreferences

/**
 * What the app uses of the SDK, kept for the analytics reports.
 */
internal object AnalyticsHelper {

    fun get(context: Context): SharedPreferences =
        context.getSharedPreferences("velvovik.analytics", Context.MODE_PRIVATE)

    fun update(prefs: SharedPreferences, sizeFlags: Int) {
        prefs.edit().putInt("banner_sizes", prefs.getInt("banner_sizes", 0) or sizeFlags).apply()
    }

    fun sendSetup(prefs: SharedPreferences, flag: Int) {
        prefs.edit().putInt("setup", prefs.getInt("setup", 0) or flag).apply()
    }

    fun saveEnabledTypes(prefs: SharedPreferences, types: Int) {
        prefs.edit().putInt("enabled_types", types).apply()
    }

    fun saveBannerSize(prefs: SharedPreferences, size: String?) {
        if (size == null) return
        // The stored set is copied before adding, since the set getStringSet returns must not be
        // changed; it is written back only when the name is new.
        val sizes = HashSet(prefs.getStringSet("banner_size_names", emptySet()) ?: emptySet())
        if (sizes.add(size)) prefs.edit().putStringSet("banner_size_names", sizes).apply()
    }
}
