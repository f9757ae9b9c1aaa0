/*
 * Tests how a manager's initialization gets its config: test mode with no server, a served config
 * applied to shared services, a failed request answered from a stale cache and retried later, and
 * a fresh cache that skips the request. Configs come from JSON files under
 * src/test/resources/configs served by ConfigServer, or from entries that cache saves under "cfg_"
 * plus the id with a backdated timestamp. Floors, privacy, analytics, user info and remote
 * intervals live in shared singletons, so resetSharedState runs before and after each test,
 * zeroing floors and writing private AdsSettingsImpl fields by reflection.
 */
package com.velvovik

import api.InitializationStatus
import com.velvovik.internal.ConfigStorage
import com.velvovik.internal.impl.AdsControllerImpl
import com.velvovik.internal.impl.AdsSettingsImpl
import com.velvovik.internal.impl.ManagerBuilderImpl
import com.velvovik.internal.services.Services
import com.velvovik.stubs.ConfigServer
import debug.DebugSettings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InitializationTest {

    /**
     * A relative path, resolved against the working directory, so the tests run from the module
     * directory.
     */
    private val server = ConfigServer(File("src/test/resources/configs"))
    /**
     * Read at construction, before any test changes it, so resetSharedState can put it back.
     */
    private val analyticsMode = Services.analytics.mode

    @Before
    @After
    fun resetSharedState() {
        server.stop()
        // find returns null for a network not registered yet; otherwise fill(0f) zeroes all its
        // floors.
        for (network in listOf("Alpha", "Beta")) Services.registry().find(network)?.adTypeECPM?.fill(0f)
        Services.privacyService.apply { gdpr = 0; ccpa = 0; policy = null }
        Services.analytics.apply { mode = analyticsMode; adRatio = 1f }
        Services.userInfo.apply { ipv4 = null; countryIso3 = null }
        // Written by reflection because the setters do not replace config values: in the served
        // test setInterstitialInterval(5) leaves 40.
        for ((field, value) in listOf("remoteLockFlags" to 0, "interstitialInterval" to -1, "bannerRefreshInterval" to -1)) {
            AdsSettingsImpl::class.java.getDeclaredField(field).apply { isAccessible = true }
                .setInt(DebugSettings.settings, value)
        }
    }

    /**
     * Starts then stops a server to get a URL where nothing answers, so any request to it fails.
     */
    private fun stoppedServerUrl(): String = ConfigServer(File(".")).run { start(); url.also { stop() } }

    /**
     * Backdating timestamp by ageMs lets a test choose a fresh cache (one minute) or a stale one
     * (two hours).
     */
    private fun cache(id: String, json: String, ageMs: Long) = ConfigStorage.save(
        RuntimeEnvironment.getApplication(), "cfg_$id",
        JSONObject(json).put("timestamp", System.currentTimeMillis() - ageMs).toString()
    )

    @Test
    fun testModeWithoutDotCompletesWithoutRequest() {
        // The id "demo" has no dot, so test mode completes from testMediationData alone and sets a
        // last-page ad.
        metaData("testMediationData" to """{"countryCode":"DE","consentPlatform":0}""")
        val (manager, status) = buildManager(startActivity(), "demo", testMode = true)
        assertNull(status.error)
        assertEquals("DE", status.countryCode)
        assertNotNull((manager as AdsControllerImpl).lastPageAd)
    }

    @Test
    fun servedConfigReachesListenerAndIsApplied() {
        server.start()
        metaData("velvovik.config_url" to server.url)
        // Set to 4 first so the expected 3 below shows the config replaced it.
        Services.analytics.mode = 4
        val (_, status) = buildManager(startActivity(), "init.served")
        assertNull(status.error)
        assertEquals("DE", status.countryCode)

        // Floors by unit position; the short rewarded array leaves Beta unchanged
        val alpha = Services.registry().find("Alpha")!!.adTypeECPM
        val beta = Services.registry().find("Beta")!!.adTypeECPM
        // Floors by position: Alpha gets 1.5 and 0.5 at positions 1 and 2, Beta 2.5 at position 1
        // and 0 at position 2.
        assertEquals(listOf(0f, 1.5f, 0.5f), alpha.toList())
        assertEquals(listOf(0f, 2.5f, 0f), beta.toList())
        assertEquals(40, DebugSettings.settings.getInterstitialInterval())
        // The setters leave the config's values: the intervals stay 40 and 20.
        DebugSettings.settings.setInterstitialInterval(5)
        DebugSettings.settings.setBannerRefreshInterval(5)
        assertEquals(40, DebugSettings.settings.getInterstitialInterval())
        assertEquals(20, DebugSettings.settings.getBannerRefreshInterval())
        assertEquals(2, Services.privacyService.ccpa)
        assertEquals(2, Services.privacyService.gdpr)
        assertEquals(3, Services.analytics.mode)
        assertEquals(0.75f, Services.analytics.adRatio)
        assertEquals("203.0.113.7", Services.userInfo.ipv4)
        assertEquals("DEU", Services.userInfo.countryIso3)
        assertTrue(ConfigStorage.load(RuntimeEnvironment.getApplication(), "cfg_init.served")!!.isFresh)
    }

    @Test
    fun connectionFailedKeepsListenersUntilALaterRequestSucceeds() {
        server.start()
        metaData("velvovik.config_url" to server.url)
        val (unknown, refused) = buildManager(startActivity(), "init.unknown")
        assertEquals("Connection failed", refused.error)
        // After "Connection failed" the init callback stays queued so a later success can still
        // reach it.
        assertNotNull((unknown as AdsControllerImpl).initCallbacks.peek())

        // The stale cache is the config while the request runs; the SDK retries the failed request
        cache("init.retry", """{"countryCode":"IT","consentPlatform":0}""", 2 * 3600000L)
        val directory = Files.createTempDirectory("configs").toFile()
        val later = ConfigServer(directory).apply { start() }
        metaData("velvovik.config_url" to later.url)
        val statuses = ArrayList<InitializationStatus>()
        val manager = ManagerBuilderImpl(startActivity()).withManagerId("init.retry")
            .withInitListener { statuses.add(it) }.build() as AdsControllerImpl
        waitUntil { statuses.size == 1 }
        assertEquals("Connection failed", statuses[0].error)
        assertEquals("IT", statuses[0].countryCode)

        // The file appears only after the failure; 10 s of virtual time lets the retry fetch it,
        // giving a second status with FR, no error and an empty callback queue.
        File(directory, "init.retry.json").writeText("""{"countryCode":"FR","consentPlatform":0}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitUntil { statuses.size == 2 }
        later.stop()
        assertNull(statuses[1].error)
        assertEquals("FR", statuses[1].countryCode)
        assertNull(manager.initCallbacks.peek())

        // Any other error is final: the listeners hear it once and are dropped
        metaData("velvovik.config_url" to server.url)
        // "Verification failed", unlike a connection failure, empties the callback queue at once.
        val (bad, invalid) = buildManager(startActivity(), "init.bad")
        assertEquals("Verification failed", invalid.error)
        assertNull((bad as AdsControllerImpl).initCallbacks.peek())
    }

    @Test
    fun freshCacheCompletesWithoutRequest() {
        // One minute old counts as fresh; the server URL below accepts no request, so success
        // shows none was made.
        cache("init.cached", """{"countryCode":"JP","consentPlatform":0}""", 60000L)
        // Any request would fail: the server is down
        metaData("velvovik.config_url" to stoppedServerUrl())
        val (_, status) = buildManager(startActivity(), "init.cached")
        assertNull(status.error)
        assertEquals("JP", status.countryCode)
    }
}
