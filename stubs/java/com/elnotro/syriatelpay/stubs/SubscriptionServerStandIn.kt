/*
 * STAND-IN FOR THE SUBSCRIPTION SERVER that net/SubscriptionApi calls: a small HTTP server on
 * loopback (JDK com.sun.net.httpserver) on a free port. start() serves it and sets the system
 * property "subscription.baseUrl", which SubscriptionApi reads instead of SubscriptionServer.BASE_URL;
 * stop() clears it. Data files (test resources from stubs/data): subscription/config.json (the
 * config) and subscription/categories.json (categories, each with the version "v" that published
 * it). As a licence server it always refuses: a registered device's status is always trial, never
 * paid, and activation always fails with error "invalid_code".
 */
package com.elnotro.syriatelpay.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class SubscriptionServerStandIn {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val config = JSONObject(read("config.json"))
    private val categories = JSONObject(read("categories.json")).getJSONArray("categories")
    private val version = (0 until categories.length()).maxOfOrNull { categories.getJSONObject(it).getInt("v") } ?: 0
    /** Registered device codes and the phone each gave (may be ""). */
    val devices = ConcurrentHashMap<String, String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): SubscriptionServerStandIn {
        server.createContext("/") { ex -> try { reply(ex, route(ex)) } finally { ex.close() } }
        server.start()
        System.setProperty("subscription.baseUrl", baseUrl)
        return this
    }

    fun stop() {
        server.stop(0)
        System.clearProperty("subscription.baseUrl")
    }

    private fun route(ex: HttpExchange): Pair<Int, JSONObject> {
        val path = ex.requestURI.path
        val body = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.reader().readText().ifBlank { "{}" }) else JSONObject()
        val device = body.optString("deviceCode")
        return when ("${ex.requestMethod} $path") {
            "GET /v1/config" -> 200 to JSONObject(config.toString()).put("ok", true).put("categoriesVersion", version)
            "GET /v1/categories" -> {
                val since = ex.requestURI.query.orEmpty().substringAfter("since=", "0").substringBefore('&').toIntOrNull() ?: 0
                val newer = JSONArray()
                for (i in 0 until categories.length()) categories.getJSONObject(i).takeIf { it.getInt("v") > since }?.let { newer.put(it) }
                200 to JSONObject().put("ok", true).put("version", version).put("categories", newer)
            }
            "POST /v1/device/register" ->
                if (device.isBlank()) refuse(400, "invalid") else { devices[device] = body.optString("phone"); 200 to status() }
            "POST /v1/device/status" -> if (devices.containsKey(device)) 200 to status() else refuse(404, "not_registered")
            "POST /v1/activate" -> refuse(403, "invalid_code")
            else -> refuse(404, "not_found")
        }
    }

    private fun status() = JSONObject().put("ok", true).put("status", "trial")
        .put("trialLimit", config.optInt("trialLimit", 5)).put("trialUsed", 0).put("expiresAt", JSONObject.NULL)

    private fun refuse(code: Int, error: String) = code to JSONObject().put("ok", false).put("error", error)

    private fun reply(ex: HttpExchange, res: Pair<Int, JSONObject>) {
        val bytes = res.second.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(res.first, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun read(name: String): String =
        javaClass.getResourceAsStream("/stubs/subscription/$name")!!.reader(Charsets.UTF_8).readText()
}
