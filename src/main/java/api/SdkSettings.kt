/*
 * Declares the SDK-wide settings an implementation must provide: debug mode, consent, muting,
 * audience, test devices, load mode and interval timings. Only the rewarded-to-interstitial switch
 * has a body here, and it lives in the global Services field, so every implementation shares one
 * value.
 */
package api

import com.velvovik.internal.services.Services

/**
 * SDK-wide settings, reached through debug.DebugSettings.settings.
 */
interface SdkSettings {
    fun getDebugMode(): Boolean
    fun setDebugMode(enabled: Boolean)

    val gdprConsent: Int
    val ccpaConsent: Int
    fun setGdprConsent(value: Int)
    fun setCcpaConsent(value: Int)
    fun hasConsent(): Boolean
    fun setConsent(value: Boolean)
    fun getVendorConsentStatus(vendorId: Int): Int
    fun getAdditionalConsentStatus(providerId: Int): Int

    fun isMuted(): Boolean
    fun setMuted(value: Boolean)

    fun getTaggedAudience(): Int
    fun setTaggedAudience(audience: Int)

    fun getTestDeviceIds(): Set<String>
    fun setTestDeviceIds(value: Set<String>)

    /** 5 is the manual load mode. */
    fun getLoadMode(): Int
    fun setLoadMode(mode: Int)

    /** Seconds. */
    fun getBannerRefreshInterval(): Int
    fun setBannerRefreshInterval(value: Int)

    /** Seconds. */
    fun getInterstitialInterval(): Int
    fun setInterstitialInterval(value: Int)
    fun restartInterstitialTimer()

    /** Seconds. */
    fun getTrialAdFreeInterval(): Int
    fun setTrialAdFreeInterval(value: Int)

    /**
     * FullScreenContentWrapper reads this when a rewarded show has no winner, to try the
     * interstitial winner instead.
     */
    fun allowInterstitialForRewarded(): Boolean = Services.allowInterstitialForRewarded

    fun setAllowInterstitialForRewarded(allow: Boolean) {
        Services.allowInterstitialForRewarded = allow
    }
}
