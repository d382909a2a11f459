package com.rallafen.app.ui

import androidx.compose.ui.graphics.Color

/**
 * A named color palette; [Pet.apply] makes it the active one.
 */
data class Palette(
    val id: Int,
    val name: String,
    val cream: Color,
    val peach: Color,
    val primary: Color,
    val primarySoft: Color,
    val mint: Color,
    val mintSoft: Color,
    val sunny: Color,
    val sunnySoft: Color,
)
