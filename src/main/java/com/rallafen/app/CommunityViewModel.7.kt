package com.rallafen.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Publish, upload and clear actions that update the community screen state.
class CommunityViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(CommunityUiState())

    fun publish(content: String, petTag: String) {
        viewModelScope.launch {
            try {
                // URLs are read from state when the coroutine runs, so the attachments are
                // whatever uploads had finished by then.
                val post = getClient().publish(
                    content = content,
                    petTag = petTag,
                    imageUrl = _state.value.imageUrl,
                    videoUrl = _state.value.videoUrl,
                )
                // Media is cleared only after a successful publish; on failure both URLs stay in
                // state so a retry sends the same attachments.
                _state.update { it.copy(publishedPostId = post.id, imageUrl = null, videoUrl = null) }
                refresh()
            } catch (ex: Exception) {
                _state.update { it.copy(errorMessage = ex.message ?: "发布失败") }
            }
        }
    }

    fun uploadImage(bytes: ByteArray) {
        if (_state.value.uploadingImage) return
        // Set before launching, so a repeat call that arrives before the upload finishes is
        // rejected by the check above.
        _state.update { it.copy(uploadingImage = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                val uploadedUrl = getClient().upload(bytes)
                _state.update { it.copy(uploadingImage = false, imageUrl = uploadedUrl) }
            } catch (ex: Exception) {
                _state.update { it.copy(uploadingImage = false, errorMessage = ex.message ?: "图片上传失败") }
            }
        }
    }

    fun uploadVideo(bytes: ByteArray) {
        if (_state.value.uploadingVideo) return
        _state.update { it.copy(uploadingVideo = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                val uploadedUrl = getClient().upload(bytes, fileName = "video.mp4", mimeType = "video/mp4")
                // A post carries either an image or a video, so the image is dropped here.
                _state.update { it.copy(uploadingVideo = false, videoUrl = uploadedUrl, imageUrl = null) }
            } catch (ex: Exception) {
                _state.update { it.copy(uploadingVideo = false, errorMessage = ex.message ?: "视频上传失败") }
            }
        }
    }

    fun clearVideo() { _state.update { it.copy(videoUrl = null) } }
    fun clearImage() { _state.update { it.copy(imageUrl = null) } }

    /**
     * publishedPostId works as a one-shot signal; resetting it keeps the screen from handling the
     * same post twice.
     */
    fun consumePublished() { _state.update { it.copy(publishedPostId = null) } }
}
