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
 * The mediator of one banner size: runs the banner requests and hands each result to the banners
 * bound to it.
 */
internal class MediationPlacementUnit(
    type: AdType,
    config: RemoteConfig,
    floors: FloatArray,
    private val size: AdSize
) : AdRequestController(type, config, floors, size) {

    // Weak, so a banner dropped by the app is not kept alive by its mediator.
    private val banners = ArrayList<WeakReference<CASBannerInternal>>()

    fun bind(banner: CASBannerInternal, content: AdContent?) {
        banners.removeAll { it.get() == null }
        if (banners.none { it.get() === banner }) {
            banners.add(WeakReference(banner))
        }
        if (content != null) {
            Dispatcher.runOnMain(BannerDeliveryTask(banner, content))
            return
        }
        val agent = pickWinner() as? BannerAdapter
        if (agent != null) {
            Dispatcher.runOnMain(BannerDeliveryTask(banner, AdContent(agent)))
        } else {
            reload()
        }
    }

    fun reload() {
        if (state != 4) state = 0
        requestAd()
    }

    override fun rebuild(data: RemoteConfig, floors: FloatArray): MediationPlacementUnit {
        val next = MediationPlacementUnit(adType, data, floors, size)
        next.manager = manager
        next.banners.addAll(banners)
        if (state == 4 || DebugSettings.settings.getLoadMode() != 5) {
            next.requestAd()
        }
        reset()
        return next
    }

    override fun notifyLoaded() {
        super.notifyLoaded()
        for (ref in banners) {
            val banner = ref.get() ?: continue
            val agent = pickWinner() as? BannerAdapter ?: break
            Dispatcher.runOnMain(BannerDeliveryTask(banner, AdContent(agent)))
        }
    }

    override fun notifyStatus(errorCode: Int, state: Int) {
        super.notifyStatus(errorCode, state)
        if (this.state == 3) return
        for (ref in banners) {
            val banner = ref.get() ?: continue
            Dispatcher.runOnMain(BannerDeliveryTask(banner, error = AdError(errorCode)))
        }
    }
}
