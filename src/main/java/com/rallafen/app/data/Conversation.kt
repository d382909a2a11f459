package com.rallafen.app.data

/** 会话列表项：最近一条、对端、未读数。userId 为对端用户。 */
data class Conversation(
    val userId: Int,
    val nickname: String,
    val avatar: String,
    val avatarUrl: String?,
    val last: String,
    val timeAgo: String,
    val unread: Int,
    val fromMe: Boolean,
)
