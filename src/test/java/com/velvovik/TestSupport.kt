package com.velvovik

import android.app.Activity
import android.os.Bundle
import android.os.HandlerThread
import android.os.Looper
import api.AdController
import api.InitializationStatus
import com.velvovik.internal.impl.ManagerBuilderImpl
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Lets the SDK's background thread finish its queue, then runs the main looper, until the condition
 * holds; so the two threads never start the same work at once.
 */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        Thread.getAllStackTraces().keys.firstOrNull { it is HandlerThread && it.name == "Dispatcher" }
            ?.let { shadowOf((it as HandlerThread).looper).idle() }
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(5)
    }
    fail("Condition not reached in $timeoutMs ms")
}

/** Sets the application meta-data the SDK reads. */
fun metaData(vararg entries: Pair<String, String>) {
    val bundle = Bundle()
    for ((key, value) in entries) bundle.putString(key, value)
    RuntimeEnvironment.getApplication().applicationInfo.metaData = bundle
}

fun startActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Builds a manager the way an app does and waits for its initialization status. */
fun buildManager(activity: Activity, id: String, testMode: Boolean = false): Pair<AdController, InitializationStatus> {
    var status: InitializationStatus? = null
    val manager = ManagerBuilderImpl(activity)
        .withManagerId(id)
        .withTestAdMode(testMode)
        .withInitListener { status = it }
        .build()
    waitUntil { status != null }
    return manager to status!!
}
