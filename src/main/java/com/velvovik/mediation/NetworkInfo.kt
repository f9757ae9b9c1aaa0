package com.velvovik.mediation

import org.json.JSONObject

/**
 * One configured unit of a network, as its adapter sees it.
 */
interface NetworkInfo {
    val identifier: String

    /** The network name. */
    val name: String

    /** The unit's settings from the remote configuration. */
    fun readSettings(): JSONObject
}
