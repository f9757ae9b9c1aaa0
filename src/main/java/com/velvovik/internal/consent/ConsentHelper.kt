/*
 * Shared consent helpers: a lazily loaded default SharedPreferences and a lookup from numeric
 * consent-platform IDs to display names.
 */
package com.velvovik.internal.consent

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.velvovik.internal.services.Services
import java.lang.ref.WeakReference

object ConsentHelper {

    var preferencesRef: WeakReference<SharedPreferences>? = null

    /**
     * Held only weakly; once collected, the next access reloads it from the context service's
     * application context and caches the new instance.
     */
    val preferences: SharedPreferences
        get() {
            var preferences = preferencesRef?.get()
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(
                    Services.contextService.context.applicationContext
                )
                preferencesRef = WeakReference(preferences)
            }
            return preferences
        }

    /**
     * Unmapped IDs get a readable fallback, e.g. 999 gives "Unknown Id: 999".
     */
    fun getProviderName(platform: Int): String = when (platform) {
        2 -> "SFBX"
        3 -> "Liveramp"
        5 -> "Usercentrics"
        6 -> "Sourcepoint Dialogue"
        7 -> "Didomi"
        10 -> "Quantcast Choices"
        21 -> "Traffective"
        28 -> "Onetrust / Cookiepro"
        31 -> "Consentmanager"
        35 -> "BurdaForward GmbH"
        76 -> "Sibbo"
        90 -> "Commanders Act"
        123 -> "Iubenda"
        171 -> "Viber Media"
        300 -> "Google UMP"
        303 -> "Impala"
        306 -> "mobile.de"
        309 -> "Kleinanzeigen"
        318 -> "Seven.One Entertainment"
        348 -> "Outfit7"
        397 -> "Autoscout24"
        else -> "Unknown Id: $platform"
    }
}
