/*
 * Calls the server's lab endpoints over OkHttp. analyze uploads a JPEG as a multipart form and
 * maps the JSON reply into a LabResult. interpret sends such a result back as JSON and returns the
 * text the server writes. Both go through one blocking post helper, run on Dispatchers.IO, which
 * throws on any unsuccessful status.
 */
package com.rallafen.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 化验单客户端：图片交给服务端识别出指标，再由服务端写出解读。
 */
class LabClient(private val baseUrl: String) {
    /**
     * Connecting may take 10 seconds and reading up to 120, which leaves room for slow server-side
     * recognition and interpretation.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    private fun post(path: String, body: RequestBody): JSONObject {
        val req = Request.Builder().url(baseUrl.trimEnd('/') + path).post(body).build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // For an unsuccessful status, the message is the body's non-blank "reason" field when
            // the body parses as JSON, otherwise the status code as text, such as "502"; error()
            // throws IllegalStateException out of the suspend call.
            if (!resp.isSuccessful) {
                val reason = runCatching { JSONObject(text).optString("reason") }.getOrNull()?.ifBlank { null }
                error(reason ?: "${resp.code}")
            }
            // A successful reply whose body is not a JSON object makes this constructor throw
            // JSONException.
            return JSONObject(text)
        }
    }

    /** 上传化验单图片，返回识别出的指标。 */
    suspend fun analyze(image: ByteArray): LabResult = withContext(Dispatchers.IO) {
        // The bytes are sent as form part "file" named lab.jpg with type image/jpeg.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", "lab.jpg", image.toRequestBody("image/jpeg".toMediaType()))
            .build()
        val o = post("/api/lab/analyze", body)
        // Missing arrays become empty ones, so the lists come out empty; missing strings read as
        // "", and confidence and skew default to 0.0.
        val items = o.optJSONArray("items") ?: JSONArray()
        val abnormal = o.optJSONArray("abnormal") ?: JSONArray()
        LabResult(
            petName = o.optString("pet_name"),
            petBreed = o.optString("pet_breed"),
            date = o.optString("date"),
            items = parseLabItems(items),
            abnormal = (0 until abnormal.length()).map { abnormal.optString(it) },
            confidence = o.optDouble("confidence", 0.0),
            skew = o.optDouble("skew", 0.0),
            rawText = o.optString("raw_text"),
        )
    }

    /** 按识别结果生成解读文本。 */
    suspend fun interpret(result: LabResult): String = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("pet_name", result.petName)
            put("pet_breed", result.petBreed)
            put("items", JSONArray().apply {
                result.items.forEach { item ->
                    put(JSONObject().apply {
                        put("name", item.name); put("value", item.value); put("unit", item.unit)
                        // A missing reference bound is sent as JSON null, because putting a Kotlin
                        // null would remove the key from the object.
                        put("ref_low", item.refLow ?: JSONObject.NULL); put("ref_high", item.refHigh ?: JSONObject.NULL)
                        put("flag", item.flag)
                    })
                }
            })
            put("abnormal", JSONArray(result.abnormal))
        }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        // A reply without "text" gives an empty string.
        post("/api/lab/interpret", body).optString("text")
    }
}
