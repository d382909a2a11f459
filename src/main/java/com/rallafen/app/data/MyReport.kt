/*
 * Pairs a report's reason and handling state with the reported post's content, author and media
 * flags.
 */
package com.rallafen.app.data

data class MyReport(
    val id: Int,
    val postId: Int,
    val reason: String,
    val timeAgo: String,
    val postContent: String,
    val postAuthor: String,
    val handled: Boolean,
    val result: String,
    val hasVideo: Boolean,
    val hasImage: Boolean
)
