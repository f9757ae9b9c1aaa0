package com.velvovik

import android.os.Looper
import android.view.View
import api.AdController
import api.AdError
import api.AdSize
import api.AdType
import api.AdViewListener
import api.CASBannerView
import com.velvovik.internal.impl.AdsControllerImpl
import debug.DebugSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BannerTest {

    private class Events : AdViewListener {
        var loaded = 0
        val errors = ArrayList<AdError>()
        override fun onAdViewLoaded(view: CASBannerView) { loaded++ }
        override fun onAdViewFailed(view: CASBannerView, error: AdError) { errors.add(error) }
    }

    @After
    fun restoreRefresh() {
        DebugSettings.settings.setBannerRefreshInterval(30)
    }

    // The network answers after a delay, as a real one does, so a taken ad is not replaced at once.
    private fun manager(id: String, fill: Boolean): AdController {
        val unit = """{"network":"Alpha","label":"b","priority":1,"settings":{"fill":$fill,"cpm":1.0,"delay":100}}"""
        metaData("testMediationData" to
                """{"consentPlatform":0,"units":[$unit],"bannerFloors":[0.5]}""")
        return buildManager(startActivity(), id, testMode = true).first
    }

    private fun banner(manager: AdController, events: Events): CASBannerView {
        val view = CASBannerView(startActivity(), manager)
        view.size = AdSize.BANNER
        view.setAdListener(events)
        view.loadNextAd()
        return view
    }

    private fun advanceUntil(condition: () -> Boolean) = waitUntil {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        condition()
    }

    @Test
    fun bannerShowsTheNetworkViewAndRefreshes() {
        DebugSettings.settings.setBannerRefreshInterval(0)
        val manager = manager("bannerShow", fill = true)
        val events = Events()
        val view = banner(manager, events)
        // A second banner of the same size, bound before the first ad arrives, shares the mediator.
        val other = Events()
        val second = banner(manager, other)
        advanceUntil { events.loaded == 1 }
        // One load fills one banner; the other asks again after the retry delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        advanceUntil { other.loaded == 1 }
        assertEquals(1, (manager as AdsControllerImpl).mediatorMap.size)
        val first = view.getChildAt(0)
        assertEquals(1, view.childCount)
        assertEquals(View::class.java, first.javaClass)
        assertNotSame(first, second.getChildAt(0))

        // After the refresh interval the banner loads again and shows a new ad.
        DebugSettings.settings.setBannerRefreshInterval(5)
        view.loadNextAd()
        advanceUntil { events.loaded == 2 }
        val shown = view.getChildAt(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        advanceUntil { events.loaded == 3 }
        assertNotSame(shown, view.getChildAt(0))
        assertTrue(events.errors.isEmpty() && other.errors.isEmpty())
    }

    @Test
    fun noFillFailsAndEnablingAgainReloads() {
        DebugSettings.settings.setBannerRefreshInterval(0)
        val manager = manager("bannerNoFill", fill = false)
        // Test mode sets a last-page ad, which counts as a fill.
        manager.setLastPageAdContent(null)
        val events = Events()
        val view = banner(manager, events)
        advanceUntil { events.errors.isNotEmpty() }
        assertEquals(1001, events.errors[0].code)
        assertEquals(0, view.childCount)

        // A disabled format is refused; enabling it again reloads the mediator for the banner.
        val enabled = manager("bannerEnable", fill = true)
        enabled.setEnabled(AdType.Banner, false)
        val listener = Events()
        banner(enabled, listener)
        advanceUntil { listener.errors.isNotEmpty() }
        assertEquals(1002, listener.errors[0].code)
        enabled.setEnabled(AdType.Banner, true)
        advanceUntil { listener.loaded == 1 }
        assertEquals(1, listener.errors.size)
    }
}
