/*
 * Checks the consent request flow against the consent platform set in each manager's config, using
 * Robolectric's shadow dialogs to see and answer the simple dialog. start drops any pending
 * automatic request and builds a test-mode manager, request shows a ConsentRequest with a debug
 * geography and forced testing and gathers its dismiss codes, and answer waits for the dialog
 * before clicking. The tests cover the UMP form and its fallback, a missing activity or context,
 * an automatic request that holds initialization until answered, and DebugSettings values that are
 * refused. reset restores GDPR consent and the privacy policy, which live in shared singletons.
 */
package com.velvovik

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.preference.PreferenceManager
import api.ConsentRequest
import api.InitializationStatus
import com.google.android.ump.ConsentInformationImpl
import com.google.android.ump.FormError
import com.velvovik.internal.impl.ManagerBuilderImpl
import com.velvovik.internal.services.Services
import debug.DebugSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ConsentTest {

    /**
     * One settings object shared by all tests; its state outlives each test, hence reset.
     */
    private val settings = DebugSettings.settings

    @After
    fun reset() {
        settings.setGdprConsent(0)
        Services.privacyService.policy = null
    }

    /** A manager whose config picks the platform; the automatic request is dropped. */
    private fun start(id: String, config: String): Activity {
        // Clearing the pending flow keeps buildManager from showing an automatic consent dialog,
        // so each test sees only the dialogs it asks for.
        Services.consentFlow.pendingFlow = null
        metaData("testMediationData" to config)
        return startActivity().also { buildManager(it, id, testMode = true) }
    }

    /**
     * Returns the list at once; codes are added when the flow is dismissed, so callers wait with
     * awaited().
     */
    private fun request(activity: Activity?, geography: Int = 1) = ArrayList<Int>().also { results ->
        ConsentRequest().withActivity(activity).withDebugGeography(geography).withForceTesting(true)
            .withDismissListener { results.add(it) }.show()
    }

    /**
     * Blocks until at least one code arrives, then returns the same list for the assertion.
     */
    private fun MutableList<Int>.awaited(): List<Int> = also { waitUntil { isNotEmpty() } }

    /**
     * Evaluates to false while no alert dialog has been created yet, so waiting starts before the
     * dialog exists.
     */
    private fun dialogShown() = waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }

    private fun answer(button: Int) {
        // Clicking before the dialog is showing would find no dialog or the previous one.
        dialogShown()
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
    }

    @Test
    fun umpFormFollowsGeographyAndFallsBackToSimpleDialog() {
        // With platform 2, geography 1 ends with 3, geography 2 with 4, and a network error from
        // the consent update with 11.
        val activity = start("consent1", """{"consentPlatform":2}""")
        assertEquals(listOf(3), request(activity).awaited())
        assertEquals(listOf(4), request(activity, geography = 2).awaited())
        ConsentInformationImpl.nextUpdateError = FormError(2, "Network error")
        assertEquals(listOf(11), request(activity).awaited())

        // A misconfiguration error falls back to the simple dialog; a second request while it is
        // open ends at once with 13, and the first ends with 3 after Positive, storing gdprConsent
        // 1.
        ConsentInformationImpl.nextUpdateError = FormError(3, "Publisher misconfiguration: no app id")
        val first = request(activity)
        dialogShown()
        assertEquals(listOf(13), request(activity).awaited())
        answer(BUTTON_POSITIVE)
        assertEquals(listOf(3), first.awaited())
        assertEquals(1, settings.gdprConsent)
    }

    @Test
    fun withoutUsableActivityOrPlatform() {
        start("consent3", """{"consentPlatform":0,"privacyPolicy":"gdpr"}""")
        // With platform 0 and a GDPR policy, a request without an activity ends with 5.
        assertEquals(listOf(5), request(null).awaited())

        start("consent4", """{"consentPlatform":1}""")
        // As before any manager: no context service yet.
        val ref = Services::class.java.getDeclaredField("contextServiceRef").apply { isAccessible = true }
        val service = ref.get(null)
        ref.set(null, null)
        val noContext = try {
            // Without a context service the vendor status reads 0.
            assertEquals(0, settings.getVendorConsentStatus(1))
            request(null)
        } finally {
            ref.set(null, service)
        }
        assertEquals(listOf(12), noContext.awaited())
        val destroyed = Robolectric.buildActivity(Activity::class.java).setup().destroy().get()
        // A destroyed activity ends with the same 12 as no context.
        assertEquals(listOf(12), request(destroyed).awaited())
    }

    @Test
    fun automaticRequestHoldsInitializationUntilAnswered() {
        val automatic = ArrayList<Int>()
        // Set before building, so the new manager shows this request as its automatic one.
        Services.consentFlow.pendingFlow = ConsentRequest().withDismissListener { automatic.add(it) }
        metaData("testMediationData" to """{"consentPlatform":1}""")
        val activity = startActivity()
        var status: InitializationStatus? = null
        ManagerBuilderImpl(activity).withManagerId("consent5").withTestAdMode(true)
            .withInitListener { status = it }.build()
        dialogShown()
        // The init listener stays silent while the dialog waits for an answer.
        assertNull(status)
        // Negative stores gdprConsent 2 and lets initialization complete.
        answer(BUTTON_NEGATIVE)
        waitUntil { status != null }
        assertEquals(listOf(3), automatic.awaited())
        assertEquals(2, settings.gdprConsent)

        // A later manager shows no second dialog and the automatic listener gets no second code.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        buildManager(activity, "consent6", testMode = true)
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf(3), automatic)
    }

    @Test
    fun settingsRules() {
        val activity = start("settings1", """{"consentPlatform":0,"trialAdFreeInterval":60}""")
        assertEquals(0, settings.getVendorConsentStatus(2))
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("IABTCF_VendorConsents", "10").commit()
        // After "10" is stored, vendor 1 reads 1 and vendor 2 reads 2, where before it read 0.
        assertEquals(1, settings.getVendorConsentStatus(1))
        assertEquals(2, settings.getVendorConsentStatus(2))

        settings.setGdprConsent(1)
        // Setting 3 after 1 leaves gdprConsent at 1.
        settings.setGdprConsent(3)
        assertEquals(1, settings.gdprConsent)

        // The config's 60 stays in place over the setter's 5.
        settings.setTrialAdFreeInterval(5)
        assertEquals(60, settings.getTrialAdFreeInterval())

        settings.setTestDeviceIds(setOf("device"))
        assertEquals(emptySet<String>(), settings.getTestDeviceIds())
    }
}
