/*
 * Turns a JSON config into typed fields: the constructor and merge copy keys into a private JSON
 * object, then read refreshes every field from it. adMobAppId and timestamp read that JSON
 * directly, so they travel with toJson, while isInitialized lives outside it and is never saved.
 */
package com.velvovik.internal

import com.velvovik.internal.mediation.MediationUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The remote configuration of one manager. Every field is read from the key of the same name;
 * the source JSON is kept so [merge] and [toJson] work on exactly the keys that were set.
 */
internal class RemoteConfig(source: JSONObject) {

    /**
     * An empty config: every field takes its default, e.g. -1 for bannerRefresh and an empty units
     * list.
     */
    constructor() : this(JSONObject())

    private val json = JSONObject()

    var isInitialized = false

    var countryCode: String? = null; private set
    var units: List<MediationUnit> = emptyList(); private set
    var bannerFloors = FloatArray(0); private set
    var interstitialFloors = FloatArray(0); private set
    var rewardedFloors = FloatArray(0); private set
    var unitsEnabled = true; private set
    var bannerRefresh = -1; private set
    var adInterval = -1; private set
    var trialAdFreeInterval = -1; private set
    var consentPlatform = -1; private set
    var mode = 0; private set
    var sampling = -1; private set
    var flags = 0; private set
    var fetchTimeout = 0; private set
    var psvEndless = 0; private set
    var appOpenAdUnitId: String? = null; private set
    var tenjinKey: String? = null; private set
    var privacyPolicy: String? = null; private set
    var ip: String? = null; private set
    var countryIso3: String? = null; private set
    var region: String? = null; private set
    var consentLink: String? = null; private set
    var consentSource: Int? = null; private set
    var testDevices: List<String>? = null; private set
    var blockedNetworks: List<String>? = null; private set
    var allowedNetworks: List<String>? = null; private set

    var adMobAppId: String?
        get() = json.string("adMobAppId")
        set(value) {
            // org.json removes the key when given null, so a null id drops out of toJson.
            json.put("adMobAppId", value)
        }

    /** Time of the fetch in ms, 0 when the config never came from the server. */
    var timestamp: Long
        get() = json.optLong("timestamp", 0L)
        set(value) {
            json.put("timestamp", value)
        }

    val isFresh: Boolean
        get() {
            val age = System.currentTimeMillis() - timestamp
            // Fresh means fetched under an hour ago: 30 minutes back gives an age of 1800000,
            // inside the range; a never-fetched 0 or a future timestamp is not fresh.
            return timestamp > 0 && age in 0 until 3600000L
        }

    init {
        copyKeys(source)
        read()
    }

    /**
     * Keys of other overwrite these and keys it lacks stay, then all fields are re-read; e.g.
     * merging mode 2 into a config with mode 1 and bannerRefresh 30 leaves mode 2, bannerRefresh
     * 30.
     */
    fun merge(other: RemoteConfig) {
        copyKeys(other.json)
        read()
    }

    /**
     * The string round trip hands out a separate object, so callers cannot change the stored keys.
     */
    fun toJson(): JSONObject = JSONObject(json.toString())

    private fun copyKeys(from: JSONObject) {
        val keys = from.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            json.put(key, from.get(key))
        }
    }

    private fun read() {
        countryCode = json.string("countryCode")
        // Entries that are not JSON objects are skipped before each unit is parsed.
        units = json.optJSONArray("units")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { MediationUnit.fromJson(it) }
        } ?: emptyList()
        bannerFloors = json.floats("bannerFloors")
        interstitialFloors = json.floats("interstitialFloors")
        rewardedFloors = json.floats("rewardedFloors")
        unitsEnabled = json.optBoolean("unitsEnabled", true)
        bannerRefresh = json.optInt("bannerRefresh", -1)
        adInterval = json.optInt("adInterval", -1)
        trialAdFreeInterval = json.optInt("trialAdFreeInterval", -1)
        consentPlatform = json.optInt("consentPlatform", -1)
        mode = json.optInt("mode", 0)
        sampling = json.optInt("sampling", -1)
        flags = json.optInt("flags", 0)
        fetchTimeout = json.optInt("fetchTimeout", 0)
        psvEndless = json.optInt("psvEndless", 0)
        appOpenAdUnitId = json.string("appOpenAdUnitId")
        tenjinKey = json.string("tenjinKey")
        privacyPolicy = json.string("privacyPolicy")
        ip = json.string("ip")
        countryIso3 = json.string("countryIso3")
        region = json.string("region")
        consentLink = json.string("consentLink")
        consentSource = json.optInt("consentSource", -1).takeIf { it >= 0 }
        testDevices = json.strings("testDevices")
        blockedNetworks = json.strings("blockedNetworks")
        allowedNetworks = json.strings("allowedNetworks")
    }

    /**
     * Missing keys and JSON null both give null; other values, numbers included, come back as
     * strings.
     */
    private fun JSONObject.string(key: String): String? = if (isNull(key)) null else optString(key)

    private fun JSONObject.floats(key: String): FloatArray {
        val array: JSONArray = optJSONArray(key) ?: return FloatArray(0)
        // A missing array gives an empty one; entries that cannot be read as numbers become 0.
        return FloatArray(array.length()) { array.optDouble(it, 0.0).toFloat() }
    }

    private fun JSONObject.strings(key: String): List<String>? {
        // Unlike floats, a missing array gives null, not an empty list.
        val array: JSONArray = optJSONArray(key) ?: return null
        return (0 until array.length()).map { array.optString(it) }
    }
}
