/*
 * Holds one network unit of the remote configuration, built by fromJson, and serves as its
 * NetworkInfo. The identifier joins network and label, and the settings object is handed out as it
 * is.
 */
package com.velvovik.internal.mediation

import api.AdSize
import com.velvovik.mediation.NetworkInfo
import org.json.JSONObject

/**
 * One network unit of the remote configuration.
 */
class MediationUnit(network: String?, label: String?, kind: Int) : NetworkInfo {

    val network: String = network ?: ""

    val label: String = label ?: ""

    var priority = 0
        internal set

    /** The unit's "settings" object. */
    var config = JSONObject()
        internal set

    var initData: Any? = null

    override val identifier: String
        get() = network + label

    override val name: String
        get() = network

    override fun readSettings(): JSONObject = config

    fun buildRemoteField(
        kind: String,
        configType: Int,
        adSize: AdSize?,
        withImpression: Boolean,
        withCoordinates: Boolean
    ): String {
        // Optional keys are added only when present, so a null adSize with a network gives five
        // keys: kind, type, impression, coordinates and network.
        val field = JSONObject()
            .put("kind", kind)
            .put("type", configType)
            .put("impression", withImpression)
            .put("coordinates", withCoordinates)
        if (adSize != null) field.put("size", adSize.toString())
        if (network.isNotEmpty()) field.put("network", network)
        return field.toString()
    }

    companion object {
        @JvmStatic
        fun fromJson(obj: JSONObject): MediationUnit {
            // optString never returns null, so network and label are always set; a missing
            // priority reads as 0 and missing settings as an empty object.
            val unit = MediationUnit(obj.optString("network"), obj.optString("label"), 0)
            unit.priority = obj.optInt("priority")
            unit.config = obj.optJSONObject("settings") ?: JSONObject()
            return unit
        }
    }
}
