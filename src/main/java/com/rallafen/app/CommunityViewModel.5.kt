package com.rallafen.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunityViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(CommunityUiState())

    fun sendCode(phone: String, onResult: (error: String?, devCode: String?) -> Unit) {
        viewModelScope.launch {
            try {
                val devCode = client.sendCode(phone)
                onResult(null, devCode)
            } catch (e: Exception) {
                // The callback gets either an error text or the code, never both; a null exception
                // message becomes a fixed fallback text.
                onResult(e.message ?: "发送失败", null)
            }
        }
    }

    fun bindPhone(phone: String, code: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val me = client.bindPhone(phone, code)
                _state.update { it.copy(me = me) }
                onResult(null)
            } catch (e: Exception) {
                onResult(e.message ?: "绑定失败")
            }
        }
    }

    fun redeemInvite(code: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                client.redeemInvite(code)
                // Invite data is reloaded before success is reported to the caller.
                loadInvite()
                onResult(null)
            } catch (e: Exception) {
                onResult(e.message ?: "添加失败")
            }
        }
    }

    fun loadMe() {
        viewModelScope.launch {
            // Any failure is silently dropped, so state keeps its previous me value.
            try {
                val me = client.getMe()
                _state.update { it.copy(me = me) }
            } catch (_: Exception) {}
        }
    }

    fun saveProfile(
        nickname: String,
        avatar: String?,
        avatarUrl: String? = null,
        username: String? = null,
        onResult: (String?) -> Unit = {}
    ) {
        // Checked and set before launching, on the caller's thread, so a second call while a save
        // is in flight returns without sending a duplicate request.
        if (_state.value.savingProfile) return
        _state.update { it.copy(savingProfile = true) }
        viewModelScope.launch {
            try {
                val me = client.updateProfile(nickname, avatar, avatarUrl, username)
                onResult(null)
                _state.update {
                    it.copy(
                        me = me,
                        savingProfile = false
                    )
                }
                refresh()
            } catch (e: Exception) {
                onResult(e.message ?: "保存失败")
                // Cleared on failure too; otherwise the guard above would block every later save.
                _state.update { it.copy(savingProfile = false) }
            }
        }
    }

    fun checkUpdate(localVersionCode: Int) {
        viewModelScope.launch {
            checkUpdateBody(localVersionCode, viewModelScope)
        }
    }

    fun dismissUpdate() {
        _state.update { it.copy(updateAvailable = null) }
    }
}
