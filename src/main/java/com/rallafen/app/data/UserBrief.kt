/*
 * Compact user summary carrying avatar fields, post count, follow date, and flags for following
 * and self.
 */
package com.rallafen.app.data

data class UserBrief(
    val id: Int,
    val nickname: String,
    val avatar: String,
    val avatarUrl: String?,
    val posts: Int,
    val isFollowing: Boolean,
    val isMe: Boolean,
    val followedAt: String,
)
