// Stand-in for the remote config server: a small HTTP server on this machine that answers the
// config request of a source id with the file "<id>.json" of a directory.
package com.velvovik.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

class ConfigServer(private val directory: File) {

    private var server: HttpServer? = null

    /** The config endpoint; valid after [start]. */
    val url: String
        get() = "http://127.0.0.1:" + (server ?: error("Server is not started")).address.port + "/config"

    fun start() {
        val created = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        created.createContext("/config") { exchange -> answer(exchange) }
        created.start()
        server = created
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val id = try {
                JSONObject(body).optString("bundle")
            } catch (e: Exception) {
                null
            }
            val file = id?.takeIf { it.isNotEmpty() && !it.contains('/') && !it.contains('\\') && !it.startsWith('.') }
                ?.let { File(directory, "$it.json") }
            if (file == null || !file.isFile) {
                exchange.sendResponseHeaders(404, -1)
                return
            }
            val bytes = file.readBytes()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } finally {
            exchange.close()
        }
    }
}
