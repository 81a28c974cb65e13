package com.eldenix.specter8k

import android.content.Context

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/** Забирает с панели зашифрованный актуальный конфиг и отправляет статистику запусков.
 *  Ошибка → null. */
object PanelSync {

    private val http: OkHttpClient = OkHttpClient.Builder()
        .dns(SpecterNet.dns)
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /** Удалённый конфиг или null (нет сети / мусор). Запускать вне main-потока. */
    fun fetch(): PanelConfig? = try {
        val req = Request.Builder().url("")
            .header("User-Agent", "Specter8k/1.0").build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@use null
            val payload = JSONObject(resp.body?.string().orEmpty()).optString("payload", "")
            if (payload.isEmpty()) null else ConfigCrypto.decrypt(payload)
        }
    } catch (e: Exception) {
        null
    }

    /** Статистика, best effort: ошибки игнорируются. */
    fun pingStats(ctx: Context) {
        val vc = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
        } catch (e: Exception) {
            0
        }
        try {
            // тип устройства: TV или phone
            val type = if (Ui.isTv(ctx)) "" else "phone"
            val req = Request.Builder().url("" + vc + "" + type)
                .header("User-Agent", "Specter8k/1.0").build()
            http.newCall(req).execute().use { it.body?.string() }
        } catch (e: Exception) {
            // best effort
        }
    }
}
