/*
 * Describes an app version by code, name, size, notes and download URL.
 */
package com.rallafen.app.data

data class VersionInfo(
    val versionCode: Int,
    val versionName: String,
    val size: Long,
    val notes: String,
    val downloadUrl: String,
)
