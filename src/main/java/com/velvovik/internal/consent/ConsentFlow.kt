/*
 * Coordinates one consent dialog at a time. applyConsentData starts an automatic flow once remote
 * config arrives. startFlow picks a platform (Google UMP when platformType is 2 and the UMP class
 * is present, otherwise Simple GDPR), configures it from the request and posts it to the
 * Dispatcher. The platform field acts as the lock: while it is non-null, new requests get 13.
 * Platforms finish through closeWithStatus, which clears that field and reports through
 * notifyStatus, and listeners are called only through a Dispatcher post.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.util.Log
import api.ConsentRequest
import com.velvovik.internal.ClassUtils
import com.velvovik.internal.LogSource
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.Dispatcher

internal class ConsentFlow : LogSource {

    override val name: String get() = "Consent Flow"

    /**
     * Consent platform ID: 0 disables the flow, 2 tries Google UMP first,
     * other values use the Simple GDPR platform.
     */
    var platformType = 2

    /**
     * Request for the automatic flow; applyConsentData consumes it once and startFlow discards it,
     * so an explicit request cancels the automatic one.
     */
    var pendingFlow: ConsentRequest? = ConsentRequest()

    var status = 3

    var isShowing: Boolean = false

    /**
     * Non-null while a dialog is in progress; platforms compare themselves to it and ignore
     * callbacks once replaced or closed.
     */
    var platform: ConsentPlatform? = null

    fun notifyResult(result: Int, listener: ConsentRequest.ConsentListener?) {
        if (Services.debugEnabled) {
            val type = when (result) {
                3 -> "obtained"
                4 -> "not required"
                5 -> "unavailable"
                11 -> "no internet connection"
                12 -> "failed without UI Context"
                13 -> "failed due to another dialog already shown"
                else -> "failed internal"
            }
            Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Status: $type")
        }
        if (listener == null) return
        // Posted rather than called inline, so listeners never run inside the caller's stack; a
        // null listener only gets the debug log.
        Dispatcher.post { notifyDismissed(listener, result, this) }
    }

    fun applyConsentData(data: RemoteConfig) {
        val currentPlatform = data.consentPlatform
        // Negative remote values keep the current type, e.g. -1 leaves the default 2.
        if (currentPlatform > -1) platformType = currentPlatform

        val pendingFlow = pendingFlow ?: return
        // Cleared before the enabled check, so the automatic flow is attempted at most once.
        this.pendingFlow = null

        if (!pendingFlow.isEnabled()) return

        // Platform 0 shows no dialog: the result is 5 (unavailable) when the privacy service says
        // consent is required, otherwise 4 (not required).
        if (platformType == 0) {
            val result = if (Services.privacyService.isConsentRequired()) {
                5
            } else 4
            status = result
            notifyResult(result, pendingFlow.dismissListener())
        } else {
            if (Services.isForceConsentFlow()) {
                pendingFlow.setAutoRequested(true)
            }
            if (Services.debugEnabled) Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Presented automatically")
            isShowing = true

            // runPendingFlow uses runtime false and retry true, so the automatic flow gets three
            // retries on connection errors.
            Dispatcher.post { runPendingFlow(this, pendingFlow) }
        }
    }

    fun startFlow(request: ConsentRequest, runtime: Boolean, retry: Boolean) {
        pendingFlow = null
        if (platform != null) {
            // Another dialog is already shown
            notifyResult(13, request.dismissListener())
            return
        }
        if (platformType == 0) {
            // closeWithStatus runs notifyStatus without a listener, which also runs the pending
            // task; the caller's listener then gets the 5 or 4 below.
            closeWithStatus(5, null)
            val listener = request.dismissListener()
            val result = if (Services.privacyService.isConsentRequired()) {
                5
            } else 4
            status = result
            notifyResult(result, listener)
            return
        }

        // While bit 1 of initFlags is clear and the request has an activity, showFlow installs a
        // context service built from that activity and calls startFlow again.
        if ((Services.initFlags and 1) != 1) {
            val activity = request.activity()
            if (activity != null) {
                Dispatcher.execute { showFlow(activity, request, runtime, retry) }
                return
            }
        }

        val context = Services.contextService.getContextOrNull()
        if (context == null) {
            closeWithStatus(12, null)
            notifyResult(12, request.dismissListener())
            return
        }

        var platform: ConsentPlatform? = null

        if (platformType == 2) {
            if (ClassUtils.findClass("com.google.android.ump.UserMessagingPlatform") != null) {
                if (Services.debugEnabled) {
                    Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Create Google User Messaging platform")
                }
                // A creation failure is logged and leaves platform null, so Simple GDPR is used
                // below.
                platform = try {
                    UmpFactory.create(context)
                } catch (e: Exception) {
                    Log.println(Log.ERROR, "CAS.AI", "Consent Flow: Failed: $e")
                    null
                }
            }
            if (platform == null) {
                if (Services.debugEnabled) {
                    Log.println(
                        Log.DEBUG,
                        "CAS.AI",
                        "Consent Flow: Google User Messaging platform not included in build"
                    )
                }
            }
        }

        if (platform == null) {
            if (Services.debugEnabled) Log.println(Log.DEBUG, "CAS.AI", "Consent Flow: Create Simple GDPR platform")
            platform = SimpleGdprPlatform()
        }

        platform.apply {
            this.runtime = runtime
            this.activity = request.activity()
            listener = request.dismissListener()
            tag = request.tag()
            debugGeography = request.debugGeography()
            forceTesting = request.forceTesting()
            // Retry runs get three attempts and keep waitForActivity at its default true;
            // otherwise the platform waits for an activity only when the request has none.
            if (retry) {
                retryCount = 3 // Retry count
            } else {
                waitForActivity = request.activity() == null
            }
        }
        // Registered before posting because run() and every platform callback return early unless
        // they match this field.
        this@ConsentFlow.platform = platform
        isShowing = true

        Dispatcher.post(platform)
    }

    fun closeWithStatus(result: Int, listener: ConsentRequest.ConsentListener?) {
        // Cleared first so late callbacks from the closing platform do nothing and a new startFlow
        // is accepted.
        platform = null
        isShowing = false

        Dispatcher.execute { notifyStatus(result, this, listener) }
    }

    companion object {

        @JvmStatic
        fun notifyStatus(result: Int, flow: ConsentFlow, listener: ConsentRequest.ConsentListener?) {
            // The raw result is mapped by the privacy service before it is stored and reported, so
            // the listener may see a different code than the one passed to closeWithStatus.
            val status = Services.privacyService.resolveConsentStatus(result)
            flow.status = status
            flow.isShowing = false
            flow.notifyResult(status, listener)

            if (!Services.isDisposed()) {
                ClassUtils.runSafe(Services.pendingTask)
            }
        }

        @JvmStatic
        fun showFlow(activity: Activity, request: ConsentRequest, runtime: Boolean, retry: Boolean) {
            if ((Services.initFlags and 1) != 1) {
                Services.setContextService(Services.createContextService(activity))
            }
            Services.consentFlow.startFlow(request, runtime, retry)
        }

        @JvmStatic
        fun runPendingFlow(consentFlow: ConsentFlow, request: ConsentRequest) {
            consentFlow.startFlow(request, false, true)
        }

        @JvmStatic
        fun notifyDismissed(listener: ConsentRequest.ConsentListener, result: Int, flow: ConsentFlow) {
            // Anything the listener throws, errors included, is logged and does not propagate out
            // of the posted task.
            try {
                listener.onDismissed(result)
            } catch (e: Throwable) {
                Log.e("CAS.AI", "Consent Flow on dismiss listener error: " + e.javaClass.name, e)
            }
        }
    }
}
