/*
 * Creates a reminder by posting its type, title, next date and repeat interval as JSON on the IO
 * dispatcher, then parses the reply's "item" object into a Reminder.
 */
package com.rallafen.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun CommunityClient.addReminderBody(
    type: String,
    title: String,
    date: String,
    repeatDays: Int,
): Reminder = withContext(Dispatchers.IO) {
    // The date argument is sent under the key next_date, and repeatDays is sent as a JSON number.
    val payload = JSONObject()
        .put("type", type)
        .put("title", title)
        .put("next_date", date)
        .put("repeat_days", repeatDays)
        .toString()
    val body = payload.toRequestBody("application/json; charset=utf-8".toMediaType())
    http.newCall(req("/api/reminders").post(body).build()).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // A non-JSON error body reads as an empty object, so the fallback reason is thrown.
        val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
        if (!resp.isSuccessful) throw IllegalStateException(json.optString("reason", "添加失败"))
        // On a successful status, a missing "item" or a non-JSON body (read as an empty object)
        // makes getJSONObject throw JSONException.
        parseReminder(json.getJSONObject("item"))
    }
}
