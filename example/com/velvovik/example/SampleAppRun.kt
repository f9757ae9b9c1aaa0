package com.velvovik.example

import android.os.Bundle
import android.os.Looper
import com.velvovik.stubs.ConfigServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Runs the sample app under Robolectric against the config-server stand-in and prints what it
 * sees. Not a test: `mvn -B -q test -Dtest=SampleAppRun`.
 */
@RunWith(RobolectricTestRunner::class)
class SampleAppRun {

    @Test
    fun run() {
        val server = ConfigServer(File("example/sample-config"))
        server.start()
        try {
            // The app's manifest meta-data: where the SDK asks for its configuration
            RuntimeEnvironment.getApplication().applicationInfo.metaData =
                Bundle().apply { putString("velvovik.config_url", server.url) }
            val activity = Robolectric.buildActivity(SampleActivity::class.java).setup().get()

            // Up to 20 s of app time: the looper runs its timers, the SDK's background thread its requests
            for (step in 0 until 200) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(10)
                if (activity.finished && activity.events.any { it.startsWith("Banner") }) break
            }
            println("[SampleApp] done: ${activity.events.size} events")
        } finally {
            server.stop()
        }
    }
}
