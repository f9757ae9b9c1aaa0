/*
 * Packs one ad-controller operation as a task: a byte type code plus up to two untyped arguments,
 * which the branch for that code casts to the types it needs. run() dispatches on the code. It can
 * start initialization from cached, backup or test configuration and then request remote
 * configuration. It can also retry interstitial or rewarded loading, show full-screen content,
 * toggle ad formats in the manager's bitmask, bind banners to per-size mediation units, or change
 * the return-to-app state shared through Services. call() acts only for the code that delivers the
 * manager's initialization result to queued listeners, and returns Unit for every code.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.util.Log
import com.velvovik.internal.ClassUtils
import com.velvovik.internal.ConfigRequest
import com.velvovik.internal.ConfigStorage
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.content.AdContent
import com.velvovik.internal.content.FullScreenContentWrapper
import com.velvovik.internal.mediation.MediationPlacementUnit
import com.velvovik.internal.services.AnalyticsHelper
import com.velvovik.internal.services.ReturnToAppState
import com.velvovik.internal.services.Services
import api.AdCallback
import api.LastPageAd
import api.AdType
import api.InitializationListener
import java.util.concurrent.Callable
import org.json.JSONObject

/**
 * The codes are sparse byte values, and each one selects one branch of run() or call(). A task
 * with a code that no branch handles does nothing.
 */
internal const val TYPE_START_INITIALIZATION: Byte = 1
internal const val TYPE_TRY_LOAD_INTERSTITIAL: Byte = 2
internal const val TYPE_TRY_LOAD_REWARDED: Byte = 3
internal const val TYPE_SHOW_CONTENT: Byte = 4
internal const val TYPE_SET_ENABLED_FORMAT: Byte = 7
internal const val TYPE_BIND_BANNER_SLOT: Byte = 11
internal const val TYPE_PASS_MANAGER_RESULT_TO_EVENTS: Byte = 15
internal const val TYPE_ENABLE_RETURN_TO_APP: Byte = 16
internal const val TYPE_DESTROY_RETURN_TO_APP: Byte = 17
internal const val TYPE_SKIP_NEXT_RETURN_TO_APP: Byte = 18
internal const val TYPE_COMPLETE_INITIALIZATION: Byte = 19

/**
 * The manager is the target of every branch. The payload and extra must match what the chosen code
 * casts them to, such as an AdType and a Boolean for TYPE_SET_ENABLED_FORMAT, or the cast throws.
 */
internal class ManagerTask(
    @JvmField val manager: AdsControllerImpl,
    @JvmField val type: Byte,
    @JvmField val payload: Any?,
    @JvmField val extra: Any?
) : Runnable, Callable<Any> {

    /**
     * Builds a task for codes that need at most one argument, leaving extra null.
     */
    constructor(manager: AdsControllerImpl, type: Byte, payload: Any? = null) :
            this(manager, type, payload, null)

    override fun call(): Any {
        if (type == TYPE_PASS_MANAGER_RESULT_TO_EVENTS) {
            // The result is built once, and that same object goes to every listener.
            val initResult = manager.buildInfo()
            var eventNode = manager.initCallbacks.head
            while (eventNode != null) {
                // The next node is captured before the callback runs, and the walk advances from
                // that captured reference.
                val nextNode = eventNode.next
                try {
                    (eventNode.value as InitializationListener).onInitialized(initResult)
                } catch (e: Throwable) {
                    // A listener that throws is logged and skipped, so the listeners after it
                    // still receive the result.
                    Log.e("AdKit", "From event", e)
                }
                eventNode = nextNode
            }

            // Listeners are kept for a retry after a connection failure
            if (initResult.error != "Connection failed") {
                // The list is kept only when the error is exactly "Connection failed". Any other
                // outcome, success included, empties it so later deliveries reach only newly added
                // listeners.
                manager.initCallbacks.clear()
            }
        }
        return Unit
    }

    override fun run() {
        when (type) {
            TYPE_START_INITIALIZATION -> {
                // Services is initialized from the builder first, because every Services property
                // read below depends on it.
                val builder = payload as ManagerBuilderImpl
                Services.initialize(builder, manager)

                val context = Services.contextService.context.applicationContext
                val configKey = ClassUtils.getConfigKey(manager)
                // The cached configuration is tried first and the backup second. Both may be
                // missing, leaving config null.
                var config = ConfigStorage.load(context, configKey)
                if (config == null) {
                    config = ConfigStorage.loadBackup(context, configKey)
                }
                // Test mode never uses cache freshness to skip the request; it builds its
                // configuration from metadata instead.
                if (Services.isTestMode()) {
                    if (Services.debugEnabled) {
                        Log.println(Log.DEBUG, "AdKit", "Initialization [DEMO] Ad configuration applied for Test only")
                    }
                    val testData: String? = try {
                        // A metadata value that is not a String makes the cast throw, which is
                        // logged and treated like absent test data.
                        Services.metadata["testMediationData"] as String?
                    } catch (e: Throwable) {
                        Log.e("AdKit", "Get AdKit Metadata: " + e.javaClass.name, e)
                        null
                    }
                    // Null or empty test data gives a configuration built from an empty JSON
                    // object.
                    val remoteConfig: RemoteConfig = if (testData == null || testData.isEmpty()) {
                        RemoteConfig(JSONObject())
                    } else {
                        RemoteConfig(JSONObject(testData))
                    }
                    // The fixed application id is used only when the test data supplied none.
                    if (remoteConfig.adMobAppId == null) {
                        remoteConfig.adMobAppId = "ca-app-pub-3940256099942544~3347511713"
                    }
                    manager.config = remoteConfig

                    // Any cached configuration is merged into the test configuration after it has
                    // become manager.config.
                    config?.let { remoteConfig.merge(it) }

                    // Placeholder last-page content is set only if none was set before.
                    if (manager.lastPageAd == null) {
                        manager.setLastPageAdContent(
                            LastPageAd(
                                "AdKit Test Ad",
                                "Nice job! You're displaying test ad from AdKit.",
                                "https://adkit.example",
                                "https://data.adpublisher.example/media/test_bg.jpg",
                                "https://adkit.example/logo.png?size=256"
                            )
                        )
                    }
                    // A source id without a dot ends test initialization here with no remote
                    // request; otherwise test mode falls through to the request below.
                    if (!manager.sourceId.contains('.')) {
                        manager.applyRemoteConfig(null, null)
                        return
                    }
                } else {
                    // Outside test mode, a fresh cache is applied and initialization stops. A
                    // stale cache becomes the interim config while a new request is made, and with
                    // no cache the config starts empty.
                    if (config != null) {
                        manager.config = config
                        if (config.isFresh) {
                            if (Services.debugEnabled) {
                                Log.println(Log.DEBUG, "AdKit", "Initialization: remote configuration applied from cache")
                            }
                            manager.applyRemoteConfig(config, null)
                            return
                        }
                        // Continue request remote configuration
                    } else {
                        manager.config = RemoteConfig(JSONObject())
                    }
                }

                try {
                    val request = ConfigRequest(context, manager)
                    // For example, frameworkName "Flutter" with version "3.0" gives "Flutter_3.0".
                    // A null name gives null hints, and a null version alone yields the text
                    // "null" after the underscore.
                    val hints = builder.frameworkName?.let { it + "_" + builder.frameworkVersion }
                    try {
                        request.buildRequest(context, manager.sourceId, manager.enabledTypes, hints)
                    } catch (e: Throwable) {
                        // If building the request body fails, the request is switched to a GET on
                        // a fixed URL carrying the source id and its ConfigRequest.hash. This
                        // switch is skipped when the client has no request builder.
                        Log.e(
                            "AdKit",
                            "Initialization. Invalid request body, try create GET request: " + e.javaClass.name,
                            e
                        )
                        val managerId = manager.sourceId
                        val requestBuilder = request.httpClient.requestBuilder
                        if (requestBuilder != null) {
                            requestBuilder.setUrl(
                                "https://promo.adpublisher.example/Scr/config.php?platform=0&bundle=" +
                                        managerId + "&hash=" + ConfigRequest.hash(
                                    managerId
                                )
                            )
                            requestBuilder.useGetMethod()
                        }
                    }
                    // Runs whichever request was prepared, the normal body or the GET fallback.
                    request.run()
                } catch (e: Throwable) {
                    // Any failure creating or running the request reports "Verification failed"
                    // along with the cached config, which may be null.
                    Log.e("AdKit", "Initialization. Invalid request body: " + e.javaClass.name, e)
                    manager.applyRemoteConfig(config, "Verification failed")
                }
            }

            TYPE_TRY_LOAD_INTERSTITIAL -> {
                val interstitialManager = manager.interstitial
                // Any state other than 4 is reset to 0 before loading is requested; state 4 is
                // left as it is.
                if (interstitialManager.state != 4) {
                    interstitialManager.state = 0
                }
                interstitialManager.requestAd()
            }

            TYPE_TRY_LOAD_REWARDED -> {
                val rewardedManager = manager.rewarded
                if (rewardedManager.state != 4) {
                    rewardedManager.state = 0
                }
                rewardedManager.requestAd()
            }

            // The payload must be the content wrapper and extra the Activity to show it in.
            TYPE_SHOW_CONTENT -> {
                val content = payload as FullScreenContentWrapper
                val activity = extra as Activity
                content.show(activity)
            }

            TYPE_SET_ENABLED_FORMAT -> {
                // Type codes act as bit flags. For example, enabledTypes 0b011 with code 0b010
                // disabled becomes 0b001. Only enabling saves the mask to analytics and triggers
                // reloads.
                val typeCode = (payload as AdType).code
                val enabled = extra as Boolean
                if (enabled) {
                    manager.enabledTypes = manager.enabledTypes or typeCode
                    val analytics = AnalyticsHelper.get(Services.contextService.context)
                    AnalyticsHelper.saveEnabledTypes(analytics, manager.enabledTypes)
                    when (typeCode) {
                        AdType.Banner.code -> {
                            // Enabling banners reloads every existing mediation unit, whatever its
                            // size.
                            manager.mediatorMap.forEach {
                                it.value.reload()
                            }
                        }

                        AdType.Interstitial.code -> manager.interstitial.onEnabled()
                        AdType.Rewarded.code -> manager.rewarded.onEnabled()
                    }
                }
                else {
                    manager.enabledTypes = manager.enabledTypes and typeCode.inv()
                }
            }

            TYPE_BIND_BANNER_SLOT -> {
                val banner = payload as CASBannerInternal
                val content = extra as? AdContent
                // Mediation units are kept one per banner size; a banner whose size already has
                // one reuses it.
                val mediator = manager.mediatorMap[banner.size]
                if (mediator != null) {
                    mediator.bind(banner, content)
                } else {
                    // Before initialization, the floor prices are an empty array and the banner
                    // size is not saved to analytics.
                    val floorPrices = if (manager.initialized) {
                        manager.config.bannerFloors
                    } else FloatArray(0)
                    val unit = MediationPlacementUnit(
                        AdType.Banner,
                        manager.config,
                        floorPrices,
                        banner.size
                    )
                    unit.manager = manager
                    if (manager.initialized) {
                        val analytics = AnalyticsHelper.get(Services.contextService.context)
                        AnalyticsHelper.saveBannerSize(
                            analytics,
                            ClassUtils.describe(banner.size)
                        )
                    }
                    // The unit is stored before binding, so later bind tasks for the same size
                    // find and reuse it.
                    manager.mediatorMap[banner.size] = unit
                    unit.bind(banner, content)
                }
            }

            TYPE_ENABLE_RETURN_TO_APP -> {
                // Replaces any existing return-to-app state, which is global rather than per
                // manager.
                Services.returnToApp = ReturnToAppState(manager, payload as AdCallback)
            }

            TYPE_DESTROY_RETURN_TO_APP -> {
                if (Services.returnToApp != null) {
                    // The state is cleared only when this manager owns it or its owner is no
                    // longer reachable through the stored reference.
                    val stateManager = Services.returnToApp?.managerHolder?.ref?.get() as AdsControllerImpl?
                    if (stateManager == null || stateManager == manager) {
                        if (Services.debugEnabled) {
                            Log.d("AdKit", "Destroy Return to App Ad")
                        }
                        Services.returnToApp = null
                    }
                }
            }

            TYPE_SKIP_NEXT_RETURN_TO_APP -> {
                // If return-to-app is not enabled, this does nothing.
                Services.returnToApp?.let {
                    it.skipNext = true
                    if (Services.debugEnabled) {
                        Log.d("AdKit", "The next 'Return to App' ad will be skip")
                    }
                }
            }

            TYPE_COMPLETE_INITIALIZATION -> manager.completeInitialization()
        }
    }
}
