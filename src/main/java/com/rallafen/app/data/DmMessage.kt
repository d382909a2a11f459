package com.rallafen.app.data

/** 私信一条。 */
data class DmMessage(
    val id: Int,
    val content: String,
    val fromMe: Boolean,
    val timeAgo: String,
)
