package com.velvovik.internal.consent

import android.content.Context

/**
 * Kept apart from ConsentFlow so the UMP classes are only loaded once their presence is checked.
 */
internal object UmpFactory {
    fun create(context: Context): ConsentPlatform? = GoogleUmpPlatform(context)
}
