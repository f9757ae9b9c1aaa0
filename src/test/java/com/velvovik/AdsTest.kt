/*
 * End-to-end Robolectric tests of a test-mode manager whose mediation config, with units Alpha,
 * Beta and Gamma, is passed as manifest meta-data. Events turns each callback into a string, so a
 * test compares whole callback sequences after waiting for loads and shows to finish. Settings,
 * the interstitial timer and the lists of notices and impressions are process-wide, so they are
 * reset around the tests.
 */
package com.velvovik

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import api.AdCallback
import api.AdContentInfo
import api.AdController
import api.AdError
import api.AdType
import api.InitializationStatus
import api.LastPageAd
import com.tenjin.android.TenjinSDK
import com.velvovik.adapters.NetworkStandIn
import com.velvovik.internal.content.FullScreenContentWrapper
import com.velvovik.internal.content.LastPageAdScreen
import com.velvovik.internal.impl.AdsControllerImpl
import com.velvovik.internal.impl.ManagerBuilderImpl
import debug.DebugSettings
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    private lateinit var activity: Activity

    /** Every callback as text; a shown ad with its network, price and whether a fullscreen ad is visible. */
    private class Events(val manager: AdController) : AdCallback {
        val seen = ArrayList<String>()
        override fun onLoaded(type: AdType) { seen.add("loaded $type") }
        override fun onStatus(type: AdType, status: String) { seen.add("$type $status") }
        override fun onShown(ad: AdContentInfo) {
            // The visibility flag is read inside onShown, so "true" shows that the manager reports
            // a fullscreen ad as visible while it is shown.
            seen.add("shown ${ad.getNetwork()} ${ad.getCpm()} ${manager.isFullscreenAdVisible()}")
        }
        override fun onAdFailed(error: AdError) { seen.add("failed ${error.code}") }
        override fun onClicked() { seen.add("clicked") }
        override fun onComplete() { seen.add("completed") }
        override fun onClosed() { seen.add("closed") }
    }

    /**
     * Units get priorities 1 to 3; in these tests, cpm sets a waterfall price, bid sets a bid
     * price, fill false gives no fill and click true gives a click during the show.
     */
    private fun config(alpha: String, beta: String, gamma: String, rewardedFloors: String = "[1,0.5,2]") =
        """{"consentPlatform":0,"tenjinKey":"key","sampling":0,"interstitialFloors":[1,0.5,2],
        "rewardedFloors":$rewardedFloors,"units":[{"network":"Alpha","label":"A","priority":1,"settings":$alpha},
        {"network":"Beta","label":"B","priority":2,"settings":$beta},
        {"network":"Gamma","label":"G","priority":3,"settings":$gamma}]}"""

    /** Builds a test-mode manager; [early] runs before its initialization completes. */
    private fun start(id: String, config: String, early: (AdController) -> Unit = {}): AdController {
        // The config is written before the activity and the manager are created, so initialization
        // can read it.
        metaData("testMediationData" to config)
        activity = startActivity()
        var status: InitializationStatus? = null
        val manager = ManagerBuilderImpl(activity).withManagerId(id).withTestAdMode(true)
            .withInitListener { status = it }.build()
        // Runs right after build, before initialization completes, so listeners added here hear
        // the first load results.
        early(manager)
        waitUntil { status != null }
        return manager
    }

    private fun show(manager: AdController, rewarded: Boolean): Events {
        val events = Events(manager)
        if (rewarded) manager.showRewarded(activity, events) else manager.showInterstitial(activity, events)
        // A show ends on closed or on any failed event.
        waitUntil { "closed" in events.seen || events.seen.any { it.startsWith("failed") } }
        return events
    }

    @Before
    @After
    fun resetSettings() {
        // Clearing the last interstitial time means no show from an earlier test holds back this
        // test's interstitials; the step runs both before and after each test.
        FullScreenContentWrapper.lastInterstitialTime.set(0)
        DebugSettings.settings.setInterstitialInterval(0)
        DebugSettings.settings.setAllowInterstitialForRewarded(false)
    }

    @Test
    fun higherBidBeatsWaterfallAndAdsShow() {
        NetworkStandIn.notices.clear()
        TenjinSDK.impressions.clear()
        lateinit var loads: Events
        // Alpha has a waterfall price of 1.0 and Beta one of 0.5; Gamma bids 2.0 and clicks when
        // it is shown.
        val manager = start("adsbid", config("""{"cpm":1.0}""", """{"cpm":0.5}""", """{"bid":2.0,"click":true}""")) {
            loads = Events(it)
            it.getInitListeners().add(loads)
            it.loadInterstitial()
            it.loadRewarded()
        }
        // The win notice names Alpha, the waterfall network whose 1.0 set the clearing price.
        waitUntil { loads.seen.containsAll(listOf("loaded Interstitial", "loaded Rewarded")) }
        // Clearing price: 10% of the way from the waterfall's 1.0 to the bid of 2.0.
        assertTrue(NetworkStandIn.notices.any { it.priority == 0 && Math.abs(it.price - 1.1) < 1e-9 && it.network == "Alpha" })
        assertTrue(manager.isInterstitialReady() && manager.isRewardedReady())

        // The rewarded show plays Gamma's ad at its 2.0 bid and reports the click, the completion
        // and the close in that order.
        assertEquals(listOf("shown Gamma 2.0 true", "clicked", "completed", "closed"), show(manager, true).seen)
        assertFalse(manager.isFullscreenAdVisible())
        val impression = TenjinSDK.impressions.first()
        // The impression reaches Tenjin with the rewarded format, revenue precision bid and the
        // 2.0 bid as revenue.
        assertEquals("Gamma rewarded bid 2.0", impression.run {
            "${getString("network_name")} ${getString("format")} ${getString("revenue_precision")} ${getDouble("revenue")}"
        })

        DebugSettings.settings.setInterstitialInterval(60)
        // The same Gamma ad serves the interstitial; unlike the rewarded show, it reports no
        // completion.
        assertEquals(listOf("shown Gamma 2.0 true", "clicked", "closed"), show(manager, false).seen)
        assertEquals(2, TenjinSDK.impressions.size)
        // The closed interstitial restarted the interval: a loaded ad is not ready and does not show.
        assertFalse(manager.isInterstitialReady())
        // The refused show fails with code 2001 and sends no shown event.
        assertEquals(listOf("failed 2001"), show(manager, false).seen)
        DebugSettings.settings.setInterstitialInterval(0)
        // With the interval off, the ad loaded earlier becomes ready again.
        waitUntil { manager.isInterstitialReady() }
    }

    @Test
    fun equalPriceGoesToWaterfall() {
        NetworkStandIn.notices.clear()
        lateinit var loads: Events
        // Alpha's waterfall price and Gamma's bid are both 2.0.
        val manager = start("adsequal", config("""{"cpm":2.0}""", """{"cpm":0.5}""", """{"bid":2.0}""")) {
            loads = Events(it)
            it.getInitListeners().add(loads)
            it.loadInterstitial()
        }
        waitUntil { "loaded Interstitial" in loads.seen }
        // The bidder hears its loss (103) at the waterfall's price; no win notice goes out.
        assertTrue(NetworkStandIn.notices.any { it.priority == 103 && it.price == 2.0 && it.network == "Alpha" })
        assertFalse(NetworkStandIn.notices.any { it.priority == 0 })
        // The tie goes to the waterfall, so Alpha's ad shows at 2.0.
        assertEquals("shown Alpha 2.0 true", show(manager, false).seen.first())
    }

    @Test
    fun noFillRetriesAndLastPageAdStandsIn() {
        // Alpha and Beta do not fill and Gamma has no bid, so the load ends in no fill.
        val manager = start("adsnofill", config("""{"fill":false}""", """{"fill":false}""", "{}"))
        // Clears any last page ad, which would otherwise make the interstitial ready.
        manager.setLastPageAdContent(null)
        val loads = Events(manager)
        manager.getInitListeners().add(loads)
        manager.loadInterstitial()
        waitUntil { "Interstitial No Fill" in loads.seen }
        val interstitial = (manager as AdsControllerImpl).interstitial
        // The count before the retry; the looper then moves 2 seconds per try so far, which the
        // test takes to cover the scheduled retry delay.
        val tries = interstitial.retryCount
        assertNotNull(interstitial.retryTask)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000L * tries))
        waitUntil { interstitial.retryCount > tries }
        // With nothing loaded, the show fails with code 1001.
        assertEquals(listOf("failed 1001"), show(manager, false).seen)

        val lastPageAd = LastPageAd("Headline", "Text", "https://ad.example", null, null)
        manager.setLastPageAdContent(lastPageAd)
        // A valid last page ad alone makes the interstitial ready.
        assertTrue(manager.isInterstitialReady())
        // An empty destination URL is refused and clears the one set before.
        manager.setLastPageAdContent(LastPageAd("Headline", "Text", "", null, null))
        assertFalse(manager.isInterstitialReady())
        manager.setLastPageAdContent(lastPageAd)
        loads.seen.clear()
        // A running interval delays the loaded callback; the no-fill retry scheduled after it keeps it.
        DebugSettings.settings.setInterstitialInterval(1)
        // Starts a 1-second interval now, so the loaded callback of the next load waits for it.
        DebugSettings.settings.restartInterstitialTimer()
        manager.loadInterstitial()
        waitUntil { interstitial.retryTask != null }
        // Moving the looper 1 second ends the interval and lets the loaded callback through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitUntil { "loaded Interstitial" in loads.seen }
        DebugSettings.settings.setInterstitialInterval(0)

        val events = Events(manager)
        manager.showInterstitial(activity, events)
        waitUntil { events.seen.isNotEmpty() }
        // The last page ad reports LastPage as its network and a cpm of 0.0.
        assertEquals(listOf("shown LastPage 0.0 true"), events.seen)
        val screen = ShadowDialog.getLatestDialog()
        assertTrue(screen is LastPageAdScreen && screen.isShowing)
        // In the dialog's layout, child 0 is the headline, child 2 opens the destination and child
        // 3 closes the dialog.
        val layout = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertEquals("Headline", (layout.getChildAt(0) as TextView).text.toString())
        // The click starts an activity for the destination URL and reports clicked.
        layout.getChildAt(2).performClick()
        assertEquals("https://ad.example", shadowOf(activity).nextStartedActivity.dataString)
        layout.getChildAt(3).performClick()
        waitUntil { "closed" in events.seen }
        assertEquals(listOf("shown LastPage 0.0 true", "clicked", "closed"), events.seen)
    }

    @Test
    fun disabledFormatAndRewardedFallback() {
        // Rewarded floors of -1 leave the rewarded format with no units of its own.
        val manager = start("adsformats", config("""{"cpm":1.0}""", """{"cpm":0.5}""", "{}", "[-1,-1,-1]"))
        manager.setLastPageAdContent(null)
        val loads = Events(manager)
        manager.getInitListeners().add(loads)
        // No load call is made here: the interstitial loads on its own after initialization.
        waitUntil { manager.isInterstitialReady() }
        // Rewarded has no units of its own: the interstitial stands in only when the setting allows it.
        assertFalse(manager.isRewardedReady())
        DebugSettings.settings.setAllowInterstitialForRewarded(true)
        assertTrue(manager.isRewardedReady())
        // Alpha, with the highest waterfall price, serves the rewarded show.
        assertEquals(listOf("shown Alpha 1.0 true", "closed"), show(manager, true).seen)
        // Another interstitial loads after the one that was used.
        waitUntil { "loaded Interstitial" in loads.seen }

        loads.seen.clear()
        manager.setEnabled(AdType.Interstitial, false)
        // Disabling takes effect asynchronously, so the test waits for it.
        waitUntil { !manager.isTypeEnabled(AdType.Interstitial) }
        assertFalse(manager.isInterstitialReady())
        // Showing a disabled format fails with code 1002.
        assertEquals(listOf("failed 1002"), show(manager, false).seen)
        manager.loadInterstitial()
        // A load while the format is disabled reports a status instead of loading.
        waitUntil { "Interstitial Ad format is disabled" in loads.seen }
        manager.setEnabled(AdType.Interstitial, true)
        // After re-enabling, an interstitial loads and becomes ready without another load call.
        waitUntil { "loaded Interstitial" in loads.seen }
        assertTrue(manager.isInterstitialReady())
    }
}
