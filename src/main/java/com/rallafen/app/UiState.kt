/*
 * Immutable snapshot of chat messages, a sending flag and the server base URL.
 */
package com.rallafen.app

data class UiState(
    val messages: List<ChatMessage> = emptyList(),
    val sending: Boolean = false,
    val baseUrl: String = DEFAULT_BASE_URL,
)
