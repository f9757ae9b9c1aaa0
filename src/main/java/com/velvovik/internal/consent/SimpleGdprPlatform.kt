/*
 * Shows a non-cancelable consent dialog on the current activity, stores Accept as GDPR consent 1
 * and Decline as 2, then calls fail(3) either way.
 */
package com.velvovik.internal.consent

import android.app.AlertDialog
import debug.DebugSettings

/**
 * The project's own consent dialog: asks once and stores the answer as the GDPR consent.
 */
internal class SimpleGdprPlatform : ConsentPlatform() {

    private var dialog: AlertDialog? = null

    override fun request() {
        // resume calls request again, so this check keeps a second dialog from stacking on a
        // visible one.
        if (dialog?.isShowing == true) return
        // Without an activity nothing is shown and no answer is recorded.
        val activity = findActivity() ?: return
        dialog = AlertDialog.Builder(activity)
            .setTitle("Your privacy")
            .setMessage(
                "We and our ad partners use data from this device to show ads that fit your " +
                        "interests and to measure them. You can accept this or decline it; " +
                        "declining keeps ads in the app, but they will be less relevant."
            )
            .setCancelable(false)
            .setPositiveButton("Accept") { _, _ -> answer(1) }
            .setNegativeButton("Decline") { _, _ -> answer(2) }
            .show()
    }

    override fun resume() = request()

    private fun answer(gdprConsent: Int) {
        // Clearing the reference lets a later request show the dialog again.
        dialog = null
        DebugSettings.settings.setGdprConsent(gdprConsent)
        fail(3)
    }
}
