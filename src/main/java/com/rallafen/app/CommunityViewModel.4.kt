package com.rallafen.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunityViewModel(app: Application) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(CommunityUiState())
    fun toggleFollow(userId: Int) {
        viewModelScope.launch {
            try {
                val c = getClient()
                // The profile is fetched only after the toggle, so its follower counts reflect the
                // new follow state.
                val result = c.toggleFollow(userId)
                // 同步更新公开资料卡上的计数
                val p = c.getPublicProfile(userId)
                _state.update {
                    it.copy(
                        openPublicProfile = p,
                    )
                }
                loadFollowing()
            } catch (_: Exception) {}
        }
    }

    fun closeUser() { _state.update { it.copy(openPublicProfile = null, openUserPosts = emptyList()) } }

    // ===== 提醒/日程 =====
    fun loadReminders() {
        viewModelScope.launch {
            try {
                val c = getClient()
                val list = c.listReminders()
                // On failure nothing is updated and the previous list stays shown.
                _state.update { it.copy(reminders = list) }
            } catch (_: Exception) {}
        }
    }

    /**
     * onResult receives null on success, otherwise the exception message or a fallback text.
     */
    fun addReminder(type: String, title: String, date: String, repeatDays: Int, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val c = getClient()
                c.addReminder(type, title, date, repeatDays)
                loadReminders()
                // loadReminders starts its own coroutine, so this success callback can run before
                // the refreshed list reaches the state.
                onResult(null)
            } catch (e: Exception) { onResult(e.message ?: "添加失败") }
        }
    }

    fun deleteReminder(id: Int) {
        viewModelScope.launch {
            try {
                val c = getClient()
                c.deleteReminder(id)
                loadReminders()
            } catch (_: Exception) {}
        }
    }

    fun completeReminder(id: Int) {
        viewModelScope.launch {
            try {
                val c = getClient()
                c.completeReminder(id)
                loadReminders()
            } catch (_: Exception) {}
        }
    }

    // ===== 邀请好友 =====
    fun loadInvite() {
        viewModelScope.launch {
            try {
                val c = getClient()
                val (code, _) = c.getInvite()
                val friends = c.listFriends()
                // Both requests must succeed; if either throws, the previous invite code and
                // friend list stay in place.
                _state.update { it.copy(inviteCode = code, inviteFriends = friends) }
            } catch (_: Exception) {}
        }
    }
}
