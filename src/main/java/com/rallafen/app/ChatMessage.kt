package com.rallafen.app

import com.rallafen.app.data.Ref

/** One message in the conversation — either the user's or RallaFen's. */
data class ChatMessage(
    val id: Long,
    val fromUser: Boolean,
    val text: String,
    val refs: List<Ref> = emptyList(),
    val streaming: Boolean = false,
)
