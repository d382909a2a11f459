package com.rallafen.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallafen.app.data.PetProfile
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunityViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("community", Context.MODE_PRIVATE)

    /**
     * The stored subject must be an exact Subject constant name, because valueOf throws on any
     * other string.
     */
    private val _state = MutableStateFlow(
        CommunityUiState(
            serverUrl = prefs.getString("server_url", DEFAULT_COMMUNITY_SERVER_URL) ?: DEFAULT_COMMUNITY_SERVER_URL,
            displayNameDraft = prefs.getString("display_name", "") ?: "",
            selectedSubject = Subject.valueOf(prefs.getString("selected_subject", Subject.MATH.name) ?: Subject.MATH.name)
        )
    )

    fun register(username: String, password: String, nickname: String, onResult: (error: String?) -> Unit) {
        // A call made while loggingIn is set returns at once and never invokes onResult. The flag
        // is cleared on both the success and failure paths.
        if (_state.value.loggingIn) return
        _state.update { it.copy(loggingIn = true) }
        viewModelScope.launch {
            // On failure, a fixed message is used when the exception has none. The same text goes
            // to statusMessage and onResult.
            try { val c = getClient(); val (token, profile) = c.register(username, password, nickname); prefs.edit().putString("auth_token", token).apply(); _state.update { it.copy(me = profile, loggingIn = false, statusMessage = null) }; onResult(null); refresh() } catch (e: Exception) { _state.update { it.copy(loggingIn = false, statusMessage = e.message ?: "注册失败") }; onResult(e.message ?: "注册失败") }
        }
    }

    fun login(username: String, password: String, onResult: (error: String?) -> Unit) {
        if (_state.value.loggingIn) return
        _state.update { it.copy(loggingIn = true) }
        viewModelScope.launch {
            try { val c = getClient(); val (token, profile) = c.login(username, password); prefs.edit().putString("auth_token", token).apply(); _state.update { it.copy(me = profile, loggingIn = false, statusMessage = null) }; onResult(null); loadPet(); refresh() } catch (e: Exception) { _state.update { it.copy(loggingIn = false, statusMessage = e.message ?: "登录失败") }; onResult(e.message ?: "登录失败") }
        }
    }

    fun logout() {
        // A new device id gives the signed-out user a fresh anonymous identity.
        prefs.edit().remove("auth_token").putString("device_id", UUID.randomUUID().toString()).apply()
        // Per-user fields are cleared before the reloads, so the previous account's data does not
        // remain while the anonymous identity loads.
        _state.update { it.copy(me = null, myPet = null, unreadMessages = emptyList(), inviteCode = "", socialPosts = emptyList()) }
        loadMe(); loadPet(); loadInvite(); refresh()
    }

    fun loginByPhone(phone: String, code: String, onResult: (error: String?) -> Unit) {
        if (_state.value.loggingIn) return
        _state.update { it.copy(loggingIn = true) }
        viewModelScope.launch {
            try { val c = getClient(); val (token, profile) = c.phoneLogin(phone, code); prefs.edit().putString("auth_token", token).apply(); _state.update { it.copy(me = profile, loggingIn = false, statusMessage = null) }; onResult(null); loadPet(); loadInvite(); refresh() } catch (e: Exception) { _state.update { it.copy(loggingIn = false, statusMessage = e.message ?: "登录失败") }; onResult(e.message ?: "登录失败") }
        }
    }

    fun savePetWithAvatar(pet: PetProfile, avatar: ByteArray?, onResult: (error: String?) -> Unit) {
        // Repeat calls are ignored while savingPet is set.
        if (_state.value.savingPet) return
        _state.update { it.copy(savingPet = true) }
        viewModelScope.launch {
            savePetWithAvatarInternal(avatar, this@CommunityViewModel, pet, onResult)
        }
    }

}
