package com.velvovik.sdk.base

import android.os.HandlerThread
import android.os.Looper
import com.velvovik.internal.impl.CallHandler
import java.util.concurrent.Callable

/**
 * The SDK's threads: [main] runs the SDK's own work, which touches views and listeners; the
 * background thread runs what blocks (network, adapter start). Tasks run through CallHandler, which
 * logs a throwing task (and rethrows it in test mode).
 */
internal object Dispatcher {

    val main = CallHandler(Looper.getMainLooper())

    private val background: CallHandler by lazy {
        val thread = HandlerThread("Dispatcher")
        thread.start()
        CallHandler(thread.looper)
    }

    fun post(task: Runnable) {
        main.post(task)
    }

    fun post(delayMs: Int, task: Runnable): Task? = main.schedule(delayMs, task)

    fun runOnMain(task: Runnable) {
        main.post(task)
    }

    fun execute(task: Runnable) {
        main.post(task)
    }

    fun runInBackground(task: Runnable) {
        background.post(task)
    }

    fun schedule(delayMs: Int, task: Runnable): Task? = main.schedule(delayMs, task)

    fun schedule(delayMs: Long, task: Callable<*>): Task? =
        main.schedule(delayMs.toInt(), Runnable { task.call() })
}
