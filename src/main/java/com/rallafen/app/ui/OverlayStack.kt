package com.rallafen.app.ui

import androidx.compose.runtime.mutableStateListOf

/**
 * Navigation stack for the overlay (non-tab) screens.
 */
class OverlayStack {
    /**
     * Compose snapshot list, so readers of current, isEmpty and depth recompose on every change.
     */
    private val stack = mutableStateListOf<Overlay>()

    /** Top of stack = the screen on top right now; null when the stack is empty. */
    val current: Overlay? get() = stack.lastOrNull()
    val isEmpty: Boolean get() = stack.isEmpty()
    val depth: Int get() = stack.size

    /**
     * Open a destination on top. De-duplicates: re-opening the current top is a
     * no-op; re-opening a deeper entry moves it to the top.
     */
    fun push(overlay: Overlay) {
        if (stack.lastOrNull() == overlay) return
        // Since push never leaves a copy behind, the stack holds each destination at most once,
        // and this remove deletes that single deeper copy before it goes on top.
        stack.remove(overlay)
        stack.add(overlay)
    }

    /** Back out one step; false when the stack was already empty. */
    fun pop(): Boolean {
        if (stack.isEmpty()) return false
        stack.removeAt(stack.lastIndex)
        return true
    }

    /** Drop the whole stack. */
    fun clear() {
        if (stack.isNotEmpty()) stack.clear()
    }
}
