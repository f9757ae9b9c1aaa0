package api

import android.app.Activity
import com.velvovik.internal.services.Services

/**
 * A request to show the consent dialog. Built with the chainable setters, started with [show].
 */
class ConsentRequest {

    private var activity: Activity? = null
    private var dismissListener: ConsentListener? = null
    private var debugGeography = 1
    private var forceTesting = false
    private var enabled = true
    private var tag: String? = null
    private var autoRequested = false

    fun withActivity(activity: Activity?): ConsentRequest {
        this.activity = activity
        return this
    }

    fun withDismissListener(listener: ConsentListener?): ConsentRequest {
        dismissListener = listener
        return this
    }

    /** 1 inside the EEA, 2 outside. Used only with forced testing. */
    fun withDebugGeography(geography: Int): ConsentRequest {
        debugGeography = geography
        return this
    }

    fun withForceTesting(force: Boolean): ConsentRequest {
        forceTesting = force
        return this
    }

    /** A disabled request is dropped when the SDK would present it automatically. */
    fun withEnabled(enabled: Boolean): ConsentRequest {
        this.enabled = enabled
        return this
    }

    fun isEnabled(): Boolean = enabled

    fun dismissListener(): ConsentListener? = dismissListener

    fun activity(): Activity? = activity

    fun tag(): String? = tag

    fun debugGeography(): Int = debugGeography

    fun forceTesting(): Boolean = forceTesting


    fun setAutoRequested(value: Boolean) {
        autoRequested = value
    }

    fun show() {
        Services.consentFlow.startFlow(this, true, false)
    }

    fun interface ConsentListener {
        fun onDismissed(result: Int)
    }
}
