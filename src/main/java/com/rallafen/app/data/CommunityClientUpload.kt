/*
 * Sends the bytes as one multipart form part named "file" on the IO dispatcher, then parses the
 * JSON reply for either an error reason or the returned address.
 */
package com.rallafen.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 上传文件字节到 /api/upload，返回服务端给出的地址；以 "/" 开头的相对地址会拼上 baseUrl。
 * 失败抛 IllegalStateException（message 为给用户看的原因）。
 */
internal suspend fun CommunityClient.upload(
    fileName: String,
    bytes: ByteArray,
    mime: String
): String = withContext(Dispatchers.IO) {
    val multipart = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart(
            "file", fileName,
            bytes.toRequestBody(mime.toMediaType())
        )
        .build()
    val req = req("/api/upload").post(multipart).build()
    http.newCall(req).execute().use { resp ->
        val body = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            // runCatching absorbs a non-JSON error body, and a blank reason falls back to the
            // HTTP-code message.
            val reason = runCatching { JSONObject(body).optString("reason") }.getOrNull()
            throw IllegalStateException(
                if (!reason.isNullOrBlank()) reason else "上传失败（HTTP ${resp.code}）"
            )
        }
        val url = JSONObject(body).optString("url")
        // If baseUrl is "x/" and url is "/a.png", the result is "x/a.png", because trimEnd
        // prevents a double slash.
        if (url.startsWith("/")) "${baseUrl.trimEnd('/')}$url" else url
    }
}
