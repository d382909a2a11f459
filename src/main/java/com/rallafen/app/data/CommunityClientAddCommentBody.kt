/*
 * Posts a comment on the post given by postId, on the IO dispatcher, and returns the Comment
 * parsed from the reply's "comment" object.
 */
package com.rallafen.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun CommunityClient.addCommentBody(
    content: String,
    postId: Int,
    parentId: Int?,
    imageUrl: String?,
): Comment = withContext(Dispatchers.IO) {
    val payload = JSONObject().put("content", content)
    // A null parent or image URL leaves its key out of the JSON entirely rather than sending a
    // JSON null.
    if (parentId != null) payload.put("parent_id", parentId)
    if (imageUrl != null) payload.put("image_url", imageUrl)
    val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
    http.newCall(req("/api/community/posts/$postId/comments").post(body).build()).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // This failure message carries only the HTTP status code and never reads a server reason.
        if (!resp.isSuccessful) throw IllegalStateException("评论失败 HTTP ${resp.code}")
        // A successful reply that is not JSON, or that lacks "comment", throws JSONException.
        val json = JSONObject(text)
        parseComment(json.getJSONObject("comment"))
    }
}
