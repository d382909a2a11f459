/*
 * Checks ChatViewModel and ChatClient: sending a question, the text after a failed connection,
 * fault-code matching, and a long stream read by a slow collector. The first three tests use the
 * backend that BackendTest set. The last one serves a fixed response from a JDK HttpServer, so the
 * exact content of the stream is known.
 */
package com.rallafen.app

import com.rallafen.app.data.ChatClient
import com.rallafen.app.data.ChatEvent
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatTest : BackendTest() {
    @Test
    fun aQuestionStreamsAReplyWithReferencesAndAnEmptyOneSendsNothing() {
        val chat = ChatViewModel(app)
        // A question of only whitespace adds no message at all.
        chat.send("   ")
        assertTrue(chat.state.value.messages.isEmpty())
        chat.send("喂食器显示 E01 怎么办")
        // sending turns false once the stream has ended.
        await { !chat.state.value.sending }
        // Destructuring needs two messages: the user's question, then the reply.
        val (question, reply) = chat.state.value.messages
        assertTrue(question.fromUser)
        assertFalse(reply.streaming)
        // The reply's references come from the fault code named in the question.
        assertEquals(listOf("E01"), reply.refs.map { it.code })
        assertTrue(reply.text, reply.text.startsWith("关于「喂食器显示 E01 怎么办」：") && reply.text.contains("出粮口堵塞"))
        chat.clear()
        assertTrue(chat.state.value.messages.isEmpty())
    }

    @Test
    fun aFailedStreamSaysSoInTheBubble() {
        val chat = ChatViewModel(app)
        chat.setBaseUrl("http://127.0.0.2:1")
        chat.send("你好")
        await { !chat.state.value.sending }
        // The failure text lands in the reply bubble at index 1.
        assertTrue(chat.state.value.messages[1].text.startsWith("连接失败："))
    }

    @Test
    fun matchCodesFindsTheNamedFaultCodes() {
        val refs = io { ChatClient(Backend.url).matchCodes("猫砂盆 L02，饮水机 w01，还有 X99") }
        // Matching ignores case ("w01" becomes "W01"), drops the unknown X99 and keeps the order
        // of appearance.
        assertEquals(listOf("L02" to "自动猫砂盆", "W01" to "智能饮水机"), refs.map { it.code to it.equipment })
    }

    @Test
    fun aLongFastStreamReachesASlowReaderWhole() {
        // 200 server-sent-event frames, each a data line followed by a blank line.
        val frames = (1..200).joinToString("") { "data: {\"text\":\"$it,\"}\n\n" }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/chat") { ex ->
            ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write(frames.toByteArray()) }
        }
        server.start()
        try {
            // A 2 ms delay on each event makes the collector slower than the sender, at least 400
            // ms in all.
            val events = io { ChatClient("http://127.0.0.1:${server.address.port}").stream("q").onEach { delay(2) }.toList() }
            // The deltas joined in order must read "1,2,…,200,", so no frame was dropped or split
            // apart.
            assertEquals((1..200).joinToString("") { "$it," }, events.filterIsInstance<ChatEvent.Delta>().joinToString("") { it.text })
        } finally {
            server.stop(0)
        }
    }
}
