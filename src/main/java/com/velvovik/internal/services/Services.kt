package com.velvovik.internal.services

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import com.velvovik.internal.ClassUtils
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.consent.ConsentFlow
import com.velvovik.internal.content.FullScreenContentWrapper
import com.velvovik.internal.content.ImpressionInfo
import com.velvovik.internal.impl.AdsControllerImpl
import com.velvovik.internal.impl.ManagerBuilderImpl
import com.velvovik.mediation.ContextService
import com.velvovik.sdk.base.Dispatcher
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * The SDK-wide state shared by all managers.
 */
internal object Services {

    @Volatile
    var debugEnabled = false
        private set

    fun setDebugMode(enabled: Boolean) {
        debugEnabled = enabled
        for (adapter in registry.created()) adapter.onDebugModeChanged(enabled)
    }

    @Volatile
    private var testMode = false

    fun isTestMode(): Boolean = testMode

    /** Bit 1: the context service is set. Bit 2: a manager was initialized. */
    @Volatile
    var initFlags = 0
        private set

    /** Bit 1 turns off the Android 8 ANR workaround of the adapters. */
    var settingsFlags = 0

    private val registry = MediationRegistry()

    fun registry(): MediationRegistry = registry

    val privacyService = PrivacyService()

    @Volatile
    private var contextServiceRef: ContextService? = null

    /** Before the SDK has a context, a service that has none (its getContextOrNull() is null). */
    val contextService: ContextService
        get() = contextServiceRef ?: NoContextService

    fun setContextService(service: ContextService) {
        contextServiceRef = service
        initFlags = initFlags or 1
        service.getContextOrNull()?.let { privacyService.restore(it) }
    }

    fun createContextService(context: Context): ContextService = AppContextService(context)

    fun initialize(builder: ManagerBuilderImpl, manager: AdsControllerImpl) {
        testMode = builder.isTestMode
        // A new application context (a new process in tests) replaces the tracked one.
        if ((initFlags and 1) != 1 || contextService.getContextOrNull() !== builder.context.applicationContext)
            setContextService(createContextService(builder.context))
        initFlags = initFlags or 2
        if (debugEnabled) Log.println(Log.DEBUG, "Services", "Initialize manager " + manager.sourceId)
    }

    val managers: MutableMap<String, WeakReference<AdsControllerImpl>> = ConcurrentHashMap()

    fun addManager(manager: AdsControllerImpl) {
        managers[manager.sourceId] = WeakReference(manager)
    }

    /** The application's manifest meta-data, read on each use so it is never stale. */
    val metadata: Map<String, Any?>
        get() {
            val context = contextService.getContextOrNull() ?: return emptyMap()
            val result = HashMap<String, Any?>()
            context.applicationInfo?.metaData?.let { result.putAll(it.toMap()) }
            try {
                context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    .metaData?.let { result.putAll(it.toMap()) }
            } catch (e: PackageManager.NameNotFoundException) {
                // The application's own info is all there is.
            }
            return result
        }

    @Suppress("DEPRECATION")
    private fun Bundle.toMap(): Map<String, Any?> = keySet().associateWith { get(it) }

    fun isForceConsentFlow(): Boolean {
        val value = metadata["velvovik.force_consent"]
        return value == true || value == "true"
    }

    val userId: String by lazy {
        val context = contextService.getContextOrNull()
        if (context == null) {
            UUID.randomUUID().toString()
        } else {
            val preferences = AnalyticsHelper.get(context)
            preferences.getString("user_id", null) ?: UUID.randomUUID().toString().also {
                preferences.edit().putString("user_id", it).apply()
            }
        }
    }

    val formatForPrice = DecimalFormat("0.0000", DecimalFormatSymbols(Locale.US))

    val connectivity = Connectivity()

    val connection = ConnectionService()

    @Volatile
    var fetchTimeout = 5

    val userInfo = UserInfo()

    val analytics = AnalyticsService()

    var allowInterstitialForRewarded = false

    val consentFlow = ConsentFlow()

    @Volatile
    var returnToApp: ReturnToAppState? = null

    /** Banners reload on their own refresh timer, so nothing holds back their request. */
    fun bannerRefreshDelay(): Int = 0

    val networkFloors = NetworkFloors()

    // Tasks that wait for the consent dialog to close.
    private val postponed = ArrayList<Runnable>()

    fun isPostponed(task: Runnable): Boolean {
        if (!consentFlow.isShowing) return false
        synchronized(postponed) {
            if (postponed.none { it === task }) postponed.add(task)
        }
        return true
    }

    /** Hands over the postponed tasks as one runnable; they are taken, so they run once. */
    val pendingTask: Runnable?
        get() {
            val tasks = synchronized(postponed) {
                if (postponed.isEmpty()) return null
                ArrayList(postponed).also { postponed.clear() }
            }
            return Runnable { for (task in tasks) ClassUtils.runSafe(task) }
        }

    fun isDisposed(): Boolean = (initFlags and 1) != 1

    // Tasks that wait for a resumed activity.
    private val activityTasks = ArrayList<Runnable>()

    /** Keeps the task for the next resumed activity; with one resumed already, the caller retries later. */
    fun postOnActivityReady(task: Runnable): Boolean {
        synchronized(activityTasks) {
            if (contextServiceRef?.getActivityOrNull() != null) return false
            activityTasks.add(task)
        }
        return true
    }

    fun onActivityReady(activity: Activity) {
        val tasks = synchronized(activityTasks) {
            ArrayList(activityTasks).also { activityTasks.clear() }
        }
        for (task in tasks) Dispatcher.post(task)

        // A consent dialog that found no usable activity waits for this one.
        val platform = consentFlow.platform
        if (platform != null && platform.activity == null) {
            platform.activity = activity
            Dispatcher.post(platform)
        }
    }

    fun onAppReturned(activity: Activity) {
        val state = returnToApp ?: return
        if (state.skipNext) {
            state.skipNext = false
            return
        }
        if (FullScreenContentWrapper.current != null) return
        val manager = state.managerHolder.ref?.get() ?: return
        manager.showInterstitial(activity, state.callback)
    }

    fun trackImpression(impression: ImpressionInfo, format: String) {
        val ratio = analytics.adRatio
        if (ratio < 1f && Random.nextFloat() >= ratio) return
        val tenjin = analytics.tenjin ?: return
        try {
            tenjin.sendImpression(
                impression.getNetwork(),
                format,
                impression.getIdentifier(),
                impression.getCreativeIdentifier(),
                impression.getPriceAccuracy(),
                impression.getRevenue()
            )
        } catch (e: Throwable) {
            ErrorLogger.log(e, "Impression analytics failed: ", "Services", e)
        }
    }
}

/**
 * The floor of a network: its banner eCPM, which the remote config's floors raise.
 */
internal class NetworkFloors {
    fun find(network: String): Double =
        Services.registry().adapters[network]?.adTypeECPM?.get(0)?.toDouble() ?: 0.0
}

private object NoContextService : ContextService {
    override val context: Context
        get() = throw IllegalStateException("The SDK has no context yet: create a manager first")

    override fun getContextOrNull(): Context? = null

    override fun getActivityOrNull(): Activity? = null
}
