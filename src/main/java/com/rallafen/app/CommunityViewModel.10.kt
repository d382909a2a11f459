package com.rallafen.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallafen.app.data.Peer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunityViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(CommunityUiState())

    private var dmPoll: Job? = null

    fun openDm(userId: Int) {
        _state.update {
            it.copy(
                dmPeer = Peer(userId, "", "🐱", null), dmMsgs = emptyList(),
                notice = null
            )
        }
        viewModelScope.launch {
            try {
                val (peer, msgs) = getClient().listMessages(userId)
                _state.update { it.copy(dmPeer = peer, dmMsgs = msgs) }
                pollDm(userId)
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    fun closeDm() {
        dmPoll?.cancel()
        _state.update { it.copy(dmPeer = null, dmMsgs = emptyList()) }
        loadConversations()
    }

    // Refreshes the open conversation every 4 s, 24 times, while it stays open
    private fun pollDm(userId: Int) {
        // Cancels any earlier poll so only one loop refreshes the conversation.
        dmPoll?.cancel()
        dmPoll = viewModelScope.launch {
            // 24 polls 4000 ms apart stop about 96 s after opening; later messages appear only
            // after a send or a reopen.
            repeat(24) {
                delay(4000)
                // Stops the loop once the conversation is closed or another peer is opened.
                if (_state.value.dmPeer?.userId != userId) return@launch
                // A failed refresh is dropped; the next tick tries again.
                runCatching { getClient().listMessages(userId) }
                    .onSuccess { (peer, msgs) ->
                        _state.update { it.copy(dmPeer = peer, dmMsgs = msgs) }
                    }
            }
        }
    }

    fun sendDm(text: String) {
        val peer = _state.value.dmPeer ?: return
        // Blocks a second send while one is in flight; both paths below reset the flag.
        if (_state.value.dmSending) return
        _state.update { it.copy(dmSending = true) }
        viewModelScope.launch {
            try {
                getClient().sendMessage(peer.userId, text)
                val (p, msgs) = getClient().listMessages(peer.userId)
                _state.update { it.copy(dmPeer = p, dmMsgs = msgs, dmSending = false) }
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message, dmSending = false) }
            }
        }
    }

    /** 用验证码重置密码 · onResult(null)=成功 / (msg)=失败 */
    fun resetPassword(phone: String, code: String, password: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try { getClient().resetPassword(phone, code, password); onResult(null) }
            catch (e: Exception) { onResult(e.message ?: "重置失败") }
        }
    }
}
