/*
 * Holds one lab measurement and turns the server's item array into a list of them, one entry per
 * index.
 */
package com.rallafen.app.data

import org.json.JSONArray

/** 化验单上的一项指标；flag 为 "high" / "low"，正常为空。 */
data class LabItem(
    val name: String,
    val value: Double,
    val unit: String,
    val refLow: Double?,
    val refHigh: Double?,
    val flag: String,
)

/** 服务端的指标数组（name / value / unit / ref_low / ref_high / flag）。 */
internal fun parseLabItems(items: JSONArray): List<LabItem> = (0 until items.length()).map { i ->
    val it = items.getJSONObject(i)
    /**
     * isNull is true both for a missing key and for JSON null, so either case gives a null bound.
     * A missing value reads as 0.0 and a missing flag as "". An element that is not an object
     * makes getJSONObject throw.
     */
    LabItem(it.optString("name"), it.optDouble("value", 0.0), it.optString("unit"),
        if (it.isNull("ref_low")) null else it.optDouble("ref_low"),
        if (it.isNull("ref_high")) null else it.optDouble("ref_high"),
        it.optString("flag"))
}
