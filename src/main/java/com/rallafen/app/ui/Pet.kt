package com.rallafen.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Runtime-swappable color roles. [apply] copies a palette's colors into the
 * mutable roles.
 */
object Pet {
    // Mutable, current effective values
    var cream: Color = Color(0xFFFFF7F0)
    /**
     * apply never sets card, so it stays white under every palette.
     */
    var card: Color = Color(0xFFFFFFFF)
    var peach: Color = Color(0xFFFFEFE6)
    var primary: Color = Color(0xFFFF7A9A)
    var primarySoft: Color = Color(0xFFFFE3EA)
    var mint: Color = Color(0xFF6FD3C0)
    var mintSoft: Color = Color(0xFFE0F7F3)
    var sunny: Color = Color(0xFFFFC94D)
    var sunnySoft: Color = Color(0xFFFFF3D6)

    /** Fixed roles — independent of palettes. */
    val text = Color(0xFF4A3B36)
    val textSoft = Color(0xFF9A8A83)
    val high = Color(0xFFFF5A5F)
    val low = Color(0xFFF5A623)
    val divider = Color(0xFFF3E9E1)

    /** Apply a palette's colors to the mutable roles. */
    fun apply(palette: Palette) {
        // The starting values equal palette 0's colors. These are plain vars, not Compose state,
        // so assigning them does not by itself trigger recomposition.
        cream = palette.cream
        peach = palette.peach
        primary = palette.primary
        primarySoft = palette.primarySoft
        mint = palette.mint
        mintSoft = palette.mintSoft
        sunny = palette.sunny
        sunnySoft = palette.sunnySoft
        // card is not part of a palette.
    }
}
