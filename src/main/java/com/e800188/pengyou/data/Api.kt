/*
 * Wraps each server endpoint as a function that builds a query string or JSON body and hands it to
 * get or post, which both lead into request. request opens an HttpURLConnection against BASE_URL,
 * adds token headers when a token is given, and writes any JSON body. It then turns every reply or
 * failure into an ApiResult: Ok only when the reply JSON has ok set to true, Err otherwise. Calls
 * block the calling thread until the server replies or a timeout fires. No state is kept between
 * calls, so callers pass the token to each call that needs one.
 */
package com.e800188.pengyou.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject

/** HTTP client for the Pengyou /app-api/ endpoints. */
object Api {
    /** The server; the system property pengyou.api points the app elsewhere (the stand-in in stubs/). */
    val BASE_URL: String get() = System.getProperty("pengyou.api", "https://api.example")

    // ── Auth ────────────────────────────────────────────────────────────────
    fun sendCode(phone: String, purpose: String = "login"): ApiResult<JSONObject> {
        // The country code is fixed for every call; only the phone number and purpose vary.
        val body = JSONObject().put("phone", phone).put("country_code", "+86").put("purpose", purpose)
        return post("/app-api/auth/sendcode", body)
    }

    fun login(phone: String, code: String, device: String): ApiResult<JSONObject> {
        val body = JSONObject().put("phone", phone).put("country_code", "+86")
            .put("code", code).put("device", device)
        return post("/app-api/auth/login", body)
    }

    /**
     * The token travels only in headers; a GET carries no body.
     */
    fun me(token: String): ApiResult<JSONObject> = get("/app-api/auth/me", token)

    fun logout(token: String): ApiResult<JSONObject> =
        post("/app-api/auth/logout", JSONObject(), token)

    // ── Members ─────────────────────────────────────────────────────────────
    fun members(page: Int, limit: Int = 20): ApiResult<JSONObject> =
        get("/app-api/user/members?page=$page&limit=$limit&order=lastActivity")

    /**
     * No token is passed, so no auth headers are added.
     */
    fun stats(): ApiResult<JSONObject> = get("/app-api/user/stats")

    fun profile(id: Int): ApiResult<JSONObject> = get("/app-api/user/profile?id=$id")

    fun updateProfile(token: String, fields: Map<String, Any?>): ApiResult<JSONObject> {
        val body = JSONObject()
        // Each entry is put as given; under org.json, putting a null value removes the key, so
        // null fields are left out of the body.
        for ((k, v) in fields) body.put(k, v)
        return post("/app-api/user/update", body, token)
    }

    // ── Social ──────────────────────────────────────────────────────────────
    fun feed(page: Int, limit: Int = 20): ApiResult<JSONObject> =
        get("/app-api/social/feed?page=$page&limit=$limit")

    fun postWall(token: String, text: String): ApiResult<JSONObject> =
        post("/app-api/social/postwall", JSONObject().put("post", text), token)

    fun deleteWall(token: String, id: Int): ApiResult<JSONObject> =
        post("/app-api/social/deletewall", JSONObject().put("id", id), token)

    /**
     * page and folder are inserted without URL encoding, so folder must already be URL-safe.
     */
    fun inbox(token: String, page: Int, folder: String = "inbox"): ApiResult<JSONObject> =
        get("/app-api/social/inbox?page=$page&limit=20&folder=$folder", token)

    fun message(token: String, id: Int): ApiResult<JSONObject> =
        get("/app-api/social/message?id=$id", token)

    fun sendMessage(token: String, recipient: Int, text: String): ApiResult<JSONObject> {
        val body = JSONObject().put("recipient", recipient).put("message", text)
        return post("/app-api/social/sendmessage", body, token)
    }

    // ── Transport ───────────────────────────────────────────────────────────
    private fun get(path: String, token: String? = null) = request("GET", path, null, token)
    private fun post(path: String, body: JSONObject, token: String? = null) =
        request("POST", path, body, token)

    private fun request(
        method: String,
        path: String,
        body: JSONObject?,
        token: String?,
    ): ApiResult<JSONObject> {
        var conn: HttpURLConnection? = null
        return try {
            // conn stays null until the request body has been written
            conn = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15000
                readTimeout = 20000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "PengyouApp/2.0 (Android)")
                // A null or blank token adds no headers; a present token is sent twice, as
                // X-App-Token and as a Bearer Authorization value.
                if (!token.isNullOrBlank()) {
                    setRequestProperty("X-App-Token", token)
                    setRequestProperty("Authorization", "Bearer $token")
                }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    val bytes = body.toString().toByteArray(Charsets.UTF_8)
                    // Content-Length is the UTF-8 byte count, not the character count: {"id":5} is
                    // 8 bytes.
                    setFixedLengthStreamingMode(bytes.size)
                    outputStream.use { it.write(bytes) }
                }
            }
            // Reading responseCode runs the exchange. For a status outside 200..299 the body comes
            // from errorStream, which can be null and then leaves raw empty.
            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

            val json = try {
                // An empty reply becomes an empty object, which lacks ok. It therefore gets the
                // generic failure message rather than the parse-error message with the status.
                if (raw.isBlank()) JSONObject() else JSONObject(raw)
            } catch (e: Exception) {
                null
            }
            when {
                json == null -> ApiResult.Err("服务器返回异常（$status），请稍后重试。")
                // Success follows the ok flag, not the HTTP status. A 200 reply with ok false
                // becomes Err, and an error status whose body has ok true becomes Ok.
                json.optBoolean("ok", false) -> ApiResult.Ok(json)
                else -> {
                    val msg = json.optString("error").ifBlank { "操作失败，请稍后重试。" }
                    // code stays null when the server sends none or a blank one.
                    val code = json.optString("code").ifBlank { null }
                    ApiResult.Err(msg, code)
                }
            }
        } catch (e: UnknownHostException) {
            ApiResult.Err("网络连接失败，请检查网络后重试。")
        } catch (e: SocketTimeoutException) {
            ApiResult.Err("连接超时，请稍后重试。")
        } catch (e: IOException) {
            ApiResult.Err("网络异常，请稍后重试。")
        } catch (e: Exception) {
            ApiResult.Err("请求失败，请稍后重试。")
        } finally {
            // Runs on success and on every caught failure, releasing any connection that was
            // assigned.
            conn?.disconnect()
        }
    }

    /** Returns the array under [key], or an empty array when it is missing. */
    fun JSONObject.array(key: String): JSONArray = optJSONArray(key) ?: JSONArray()
}
