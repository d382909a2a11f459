package com.rallafen.app.data

/** 关注 / 粉丝列表项。 */
data class FollowUser(
    val id: Int,
    val nickname: String,
    val avatar: String,
    val avatarUrl: String?,
)
