package com.rallafen.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part 9 of 10 of the class. It covers avatar upload, loading conversations,
// opening and closing the followers list, and opening and closing my reports.
// Used here, declared in other parts:
//   val client: CommunityClient
//   fun refresh()
class CommunityViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(CommunityUiState())

    fun uploadAvatar(bytes: ByteArray, onResult: (String?) -> Unit) {
        _state.update { it.copy(isLoading = true) }
        viewModelScope.launch {
            try {
                val url = client.upload(bytes)
                val me = client.updateProfile(null, null, url)
                _state.update { it.copy(isLoading = false, currentUser = me) }
                refresh()
                onResult(null)
            } catch (e: Exception) {
                _state.update { it.copy(isLoading = false) }
                // A null result means success; on failure the callback gets the exception message,
                // or a fixed fallback text when it has none.
                onResult(e.message ?: "头像上传失败")
            }
        }
    }

    fun loadConversations() {
        viewModelScope.launch {
            try {
                val list = client.listConversations()
                _state.update { it.copy(conversations = list) }
            } catch (_: Exception) {}
        }
    }

    fun openFollowers(userId: Int) {
        // The list is emptied before the fetch, so users from an earlier userId never show while
        // this one loads. A failed fetch also ends with an empty list.
        _state.update { it.copy(isLoadingList = true, listUsers = emptyList()) }
        viewModelScope.launch {
            val users = runCatching { client.listFollowers(userId) }.getOrDefault(emptyList())
            _state.update { it.copy(isLoadingList = false, listUsers = users) }
        }
    }

    fun closeFollowers() {
        _state.update { it.copy(listUsers = emptyList()) }
    }

    fun openMyReports() {
        _state.update { it.copy(isLoadingReports = true) }
        viewModelScope.launch {
            // A failed fetch shows as an empty report list rather than an error.
            val users = runCatching { client.listMyReports() }.getOrDefault(emptyList())
            _state.update { it.copy(isLoadingReports = false, reportedUsers = users) }
        }
    }

    fun closeMyReports() {
        _state.update { it.copy(reportedUsers = emptyList()) }
    }

}
