@file:Suppress("DEPRECATION")

package com.velvovik.internal.services

import android.content.Context
import android.preference.PreferenceManager
import com.velvovik.mediation.PrivacySettings

/**
 * The user's privacy state. Every change is passed on to the created adapters.
 */
internal class PrivacyService : PrivacySettings {

    override var gdpr = 0
        set(value) {
            if (field != value) {
                field = value
                notifyAdapters()
            }
        }

    override var ccpa = 0
        set(value) {
            if (field != value) {
                field = value
                notifyAdapters()
            }
        }

    override var taggedAudience = 0
        set(value) {
            if (field != value) {
                field = value
                notifyAdapters()
            }
        }

    /** The privacy law the server applies to this user, e.g. "gdpr" or "ccpa". */
    var policy: String? = null

    /** Denied GDPR consent or a child audience. */
    fun isRestricted(): Boolean = gdpr == 2 || taggedAudience == 1

    fun isConsentRequired(): Boolean = gdpr == 0 && policy == "gdpr"

    /**
     * A failed flow (10 and above) still counts as obtained when an answer is already stored.
     */
    fun resolveConsentStatus(result: Int): Int = if (result >= 10 && gdpr != 0) 3 else result

    /** Reads the answers saved by [saveConsent]; answers given before there was a context are saved now. */
    fun restore(context: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        if (gdpr == 0) gdpr = preferences.getInt("privacy_gdpr", 0) else saveConsent(gdpr, "privacy_gdpr")
        if (ccpa == 0) ccpa = preferences.getInt("privacy_ccpa", 0) else saveConsent(ccpa, "privacy_ccpa")
    }

    private fun notifyAdapters() {
        for (adapter in Services.registry().created()) {
            adapter.onUserPrivacyChanged(this)
        }
    }

    companion object {
        fun saveConsent(value: Int, key: String) {
            val context = Services.contextService.getContextOrNull() ?: return
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
                .edit().putInt(key, value).apply()
        }
    }
}
