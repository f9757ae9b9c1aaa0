/*
 * Runs posted and delayed runnables on its looper, contains their errors and supports repeating
 * work. schedule either runs a runnable inline, posts it, or sends a delayed message that carries
 * the delay in arg1. dispatchMessage passes that delay back to runSafely, which sends an active
 * Task again after running it.
 */
package com.velvovik.internal.impl

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.Task

internal class CallHandler(looper: Looper) : Handler(looper) {

    fun runSafely(time: Int, runnable: Runnable) {
        try {
            // A Task run with a delay over 40 ms that is still active afterwards is scheduled
            // again with the same delay.
            runnable.run()
            if (time > 40 && runnable is Task
                && runnable.isActive()
            ) schedule(time, runnable)
        } catch (error: Throwable) {
            // Outside test mode, errors are logged and recorded as main or internal, depending on
            // whether they ran on this handler's looper thread.
            if (Services.isTestMode()) throw error

            try {
                Log.e("CAS.AI", "CallHandler: " + error.javaClass.name, error)
                if (looper == Looper.myLooper())
                    Services.analytics.log(error, "main")
                else
                    Services.analytics.log(error, "internal")
            } catch (ignore: Throwable) {
            }
        }
    }

    fun schedule(time: Int, runnable: Runnable): Task? {
        // Delays under 50 ms set no arg1, so they never repeat; a delay below 1 on the handler's
        // own thread runs inline.
        if (time < 50) {
            if (time < 1 && looper == Looper.myLooper()) runSafely(0, runnable)
            else post(runnable)
            return null
        }

        val message = Message.obtain(this, runnable)
        val task: Task
        if (runnable is Task) {
            task = runnable
            runnable.setHandler(this)
        } else {
            // A plain runnable gets a weak wrapper as the returned cancel handle, while the
            // message itself still holds the runnable.
            task = WeakHandlerTask(runnable, this)
        }

        message.arg1 = time

        try {
            if (sendMessageAtTime(message, SystemClock.uptimeMillis() + time)) {
                return task
            }

            Log.e("CAS.AI", "CallHandler send job failed. See warnings for information")
        } catch (error: IllegalStateException) {
            Log.e("CAS.AI", "CallHandler send job failed: " + error.javaClass.name, error)
        }

        return null
    }

    override fun dispatchMessage(msg: Message) {
        // Only messages with a callback are handled; all others are dropped.
        val callback = msg.callback
        if (callback != null) {
            runSafely(msg.arg1, callback)
        }
    }

}
