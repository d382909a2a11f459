/*
 * One numeric reading; its date is kept as a string rather than a parsed date type.
 */
package com.rallafen.app.data

data class TrendPoint(val date: String, val value: Double)
