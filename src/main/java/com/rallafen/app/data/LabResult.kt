/*
 * Holds one lab result: pet name and breed, date, items, abnormal entries and raw text.
 */
package com.rallafen.app.data

/**
 * Every property has a default, so LabResult() gives empty strings and lists with zero confidence
 * and skew.
 */
data class LabResult(
    val petName: String = "",
    val petBreed: String = "",
    val date: String = "",
    val items: List<LabItem> = emptyList(),
    val abnormal: List<String> = emptyList(),
    val confidence: Double = 0.0,
    val skew: Double = 0.0,
    val rawText: String = ""
)
