/*
 * Checks, through Robolectric lifecycle calls, when a return to the app shows an interstitial. A
 * switch to another activity or a recreate shows none, while a stop and restart shows one. After
 * release() the next return shows nothing, and after reset() no return shows anything. A listener
 * counts the shown networks and the closes.
 */
package com.velvovik

import android.app.Activity
import android.os.Looper
import api.AdCallback
import api.AdContentInfo
import com.velvovik.internal.services.Services
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReturnToAppTest {

    @After
    fun clear() {
        // Services.returnToApp lives on across tests in the same process, so clearing it keeps
        // this test's return-to-app state out of the next test.
        Services.returnToApp = null
    }

    /**
     * Each pass moves the main looper clock 10 ms before checking, so delayed posts come due. The
     * default condition ends the wait after one pass.
     */
    private fun advance(condition: () -> Boolean = { true }) = waitUntil {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        condition()
    }

    // The show runs through the SDK's background thread: give it time before counting.
    private fun settle() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }

    private fun ActivityController<Activity>.comeBack() {
        pause().stop()
        settle()
        // Running settle between stop and restart lets the work posted for the background
        // transition run before the return.
        restart().resume()
        settle()
    }

    @Test
    fun returningToTheAppShowsAnInterstitial() {
        metaData("testMediationData" to """{"consentPlatform":0,"interstitialFloors":[0.5],
            "units":[{"network":"Alpha","label":"r","priority":1,"settings":{"fill":true,"cpm":1.0}}]}""")
        val app = Robolectric.buildActivity(Activity::class.java).setup()
        val manager = buildManager(app.get(), "returnToApp", testMode = true).first
        manager.setLastPageAdContent(null)
        advance { manager.isInterstitialReady() }

        val shown = ArrayList<String>()
        var closed = 0
        manager.addListener(object : AdCallback {
            override fun onShown(ad: AdContentInfo) { shown.add(ad.getNetwork()) }
            override fun onClosed() { closed++ }
        })
        advance()
        // Moving to another activity of the app and back, or turning the screen, is no return.
        val second = Robolectric.buildActivity(Activity::class.java).create().start().resume()
        app.pause().stop()
        second.pause()
        app.restart().resume()
        second.stop().destroy()
        app.recreate()
        settle()
        assertEquals(0, closed)

        app.comeBack()
        advance { closed == 1 }
        assertEquals(listOf("Alpha"), shown)
        // Waiting for a ready interstitial means the missing show after release() cannot come from
        // having no ad.
        advance { manager.isInterstitialReady() }

        // Skip-next lets exactly one return pass.
        manager.release()
        app.comeBack()
        assertEquals(1, shown.size)
        app.comeBack()
        advance { closed == 2 }
        settle()
        assertEquals(2, shown.size)

        // Destroyed: no more return-to-app ads.
        manager.reset()
        // An ad is ready again here, so the two unshown returns come from reset() and not from a
        // lack of ads.
        advance { manager.isInterstitialReady() }
        app.comeBack()
        app.comeBack()
        assertEquals(2, shown.size)
    }
}
