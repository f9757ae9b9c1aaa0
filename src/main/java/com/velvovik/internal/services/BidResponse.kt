package com.velvovik.internal.services

import org.json.JSONException
import org.json.JSONObject

/**
 * The answer to a bid notice or bid request: HTTP [code], the [body] when there is one, and the
 * [error] when the request failed.
 */
class BidResponse(val code: Int, val body: String?, val error: Any?) {

    fun json(): JSONObject? {
        val text = body ?: return null
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            null
        }
    }
}
