package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.velvovik.mediation.ContextService
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * Tracks the application context and the current resumed activity, and tells [Services] when an
 * activity becomes ready and when the app returns from the background.
 */
internal class AppContextService(source: Context) : ContextService, Application.ActivityLifecycleCallbacks {

    override val context: Context = source.applicationContext ?: source

    private var current: WeakReference<Activity>? = null
    // The started activities, not a count: one started before this service existed is never
    // counted, so a count would reach 0 while another activity of the app is still on screen.
    private val started = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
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
        val returning = started.isEmpty() && inBackground
        started.add(activity)
        if (returning) {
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
        started.remove(activity)
        // An activity recreated for a new configuration (a turned screen) is not the app leaving.
        if (started.isEmpty() && !activity.isChangingConfigurations) inBackground = true
        if (current?.get() === activity) current = null
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (current?.get() === activity) current = null
    }
}
