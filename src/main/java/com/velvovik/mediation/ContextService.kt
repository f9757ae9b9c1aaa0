/*
 * Gives the SDK its application context and current activity, either of which may be missing.
 */
package com.velvovik.mediation

import android.app.Activity
import android.content.Context

interface ContextService {
    /** The application context. */
    val context: Context

    fun getContextOrNull(): Context?

    fun getActivityOrNull(): Activity?
}
