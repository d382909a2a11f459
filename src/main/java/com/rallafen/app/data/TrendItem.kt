/*
 * Groups one measurement's dated points with its unit and a reference range, either bound of which
 * may be null.
 */
package com.rallafen.app.data

data class TrendItem(
    val name: String,
    val unit: String,
    val refLow: Double?,
    val refHigh: Double?,
    val points: List<TrendPoint>,
)
