/*
 * Persists remote configs as JSON strings in one private SharedPreferences file and parses them
 * back into RemoteConfig objects on load.
 */
package com.velvovik.internal

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * Cached remote configs: the last saved one under its key, the one before it under key + ".backup".
 */
internal object ConfigStorage {

    private const val FILE = "velvovik.config"

    fun load(context: Context, key: String): RemoteConfig? = read(context, key)

    fun loadBackup(context: Context, key: String): RemoteConfig? = read(context, "$key.backup")

    fun save(context: Context, key: String, json: String) {
        val preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // One editor applies both writes, so saving A then B leaves B under the key and A in
        // backup; the first save makes no backup.
        preferences.getString(key, null)?.let { editor.putString("$key.backup", it) }
        editor.putString(key, json).apply()
    }

    private fun read(context: Context, key: String): RemoteConfig? {
        // A missing key or unparsable text gives null rather than an exception.
        val text = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, null) ?: return null
        return try {
            RemoteConfig(JSONObject(text))
        } catch (e: Throwable) {
            Log.println(Log.WARN, "ConfigStorage", "Cached config $key is unreadable: $e")
            null
        }
    }
}
