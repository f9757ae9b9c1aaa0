package com.velvovik.internal.impl

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import api.AdController
import api.AdError
import api.AdSize
import api.AdViewListener
import api.CASBannerView
import com.velvovik.internal.content.AdContent
import com.velvovik.sdk.base.Dispatcher
import com.velvovik.sdk.base.Task
import debug.DebugSettings

/**
 * SDK side of the banner view: asks the manager's mediator of [size] for content and shows it.
 */
abstract class CASBannerInternal(context: Context, var manager: AdController?) : FrameLayout(context) {

    var size: AdSize = AdSize.BANNER

    internal var viewListener: AdViewListener? = null

    /** Content delivered by the mediator and not shown yet. */
    internal var pendingContent: AdContent? = null

    // The one scheduled next load (refresh or retry), so a new schedule replaces the old one.
    private var nextLoadTask: Task? = null

    fun getAdListener(): AdViewListener? = viewListener

    internal fun load() {
        nextLoadTask?.cancel()
        nextLoadTask = null
        val controller = manager as? AdsControllerImpl
        if (controller == null) {
            viewListener?.onAdViewFailed(this as CASBannerView, AdError(6))
            return
        }
        Dispatcher.runOnMain(ManagerTask(controller, TYPE_BIND_BANNER_SLOT, this))
    }

    // A removed banner stops refreshing, so the queue does not keep it (and its activity) alive.
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        nextLoadTask?.cancel()
        nextLoadTask = null
    }

    fun retryLoad() {
        scheduleLoad(10000)
    }

    private fun scheduleLoad(delayMs: Int) {
        nextLoadTask?.cancel()
        nextLoadTask = Dispatcher.schedule(delayMs, Runnable { load() })
    }

    companion object {

        internal fun getPendingContent(banner: CASBannerInternal): AdContent? {
            val content = banner.pendingContent
            banner.pendingContent = null
            return content
        }

        internal fun presentContent(banner: CASBannerInternal, content: AdContent) {
            val view = content.agent.view
            banner.removeAllViews()
            (view.parent as? ViewGroup)?.removeView(view)
            banner.addView(
                view,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
            banner.viewListener?.onAdViewLoaded(banner as CASBannerView)

            val interval = DebugSettings.settings.getBannerRefreshInterval()
            if (interval > 0) {
                banner.scheduleLoad(interval * 1000)
            }
        }
    }
}
