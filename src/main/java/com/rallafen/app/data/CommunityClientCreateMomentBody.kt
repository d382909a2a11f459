/*
 * Publishes a moment by posting its content, image URL and visibility as JSON on the IO
 * dispatcher, and returns the Moment parsed from the reply's "item" object.
 */
package com.rallafen.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun CommunityClient.createMomentBody(
    content: String,
    imageUrl: String,
    visibility: String,
): Moment = withContext(Dispatchers.IO) {
    // All three keys are always sent, because no parameter here is nullable.
    val payload = JSONObject()
        .put("content", content)
        .put("image_url", imageUrl)
        .put("visibility", visibility)
        .toString()
    val body = payload.toRequestBody("application/json; charset=utf-8".toMediaType())
    http.newCall(req("/api/moments").post(body).build()).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // A non-JSON error body reads as an empty object, so the fallback reason is thrown.
        val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
        if (!resp.isSuccessful) throw IllegalStateException(json.optString("reason", "发布失败"))
        // A successful reply without "item" throws JSONException.
        parseMoment(json.getJSONObject("item"))
    }
}
