package com.velvovik.mediation

import android.app.Activity
import android.view.View
import api.AdSize

abstract class BannerAdapter(info: NetworkInfo, val size: AdSize) : FullscreenAdapter(info) {
    abstract val view: View

    // A banner is shown by placing its view in the banner, not by an activity.
    override fun show(activity: Activity) {
    }
}
