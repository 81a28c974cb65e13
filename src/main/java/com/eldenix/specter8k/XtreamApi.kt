/*
 * Checks Xtream-style credentials with one GET to player_api.php and turns the user_info object in
 * the reply into an AuthResult. Every failure returns ok = false with a short message code instead
 * of throwing.
 */
package com.eldenix.specter8k

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

object XtreamApi {

    private val client = OkHttpClient.Builder()
        .dns(SpecterNet.dns)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    fun authenticate(host: String, username: String, password: String): AuthResult {
        val base = host.trim().trimEnd(*charArrayOf())
        // A URL that cannot be parsed fails without any network call.
        val url = "$base/player_api.php".toHttpUrlOrNull()
            ?: return AuthResult(ok = false, message = "")

        val finalUrl = url.newBuilder()
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .build()

        val request = Request.Builder()
            .url(finalUrl)
            .header("User-Agent", "Specter8k/1.0")
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-success status becomes, for example, "http_403".
                    return AuthResult(ok = false, message = "http_${response.code}")
                }
                val body = response.body?.string() ?: ""
                // A body that is not JSON, including an empty one, makes JSONObject throw, and the
                // catch reports it as "network".
                val info = JSONObject(body).optJSONObject("user_info")
                    ?: return AuthResult(ok = false, message = "bad_response")

                // The auth field must be exactly 1. A missing field reads as 0 and is denied.
                if (info.optInt("auth", 0) != 1) {
                    return AuthResult(ok = false, message = "auth_denied")
                }

                AuthResult(
                    ok = true,
                    expiryUnix = info.optLong("exp_date", 0L),
                    status = info.optString("status", ""),
                    maxConnections = info.optString("max_connections", ""),
                    activeCons = info.optString("active_cons", ""),
                    createdAtUnix = info.optString("created_at", "").toLongOrNull() ?: 0L,
                    isTrial = info.optString("is_trial", "0") == "1"
                )
            }
        } catch (_: Exception) {
            // Any exception, from the connection or from JSON parsing, is reported as "network".
            AuthResult(ok = false, message = "network")
        }
    }
}
