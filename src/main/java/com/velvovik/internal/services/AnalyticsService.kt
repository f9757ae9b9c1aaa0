package com.velvovik.internal.services

import android.util.Log
import com.velvovik.internal.ClassUtils
import com.velvovik.internal.impl.TenjinAnalytics

/**
 * Analytics settings from the remote config and the impression sink.
 */
internal class AnalyticsService {

    /** 4 until the remote config sets it; bit 8 marks test mode. */
    var mode = 4

    /** Share of impressions that are reported, 0..1. */
    var adRatio = 1f

    val tenjin: TenjinAnalytics? by lazy {
        if (ClassUtils.findClass("com.tenjin.android.TenjinSDK") != null) TenjinAnalytics() else null
    }

    fun notifyChanged() {
        val context = Services.contextService.getContextOrNull() ?: return
        AnalyticsHelper.get(context).edit()
            .putInt("analytics_mode", mode)
            .putFloat("analytics_ratio", adRatio)
            .apply()
        if (Services.debugEnabled)
            Log.println(Log.DEBUG, "AnalyticsService", "Mode $mode, impression ratio $adRatio")
    }

    fun log(error: Throwable, thread: String) {
        val context = Services.contextService.getContextOrNull() ?: return
        val preferences = AnalyticsHelper.get(context)
        preferences.edit()
            .putInt("errors", preferences.getInt("errors", 0) + 1)
            .putString("last_error", "$thread: " + error.javaClass.name)
            .apply()
    }
}
