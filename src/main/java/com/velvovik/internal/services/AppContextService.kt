package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.velvovik.mediation.ContextService
import java.lang.ref.WeakReference

/**
 * Tracks the application context and the current resumed activity, and tells [Services] when an
 * activity becomes ready and when the app returns from the background.
 */
internal class AppContextService(source: Context) : ContextService, Application.ActivityLifecycleCallbacks {

    override val context: Context = source.applicationContext ?: source

    private var current: WeakReference<Activity>? = null
    private var startedCount = 0
    private var inBackground = false

    init {
        if (source is Activity) current = WeakReference(source)
        (context as? Application)?.registerActivityLifecycleCallbacks(this)
    }

    override fun getContextOrNull(): Context? = context

    override fun getActivityOrNull(): Activity? {
        val activity = current?.get() ?: return null
        return if (activity.isFinishing || activity.isDestroyed) null else activity
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        if (startedCount == 1 && inBackground) {
            inBackground = false
            Services.onAppReturned(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
        Services.onActivityReady(activity)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        // The service may have been created after some activities had started.
        if (startedCount > 0) startedCount--
        if (startedCount == 0) inBackground = true
        if (current?.get() === activity) current = null
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (current?.get() === activity) current = null
    }
}
