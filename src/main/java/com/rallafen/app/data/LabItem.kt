package com.rallafen.app.data

/** 化验单上的一项指标；flag 为 "high" / "low"，正常为空。 */
data class LabItem(
    val name: String,
    val value: Double,
    val unit: String,
    val refLow: Double?,
    val refHigh: Double?,
    val flag: String,
)
