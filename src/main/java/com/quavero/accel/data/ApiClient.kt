/*
 * Wraps the server's JSON API for the app. Each endpoint method names a path and builds its JSON
 * body, then hands off to the generic request helper. That helper takes the base URL from
 * SessionStore or the build default, adds a bearer token when asked, runs the call on the IO
 * dispatcher and decodes the reply into the typed response. Any failure becomes null, which each
 * caller replaces with a default response marked false. Captcha images skip this path and come
 * back as raw bytes.
 */
package com.quavero.accel.data

import android.content.Context
import com.quavero.accel.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Decodes the server's replies; keys that the response classes lack are skipped. */
internal val json = Json { ignoreUnknownKeys = true }

class ApiClient(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Shared by every call made by this instance, so these timeouts bound each request and the
     * captcha download.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * Content type for every non-GET body built in request.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * A base URL saved in SessionStore wins; the build-time value is used only when none is
     * stored.
     */
    suspend fun base(): String =
        SessionStore.apiBase(appContext) ?: BuildConfig.API_BASE
    suspend fun token(): String? = SessionStore.token(appContext)

    // === Slide ===
    suspend fun getSlideCid(): SlideResp {
        // Network or decode failures yield SlideResp(false, ""), so callers never handle null.
        return request<SlideResp>("/api/slide", "GET") ?: SlideResp(false, "")
    }

    suspend fun sendCode(
        email: String, purpose: String, cid: String,
        track: List<TrackPoint>, durationMs: Long
    ): SimpleResp {
        return request<SimpleResp>(
            "/api/send-code", "POST",
            buildJsonObject {
                put("email", email)
                put("purpose", purpose)
                put("slide_id", cid)
                // The track list is encoded as a nested JSON array element rather than a string.
                put("track", json.encodeToJsonElement(ListSerializer(TrackPoint.serializer()), track))
                put("duration_ms", durationMs)
            }
        ) ?: SimpleResp(false, "")
    }

    // === Auth ===
    suspend fun register(email: String, password: String, password2: String, code: String): LoginResp =
        request("/api/register", "POST", buildJsonObject {
            put("email", email); put("password", password); put("password2", password2); put("code", code)
        }) ?: LoginResp(false, "")

    /**
     * Both captcha arguments default to empty, and blank ones are left out, so a plain login sends
     * only the account and password.
     */
    suspend fun login(account: String, password: String, captchaSid: String = "", captchaCode: String = ""): LoginResp =
        request("/api/login", "POST", buildJsonObject {
            // The account value goes out under the "email" key whatever form it takes.
            put("email", account)
            put("password", password)
            if (captchaSid.isNotBlank()) put("", captchaSid)
            if (captchaCode.isNotBlank()) put("code", captchaCode)
        }) ?: LoginResp(false, "")

    /** 直接用 HTTP 获取验证码图片 */
    suspend fun fetchCaptcha(sid: String): Pair<String, ByteArray>? {
        val base = base().trimEnd(*charArrayOf())
        val url = "$base/api/captcha?sid=$sid"
        return withContext(Dispatchers.IO) {
            try {
                // A direct call with no auth header and no JSON decoding, because the body is
                // image bytes.
                val resp = http.newCall(Request.Builder().url(url).get().build()).execute()
                resp.use { r ->
                    val bytes = r.body?.bytes() ?: return@withContext null
                    val cookie = r.header("")
                    // When the header is absent, the caller's sid is returned unchanged beside the
                    // bytes.
                    Pair(cookie ?: sid, bytes)
                }
            } catch (_: Exception) { null }
        }
    }

    suspend fun forgot(email: String, password: String, password2: String, code: String): SimpleResp =
        request("/api/forgot", "POST", buildJsonObject {
            put("email", email); put("password", password); put("password2", password2); put("code", code)
        }) ?: SimpleResp(false, "")

    // === App ===
    suspend fun me(): MeResp = request("/api/me", "GET", auth = true) ?: MeResp(false)
    /**
     * With no stored token, request returns null before any network call, so this yields the
     * default NodesResp.
     */
    suspend fun nodes(): NodesResp = request("/api/nodes", "GET", auth = true) ?: NodesResp(false, false, "")
    suspend fun checkAndroidUpdate(): AndroidUpdateResp =
        request("/api/android-version", "GET") ?: AndroidUpdateResp(false)

    /**
     * Inline with a reified T so decodeFromString knows the target type at each call site.
     */
    private suspend inline fun <reified T> request(
        path: String, method: String, body: JsonObject? = null, auth: Boolean = false
    ): T? {
        val url = base().trimEnd(*charArrayOf()) + path
        // GET carries no body; other methods always send one, an empty object {} when body is
        // null.
        val rb = if (method == "GET") {
            Request.Builder().url(url).get()
        } else {
            Request.Builder().url(url).method(method, (body ?: JsonObject(emptyMap())).toString().toRequestBody(JSON))
        }
        if (auth) {
            val t = token()
            // A missing or empty token ends the call early with null.
            if (t.isNullOrEmpty()) return null
            rb.header("Authorization", "Bearer $t")
        }
        // The HTTP status is not checked: an error reply whose JSON fits T is returned like a
        // success, while I/O and decode exceptions return null.
        return try {
            withContext(Dispatchers.IO) {
                // use closes the response even when decoding throws.
                http.newCall(rb.build()).execute().use { resp ->
                    json.decodeFromString<T>(resp.body?.string() ?: "")
                }
            }
        } catch (_: Exception) { null }
    }
}
