/*
 * Immutable record of one reminder: its type, title, next date, repeat interval and days left.
 */
package com.rallafen.app.data

data class Reminder(
    val id: Int,
    val type: String,
    val title: String,
    val nextDate: String,
    val repeatDays: Int,
    val daysLeft: Int,
)
