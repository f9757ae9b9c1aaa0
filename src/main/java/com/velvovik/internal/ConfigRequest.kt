/*
 * Fetches a manager's remote configuration over HTTP and hands the result to the manager on the
 * main thread. run moves the blocking fetch to a background thread; fetch posts the body set by
 * buildRequest, parses a 200 answer into a RemoteConfig, stamps and caches it through
 * ConfigStorage, then applies it. A connection failure or non-200 answer applies no config with an
 * error and schedules this same object to run again, while an unparsable answer re-applies the
 * manager's current config with an error.
 */
package com.velvovik.internal

import android.content.Context
import android.os.Build
import android.util.Log
import com.velvovik.internal.impl.AdsControllerImpl
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.Dispatcher
import debug.DebugSettings
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Fetches the remote config of [manager] and hands the answer to applyRemoteConfig.
 */
internal class ConfigRequest(private val context: Context, private val manager: AdsControllerImpl) : Runnable {

    /**
     * The address comes from the config-url entry of Services.metadata when present, else
     * DEFAULT_URL.
     */
    val httpClient = HttpClient(
        Services.metadata["velvovik.config_url"] as String? ?: DEFAULT_URL
    )

    /**
     * JSONObject.put with a null value removes the key, so a null hints is left out of the body;
     * with no request builder nothing is set.
     */
    fun buildRequest(context: Context, sourceId: String, enabledTypes: Int, hints: String?) {
        val body = JSONObject()
            .put("bundle", sourceId)
            .put("types", enabledTypes)
            .put("hints", hints)
            .put("package", context.packageName)
            .put("sdk", Build.VERSION.SDK_INT)
        httpClient.requestBuilder?.body = body.toString()
    }

    // The request blocks, so it runs in the background; the answer is applied on the main thread.
    // As when the request fails to start, any failure applies the current config with an error.
    override fun run() {
        Dispatcher.runInBackground {
            try {
                fetch()
            } catch (e: Throwable) {
                Log.println(Log.ERROR, "ConfigRequest", "Remote config request failed: $e")
                apply(manager.config, "Verification failed")
            }
        }
    }

    // The manager keeps its listeners for this retry; a repeated error does not reach them again.
    private fun connectionFailed() {
        apply(null, "Connection failed")
        // Re-running this object repeats the whole request after the fixed delay from
        // ClassUtils.retryDelay, and again after each later connection failure.
        Dispatcher.schedule(ClassUtils.retryDelay(DebugSettings.settings), this)
    }

    private fun apply(config: RemoteConfig?, error: String?) {
        // applyRemoteConfig always runs on the main thread, whichever thread called apply.
        Dispatcher.runOnMain { manager.applyRemoteConfig(config, error) }
    }

    private fun fetch() {
        val code: Int
        val body: String?
        try {
            // fetchTimeout is multiplied by 1000 and used for both the connect and the read
            // timeout, e.g. 5 gives 5000 ms each.
            val response = httpClient.execute(Services.fetchTimeout * 1000)
            code = response.first
            body = response.second
        } catch (e: IOException) {
            Log.println(Log.WARN, "ConfigRequest", "Remote config request failed: $e")
            connectionFailed()
            return
        }
        if (code != HttpURLConnection.HTTP_OK) {
            Log.println(Log.WARN, "ConfigRequest", "Remote config request failed with HTTP $code")
            connectionFailed()
            return
        }

        // Parse errors re-apply the manager's current config with an error and, unlike connection
        // failures, schedule no retry.
        val config = try {
            RemoteConfig(JSONObject(body ?: ""))
        } catch (e: JSONException) {
            Log.println(Log.WARN, "ConfigRequest", "Remote config is not valid JSON: $e")
            apply(manager.config, "Verification failed")
            return
        }
        // Stamping before saving lets RemoteConfig.isFresh judge the cached copy by its fetch
        // time.
        config.timestamp = System.currentTimeMillis()
        // save moves the config previously stored under this key to its backup slot.
        ConfigStorage.save(context, ClassUtils.getConfigKey(manager), config.toJson().toString())
        apply(config, null)
    }

    /**
     * Starts as a POST to the given address; useGetMethod also clears the body, which execute
     * sends only for POST.
     */
    class HttpRequest(url: String) {
        var address = url
            private set
        var body: String? = null
        var method = "POST"
            private set

        fun setUrl(url: String) {
            address = url
        }

        fun useGetMethod() {
            method = "GET"
            body = null
        }
    }

    class HttpClient(url: String) {
        var requestBuilder: HttpRequest? = HttpRequest(url)

        /** Returns the HTTP status and, for 200, the body. */
        @Throws(IOException::class)
        fun execute(timeoutMs: Int): Pair<Int, String?> {
            // A null request builder surfaces as an IOException, which fetch treats as a
            // connection failure.
            val request = requestBuilder ?: throw IOException("No request")
            val connection = URL(request.address).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = timeoutMs
                connection.readTimeout = timeoutMs
                connection.requestMethod = request.method
                val body = request.body
                if (request.method == "POST" && body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK) return code to null
                val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                return code to text
            } finally {
                connection.disconnect()
            }
        }
    }

    companion object {
        const val DEFAULT_URL = "https://config.adkit.example/config"

        /**
         * Returns the lowercase hex SHA-256 of the UTF-8 id, two digits per byte, 64 characters in
         * all.
         */
        fun hash(id: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
