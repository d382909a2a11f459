/*
 * Holds a report's id and date with counts of items and abnormal items.
 */
package com.rallafen.app.data

data class LabReportSummary(
    val id: Int,
    val reportDate: String,
    val abnormalCount: Int,
    val itemCount: Int
)
