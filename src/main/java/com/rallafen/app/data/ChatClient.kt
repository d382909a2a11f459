/*
 * Posts a question and turns the server-sent-events reply into a Flow of ChatEvent values, and
 * separately fetches a one-shot list of matched Ref entries. In stream, a daemon thread runs the
 * blocking OkHttp call and reads line by line. It parses each data: frame as JSON and pushes Refs
 * and Delta events into the callbackFlow channel. Errors become Failed, and the thread closes the
 * channel when it finishes. Cancelling the collector reaches awaitClose, which cancels the call
 * and unblocks the reader.
 */
package com.rallafen.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 流式问答客户端：POST /api/chat，服务端以 SSE 返回 data: {...} 帧。
 * 用 OkHttp + Flow 读 SSE。
 */
class ChatClient(private val baseUrl: String) {

    /**
     * A zero read timeout disables it, so a stream that pauses between frames stays open;
     * matchCodes shares this client and setting.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)   // 流式读，永不超时
        .build()

    fun stream(question: String): Flow<ChatEvent> = callbackFlow {
        val body = JSONObject().put("question", question).toString().toRequestBody(JSON)
        val req = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/api/chat")
            .post(body)
            .build()
        val call = http.newCall(req)

        // SSE 解析放在单独的线程里跑，避免阻塞协程调度器
        val reader = Thread {
            try {
                call.execute().use { resp ->
                    val s = resp.body ?: run { trySendBlocking(ChatEvent.Failed("HTTP ${resp.code}")); return@use }
                    if (!resp.isSuccessful) { trySendBlocking(ChatEvent.Failed("HTTP ${resp.code}")); return@use }
                    val src = s.source()
                    while (!src.exhausted()) {
                        val line = src.readUtf8Line() ?: break
                        // Lines without the data: prefix, such as blank separators, are skipped;
                        // for example data: {"text":"hi"} yields the payload {"text":"hi"}.
                        if (!line.startsWith("data:")) continue
                        val payload = line.substring(5).trim()
                        if (payload.isEmpty()) continue
                        // 单帧解析失败时忽略该帧
                        runCatching {
                            val j = JSONObject(payload)
                            // One frame may carry both refs and text; Refs is then emitted before
                            // Delta.
                            j.optJSONArray("refs")?.let { arr ->
                                val refs = List(arr.length()) { i ->
                                    val o = arr.getJSONObject(i)
                                    Ref(o.optString("code"), o.optString("title"), o.optString("equipment"))
                                }
                                trySendBlocking(ChatEvent.Refs(refs))
                            }
                            if (j.has("text")) trySendBlocking(ChatEvent.Delta(j.getString("text")))
                        }
                    }
                }
            } catch (e: Exception) {
                // Also reached when awaitClose cancels the call; the send then fails quietly
                // because the channel is already closing.
                trySendBlocking(ChatEvent.Failed(e.message ?: e.javaClass.simpleName))
            } finally {
                // Closing the channel completes the flow for the collector.
                close()
            }
        }.apply { isDaemon = true; start() }

        awaitClose { call.cancel() }
    }

    suspend fun matchCodes(text: String): List<Ref> = withContext(Dispatchers.IO) {
        val body = JSONObject().put("text", text).toString().toRequestBody(JSON)
        val req = Request.Builder().url(baseUrl.trimEnd('/') + "/api/chat/codes").post(body).build()
        // Network errors, bad JSON and a missing body all collapse to an empty list.
        runCatching {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext emptyList()
                val j = JSONObject(resp.body!!.string())
                val arr = j.optJSONArray("codes") ?: return@use emptyList()
                List(arr.length()) { i ->
                    val o = arr.getJSONObject(i)
                    Ref(o.optString("code"), o.optString("title"), o.optString("equipment"))
                }
            }
        }.getOrElse { emptyList() }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
