/*
 * Holds a pet's profile. ageText turns the ISO birthday into whole months up to today's date, and
 * subtitle joins the non-blank fields, including that age, with a middle dot.
 */
package com.rallafen.app.data

import java.time.LocalDate

/** 宠物档案。 */
data class PetProfile(
    val name: String,
    val species: String,
    val avatarUrl: String? = null,
    val breed: String,      // 品种
    val birthday: String,   // 生日 YYYY-MM-DD;年龄由此实时算
    val weight: Double?,    // 体重 kg,可空
    val gender: String,     // 性别
    val note: String,       // 备注
) {
    /** 由生日实时推算年龄;生日不合法/未填 → 空。 */
    fun ageText(): String {
        if (birthday.length < 10) return ""
        return try {
            val b = LocalDate.parse(birthday)
            val now = LocalDate.now()
            var months = (now.year - b.year) * 12 + (now.monthValue - b.monthValue)
            // A month only counts once its day of the month is reached. For example, born
            // 2023-05-20 and today 2024-05-10 gives 12 - 1 = 11 months, shown as "11个月".
            if (now.dayOfMonth < b.dayOfMonth) months -= 1
            // A birthday in the future yields a negative month count, so the age is left blank.
            if (months < 0) return ""
            val y = months / 12; val m = months % 12
            when { y <= 0 -> "${m}个月"; m == 0 -> "${y}岁"; else -> "${y}岁${m}个月" }
        } catch (e: Exception) {
            ""
        }
    }

    /** 物种 · 品种 · 年龄 · 体重(空项略去)。 */
    fun subtitle(): String =
        listOf(species, breed, ageText(), weight?.let { (if (it == it.toLong().toDouble()) "${it.toLong()}" else "$it") + "kg" })
            .filter { it.isNullOrBlank().not() }.joinToString(" · ")
}
