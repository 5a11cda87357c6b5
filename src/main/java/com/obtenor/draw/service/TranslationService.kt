package com.obtenor.draw.service

import com.obtenor.paint.gson.YoudaoTranslationResult
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Translates selected text through the Youdao web translation (automatic language pair). The
 * address comes from the setting "translation.url".
 */
object TranslationService {

    @JvmStatic
    var url: String = System.getProperty("translation.url", "https://fanyi.youdao.com/translate")

    private val client = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()

    /**
     * Blocking. Index 0 is the translation; when it failed index 0 is null and index 1 tells why.
     */
    @JvmStatic
    fun translate(text: String): List<String?> {
        return try {
            val httpUrl = url.toHttpUrlOrNull()?.newBuilder()
                ?.addQueryParameter("doctype", "json")
                ?.addQueryParameter("type", "AUTO")
                ?.addQueryParameter("i", text)
                ?.build() ?: return listOf(null, "bad url: $url")
            client.newCall(Request.Builder().url(httpUrl).get().build()).execute().use { response ->
                val body = response.body?.string()
                if (!response.isSuccessful || body == null) {
                    return listOf(null, "http ${response.code}")
                }
                val result = Utils.stringToGson(body, YoudaoTranslationResult::class.java) as? YoudaoTranslationResult
                val lines = result?.translateResult
                if (result == null || result.errorCode != 0 || lines.isNullOrEmpty()) {
                    return listOf(null, "error ${result?.errorCode}: $body")
                }
                listOf(lines.joinToString("\n") { line -> line.joinToString("") { it.tgt ?: "" } })
            }
        } catch (e: Exception) {
            XLog.error("translate", e)
            listOf(null, e.toString())
        }
    }
}
