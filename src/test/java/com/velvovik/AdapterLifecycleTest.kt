/*
 * Robolectric tests of adapter start-up and settings hooks. Each listener appends the adapter's
 * state to the shared states list, so the list's order shows which results were reported. The main
 * looper runs posted and delayed work only on idle() or idleFor(), so each test moves time forward
 * by hand.
 */
package com.velvovik

import android.content.ActivityNotFoundException
import android.os.Looper
import com.velvovik.internal.services.Services
import com.velvovik.mediation.BaseNetworkAdapter
import com.velvovik.mediation.InitializeListener
import com.velvovik.mediation.PrivacySettings
import debug.DebugSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** An adapter as its author writes it; each test decides what initMain does. */
class TestAdapter(net: String, private val start: TestAdapter.() -> Unit = {}) : BaseNetworkAdapter(net) {
    // starts counts initMain calls, and the start block runs with the adapter as receiver, so it
    // can call onInitialized or throw; heard records hook names in call order.
    var starts = 0
    val heard = ArrayList<String>()
    override fun initMain() { starts++; start() }
    override fun getRequiredVersion() = "1"
    override fun getVersionAndVerify() = "1"
    override fun onDebugModeChanged(enabled: Boolean) { heard.add("debug") }
    override fun onMuteAdSoundsChanged(muted: Boolean) { heard.add("mute") }
    override fun onUserPrivacyChanged(privacy: PrivacySettings) { heard.add("privacy") }
}

@RunWith(RobolectricTestRunner::class)
class AdapterLifecycleTest {

    private val looper get() = shadowOf(Looper.getMainLooper())
    private val states = ArrayList<Int>()
    private fun listener() = object : InitializeListener {
        override fun onMediationInitialized(wrapper: BaseNetworkAdapter) { states.add(wrapper.state) }
    }

    @After
    fun reset() {
        // The registry is shared by the whole process, so adapters registered under Test names
        // would otherwise stay for later tests.
        Services.registry().adapters.keys.removeAll { it.startsWith("Test") }
        // Restores the defaults, so the next test's values differ from the current ones;
        // PrivacyService notifies adapters only on a real change.
        DebugSettings.settings.apply { setDebugMode(false); setMuted(false); setGdprConsent(0) }
    }

    @Test
    fun initializesOnceForTwoListeners() {
        val adapter = TestAdapter("TestOnce") { onInitialized() }
        adapter.initialize(listener())
        adapter.initialize(listener())
        // Two initialize calls give one start, yet both listeners hear state 0.
        looper.idle()
        assertEquals(1, adapter.starts)
        assertEquals(listOf(0, 0), states)
    }

    @Test
    fun failureRestoresAndHangingInitTimesOut() {
        val failing = TestAdapter("TestFail") { onInitialized("err") }
        failing.initialize(listener())
        looper.idle()
        assertEquals(52, failing.state)
        // Thirty seconds of looper time bring the failed adapter back to state 1.
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(1, failing.state)

        val hanging = TestAdapter("TestHang")
        hanging.initialize(listener())
        // An initMain that never reports leaves the adapter at state 40 after 15 seconds; states
        // then holds the failing result and then the hanging one.
        looper.idleFor(Duration.ofSeconds(15))
        assertEquals(40, hanging.state)
        assertEquals(listOf(52, 40), states)
    }

    @Test
    fun lockedOrActivityLessStartWaits() {
        val locked = TestAdapter("TestLocked")
        // Registered so that the lock calls can find it by name; while locked, initialize reports
        // 71 at once, and unlocking starts it without idling the looper.
        Services.registry().adapters["TestLocked"] = locked
        locked.lockInitializeNetwork("TestLocked")
        locked.initialize(listener())
        assertEquals(listOf(71), states)
        locked.unlockInitializeNetwork("TestLocked")
        assertEquals(1, locked.starts)
        // The resumed start is in progress again, so a network that never answers times out.
        looper.idleFor(Duration.ofSeconds(15))
        assertEquals(40, locked.state)

        Services.setContextService(Services.createContextService(RuntimeEnvironment.getApplication()))
        // With a context service set, a start that throws ActivityNotFoundException runs again
        // only after an activity is started.
        val waiting = TestAdapter("TestActivity") { if (starts == 1) throw ActivityNotFoundException() }
        waiting.initialize(listener())
        looper.idle()
        assertEquals(1, waiting.starts)
        startActivity()
        looper.idle()
        assertEquals(2, waiting.starts)
    }

    @Test
    fun settingsChangesReachAdapters() {
        val adapter = TestAdapter("TestHooks")
        Services.registry().adapters["TestHooks"] = adapter
        DebugSettings.settings.apply { setDebugMode(true); setMuted(true); setGdprConsent(1) }
        // One hook fires per setter, in call order; GDPR consent moves from 0 to 1, so the privacy
        // hook fires.
        assertEquals(listOf("debug", "mute", "privacy"), adapter.heard)
    }
}
