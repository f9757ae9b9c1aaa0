package com.velvovik.internal.content

import com.velvovik.internal.impl.CASBannerInternal
import com.velvovik.mediation.BannerAdapter

/**
 * A loaded banner ad, waiting on its banner view until it is presented.
 */
internal class AdContent(val agent: BannerAdapter) {

    fun bind(banner: CASBannerInternal) {
        banner.pendingContent = this
    }
}
