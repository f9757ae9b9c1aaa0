/*
 * Sends ad impression revenue to the TenjinSDK class through reflection, so that class is needed
 * only at runtime. The first call resolves the instance, either through getInstance with apiKey or
 * from the static tenjinSDK field, and looks up the impression method. Both are cached for later
 * calls, and a null instance leads to a fresh lookup on the next call.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.util.Log
import com.velvovik.internal.services.Services
import org.json.JSONObject
import java.lang.reflect.Method
import java.util.Locale

internal class TenjinAnalytics {

    var apiKey: String? = null
    private var tenjinInstance: Any? = null
    private var impressionMethod: Method? = null

    /**
     * Reflection failures, such as a missing class or method, propagate to the caller.
     */
    @Throws(Exception::class)
    fun sendImpression(
        source: String,
        format: String,
        unitName: String,
        creativeId: String?,
        precision: Int,
        revenue: Double
    ) {
        var instance = tenjinInstance
        if (instance == null) {
            val clazz = Class.forName("com.tenjin.android.TenjinSDK")

            if (apiKey != null) {
                instance = clazz
                    .getMethod(
                        "getInstance",
                        Context::class.java,
                        String::class.java
                    ).invoke(null, Services.contextService.context, apiKey)!!
            } else {
                val instanceField = clazz.getDeclaredField("tenjinSDK")
                instanceField.isAccessible = true
                // Without a key, the existing static instance is read, and it may be null.
                instance = instanceField.get(null)
                instanceField.isAccessible = false
            }
            tenjinInstance = instance
            // Check is SDK initialized
            if (instance == null) {
                Log.w("CAS.AI", "Tenjin SDK instance not available")
            } else {
                // The result is unused: getMethod throws if this method is absent, so the call
                // acts as a presence check before the impression method is cached.
                clazz.getMethod(
                    "eventWithNameAndValue",
                    String::class.java, String::class.java
                )
                impressionMethod = clazz.getMethod(
                    "eventAdImpressionCAS",
                    JSONObject::class.java
                )

                try {
                    if (Services.debugEnabled) {
                        val keyField = clazz.getDeclaredField("apiKey")
                        keyField.isAccessible = true
                        val key = keyField.get(tenjinInstance)?.toString()
                        // Only the first four characters are logged, so abcd1234 becomes abcd****.
                        val maskedKey = if (key.isNullOrEmpty()) key else key.take(4) + "****"
                        Log.d(
                            "CAS.AI",
                            "Tenjin analytics linked with API key: $maskedKey"
                        )
                    }
                } catch (ignore: Throwable) {
                    if (Services.debugEnabled) {
                        Log.v("CAS.AI", "Tenjin API key read failed: $ignore")
                    }
                }
            }
        }

        // Returns quietly when no instance or impression method is available.
        if (instance == null) return
        val send = impressionMethod ?: return

        // Precision codes 0, 1 and 2 map to floor, bid and undisclosed; any other value is sent as
        // none. The format is lower-cased.
        val data = JSONObject()
            .put("ad_unit_id", unitName)
            .put("creative_id", creativeId)
            .put("network_name", source)
            .put("revenue", revenue * 1000.0)
            .put(
                "revenue_precision",
                when (precision) {
                    0 -> "floor"
                    1 -> "bid"
                    2 -> "undisclosed"
                    else -> "none"
                }
            )
            .put("format", format.lowercase(Locale.ROOT))
            .put("ad_revenue_currency", "USD")

        send.invoke(instance, data)
        if (Services.debugEnabled)
            Log.d("CAS.AI", "Analytics impression log to Tenjin")
    }


}
