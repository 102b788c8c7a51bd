/*
 * Wraps each subscription endpoint in a blocking HTTPS call that goes through one private request
 * helper. The helper sends an optional JSON body, reads the reply and turns every outcome into a
 * Result. Connection failures, unreadable replies and thrown exceptions become Err with network
 * set. A parsed reply that is not 2xx, or that has ok=false, becomes Err carrying the server's
 * error code. The calls share no state beyond fixed timeouts, so they can be made in any order.
 */
package com.elnotro.syriatelpay.net

import com.elnotro.syriatelpay.core.SubscriptionServer
import com.elnotro.syriatelpay.core.subscriptionErrorAr
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * عميل HTTPS لخادم الاشتراكات؛ كل استدعاء يُعيد Result (نجاح بـ JSON أو خطأ برسالة عربية).
 */
object SubscriptionApi {

    /**
     * Err.network is true only for connection or parse failures; errorCode holds the server's
     * "error" string and stays empty otherwise.
     */
    sealed class Result {
        data class Ok(val json: JSONObject) : Result()
        data class Err(val messageAr: String, val network: Boolean = false, val errorCode: String = "") : Result()
    }

    /**
     * A call can wait up to 8 s to connect and then up to 10 s for each read.
     */
    private const val CONNECT_TIMEOUT_MS = 8_000
    private const val READ_TIMEOUT_MS = 10_000

    /** الإعدادات العامة من الخادم. */
    fun config(): Result = request("GET", "/v1/config", null)

    /** الفئات المتغيّرة منذ الإصدار المعطى. */
    fun categories(sinceVersion: Int): Result =
        request("GET", "/v1/categories?since=$sinceVersion", null)

    /** يسجّل الجهاز؛ يُرسَل الهاتف فقط إن لم يكن فارغاً. */
    fun register(deviceCode: String, phone: String?): Result =
        request("POST", "/v1/device/register",
            JSONObject().put("deviceCode", deviceCode)
                .also { j -> if (!phone.isNullOrBlank()) j.put("phone", phone) })

    /** فحص حالة الجهاز. */
    fun status(deviceCode: String): Result =
        request("POST", "/v1/device/status", JSONObject().put("deviceCode", deviceCode))

    /** يستهلك التجربة المتاحة للجهاز. */
    fun trialConsume(deviceCode: String): Result =
        request("POST", "/v1/device/trial-consume", JSONObject().put("deviceCode", deviceCode))

    /** يُرسل الرمز مع الهاتف لتفعيل الاشتراك. */
    fun activate(deviceCode: String, phone: String, code: String): Result =
        request("POST", "/v1/activate",
            JSONObject().put("deviceCode", deviceCode).put("phone", phone).put("code", code))

    private fun request(method: String, path: String, body: JSONObject?): Result {
        val conn: HttpURLConnection = try {
            // The system property "subscription.baseUrl" points runs at a local server.
            (URL(System.getProperty("subscription.baseUrl", SubscriptionServer.BASE_URL) + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Hawwelha-Android/3.6")
                // The output flag and content type are set only when a body exists, so GET calls
                // send no body.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
        } catch (e: Exception) {
            return Result.Err(subscriptionErrorAr("network", null), network = true)
        }
        return try {
            // The body must be written before responseCode is read, because reading the code sends
            // the request.
            if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // If no stream is available, text is empty, and a blank reply parses as an empty
            // object. For example, an empty 204 reply yields Ok with {}.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // ردّ غير قابل للتحليل يُعامَل كخطأ شبكة
            val json = try { if (text.isBlank()) JSONObject() else JSONObject(text) } catch (e: Exception) { null }
            when {
                json == null -> Result.Err(subscriptionErrorAr("network", null), network = true)
                // A missing "ok" counts as success. A 200 reply of {"ok":false,"error":"x"} falls
                // through to Err with errorCode "x".
                code in 200..299 && json.optBoolean("ok", true) -> Result.Ok(json)
                else -> {
                    // optString gives "" when the key is absent.
                    val err = json.optString("error")
                    Result.Err(
                        subscriptionErrorAr(err, json.optString("messageAr")),
                        network = false,
                        errorCode = err,
                    )
                }
            }
        } catch (e: Exception) {
            Result.Err(subscriptionErrorAr("network", null), network = true)
        } finally {
            // The connection is disconnected on every path, including failures.
            try { conn.disconnect() } catch (_: Exception) {}
        }
    }
}
