/*
 * Exercises the app-open ad format under Robolectric: a config from a temporary folder supplies
 * the unit id, the ad is shown before and after loading, and its paid price and analytics record
 * are checked. Events keeps every load, paid and error callback in plain fields, and advanceUntil
 * steps the main looper in 10 ms slices until a condition holds, so asynchronous loads finish
 * without real waiting. The second test takes the unit id from a saved cached config instead and
 * expects load to fail with code 6 for an id without a slash.
 */
package com.velvovik

import android.os.Looper
import api.AdContentInfo
import api.AdError
import api.AdLoadCallback
import api.AdManager
import api.AdPaidCallback
import api.LastPageAd
import com.tenjin.android.TenjinSDK
import com.velvovik.internal.ConfigStorage
import com.velvovik.stubs.ConfigServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppOpenAdTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Lazy so the server is built only after the rule has created the folder;
     * TemporaryFolder.getRoot throws while the folder does not exist yet.
     */
    private val server by lazy { ConfigServer(folder.root) }

    @After
    fun stop() {
        // Runs after both tests, so in the test that never starts the server this is where it is
        // first built.
        server.stop()
    }

    /**
     * Callbacks only record what happened; the tests assert after advancing the looper, and errors
     * and paid keep every call in arrival order.
     */
    private class Events : AdLoadCallback, AdPaidCallback {
        var loaded = false
        var loadError: AdError? = null
        val errors = ArrayList<String>()
        val paid = ArrayList<AdContentInfo>()
        var closed = false
        override fun onAdLoaded() { loaded = true }
        override fun onAdFailedToLoad(error: AdError) { loadError = error }
        override fun onError(message: String) { errors.add(message) }
        override fun onAdLoadedWithPrice(ad: AdContentInfo) { paid.add(ad) }
        override fun onClosed() { closed = true }
    }

    /**
     * Each poll idles the main looper for 10 ms of virtual time before checking, so posted and
     * delayed work runs between checks.
     */
    private fun advanceUntil(condition: () -> Boolean) = waitUntil {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        condition()
    }

    @Test
    fun appOpenAdLoadsAndShowsWithThePaidImpression() {
        // The file name matches the manager id "open.app" used below; the cpm=1.5 in the unit id
        // is the price later expected from the paid callback, and the whole string is the reported
        // ad_unit_id.
        File(folder.root, "open.app.json").writeText(
            """{"consentPlatform":0,"sampling":0,"tenjinKey":"key","appOpenAdUnitId":"acct/unit?fill=true&cpm=1.5"}"""
        )
        server.start()
        metaData("velvovik.config_url" to server.url)
        val activity = startActivity()
        val (manager, status) = buildManager(activity, "open.app")
        assertEquals(null, status.error)

        val ad = AdManager.createAppOpenAd("open.app", manager)
        val events = Events()
        ad.setAdListener(events)
        // Not loaded yet: the listener hears why.
        ad.show(activity)
        // Before any load, show reports "No Fill" through onError.
        assertEquals(listOf("No Fill"), events.errors)

        // Cleared so single() below sees only the impression from this show.
        TenjinSDK.impressions.clear()
        ad.load(activity, events)
        advanceUntil { events.loaded }
        ad.show(activity)
        advanceUntil { events.closed }
        // The delta 1e-9 absorbs floating-point rounding of the 1.5 parsed from the unit id.
        assertEquals(1.5, events.paid.single().getCpm(), 1e-9)
        // The impression reaches analytics.
        val impression = TenjinSDK.impressions.single()
        assertEquals("appopen", impression.getString("format"))
        assertEquals("acct/unit?fill=true&cpm=1.5", impression.getString("ad_unit_id"))

        // Another fullscreen ad on screen blocks the app-open ad.
        ad.load(activity, events)
        advanceUntil { ad.isAdReady }
        // The last-page ad gives showInterstitial something to put on screen; it appears as a
        // dialog, which is dismissed below.
        manager.setLastPageAdContent(LastPageAd("Headline", "Text", "https://promo.example", null, null))
        manager.showInterstitial(activity, null)
        advanceUntil { manager.isFullscreenAdVisible() }
        ad.show(activity)
        assertEquals("Another fullscreen ad is already showing", events.errors.last())
        // Dismissing and waiting for isFullscreenAdVisible to turn false leaves no fullscreen ad
        // behind.
        ShadowDialog.getLatestDialog().dismiss()
        advanceUntil { !manager.isFullscreenAdVisible() }
    }

    @Test
    fun unitIdWithoutSlashFailsWithInvalidConfiguration() {
        // No manager of this id is alive: its cached config supplies the unit id.
        val context = RuntimeEnvironment.getApplication()
        // Saved under "cfg_" plus the manager id; the unit id "unit" has no slash, which is what
        // the load rejects.
        ConfigStorage.save(context, "cfg_open.cached", """{"appOpenAdUnitId":"unit"}""")
        val events = Events()
        // No manager is passed, so the ad finds its config by id alone.
        AdManager.createAppOpenAd("open.cached").load(context, events)
        advanceUntil { events.loadError != null }
        assertEquals(6, events.loadError!!.code)
    }
}
