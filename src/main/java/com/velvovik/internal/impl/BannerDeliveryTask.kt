/*
 * Delivers a banner load result as a Runnable. Given content is bound to the view first. With an
 * error, a failed flag retries the load and otherwise notifies the listener. With no error,
 * fallback or pending content is presented when one exists.
 */
package com.velvovik.internal.impl

import com.velvovik.internal.content.AdContent
import api.AdError
import api.CASBannerView

internal class BannerDeliveryTask(
    private val bannerView: CASBannerInternal,
    private val content: AdContent? = null,
    private val error: AdError? = null,
    private val failed: Boolean = false,
    private val fallbackContent: AdContent? = null
) : Runnable {
    override fun run() {
        if (content != null) {
            content.bind(bannerView)
        }
        if (error != null) {
            if (failed) {
                bannerView.retryLoad()
            } else {
                bannerView.getAdListener()?.onAdViewFailed(bannerView as CASBannerView, error)
            }
        } else {
            val nextContent = fallbackContent ?: CASBannerInternal.getPendingContent(bannerView)
            if (nextContent != null) {
                CASBannerInternal.presentContent(bannerView, nextContent)
            }
        }
    }
}
