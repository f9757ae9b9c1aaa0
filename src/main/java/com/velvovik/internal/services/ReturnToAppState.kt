package com.velvovik.internal.services

import api.AdCallback
import com.velvovik.internal.WeakReferenceHolder
import com.velvovik.internal.impl.AdsControllerImpl
import java.lang.ref.WeakReference

/**
 * Return-to-app ads: when the app comes back to the foreground, the manager shows an
 * interstitial with [callback], unless [skipNext] asks to let one return pass.
 */
internal class ReturnToAppState(manager: AdsControllerImpl, val callback: AdCallback) {
    val managerHolder = WeakReferenceHolder(WeakReference(manager))
    var skipNext = false
}
