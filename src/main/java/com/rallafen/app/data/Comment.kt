/*
 * Immutable value holding one comment's author fields, text, time label and optional image.
 */
package com.rallafen.app.data

/**
 * Nullable fields default to null, so callers may leave them out.
 */
data class Comment(
    val id: Int,
    val nickname: String,
    val avatar: String,
    val avatarUrl: String? = null,
    val content: String,
    val timeAgo: String,
    val parentId: Int? = null,
    val imageUrl: String? = null
)
