/*
 * Keeps the chat's UI state in a StateFlow and fills it from a streamed backend reply. The backend
 * URL is read from shared preferences when the view model is built, and setBaseUrl changes it for
 * later sends. send appends a user bubble and an empty streaming reply bubble, then folds each
 * ChatEvent into that reply by id through updateBot. Only one send runs at a time, gated by the
 * sending flag.
 */
package com.rallafen.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallafen.app.data.ChatClient
import com.rallafen.app.data.ChatEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

const val DEFAULT_BASE_URL = "http://203.0.113.10"

// Local/LAN hosts that older saved URLs may still point at.
private val LEGACY_HOSTS = listOf("127.0.0.1", "10.0.2.2", "192.168.1.10", "localhost")

/**
 * Owns the chat state and drives the streaming request.
 */
class ChatViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = app.getSharedPreferences("rallafen", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow(UiState(baseUrl = resolveBaseUrl()))
    val state: StateFlow<UiState> = _state.asStateFlow()

    private var nextId = 0L

    /**
     * Returns the backend URL saved on this phone, else the built-in default.
     * Saved URLs pointing at a local/LAN host are migrated to the default.
     */
    private fun resolveBaseUrl(): String {
        val saved = prefs.getString(KEY_BASE_URL, null) ?: return DEFAULT_BASE_URL
        if (LEGACY_HOSTS.any { saved.contains(it, ignoreCase = true) }) {
            prefs.edit().putString(KEY_BASE_URL, DEFAULT_BASE_URL).apply()
            return DEFAULT_BASE_URL
        }
        return saved
    }

    fun setBaseUrl(url: String) {
        val clean = url.trim().trimEnd('/')
        if (clean.isEmpty()) return
        prefs.edit().putString(KEY_BASE_URL, clean).apply()
        _state.update { it.copy(baseUrl = clean) }
    }

    /** Drops the visible conversation. */
    fun clear() {
        _state.update { it.copy(messages = emptyList()) }
    }

    /** Sends a question and streams RallaFen's reply into a placeholder bubble. */
    fun send(text: String) {
        val question = text.trim()
        val current = _state.value
        if (question.isEmpty() || current.sending) return

        val userMsg = ChatMessage(id = nextId++, fromUser = true, text = question)
        // Ids are taken in pairs: with nextId at 4, the user gets 4, the reply gets 5, and nextId
        // ends at 6.
        val botId = nextId++
        val botPlaceholder = ChatMessage(id = botId, fromUser = false, text = "", streaming = true)

        _state.update {
            it.copy(messages = it.messages + userMsg + botPlaceholder, sending = true)
        }

        viewModelScope.launch {
            try {
                // The URL captured before this send is used, so a setBaseUrl call during streaming
                // only affects later sends.
                ChatClient(current.baseUrl).stream(question).collect { event ->
                    when (event) {
                        is ChatEvent.Refs -> updateBot(botId) { it.copy(refs = event.refs) }
                        is ChatEvent.Delta -> updateBot(botId) { it.copy(text = it.text + event.text) }
                        is ChatEvent.Failed -> updateBot(botId) {
                            it.copy(
                                text = it.text + (if (it.text.isEmpty()) "" else "\n") +
                                    "连接失败：${event.message}",
                                streaming = false,
                            )
                        }
                    }
                }
            } finally {
                // Runs even if the stream throws or is cancelled. If clear() already removed the
                // bubble, updateBot matches nothing.
                updateBot(botId) { it.copy(streaming = false) }
                _state.update { it.copy(sending = false) }
            }
        }
    }

    private fun updateBot(id: Long, transform: (ChatMessage) -> ChatMessage) {
        _state.update { s ->
            s.copy(messages = s.messages.map { if (it.id == id) transform(it) else it })
        }
    }

    private companion object {
        const val KEY_BASE_URL = "base_url"
    }
}
