/*
 * Drives the Google User Messaging Platform. request() asks UMP to refresh consent info, and
 * onConsentInfoUpdateSuccess marks it updated and calls resume(). resume() decides from the
 * consent status whether to finish or to load and show the form. UMP reports back through the
 * listener interfaces on this object, and every outcome ends in fail() with a status code or, for
 * specific UMP errors, in fallBack() to Simple GDPR. A loaded form that cannot be shown yet stays
 * in loadedForm for the next resume().
 */
package com.velvovik.internal.consent

import android.content.Context
import android.util.Log
import com.velvovik.internal.services.Services
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import debug.DebugSettings

internal class GoogleUmpPlatform(context: Context) : ConsentPlatform(),
    ConsentForm.OnConsentFormDismissedListener,
    ConsentInformation.OnConsentInfoUpdateSuccessListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener,
    UserMessagingPlatform.OnConsentFormLoadFailureListener,
    UserMessagingPlatform.OnConsentFormLoadSuccessListener {

    val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(context)

    var loadedForm: ConsentForm? = null
    /**
     * Prevents a second info update while one is outstanding; both update callbacks clear it.
     */
    var isRequesting = false

    override fun request() {
        if (isRequesting) return

        val activity = findActivity() ?: return
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(Services.privacyService.taggedAudience == 1)

        val debugIDs = DebugSettings.settings.getTestDeviceIds()
        // Debug settings are attached only when testing is forced or test device IDs exist, and
        // each ID is added as a hashed test device.
        if (forceTesting || debugIDs.isNotEmpty()) {
            val debug = ConsentDebugSettings.Builder(activity)
                .setDebugGeography(debugGeography)
                .setForceTesting(forceTesting)
            for (id in debugIDs) {
                debug.addTestDeviceHashedId(id)
            }
            params.setConsentDebugSettings(debug.build())
        }

        isRequesting = true
        consentInformation.requestConsentInfoUpdate(activity, params.build(), this, this)
    }

    override fun resume() {
        val status = consentInformation.consentStatus
        // Checks run in order: not required gives 4, no form available gives 5, and consent
        // already obtained gives 3 unless runtime asks to show the form again.
        if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            fail(4)
            return
        }

        if (!consentInformation.isConsentFormAvailable) {
            fail(5)
            return
        }

        if (!runtime && status == ConsentInformation.ConsentStatus.OBTAINED) {
            fail(3)
            return
        }

        val form = loadedForm
        // A form kept from an earlier load is shown instead of loading again; if no activity is
        // usable, findActivity has already reported 12.
        if (form != null) {
            val activity = findActivity()
            if (activity != null) {
                loadedForm = null
                if (Services.debugEnabled) {
                    Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Show Google UMP form")
                }
                form.show(activity, this)
            }
            return
        }

        UserMessagingPlatform.loadConsentForm(Services.contextService.context, this, this)
    }

    fun handleError(error: FormError) {
        Log.println(Log.ERROR, "CAS.AI", "Consent Flow: " + error.message)
        // UMP's internet (2) and timeout (4) codes become 11 and are retried while retryCount
        // lasts. Server-response and publisher-misconfiguration messages switch to Simple GDPR, a
        // destroyed activity gives 12, and everything else gives 10.
        val result = when (error.errorCode) {
            1 -> {
                if (error.message.startsWith("Invalid response from server")) {
                    fallBack()
                    return
                }
                10
            }
            2 -> 11
            3 -> {
                if (error.message == "Activity is destroyed.") {
                    12
                } else if (error.message.startsWith("Publisher misconfiguration: ")) {
                    fallBack()
                    return
                } else {
                    10
                }
            }
            4 -> 11
            else -> 10
        }
        fail(result)
    }

    override fun onConsentFormDismissed(error: FormError?) {
        // An obtained status wins even if the form reports an error, which is only logged.
        if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            if (error != null) {
                Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Dismissed with error: ${error.message}")
            }
            runtime = false
            fail(3)
        } else if (error == null) {
            // Dismissed without error and without obtained consent is reported as 4.
            fail(4)
        } else {
            handleError(error)
        }
    }

    override fun onConsentFormLoadFailure(error: FormError) {
        handleError(error)
    }

    override fun onConsentFormLoadSuccess(form: ConsentForm) {
        // Stored first so that, if findActivity leaves the flow waiting, the next resume() shows
        // this form without loading it again.
        loadedForm = form
        val activity = findActivity()
        if (activity != null) {
            loadedForm = null
            if (Services.debugEnabled) {
                Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Show Google UMP form")
            }
            form.show(activity, this)
        }
    }

    override fun onConsentInfoUpdateFailure(error: FormError) {
        isRequesting = false
        handleError(error)
    }

    override fun onConsentInfoUpdateSuccess() {
        isRequesting = false
        isInfoUpdated = true
        resume()
    }
}
