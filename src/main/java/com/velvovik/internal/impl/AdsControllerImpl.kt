/*
 * Implements the ad controller. The constructor builds interstitial and rewarded request
 * controllers on a default configuration and queues a start-initialization task. applyRemoteConfig
 * then installs the fetched configuration and pushes its values into the user info, analytics,
 * privacy, connection and consent services before calling completeInitialization. That step raises
 * adapter eCPMs to the per-unit floors, starts early adapters, sets initialized, rebuilds the
 * banner mediators and both full-screen controllers with the new floors, and schedules delivery of
 * the result to init listeners. Public calls are handed to the Dispatcher as ManagerTask objects,
 * and readiness checks combine the type bitmask, the AdTimer cooldown and the controllers.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.util.Log
import api.AdCallback
import api.AdError
import api.AdController
import api.AdSize
import api.AdType
import api.InitializationListener
import api.InitializationStatus
import api.LastPageAd
import com.velvovik.internal.ClassUtils
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.content.FullScreenContentWrapper
import com.velvovik.internal.content.AdTimer
import com.velvovik.internal.mediation.AdRequestController
import com.velvovik.internal.mediation.MediationPlacementUnit
import com.velvovik.internal.services.AnalyticsHelper
import com.velvovik.internal.services.MediationRegistry
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.Dispatcher
import com.velvovik.sdk.base.Listeners
import debug.DebugSettings
import java.util.Locale

internal class AdsControllerImpl(builder: ManagerBuilderImpl) : AdController {

    /**
     * Bitmask of AdType codes; isTypeEnabled checks a type's code against it.
     */
    var enabledTypes = builder.getEnabledTypes()
    /**
     * Banner mediators keyed by size. completeInitialization replaces the whole map with rebuilt
     * units rather than editing it in place.
     */
    var mediatorMap: HashMap<AdSize, MediationPlacementUnit> = HashMap()
    val initCallbacks = Listeners<InitializationListener>()
    val listeners = Listeners<AdCallback>()
    internal val sourceId = builder.getSourceId()
    var config = RemoteConfig()
    var interstitial: AdRequestController
    var rewarded: AdRequestController
    /**
     * Last error passed to applyRemoteConfig. A repeated non-null error is ignored there, and a
     * call with a null error resets this to null. It is also reported through buildInfo.
     */
    var lastError: String? = null

    /**
     * Set to true in completeInitialization after adapters are configured and early ones started,
     * but before the mediators and controllers are rebuilt. It is volatile so other threads see
     * the update.
     */
    @Volatile
    var initialized = false

    var lastPageAd: LastPageAd? = null

    val country: String?
        get() = config.countryCode

    init {
        // The floors stay empty until the remote configuration arrives. completeInitialization
        // then rebuilds both controllers with the configured floor arrays.
        val floors = FloatArray(0)
        interstitial = AdRequestController(AdType.Interstitial, config, floors, null)
        rewarded = AdRequestController(AdType.Rewarded, config, floors, null)
        val initListener = builder.getInitListener()
        if (initListener != null) {
            initCallbacks.add(initListener)
        }
        interstitial.attach(this)
        rewarded.attach(this)
        Services.addManager(this)
        // Initialization continues in the queued start task, which also receives the builder.
        Dispatcher.execute(ManagerTask(this, TYPE_START_INITIALIZATION, builder))
    }

    fun completeInitialization() {
        // Returns early whenever isPostponed reports true. The same step is handed over as a
        // ManagerTask to run later.
        if (Services.isPostponed(ManagerTask(this, TYPE_COMPLETE_INITIALIZATION)))
            return

        if (Services.isTestMode()) {
            val testLabel = DebugSettings.getTestLabel()
            Log.println(
                Log.ERROR, "CAS.AI",
                "Initialization [$testLabel] complete in TEST AD MODE for enabled placements: ${enabledTypes.toString(2)}" +
                        "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\nMake sure you replace these test ad mode to FALSE before publishing your app.\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            )
        } else {
            val testLabel = DebugSettings.getTestLabel()
            Log.println(
                Log.DEBUG, "CAS.AI",
                "Initialization [$testLabel] complete with id: $sourceId for enabled placements: ${enabledTypes.toString(2)} in ${config.countryCode}"
            )
        }
        val data = config
        // This flag is set on the configuration object itself and is separate from the
        // controller's own initialized flag set further down.
        data.isInitialized = true

        // Raise each adapter's eCPM per ad type (banner, interstitial, rewarded) to the unit floors
        val registry = Services.registry()
        // Floor arrays are indexed by the unit's position in units. Example: with bannerFloors
        // [0.5, 1.2], an adapter at index 1 with a banner eCPM of 0.8 ends at 1.2, while a higher
        // existing eCPM is kept. Units whose network has no registered adapter are skipped
        // entirely, including applyUnit.
        for ((index, unit) in data.units.withIndex()) {
            val adapter = registry.find(unit.network)
            if (adapter != null) {
                for (type in 0 until 3) {
                    val floors = when (type) {
                        0 -> data.bannerFloors
                        1 -> data.interstitialFloors
                        2 -> data.rewardedFloors
                        else -> null
                    }
                    // A missing floor array, or one shorter than the unit index, leaves that
                    // type's eCPM unchanged.
                    if (floors != null && index < floors.size) {
                        adapter.adTypeECPM[type] = maxOf(floors[index], adapter.adTypeECPM[type])
                    }
                }
                MediationRegistry.applyUnit(unit, data, adapter)
            }
        }
        // Runs after every unit has been applied, so early adapters start with their final floors.
        for (adapter in registry.adapters.values) {
            if (adapter != null && adapter.isEarlyInit()) {
                adapter.initialize()
            }
        }

        initialized = true

        // Each banner size adds its flag; for example, sizes with flags 1 and 4 give sizeFlags 5,
        // which is reported to analytics. An empty map reports nothing.
        val newMap = HashMap<AdSize, MediationPlacementUnit>(mediatorMap.size)
        var sizeFlags = 0
        for ((key, value) in mediatorMap) {
            sizeFlags = sizeFlags or ClassUtils.getSizeFlag(key)
            newMap[key] = value.rebuild(config, config.bannerFloors)
        }
        mediatorMap = newMap
        if (sizeFlags != 0)
            AnalyticsHelper.update(AnalyticsHelper.get(Services.contextService.context), sizeFlags)

        interstitial = interstitial.rebuild(config, config.interstitialFloors)
        rewarded = rewarded.rebuild(config, config.rewardedFloors)

        // Init data is cleared only after applyUnit and early adapter initialization have run
        // above.
        for (unit in config.units) {
            unit.initData = null
        }

        // Notification is scheduled only when at least one init listener is registered.
        if (initCallbacks.peek() != null) {
            Dispatcher.schedule(0L, ManagerTask(this, TYPE_PASS_MANAGER_RESULT_TO_EVENTS))
        }
    }

    fun applyRemoteConfig(remoteConfig: RemoteConfig?, error: String?) {
        // An identical repeated error is ignored, so the same failure neither reapplies the
        // configuration nor notifies listeners again.
        if (error != null && error == lastError) return
        lastError = error

        if (remoteConfig != null) {
            if (Services.debugEnabled)
                Log.println(Log.DEBUG, "CAS.AI", "Initialization: apply new remote configuration")

            // In test mode the remote values are merged into the current configuration
            if (Services.isTestMode()) {
                config.merge(remoteConfig)
            } else {
                config = remoteConfig
            }
        } else if (error == "Connection failed") {
            if (initCallbacks.peek() != null)
                Dispatcher.schedule(0L, ManagerTask(this, TYPE_PASS_MANAGER_RESULT_TO_EVENTS))
            return
        }

        val data = config
        // Only a positive timeout overrides the service value.
        if (data.fetchTimeout > 0) {
            Services.fetchTimeout = data.fetchTimeout
        }

        val userInfo = Services.userInfo
        val ip = data.ip
        if (ip != null) {
            // An address containing a colon is stored as IPv6; any other address is stored as
            // IPv4.
            if (ip.contains(':')) userInfo.ipv6 = ip
            else userInfo.ipv4 = ip
        }
        val countryIso3 = data.countryIso3
        if (countryIso3 != null) {
            userInfo.countryIso3 = countryIso3
        } else {
            // Fallback: the three-letter code is derived from the two-letter one, for example US
            // gives USA. If the lookup throws, countryIso3 is set to null.
            val countryCode = data.countryCode
            if (countryCode != null && countryCode.isNotEmpty()) {
                var converted: String? = null
                try {
                    converted = Locale("en", countryCode).getISO3Country()
                } catch (e: Throwable) {
                    ErrorLogger.log(e, "Convert Country ISO code 2 to 3: ", "CAS.AI", e)
                }
                userInfo.countryIso3 = converted
            }
        }
        val region = data.region
        if (region != null) userInfo.region = region
        val consentSource = data.consentSource
        if (consentSource != null) userInfo.consentSource = consentSource
        val consentLink = data.consentLink
        if (consentLink != null) userInfo.consentLink = consentLink

        // Test devices and network lists are added to any existing sets, so entries already
        // present are never removed.
        val testDevices = data.testDevices
        if (testDevices != null) {
            if (userInfo.testDevices == null) userInfo.testDevices = HashSet()
            userInfo.testDevices?.addAll(testDevices)
        }
        val blockedNetworks = data.blockedNetworks
        if (blockedNetworks != null) {
            if (userInfo.blockedNetworks == null) userInfo.blockedNetworks = HashSet()
            userInfo.blockedNetworks?.addAll(blockedNetworks)
        }
        val allowedNetworks = data.allowedNetworks
        if (allowedNetworks != null) {
            if (userInfo.allowedNetworks == null) userInfo.allowedNetworks = HashSet()
            userInfo.allowedNetworks?.addAll(allowedNetworks)
        }

        // A separate IP lookup runs only when neither the configuration nor earlier state supplied
        // an address.
        if (userInfo.ipv4 == null && userInfo.ipv6 == null) userInfo.updateIp()

        (DebugSettings.settings as AdsSettingsImpl).applyRemoteSettings(data)

        // Analytics mode is replaced from the configuration only while it still equals 4, and bit
        // 8 is added in test mode. A sampling value in 0..100 sets adRatio to its complement, for
        // example 25 gives 0.75; values outside that range leave adRatio unchanged.
        Services.analytics.let { analytics ->
            if (analytics.mode == 4) {
                analytics.mode = data.mode
                if (Services.isTestMode()) analytics.mode = analytics.mode or 8
            }
            if (data.sampling in 0..100)
                analytics.adRatio = 1f - data.sampling / 100f

            data.tenjinKey?.let { key ->
                analytics.tenjin?.apiKey = key
            }
            analytics.notifyChanged()
        }

        Services.privacyService.let { service ->
            data.privacyPolicy?.let { policy ->
                if (Services.debugEnabled)
                    Log.d("CAS.AI", "Server apply privacy policy: $policy")
                service.policy = policy
            }
            // Flag bit 1 marks a CCPA value as present and bit 2 selects 1 over 2; bits 4 and 8 do
            // the same for GDPR. For example, flags 5 sets both to 2. Values that are already
            // non-zero are left alone.
            val flags = data.flags
            if (service.ccpa == 0 && (flags and 1) == 1) {
                service.ccpa = if ((flags and 2) == 2) 1 else 2
            }
            if (service.gdpr == 0 && (flags and 4) == 4) {
                service.gdpr = if ((flags and 8) == 8) 1 else 2
            }
        }

        Services.connection.applyConfig(data)
        Services.consentFlow.applyConsentData(data)

        // Reached on success and on errors other than a connection failure; completeInitialization
        // may postpone itself.
        completeInitialization()
    }

    override fun getSourceId(): String {
        return sourceId
    }

    fun buildInfo(): InitializationStatus {
        val service = Services.privacyService
        // lmt is true only when all three hold: CCPA is not 1, the connection status is 3, and the
        // policy is ccpa or the privacy service is restricted.
        val lmt = service.ccpa != 1
                && Services.connection.status == 3
                && (service.policy == "ccpa" || service.isRestricted())
        return InitializationStatus(
            lastError,
            this,
            config.countryCode,
            lmt
        )
    }

    override fun isTypeEnabled(type: AdType): Boolean {
        // Every bit of the type's code must be set: enabledTypes 3 with code 2 gives true, and
        // with code 4 gives false.
        val value = type.code
        return enabledTypes and value == value
    }

    override fun setEnabled(type: AdType, value: Boolean) {
        if (Services.debugEnabled)
            Log.v("CAS.AI", "Set enabled processing by user of type $type to $value")
        // The state change runs on the main thread as a ManagerTask, so this call may return
        // before it is applied. reset, release, the load calls and addListener work the same way.
        Dispatcher.runOnMain(ManagerTask(this, TYPE_SET_ENABLED_FORMAT, type, value))
    }

    override fun reset() {
        Dispatcher.runOnMain(ManagerTask(this, TYPE_DESTROY_RETURN_TO_APP))
    }

    override fun release() {
        Dispatcher.runOnMain(ManagerTask(this, TYPE_SKIP_NEXT_RETURN_TO_APP))
    }

    override fun loadInterstitial() {
        Dispatcher.runOnMain(ManagerTask(this, TYPE_TRY_LOAD_INTERSTITIAL))
    }

    override fun loadRewarded() {
        Dispatcher.runOnMain(ManagerTask(this, TYPE_TRY_LOAD_REWARDED))
    }

    override fun addListener(callback: AdCallback) {
        Dispatcher.runOnMain(ManagerTask(this, TYPE_ENABLE_RETURN_TO_APP, callback))
    }

    override fun getInitListeners(): Listeners<AdCallback> = listeners

    override fun isFullscreenAdVisible(): Boolean {
        return FullScreenContentWrapper.current != null
    }

    override fun isTestMode(): Boolean {
        return Services.isTestMode()
    }

    override fun setLastPageAdContent(content: LastPageAd?) {
        var value = content
        // Content with an empty destination URL is rejected and stored as null, which also clears
        // any earlier content.
        if (value != null && value.destinationUrl.length == 0) {
            Log.e(
                "CAS.AI",
                "Last Page Ad should always have a non-empty destination URL. Please fill ad fields and try again to apply the content."
            )
            value = null
        }
        lastPageAd = value
    }

    override fun isInterstitialReady(): Boolean {
        if (isTypeEnabled(AdType.Interstitial)) {
            // Ready only when the AdTimer cooldown has run out and the interstitial controller has
            // an ad.
            if (AdTimer.remaining() < 1 && interstitial.isAdReady(this)) {
                return true
            }
        }
        return false
    }

    override fun isRewardedReady(): Boolean {
        if (isTypeEnabled(AdType.Rewarded)) {
            // The rewarded controller is checked first. The interstitial fallback below is not
            // checked against the AdTimer cooldown that isInterstitialReady applies.
            if (rewarded.isAdReady(this)) return true
            // Interstitial may stand in for a rewarded ad when the settings allow it
            if (DebugSettings.settings.allowInterstitialForRewarded() && interstitial.isAdReady(this)) {
                return true
            }
        }
        return false
    }

    fun showInterstitial(flags: Int, activity: Activity, listener: AdCallback?) {
        if (isTypeEnabled(AdType.Interstitial)) {
            val timeRemaining = AdTimer.remaining()
            // During the cooldown the listener gets error 2001 and nothing is queued; the debug
            // log shows the remaining time divided by 1000 as seconds.
            if (timeRemaining > 0) {
                if (Services.debugEnabled)
                    Log.d(
                        "CAS.AI",
                        "Interstitial ad will be available in ${timeRemaining / 1000} seconds"
                    )
                listener?.onAdFailed(AdError(2001))
                return
            }
            // The flags travel with the content wrapper into the show task.
            val content = FullScreenContentWrapper(interstitial, listener)
            content.flags = flags
            Dispatcher.execute(ManagerTask(this, TYPE_SHOW_CONTENT, content, activity))
            return
        }
        // A disabled type fails with error 1002.
        listener?.onAdFailed(AdError(1002))
    }

    override fun showInterstitial(activity: Activity, listener: AdCallback?) {
        showInterstitial(0, activity, listener)
    }

    override fun showRewarded(activity: Activity, listener: AdCallback?) {
        // Unlike interstitials, rewarded shows have no cooldown check here.
        if (isTypeEnabled(AdType.Rewarded)) {
            val content = FullScreenContentWrapper(rewarded, listener)
            Dispatcher.execute(ManagerTask(this, TYPE_SHOW_CONTENT, content, activity))
            return
        }
        listener?.onAdFailed(AdError(1002))
    }
}
