package api

import android.app.Activity
import android.content.Context
import com.velvovik.internal.impl.AppOpenAdImpl

/**
 * An app-open ad.
 */
abstract class AdManager {

    abstract val isAdReady: Boolean

    abstract fun setAdListener(listener: AdListener?)

    abstract fun load(context: Context, listener: AdLoadCallback?)

    abstract fun show(activity: Activity)

    companion object {
        /**
         * [manager], when given, supplies the ad unit id from its config and blocks showing while
         * its fullscreen ad is visible.
         */
        @JvmStatic
        @JvmOverloads
        fun createAppOpenAd(managerId: String, manager: AdController? = null): AdManager {
            val ad = AppOpenAdImpl(managerId)
            ad.adManager = manager
            return ad
        }
    }
}
