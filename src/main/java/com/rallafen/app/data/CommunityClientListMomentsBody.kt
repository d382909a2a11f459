/*
 * Fetches moments with a GET request on the IO dispatcher and parses each element of the reply's
 * "items" array into a Moment.
 */
package com.rallafen.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun CommunityClient.listMomentsBody(userId: Int): List<Moment> = withContext(Dispatchers.IO) {
    // A userId of 0 or below lists moments unfiltered, while 7 gives "/api/moments?user_id=7".
    val path = if (userId > 0) "/api/moments?user_id=$userId" else "/api/moments"
    http.newCall(req(path).get().build()).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) throw IllegalStateException("读取成长记录失败")
        // If "items" is missing or is not an array, this returns an empty list, but a body that is
        // not JSON still throws.
        val arr = JSONObject(text).optJSONArray("items") ?: return@use emptyList()
        (0 until arr.length()).map { i -> parseMoment(arr.getJSONObject(i)) }
    }
}
