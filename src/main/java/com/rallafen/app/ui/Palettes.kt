/*
 * Defines a fixed set of six color palettes and looks one up by id, giving back the first palette
 * when no id matches. A palette found this way can be handed to Pet.apply, which copies its colors
 * into the active color roles.
 */
package com.rallafen.app.ui

import androidx.compose.ui.graphics.Color

/**
 * byId scans the list in order, so a stored id of 7 or -1 falls back to the id-0 palette instead
 * of failing.
 */
object Palettes {
    /**
     * Ids run 0 to 5 in list order. A new palette needs an id no other entry uses, because byId
     * returns the first match. The list must never be empty, or byId's all[0] fallback throws.
     */
    val all = listOf(
        Palette(0, "珊瑚粉",
            cream = Color(0xFFFFF7F0), peach = Color(0xFFFFEFE6),
            primary = Color(0xFFFF7A9A), primarySoft = Color(0xFFFFE3EA),
            mint = Color(0xFF6FD3C0), mintSoft = Color(0xFFE0F7F3),
            sunny = Color(0xFFFFC94D), sunnySoft = Color(0xFFFFF3D6)),
        Palette(1, "薄荷绿",
            cream = Color(0xFFF3FBF8), peach = Color(0xFFE4F5EF),
            primary = Color(0xFF35B79B), primarySoft = Color(0xFFD8F2EA),
            mint = Color(0xFF7BC96F), mintSoft = Color(0xFFE6F6E1),
            sunny = Color(0xFFFFC94D), sunnySoft = Color(0xFFFFF3D6)),
        Palette(2, "天空蓝",
            cream = Color(0xFFF3F8FF), peach = Color(0xFFE6F0FC),
            primary = Color(0xFF4A90E2), primarySoft = Color(0xFFDCEBFC),
            mint = Color(0xFF6FD3C0), mintSoft = Color(0xFFE0F7F3),
            sunny = Color(0xFFFFC94D), sunnySoft = Color(0xFFFFF3D6)),
        Palette(3, "薰衣草",
            cream = Color(0xFFF8F5FF), peach = Color(0xFFEDE6FA),
            primary = Color(0xFF9B7BEA), primarySoft = Color(0xFFE9E0FB),
            mint = Color(0xFF6FD3C0), mintSoft = Color(0xFFE0F7F3),
            sunny = Color(0xFFFFB86B), sunnySoft = Color(0xFFFFEEDC)),
        Palette(4, "焦糖橘",
            cream = Color(0xFFFFF8F0), peach = Color(0xFFFFEDDA),
            primary = Color(0xFFE8833A), primarySoft = Color(0xFFFCE3CE),
            mint = Color(0xFF6FD3C0), mintSoft = Color(0xFFE0F7F3),
            sunny = Color(0xFFFFC94D), sunnySoft = Color(0xFFFFF3D6)),
        Palette(5, "抹茶奶",
            cream = Color(0xFFF8FAF3), peach = Color(0xFFEDF3E2),
            primary = Color(0xFF7BA05B), primarySoft = Color(0xFFE2EDD5),
            mint = Color(0xFFB08BC9), mintSoft = Color(0xFFF0E7F7),
            sunny = Color(0xFFE8B84B), sunnySoft = Color(0xFFFBF1D9)),
    )

    /** Palette with the given id, or the first palette when none matches. */
    fun byId(id: Int): Palette = all.firstOrNull { it.id == id } ?: all[0]
}
