/*
 * Holds one lab report's date, items, abnormal entries and interpretation text as an immutable
 * value.
 */
package com.rallafen.app.data

data class LabReportDetail(
    val id: Int,
    val reportDate: String,
    val items: List<LabItem>,
    val abnormal: List<String>,
    val interpretation: String
)
