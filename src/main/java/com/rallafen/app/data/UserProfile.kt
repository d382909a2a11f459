/*
 * Profile data whose username, phone and avatar URL default to null when not supplied.
 */
package com.rallafen.app.data

data class UserProfile(
    val nickname: String,
    val avatar: String,
    val postCount: Int,
    val username: String? = null,
    val phone: String? = null,
    val avatarUrl: String? = null,
)
