/*
 * Checks Dispatcher's threads and timing; posted and scheduled work runs only when the test idles
 * the paused Robolectric main looper. Background work runs off the main looper, a post runs at the
 * next idle, schedule(100) runs after 100 ms of virtual time unless its handle is cancelled, and a
 * scheduled Task repeats until isActive turns false. A throwing task is swallowed for a live
 * manager but rethrown from the looper in test mode.
 */
package com.velvovik

import android.os.Handler
import android.os.Looper
import com.velvovik.sdk.base.Dispatcher
import com.velvovik.sdk.base.Task
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DispatcherTest {

    private val looper get() = shadowOf(Looper.getMainLooper())
    private val ran = ArrayList<String>()

    @Test
    fun tasksRunOnTheirThreadAndTime() {
        Dispatcher.runInBackground { ran.add("background " + (Looper.myLooper() == Looper.getMainLooper())) }
        waitUntil { ran.isNotEmpty() }
        Dispatcher.schedule(100) { ran.add("delayed") }
        Dispatcher.schedule(100) { ran.add("cancelled") }!!.cancel()
        Dispatcher.post { ran.add("posted") }
        looper.idle()
        assertEquals(listOf("background false", "posted"), ran)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("background false", "posted", "delayed"), ran)
    }

    @Test
    fun repeatingTaskStopsWhenInactive() {
        Dispatcher.schedule(100, object : Task {
            override fun run() { ran.add("repeat") }
            override fun cancel() {}
            override fun setHandler(newHandler: Handler?) {}
            // Each firing adds one entry; after three, isActive is false and repeats stop with
            // most of the second left.
            override fun isActive() = ran.size < 3
        })
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(3, ran.size)
    }

    @Test
    fun throwingTaskKeepsHandlerOrIsRethrownInTestMode() {
        metaData("velvovik.config_url" to "http://127.0.0.1:1/config")
        buildManager(startActivity(), "dispatcher.live")
        Dispatcher.post { throw IllegalStateException() }
        Dispatcher.post { ran.add("after") }
        looper.idle()
        assertEquals(listOf("after"), ran)

        buildManager(startActivity(), "dispatcher", testMode = true)
        Dispatcher.post { throw IllegalStateException() }
        assertThrows(IllegalStateException::class.java) { looper.idle() }
    }
}
