package com.rallafen.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallafen.app.data.CommunityPost
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunityViewModel(application: Application) : AndroidViewModel(application) {

    private var pollJob: Job? = null

    fun openComments(post: CommunityPost) {
        _state.update { it.copy(commentPost = post, comments = emptyList(), loadingComments = true) }
        // Only one poll loop runs at a time.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // 首次加载
            try {
                val comments = client.listComments(post.id)
                _state.update {
                    // The user may have opened another post while this request ran; stale results
                    // for an older post are dropped.
                    if (it.commentPost?.id == post.id) it.copy(comments = comments, loadingComments = false)
                    else it
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling pollJob actually stops the coroutine instead of being
                // reported as an error.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message, loadingComments = false) }
                return@launch
            }
            // 每5秒轮询，持续60秒
            repeat(12) {
                delay(5_000)
                val current = _state.value.commentPost
                // Stops polling once comments are closed or another post is opened.
                if (current == null || current.id != post.id) return@launch
                // Poll failures are ignored; the previously loaded comments stay shown.
                try {
                    val comments = client.listComments(post.id)
                    _state.update {
                        if (it.commentPost?.id == post.id) it.copy(comments = comments)
                        else it
                    }
                } catch (_: Exception) {}
            }
        }
    }

    fun closeComments() {
        pollJob?.cancel()
        pollJob = null
        _state.update { it.copy(commentPost = null, comments = emptyList(), loadingComments = false) }
    }

    suspend fun uploadCommentImage(bytes: ByteArray): String? {
        // Any upload failure yields null rather than throwing.
        return runCatching { client.upload(bytes, "comment.jpg", "image/jpeg") }.getOrNull()
    }

    fun sendComment(text: String, parentId: Int? = null, imageUrl: String? = null) {
        val post = _state.value.commentPost ?: return
        // Ignores repeat sends while one is in flight.
        if (_state.value.sending) return
        _state.update { it.copy(sending = true) }
        viewModelScope.launch {
            try {
                val created = client.addComment(post.id, text, parentId, imageUrl)
                _state.update {
                    it.copy(
                        sending = false,
                        comments = it.comments + created,
                        posts = it.posts.map { p ->
                            if (p.id == post.id) p.copy(comments = p.comments + 1) else p
                        },
                    )
                }
            } catch (e: Exception) {
                _state.update { it.copy(sending = false, error = e.message ?: "评论失败") }
            }
        }
    }
}
