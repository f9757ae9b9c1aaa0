/*
 * Follows a shown interstitial's impression into TenjinSDK.impressions and checks the fields sent.
 * With no API key and no SDK instance, sendImpression records nothing; with tenjinKey in the
 * config, one shown interstitial yields one record whose revenue is the unit's cpm, and a direct
 * call carries its creative id. reset clears the key so the next test starts without one.
 */
package com.velvovik

import api.AdCallback
import com.tenjin.android.TenjinSDK
import com.velvovik.internal.impl.TenjinAnalytics
import com.velvovik.internal.services.Services
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImpressionAnalyticsTest {

    @After
    fun reset() {
        Services.analytics.tenjin?.apiKey = null
    }

    @Test
    fun shownImpressionReachesTenjin() {
        TenjinSDK.impressions.clear()
        // With no key and no instance the app made, nothing is sent.
        TenjinSDK::class.java.getDeclaredField("tenjinSDK").apply { isAccessible = true }.set(null, null)
        TenjinAnalytics().sendImpression("Alpha", "Banner", "Alpha", null, 0, 0.001)
        assertEquals(0, TenjinSDK.impressions.size)

        metaData(
            "testMediationData" to """{"consentPlatform":0,"tenjinKey":"k","interstitialFloors":[0],
                "units":[{"network":"Alpha","settings":{"fill":true,"cpm":2.0}}]}"""
        )
        val activity = startActivity()
        val (manager, _) = buildManager(activity, "tenjin1", testMode = true)
        manager.loadInterstitial()
        waitUntil { manager.isInterstitialReady() }
        var closed = false
        manager.showInterstitial(activity, object : AdCallback {
            override fun onClosed() { closed = true }
        })
        waitUntil { closed }
        val sent = TenjinSDK.impressions.map { data ->
            listOf("ad_unit_id", "network_name", "revenue", "revenue_precision", "format").map { data.get(it) }
        }
        // Revenue 2.0 is the unit's cpm of 2.0, sent with precision "floor" and format
        // "interstitial".
        assertEquals(listOf(listOf("Alpha", "Alpha", 2.0, "floor", "interstitial")), sent)
        assertEquals("USD", TenjinSDK.impressions.single().getString("ad_revenue_currency"))
        // The tenjin instance exists only now, after the config with tenjinKey was applied.
        Services.analytics.tenjin!!.sendImpression("Beta", "Banner", "b", "creative-7", 1, 0.002)
        assertEquals("creative-7", TenjinSDK.impressions.last().getString("creative_id"))
    }
}
