/*
 * Cancelable one-shot handle around a weakly held runnable: run and cancel clear the handler, and
 * afterwards isActive reports false.
 */
package com.velvovik.internal.impl

import android.os.Handler
import com.velvovik.internal.WeakReferenceHolder
import com.velvovik.sdk.base.Task
import java.lang.ref.WeakReference

internal class WeakHandlerTask(
    target: Runnable,
    private var handler: Handler?
) : Task {

    private val reference = WeakReferenceHolder<Runnable>(WeakReference(target))

    override fun cancel() {
        // Here run is the Kotlin scope function with the target as this, so it removes the
        // target's pending callbacks without executing it.
        reference.ref?.get()?.run {
            handler?.removeCallbacks(this)
            reference.ref = null
        }

        handler = null
    }

    override fun setHandler(newHandler: Handler?) {
        handler = newHandler
    }

    override fun isActive(): Boolean {
        return reference.ref?.get() != null
                && handler != null
    }

    override fun run() {
        reference.ref?.get()?.run()
        reference.ref = null
        handler = null
    }

}
