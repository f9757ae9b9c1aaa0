/*
 * Runs the initialization lifecycle of a mediation network adapter. Subclasses supply initMain and
 * the ad-type factories, while the base class tracks an integer state and calls back
 * InitializeListeners. initialize registers listeners, checks getVerifyError, sets state 2 and
 * calls startInit. startInit defers while the network's id is in the registry's lockedNetworks
 * list, otherwise runs initMain and schedules a 15-second timeout check. Subclasses report
 * completion with onInitialized; a failure reported there sets state 52, and a post 30 seconds
 * later resets it to 1 so another initialize can retry.
 */
package com.velvovik.mediation

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.velvovik.internal.ClassUtils
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.mediation.MediationUnit
import com.velvovik.internal.services.Services
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.Dispatcher
import api.AdManager
import api.AdSize
import api.SdkSettings
import debug.DebugSettings
import org.json.JSONException
import kotlin.reflect.KClass

/**
 * The base class for implementing the all types of mediation adapters.
 * @param net Network identifier.
 */
abstract class BaseNetworkAdapter(val net: String) {

    var appID = ""

    /**
     * Values set by this class: 1 at start and after restore (the only value from which initialize
     * starts work), 2 while initMain runs, 0 once successful, 52 after failure, 40 after timeout
     * and 71 while deferred by a lock.
     */
    internal var state = 1
    /**
     * Reason for the last failure or deferral; cleared on success, on restore and at each new
     * start.
     */
    internal var errorMessage: String? = null
    internal val adTypeECPM = FloatArray(3)

    /**
     * Listeners of the current attempt, or null when none; cleared only on success or on an
     * exception from initMain.
     */
    private var initListeners: MutableList<InitializeListener>? = null

    abstract fun initMain()

    abstract fun getRequiredVersion(): String

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    abstract fun getVersionAndVerify(): String

    /**
     * Default is `false`
     */
    open fun isEarlyInit(): Boolean {
        return false
    }

    /**
     * Default is `false`
     */
    open fun isWaterfallAllowedWithBidding(): Boolean {
        return false
    }

    @Suppress("MemberVisibilityCanBePrivate")
    open fun supportBidding(): Int {
        return 1031
    }

    open fun getVerifyError(): String? {
        return null
    }

    open fun getIntegrationError(context: Context): String? {
        return null
    }

    open fun isInitialized(): Boolean {
        return state == 0
    }

    open fun getAdapterVersion(): String {
        return ""
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun getConstValue(className: String, constName: String): String {
        // Passing null to the field getter works only for static fields; a missing class or a null
        // value yields "".
        return ClassUtils.findClass(className)?.let { it.getDeclaredField(constName)[null]?.toString() } ?: ""
    }

    open fun onDebugModeChanged(enabled: Boolean) {

    }

    @Throws(JSONException::class)
    open fun prepareSettings(info: NetworkInfo) {

    }

    open fun onUserPrivacyChanged(privacy: PrivacySettings) {

    }

    open fun onMuteAdSoundsChanged(muted: Boolean) {

    }

    open fun migrateToMediation(network: String, priority: Int, info: NetworkInfo) {
        // Overrides that do not call super skip this privacy push.
        onUserPrivacyChanged(privacySettings)
    }

    open fun initAppOpenAd(settings: String, manager: AdManager): AppOpenAdAdapter? {
        return null
    }

    @Throws(JSONException::class)
    open fun initInterstitial(info: NetworkInfo): FullscreenAdapter {
        // Adapters supporting this ad type must override; the base throws instead of returning
        // null.
        throw NotImplementedError()
    }

    @Throws(JSONException::class)
    open fun initRewarded(info: NetworkInfo): FullscreenAdapter {
        throw NotImplementedError()
    }

    @Throws(JSONException::class)
    open fun initBanner(info: NetworkInfo, size: AdSize): BannerAdapter {
        throw NotImplementedError()
    }

    @Throws(JSONException::class)
    open fun initBidding(type: Int, info: NetworkInfo, size: AdSize?): BiddingUnit? {
        return null
    }

    @Suppress("MemberVisibilityCanBePrivate")
    open fun onInitializeTimeout() {
        // Uses 40 rather than 52, so restoreState never resets it; later initialize calls only
        // answer the listener, though a late onInitialized(null) still sets state 0.
        state = 40
        errorMessage = "canceled by time out"
        Log.println(Log.ERROR, "CAS.AI", "Initialization [$net] canceled by time out")
        // Listeners are not cleared here, so a late result from the network notifies them a second
        // time.
        notifyInitialized()
    }

    /**
     * Call when network has finished initialization.
     * @param errorMessage Receiving initialization error. Default is `null`
     * @param delayMilliseconds Optional Delay before notifying all listeners.
     */
    fun onInitialized(errorMessage: String? = null, delayMilliseconds: Int = 10) {
        // The result is applied through Dispatcher after the delay, so state stays 2 until the
        // post runs.
        Dispatcher.post(delayMilliseconds) {
            finishInitCallback(errorMessage)
        }
    }

    private fun finishInitCallback(errorMessage: String?) {
        // Check result errorMessage state
        if (errorMessage == null) {
            if (Services.debugEnabled) {
                Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] Successes")
            }
            state = 0
            this.errorMessage = null
        }

        // Check result initialized state
        if (!isInitialized()) {
            val message = errorMessage ?: "Adapter logic error. Override isInitialized is wrong!"
            Log.println(Log.ERROR, "CAS.AI", "Initialization [$net] $message")

            state = 52
            this.errorMessage = message

            // Restore the not initialized state later to allow a new attempt
            Dispatcher.post(30000) {
                restoreState()
            }
        }
        notifyInitialized()

        // After an error the listeners stay registered and hear the next attempt as well.
        if (errorMessage == null) {
            initListeners = null
        }
    }

    private fun notifyInitialized() {
        initListeners?.let { listenerList ->
            for (listener in listenerList) {
                listener.onMediationInitialized(this)
            }
        }
    }

    private fun checkInitTimeout() {
        try {
            // Fires only if still in state 2 after 15 s; an adapter that reported or was deferred
            // meanwhile is left alone.
            if (!isInitialized() && state == 2) {
                onInitializeTimeout()
            }
        } catch (t: Throwable) {
            Log.e("CAS.AI", "Initialization [$net] timeout error: ${t.javaClass.name}", t)
        }
    }

    private fun restoreState() {
        // Keeps a state that changed during the 30 s (success, timeout, new attempt) from being
        // overwritten.
        if (state != 52) return

        state = 1
        errorMessage = null
        if (Services.debugEnabled) {
            Log.d("CAS.AI", "Initialization [$net] Restored")
        }
    }

    internal fun initialize(listener: InitializeListener? = null) {
        // A subclass reporting initialized normalizes state to 0; since 0 is not 1, the branch
        // below then answers the listener at once.
        if (isInitialized()) {
            state = 0
            errorMessage = null
        }
        // While an attempt runs, the listener is only queued (skipping one equal to an existing
        // entry) and hears the result later.
        if (state == 2) {
            if (listener != null) {
                initListeners?.let { listenerList ->
                    for (item in listenerList) {
                        if (item == listener) return
                    }
                } ?: run {
                    initListeners = mutableListOf(listener)
                    return
                }

                initListeners?.add(listener)
            }
            return
        }
        // Any state but 1, or failed verification, answers the listener immediately without
        // queuing it; e.g. state 52 within 30 s of a failure returns with no retry.
        if (state != 1 || !validateBeforeInit()) {
            listener?.onMediationInitialized(this)
            return
        }

        if (listener != null) {
            initListeners?.let { list ->
                var isContains = false
                for (item in list) {
                    if (item == listener) {
                        isContains = true
                        break
                    }
                }
                if (!isContains) {
                    initListeners?.add(listener)
                }
            } ?: run {
                initListeners = mutableListOf(listener)
            }
        }

        // Set before startInit, so an initialize call made from inside initMain takes the
        // queue-only branch above.
        state = 2

        startInit()
    }

    internal fun validateBeforeInit(): Boolean {
        // An exception from getVerifyError becomes the error text, so a throwing check counts as
        // failed; a null or empty result passes.
        val verifyError = try {
            getVerifyError()
        } catch (tErr: Throwable) {
            tErr.toString()
        }

        if (verifyError != null && verifyError.isNotEmpty()) {
            Log.println(Log.ERROR, "CAS.AI", "Initialization [$net] " +
                    "Verification failed: $verifyError")
            state = 52
            errorMessage = verifyError
            return false
        }
        return true
    }

    private fun startInit() {
        // Accepts 2 from initialize and 71 when resumed by unlockInitializeNetwork; a delayed
        // retry exits if the state has moved on.
        if (state != 2 && state != 71) {
            return
        }
        Services.registry().lockedNetworks?.let {
            // Deferred adapters notify listeners with the message but keep them, so they are
            // notified again after the restart.
            if (it.contains(net)) {
                if (Services.debugEnabled) {
                    Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] " +
                            "Delayed init cause by locked another network")
                }
                state = 71
                errorMessage = "Delayed init cause by locked another network"
                notifyInitialized()
                return
            }
        }

        errorMessage = null
        state = 2

        if (Services.debugEnabled) {
            Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] Begin")
        }

        try {
            initMain()

            // Because onInitialized posts its result, a synchronous report still leaves state 2
            // here; the timeout check then finds the changed state and does nothing.
            if (!isInitialized() && state == 2) {
                Dispatcher.post(15000, ::checkInitTimeout)
            }
        } catch (e: ActivityNotFoundException) {
            // Retry once an Activity is available
            if (Services.debugEnabled) {
                Log.println(Log.DEBUG, "CAS.AI", "Initialization [$net] " +
                        "Delayed to wait Activity")
            }
            // State stays 2 while waiting; the retry runs via the activity-ready hook, or after
            // 2000 ms if that hook declines it. No timeout check is scheduled on this path.
            val retryTask = Runnable(::startInit)
            if (!Services.postOnActivityReady(retryTask)) {
                Dispatcher.post(2000, retryTask)
            }
        } catch (t: Throwable) {
            state = 52
            // Missing SDK classes give a fixed message without a stack trace; other errors are
            // logged and keep their possibly null message. No 30 s restore is posted here, so
            // state stays 52.
            errorMessage = if (t is NoClassDefFoundError || t is ClassNotFoundException) {
                "SDK Not Found"
            } else {
                Log.e("CAS.AI", "Initialization [$net] failed: ${t.javaClass.name}", t)
                t.message
            }
            notifyInitialized()
            initListeners = null
        }
    }

    open fun connectToOwnMediation(unit: BiddingUnit) {

    }

    val contextService: ContextService get() = Services.contextService

    fun getMetaData(key: String): String? {
        return try {
            // A non-String value makes the cast throw; it is logged and null returned.
            Services.metadata[key] as String?
        } catch (tErr: Throwable) {
            ErrorLogger.log(tErr, "Get CAS Metadata: ", "CAS.AI", tErr)
            null
        }
    }

    open fun getNetworkClass(): KClass<out Any> {
        return BaseNetworkAdapter::class
    }

    val privacySettings: PrivacySettings get() = Services.privacyService

    fun getRemoteField(configType: Int, adSize: AdSize?, withImpression: Boolean, withCoordinates: Boolean): String {
        // Builds a new MediationUnit on every call and tags the field "rtb".
        return MediationUnit(null, null, 15).buildRemoteField("rtb", configType, adSize, withImpression, withCoordinates)
    }

    val settings: SdkSettings get() = DebugSettings.settings

    val userID: String get() = Services.userId

    open fun initMainFromSecondProcess(context: Context) {

    }

    fun isAvoidAndroid8ANRAllowed(): Boolean {
        // True unless bit 1 of settingsFlags is set: flags 3 gives false, flags 2 gives true.
        return (Services.settingsFlags and 1) != 1
    }

    fun isDemoAdMode(): Boolean {
        return Services.isTestMode()
    }

    protected fun skipInitialize() {
        // Acts only from state 1, so a running, failed or deferred attempt is untouched;
        // initialize then sees isInitialized and never calls startInit.
        if (state == 1) {
            state = 0
        }
    }

    fun lockInitializeNetwork(network: String) {
        val registry = Services.registry()
        val lockedList = registry.lockedNetworks
        // The shared list is created on first lock; locking twice adds a duplicate, and unlock's
        // remove drops only the first occurrence.
        if (lockedList == null) {
            registry.lockedNetworks = mutableListOf(network)
        } else {
            lockedList.add(network)
        }
    }

    fun log(message: String) {
        if (Services.debugEnabled)
            Log.println(Log.DEBUG, "CAS.AI", "In [$net] $message")
    }

    fun unlockInitializeNetwork(network: String) {
        val registry = Services.registry()

        registry.lockedNetworks?.remove(network)
        // Restarts only the adapter registered under this network key, and only if it is waiting
        // in state 71.
        registry.adapters[network]?.let { waitedAdapter ->
            if (waitedAdapter.state == 71) {
                waitedAdapter.startInit()
            }
        }
    }

    fun warning(message: String) {
        Log.println(Log.WARN, "CAS.AI", "In [$net] $message")
    }
}
