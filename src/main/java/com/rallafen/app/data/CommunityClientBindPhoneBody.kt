/*
 * Sends a phone number and a code as JSON to the phone-bind endpoint on the IO dispatcher, and
 * returns the UserProfile parsed from the reply's "profile" object.
 */
package com.rallafen.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun CommunityClient.bindPhoneBody(phone: String, code: String): UserProfile =
    withContext(Dispatchers.IO) {
        val payload = JSONObject().put("phone", phone).put("code", code).toString()
        val body = payload.toRequestBody("application/json; charset=utf-8".toMediaType())
        http.newCall(req("/api/auth/phone/bind").post(body).build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A non-JSON error body reads as an empty object, so the fallback reason is thrown.
            val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            // The server's "reason" text becomes the exception message when present.
            if (!resp.isSuccessful) throw IllegalStateException(json.optString("reason", "绑定失败"))
            // A successful reply that has no "profile" object throws JSONException.
            parseProfile(json.getJSONObject("profile"))
        }
    }
