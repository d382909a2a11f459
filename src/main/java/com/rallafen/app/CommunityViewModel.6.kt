package com.rallafen.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunityViewModel(application: Application) : AndroidViewModel(application) {

    // ── 状态 ──────────────────────────────────────────────────────────────────

    private val _state = MutableStateFlow(CommunityUiState())

    // ── 操作 ──────────────────────────────────────────────────────────────────

    /** Reload the post list (keeps current posts visible while loading). */
    fun refresh() {
        viewModelScope.launch {
            // The spinner shows only when there is nothing to show yet.
            _state.update { it.copy(loading = it.posts.isEmpty(), error = null) }
            try {
                val (posts, _) = client.list()
                _state.update { it.copy(loading = false, posts = posts) }
            } catch (e: Exception) {
                // Keep existing posts visible — just show an error banner
                _state.update { it.copy(loading = false, error = e.message ?: "加载失败") }
            }
        }
    }

    /**
     * Report a post. [onDone] is called with null on success, error msg on failure.
     */
    fun reportPost(postId: Int, reason: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                client.reportPost(postId, reason)
                // viewModelScope runs on the main thread, so onDone can touch the UI.
                onDone(null)
            } catch (e: Exception) {
                onDone(e.message ?: "举报失败")
            }
        }
    }

    /** Delete a post, then reload the list. */
    fun deletePost(postId: Int) {
        viewModelScope.launch {
            try {
                client.deletePost(postId)
                _state.update { it.copy(deleteTarget = null) }
                // refresh() launches its own coroutine, so this call returns before the reload
                // finishes. On failure, deleteTarget is kept.
                refresh()
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    /**
     * The optimistic step flips liked from its old value: liked=false with likes=4 becomes true
     * with 5.
     */
    fun toggleLike(id: Int) {
        // Snapshot before optimistic update so rollback works even after the async call
        val snapshot = _state.value.posts
        // An id that is not in the current list returns here, so no request is sent and the state
        // is not changed.
        snapshot.firstOrNull { it.id == id } ?: return

        // Optimistic update first
        _state.update { s ->
            s.copy(posts = s.posts.map { p ->
                if (p.id == id) p.copy(
                    liked = !p.liked,
                    likes = p.likes + if (p.liked) -1 else 1,
                ) else p
            })
        }

        viewModelScope.launch {
            try {
                // The server's liked and likes replace the optimistic values, even when they
                // differ.
                val (liked, likes) = client.toggleLike(id)
                // Sync to server response but only update the specific post
                _state.update { s ->
                    s.copy(posts = s.posts.map { p ->
                        if (p.id == id) p.copy(liked = liked, likes = likes) else p
                    })
                }
            } catch (e: Exception) {
                // Roll the whole list back to the snapshot
                _state.update { s ->
                    s.copy(
                        posts = snapshot,
                        error = "点赞失败，请检查网络",
                    )
                }
            }
        }
    }
}
