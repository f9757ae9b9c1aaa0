package api

import android.content.Context
import com.velvovik.internal.impl.CASBannerInternal

/**
 * Banner ad view. Set [size] and call [loadNextAd]; the ad refreshes on its own afterwards.
 */
class CASBannerView(context: Context, manager: AdController?) : CASBannerInternal(context, manager) {

    fun setAdListener(listener: AdViewListener?) {
        viewListener = listener
    }

    fun loadNextAd() {
        load()
    }
}
