/*
 * Gives implementers one read-only context property that may be null.
 */
package com.velvovik.internal.mediation

import android.content.Context

internal interface ContextProvider {
    val context: Context?
}
