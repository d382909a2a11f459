package com.rallafen.app.ui

/**
 * Full-screen overlay destinations, kept on an [OverlayStack].
 *
 * - [User]: another user's profile.
 * - [Settings]: the settings screen.
 * - [Messages]: the private-message inbox.
 * - [Dm]: a private conversation with one user.
 * - [Followers]/[Following]: follower / following lists.
 * - [MyReports]: the reports you've filed.
 */
sealed interface Overlay {
    /**
     * Data classes compare by value, so User entries with the same userId are one entry for
     * OverlayStack.push, while User and Dm entries never match.
     */
    data class User(val userId: Int) : Overlay
    data object Settings : Overlay
    data object Messages : Overlay
    data class Dm(val userId: Int) : Overlay
    data object MyReports : Overlay
    data class Followers(val userId: Int) : Overlay
    data object Following : Overlay
}
