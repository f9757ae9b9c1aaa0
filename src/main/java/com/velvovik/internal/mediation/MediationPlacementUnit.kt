package com.velvovik.internal.mediation

import api.AdError
import api.AdSize
import api.AdType
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.content.AdContent
import com.velvovik.internal.impl.BannerDeliveryTask
import com.velvovik.internal.impl.CASBannerInternal
import com.velvovik.mediation.BannerAdapter
import com.velvovik.sdk.base.Dispatcher
import debug.DebugSettings
import java.lang.ref.WeakReference

/**
 * The mediator of one banner size: runs the banner requests and hands each loaded ad to a banner
 * that asked for one.
 */
internal class MediationPlacementUnit(
    type: AdType,
    config: RemoteConfig,
    floors: FloatArray,
    private val size: AdSize
) : AdRequestController(type, config, floors, size) {

    // The banners waiting for an ad, in the order they asked. Weak, so a banner dropped by the app
    // is not kept alive by its mediator.
    private val waiting = ArrayList<WeakReference<CASBannerInternal>>()

    fun bind(banner: CASBannerInternal, content: AdContent?) {
        if (content != null) {
            Dispatcher.runOnMain(BannerDeliveryTask(banner, content))
            return
        }
        val agent = pickWinner() as? BannerAdapter
        if (agent != null) {
            Dispatcher.runOnMain(BannerDeliveryTask(banner, AdContent(agent)))
            return
        }
        waiting.removeAll { it.get() == null || it.get() === banner }
        waiting.add(WeakReference(banner))
        reload()
    }

    fun reload() {
        if (state != 4) state = 0
        requestAd()
    }

    override fun rebuild(data: RemoteConfig, floors: FloatArray): MediationPlacementUnit {
        val next = MediationPlacementUnit(adType, data, floors, size)
        next.manager = manager
        next.waiting.addAll(waiting)
        if (state == 4 || DebugSettings.settings.getLoadMode() != 5) {
            next.requestAd()
        }
        reset()
        return next
    }

    override fun notifyLoaded() {
        super.notifyLoaded()
        val banners = waiting.mapNotNull { it.get() }
        waiting.clear()
        for (banner in banners) {
            val agent = pickWinner() as? BannerAdapter
            // One load fills one banner: the others ask again after a while, when the slot that
            // gave its ad away has loaded the next one.
            val task = if (agent != null) BannerDeliveryTask(banner, AdContent(agent))
            else BannerDeliveryTask(banner, error = AdError(1001), failed = true)
            Dispatcher.runOnMain(task)
        }
    }

    override fun notifyStatus(errorCode: Int, state: Int) {
        super.notifyStatus(errorCode, state)
        if (this.state == 3) return
        // The banners stay waiting: a later automatic retry that loads an ad still reaches them.
        for (ref in waiting) {
            val banner = ref.get() ?: continue
            Dispatcher.runOnMain(BannerDeliveryTask(banner, error = AdError(errorCode)))
        }
    }
}
