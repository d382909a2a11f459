/*
 * Events emitted by a chat stream: references, text fragments, or failures.
 */
package com.rallafen.app.data

sealed interface ChatEvent {
    data class Refs(val refs: List<Ref>) : ChatEvent
    data class Delta(val text: String) : ChatEvent
    data class Failed(val message: String) : ChatEvent
}
