/*
 * Contract for an app-open ad adapter: a readiness check, a load with an optional AdLoadCallback,
 * and a show with an AdPaidCallback.
 */
package com.velvovik.mediation

import android.app.Activity
import android.content.Context
import api.AdLoadCallback
import api.AdPaidCallback

abstract class AppOpenAdAdapter {
    abstract fun isAdReady(): Boolean

    abstract fun load(context: Context, flag: Boolean, listener: AdLoadCallback?)

    abstract fun show(activity: Activity, callback: AdPaidCallback, showOnLoad: Boolean)
}
