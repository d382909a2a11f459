package com.rallafen.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallafen.app.data.PetProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunityViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(CommunityUiState())

    fun savePet(pet: PetProfile) {
        // The flag is set synchronously before launching, so a repeated tap while a save is
        // pending returns here. Both outcomes below clear it.
        if (_state.value.savingPet) return
        _state.update { it.copy(savingPet = true) }
        viewModelScope.launch {
            try {
                val saved = getClient().savePet(pet)
                _state.update { it.copy(profile = saved, savingPet = false) }
            } catch (e: Exception) {
                _state.update { it.copy(savingPet = false, error = e.message ?: "保存失败") }
            }
        }
    }

    fun loadMoments() {
        viewModelScope.launch {
            try {
                val moments = getClient().listMoments()
                _state.update { it.copy(moments = moments) }
            } catch (e: Exception) {
                // 加载失败时保留当前列表
            }
        }
    }

    fun addMoment(content: String, imageUrl: String?, visibility: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                getClient().createMoment(content, imageUrl, visibility)
                // loadMoments starts its own coroutine, so onResult(null) fires before the
                // refreshed list arrives, and a failed refresh is not reported to the caller.
                loadMoments()
                onResult(null)
            } catch (e: Exception) {
                onResult(e.message ?: "发布失败")
            }
        }
    }

    fun deleteMoment(id: Int) {
        viewModelScope.launch {
            try {
                getClient().deleteMoment(id)
                loadMoments()
            } catch (e: Exception) {
                // 删除失败时静默忽略
            }
        }
    }

    fun addMomentWithImage(content: String, image: ByteArray?, visibility: String, onResult: (String?) -> Unit) {
        viewModelScope.launch { addMomentWithImageUpload(image, content, visibility, onResult) }
    }

    /** 进入他人公开主页：资料 + 作品 */
    fun openUser(userId: Int) {
        viewModelScope.launch {
            try {
                val profile = getClient().getPublicProfile(userId)
                // Both requests must succeed before anything is stored. If either throws, the
                // previous detail user and moments stay in place.
                val moments = getClient().listMoments(userId)
                _state.update { it.copy(detailUser = profile, detailUserMoments = moments) }
            } catch (e: Exception) {
                // If the exception has no message, error is set to null.
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    /** 【我的关注】 */
    fun loadFollowing() {
        viewModelScope.launch {
            try {
                val users = getClient().listFollowing()
                _state.update { it.copy(following = users) }
            } catch (e: Exception) {
                // 加载失败时保留当前列表
            }
        }
    }

}
