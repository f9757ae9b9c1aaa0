/*
 * Holds the SDK-wide ad settings behind SdkSettings: debug mode, mute, consent values, tagged
 * audience, test device IDs, load mode and the banner, interstitial and trial ad-free intervals.
 * Most privacy values live in Services.privacyService; GDPR and CCPA are also persisted through
 * PrivacyService. Vendor and additional consent are read from default SharedPreferences cached in
 * ConsentHelper. applyRemoteSettings can override the intervals and set lock bits, after which the
 * local setters leave those intervals unchanged. Load mode is synced with a private preferences
 * file at that point.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.LogSource
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.bidding.BiddingLog
import com.velvovik.internal.consent.ConsentHelper
import com.velvovik.internal.content.FullScreenContentWrapper
import com.velvovik.internal.services.PrivacyService
import com.velvovik.internal.services.Services
import api.SdkSettings
import java.lang.ref.WeakReference

internal class AdsSettingsImpl : SdkSettings, LogSource {

    /**
     * Null means the app never called setConsent.
     */
    private var consent: Boolean? = null

    private var testDeviceIds: Set<String> = HashSet()

    /**
     * Reads the shared debug flag from Services; setDebugMode writes it, and every debug log in
     * this class checks it.
     */
    override fun getDebugMode(): Boolean {
        return Services.debugEnabled
    }

    override fun setDebugMode(enabled: Boolean) {
        Services.setDebugMode(enabled)
        // The flag is re-read after setting, so only enabling the mode produces this line.
        if (Services.debugEnabled) Log.println(Log.DEBUG, "", "AdsSettings: Debug Verbose logs = $enabled")
    }


    // SdkSettings

    override val gdprConsent: Int
        get() = Services.privacyService.gdpr.coerceAtLeast(0)

    /**
     * Like gdprConsent, a negative stored value is reported as 0.
     */
    override val ccpaConsent: Int
        get() = Services.privacyService.ccpa.coerceAtLeast(0)

    /**
     * An unset value counts as consent; only an explicit false returns false.
     */
    override fun hasConsent(): Boolean {
        return consent != false
    }

    override fun setConsent(value: Boolean) {
        this.consent = value
    }

    private var muted = false

    override fun isMuted(): Boolean {
        return muted
    }

    /**
     * The registry is only told about real changes, so repeating the current value does nothing.
     */
    override fun setMuted(value: Boolean) {
        if (muted != value) {
            muted = value
            Services.registry().setGlobalMuted(value)
            if (Services.debugEnabled) BiddingLog.log("AdsSettings", ": ", "Mute = $value", Log.DEBUG, "")
        }
    }

    /**
     * The value is logged before it is checked, so an invalid value still shows up in debug logs.
     */
    override fun setGdprConsent(value: Int) {
        if (Services.debugEnabled) Log.println(
            Log.DEBUG, "",
            "AdsSettings: GDPR User consent " + when (value) {
                0 -> "undefined"
                1 -> "accepted"
                2 -> "denied"
                else -> value.toString() + " (Invalid value ignored)"
            }
        )
        // Only 0, 1 and 2 are stored; anything else leaves the current GDPR state and saved
        // preference unchanged.
        if (value !in 0..2) return

        Services.privacyService.gdpr = value
        PrivacyService.saveConsent(value, "privacy_gdpr")
    }

    /**
     * Returns 0 when the context or stored string is missing, 1 when the vendor's flag is '1', and
     * 2 otherwise.
     */
    override fun getVendorConsentStatus(vendorId: Int): Int {
        val context = Services.contextService.getContextOrNull()
        if (context == null) {
            Log.w("", "Vendor Consent Status called when Application context is not ready yet")
            return 0
        }
        // The cached WeakReference may have been cleared, so the default preferences are fetched
        // again and re-cached.
        val preferences = ConsentHelper.preferencesRef?.get()
            ?: PreferenceManager.getDefaultSharedPreferences(Services.contextService.context.applicationContext)
                .also {
                    ConsentHelper.preferencesRef = WeakReference(it)
                }
        val consents = preferences.getString("IABTCF_VendorConsents", null)
        if (consents != null) {
            // Vendor IDs are 1-based: vendorId 3 reads the character at index 2. An index past the
            // end gives null, which maps to 2.
            val index = vendorId - 1
            val state = consents.getOrNull(index)
            return if (state == '1') 1 else 2
        }
        return 0
    }

    /**
     * Returns 1 when the provider is listed, 2 when only the version checks below pass, and 0 for
     * a missing, short or unsupported value.
     */
    override fun getAdditionalConsentStatus(providerId: Int): Int {
        val context = Services.contextService.getContextOrNull()
        if (context == null) {
            Log.w("", "Additional Consent Status called when Application context is not ready yet")
            return 0
        }
        val preferences = ConsentHelper.preferencesRef?.get()
            ?: PreferenceManager.getDefaultSharedPreferences(Services.contextService.context.applicationContext)
                .also {
                    ConsentHelper.preferencesRef = WeakReference(it)
                }
        val consents = preferences.getString("", null)
        if (consents != null && consents.length >= 2) {
            val data = consents.split(*charArrayOf())
            // Only values that split into two or three parts are accepted; part 0 is used as the
            // version and part 1 as the provider list.
            if (data.size != 2 && data.size != 3) {
                Log.w("", "IABTCF_AddtlConsent contains not supported value: $consents")
                return 0
            }
            val version = data[0]
            val providerIds = data[1].split(*charArrayOf())
            if (providerIds.contains(providerId.toString())) {
                return 1
            }
            if (data.size == 2 && version == "1"
                || data.size == 3 && version == "2"
                && data[2].contains("") && data[2].split(*charArrayOf()).contains(providerId.toString())
            ) {
                return 2
            }
        }
        return 0
    }

    /**
     * Follows the same pattern as setGdprConsent: log first, reject values outside 0..2, then
     * store and persist.
     */
    override fun setCcpaConsent(value: Int) {
        if (Services.debugEnabled) Log.println(
            Log.DEBUG, "",
            "AdsSettings: CCPA User opt " + when (value) {
                0 -> "undefined"
                1 -> "OUT sale"
                2 -> "IN sale"
                else -> value.toString() + " (Invalid value ignored)"
            }
        )
        if (value !in 0..2) return

        Services.privacyService.ccpa = value
        PrivacyService.saveConsent(value, "privacy_ccpa")
    }

    override fun getTaggedAudience(): Int {
        return Services.privacyService.taggedAudience
    }

    /**
     * Unlike the GDPR and CCPA setters, this only updates the in-memory privacy service and saves
     * nothing.
     */
    override fun setTaggedAudience(audience: Int) {
        if (Services.debugEnabled) BiddingLog.log(
            "AdsSettings", ": ",
            "Tagged Audience = " + when (audience) {
                0 -> "Undefined"
                1 -> "Children"
                2 -> "NOT Children"
                else -> audience.toString() + " (Invalid value ignored)"
            },
            Log.DEBUG, ""
        )
        if (audience !in 0..2) return

        Services.privacyService.taggedAudience = audience
    }

    override fun getTestDeviceIds(): Set<String> {
        return testDeviceIds
    }

    override fun setTestDeviceIds(value: Set<String>) {
        // Once bit 2 of Services.initFlags is set, the error is logged and the current set is
        // kept.
        if ((Services.initFlags and 2) == 2) {
            Log.println(
                Log.ERROR, "",
                "AdsSettings: Test device IDs cannot be applied after initialization MediationManager!"
            )
            return
        }
        testDeviceIds = value
    }

    /**
     * Negative means never set, and then 2 is reported as the default.
     */
    override fun getLoadMode(): Int {
        return if (loadMode < 0) 2 else loadMode
    }

    /**
     * The value is not validated here; applyRemoteSettings persists it if it is not negative.
     */
    override fun setLoadMode(mode: Int) {
        loadMode = mode
        if (Services.debugEnabled) BiddingLog.log(
            "AdsSettings", ": ",
            "Loading mode = " + if (mode == 5) "Manual" else "Auto cache $mode",
            Log.DEBUG, ""
        )
    }

    /**
     * An unset interval (-1) is reported as 30 seconds. An explicit 0 from the setter is returned
     * as 0.
     */
    override fun getBannerRefreshInterval() = if (bannerRefreshInterval < 0) 30 else bannerRefreshInterval

    override fun setBannerRefreshInterval(value: Int) {
        // Example: if remote settings have set 45, calling this with 10 keeps 45 and logs "remote
        // lock true".
        val isLocked = LOCK_BANNER_INTERVAL and remoteLockFlags == LOCK_BANNER_INTERVAL
        if (!isLocked) {
            // Zero and negative inputs are stored as 0, so the -1 "unset" marker cannot be
            // restored from here.
            bannerRefreshInterval = if (value <= 0) 0 else value
        }
        if (Services.debugEnabled) BiddingLog.log(
            "AdsSettings", ": ",
            "Banner refresh interval = $bannerRefreshInterval (remote lock $isLocked)", Log.DEBUG, ""
        )
    }

    /**
     * Unset (-1) is reported as 0.
     */
    override fun getInterstitialInterval() = interstitialInterval.coerceAtLeast(0)

    override fun setInterstitialInterval(value: Int) {
        val isLocked = LOCK_INTERSTITIAL_INTERVAL and remoteLockFlags == LOCK_INTERSTITIAL_INTERVAL
        if (!isLocked) {
            interstitialInterval = if (value <= 0) 0 else value
        }
        if (Services.debugEnabled) BiddingLog.log(
            "AdsSettings", ": ",
            "Interstitial interval = $interstitialInterval (remote lock $isLocked)", Log.DEBUG, ""
        )
    }

    /**
     * Writes the current time to the shared FullScreenContentWrapper timestamp, so any interval
     * measured from it starts over.
     */
    override fun restartInterstitialTimer() {
        if (Services.debugEnabled) BiddingLog.log("AdsSettings", ": Restart Interstitial interval timer", Log.DEBUG, "")
        FullScreenContentWrapper.lastInterstitialTime.set(System.currentTimeMillis())
    }

    override fun getTrialAdFreeInterval() = trialAdFreeInterval.coerceAtLeast(0)

    override fun setTrialAdFreeInterval(value: Int) {
        val isLocked = LOCK_TRIAL_AD_FREE_INTERVAL and remoteLockFlags == LOCK_TRIAL_AD_FREE_INTERVAL
        if (!isLocked) {
            trialAdFreeInterval = if (value <= 0) 0 else value
        }
        if (Services.debugEnabled) BiddingLog.log(
            "AdsSettings", ": ",
            "Trial Ad Free interval = $trialAdFreeInterval (remote lock $isLocked)", Log.DEBUG, ""
        )
    }


    /**
     * Does nothing without a context. Any exception is logged through ErrorLogger and not
     * rethrown, so values applied before the failure stay in effect.
     */
    fun applyRemoteSettings(data: RemoteConfig) {
        val context = Services.contextService.getContextOrNull() ?: return
        try {
            val preferences = context.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
            val editor = preferences.edit()

            // A remote value of -1 or below means "not provided". Any other value, including 0,
            // replaces the local one and sets the lock bit.
            if (data.bannerRefresh > -1) {
                bannerRefreshInterval = data.bannerRefresh
                remoteLockFlags = remoteLockFlags or LOCK_BANNER_INTERVAL
                if (Services.debugEnabled) Log.println(
                    Log.DEBUG, "",
                    "AdsSettings [Remote Settings] Banner Ads refresh interval changed to ${data.bannerRefresh} sec"
                )
            }
            if (data.adInterval > -1) {
                interstitialInterval = data.adInterval
                remoteLockFlags = remoteLockFlags or LOCK_INTERSTITIAL_INTERVAL
                if (Services.debugEnabled) Log.println(
                    Log.DEBUG, "",
                    "AdsSettings [Remote Settings] Interstitial Ads interval changed to ${data.adInterval} sec"
                )
            }
            if (data.trialAdFreeInterval > -1) {
                trialAdFreeInterval = data.trialAdFreeInterval
                remoteLockFlags = remoteLockFlags or LOCK_TRIAL_AD_FREE_INTERVAL
                if (Services.debugEnabled) Log.println(
                    Log.DEBUG, "",
                    "AdsSettings [Remote Settings] Trial Ad Free interval changed to ${data.trialAdFreeInterval} sec"
                )
            }
            // A mode set locally before this call is saved. Otherwise the saved mode is loaded, or
            // -1 if none was saved.
            if (loadMode > -1) {
                editor.putInt("pref_load_mode", loadMode)
            } else {
                loadMode = preferences.getInt("pref_load_mode", -1)
            }
            // apply() writes asynchronously; the editor is only ever changed by the load-mode
            // branch above.
            editor.apply()
        } catch (e: Throwable) {
            ErrorLogger.log(e, "Edit CAS Prefs failed: ", "", e)
        }
    }

    // Bit flags of the intervals that were set by remote settings and ignore local changes
    private var remoteLockFlags = 0

    /**
     * Like the two fields below, -1 marks an interval never set locally or remotely.
     */
    private var bannerRefreshInterval = -1

    private var interstitialInterval = -1

    private var trialAdFreeInterval = -1

    /**
     * -1 marks "not chosen"; getLoadMode maps it to 2.
     */
    private var loadMode = -1


    companion object {
        /**
         * Each lock constant uses a separate bit, so remoteLockFlags can combine them with OR, and
         * "and" tests one of them.
         */
        private const val LOCK_BANNER_INTERVAL = 1
        private const val LOCK_INTERSTITIAL_INTERVAL = 2
        private const val LOCK_TRIAL_AD_FREE_INTERVAL = 4
    }


    override val name: String
        get() = "AdsSettings"
}
