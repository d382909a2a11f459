/*
 * Holds one moment's content, a nullable imageUrl, its visibility and timeAgo text.
 */
package com.rallafen.app.data

data class Moment(
    val id: Int,
    val content: String,
    val imageUrl: String?,
    val visibility: String,
    val timeAgo: String
)
