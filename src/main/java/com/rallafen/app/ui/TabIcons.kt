/*
 * Draws three tab icons (home, test tube and paw) on a Compose Canvas, with every shape written in
 * 24-unit viewport coordinates and multiplied by a per-unit pixel scale taken from the canvas's
 * smaller side. Each public composable sizes a Canvas and calls one private DrawScope drawer,
 * passing its colour and its selected flag as the filled switch. When filled is true the drawers
 * paint solid shapes; when it is false they stroke the same outlines with round caps and joins.
 */
package com.rallafen.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/* ─────────────────────────────────────────────────
   Tab icons.
   All icons share a 24×24 viewport and a 1.7-unit
   stroke, scaled to the canvas via DrawScope so they
   center identically at the default 23dp.
   ───────────────────────────────────────────────── */

private const val VIEWPORT = 24f

/**
 * Scales the base stroke by the smaller canvas side, so a 48px square canvas gives 48 × 1.7 / 24 =
 * 3.4px.
 */
private fun DrawScope.strokeWidth(): Float = size.minDimension * 1.7f / VIEWPORT

/**
 * Converts viewport coordinates to pixels using the same scale on both axes, so (12, 12) on a 48px
 * canvas becomes (24, 24).
 */
private fun DrawScope.p(x: Float, y: Float): Offset =
    Offset(size.minDimension * x / VIEWPORT, size.minDimension * y / VIEWPORT)

// Paw: four pads + an oval sole.
private fun DrawScope.paw(tint: Color, filled: Boolean) {
    // Pixels per viewport unit, which is 2px on a 48px canvas; every coordinate below is
    // multiplied by it.
    val u = size.minDimension / VIEWPORT
    // Each pad is (x, y, radius) in viewport units.
    val pads = listOf(Triple(6.3f, 9f, 1.65f), Triple(10f, 6.4f, 1.8f), Triple(14f, 6.4f, 1.8f), Triple(17.7f, 9f, 1.65f))
    // Four cubic curves trace a closed oval: from the left point (6.9, 15.4) up to the top (12,
    // 11.6), across to the right (17.1, 15.4), down to the bottom (12, 19.2) and back to the
    // start.
    val sole = Path().apply {
        moveTo(6.9f * u, 15.4f * u)
        cubicTo(6.9f * u, 12.6f * u, 9.6f * u, 11.6f * u, 12f * u, 11.6f * u)
        cubicTo(14.4f * u, 11.6f * u, 17.1f * u, 12.6f * u, 17.1f * u, 15.4f * u)
        cubicTo(17.1f * u, 17.9f * u, 14.9f * u, 19.2f * u, 12f * u, 19.2f * u)
        cubicTo(9.1f * u, 19.2f * u, 6.9f * u, 17.9f * u, 6.9f * u, 15.4f * u)
        close()
    }
    // Filled mode paints the pads and sole solid; outline mode strokes the same shapes, so the two
    // states differ only in style.
    if (filled) {
        pads.forEach { (x, y, r) -> drawCircle(tint, r * u, p(x, y)) }
        drawPath(sole, tint)
    } else {
        val style = Stroke(width = strokeWidth(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        pads.forEach { (x, y, r) -> drawCircle(tint, r * u, p(x, y), style = style) }
        drawPath(sole, tint, style = style)
    }
}

// Home: a house with a round dot inside.
private fun DrawScope.homePaw(tint: Color, filled: Boolean) {
    val u = size.minDimension / VIEWPORT
    val style = Stroke(width = strokeWidth(), cap = StrokeCap.Round, join = StrokeJoin.Round)
    val roof = Path().apply {
        moveTo(3.2f * u, 10.6f * u)
        lineTo(12f * u, 3.4f * u)
        lineTo(20.8f * u, 10.6f * u)
    }
    // The walls path has no top edge, and its two sides begin just below the roof line.
    val walls = Path().apply {
        moveTo(5.6f * u, 9.9f * u)
        lineTo(5.6f * u, 19.2f * u)
        lineTo(18.4f * u, 19.2f * u)
        lineTo(18.4f * u, 9.9f * u)
    }

    // Filled mode uses one closed outline that is slightly larger than the stroked house, so the
    // solid icon covers about the same area as the line version including its stroke.
    if (filled) {
        val solid = Path().apply {
            moveTo(3f * u, 11.4f * u)
            lineTo(12f * u, 3f * u)
            lineTo(21f * u, 11.4f * u)
            lineTo(19.6f * u, 12.9f * u)
            lineTo(19.6f * u, 20f * u)
            lineTo(4.4f * u, 20f * u)
            lineTo(4.4f * u, 12.9f * u)
            close()
        }
        drawPath(solid, tint)
        // The dot is painted near-white over the fill instead of in the tint, so it reads as a
        // light spot on the solid house.
        drawCircle(Color.White.copy(alpha = 0.92f), 1.9f * u, Offset(12f * u, 14.6f * u))
    } else {
        drawPath(roof, tint, style = style)
        drawPath(walls, tint, style = style)
        drawCircle(tint, 1.5f * u, Offset(12f * u, 14.6f * u), style = style)
    }
}

// Test tube: liquid fill when active, empty outline with a level line when inactive.
private fun DrawScope.tube(tint: Color, filled: Boolean) {
    val u = size.minDimension / VIEWPORT
    // The tube uses a stroke 1.35 times the shared base width.
    val style = Stroke(width = strokeWidth() * 1.35f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // The body is left open at the top; the mouth line drawn last caps it in both states.
    val body = Path().apply {
        moveTo(7.9f * u, 4.6f * u)
        lineTo(7.9f * u, 14.2f * u)
        cubicTo(7.9f * u, 17.3f * u, 9.7f * u, 19.4f * u, 12f * u, 19.4f * u)
        cubicTo(14.3f * u, 19.4f * u, 16.1f * u, 17.3f * u, 16.1f * u, 14.2f * u)
        lineTo(16.1f * u, 4.6f * u)
    }

    if (filled) {
        // Tube body: translucent fill plus outline.
        drawPath(body, tint.copy(alpha = 0.2f))
        drawPath(body, tint, style = style)
        // Liquid level filling the bottom of the tube.
        val liquid = Path().apply {
            moveTo(7.9f * u, 12.6f * u)
            lineTo(16.1f * u, 12.6f * u)
            lineTo(16.1f * u, 14.2f * u)
            cubicTo(16.1f * u, 17.3f * u, 14.3f * u, 19.4f * u, 12f * u, 19.4f * u)
            cubicTo(9.7f * u, 19.4f * u, 7.9f * u, 17.3f * u, 7.9f * u, 14.2f * u)
            close()
        }
        drawPath(liquid, tint)
    } else {
        drawPath(body, tint, style = style)
        // The outline state marks the level with a single line at y = 13, 1.25 times the base
        // stroke width.
        drawLine(
            tint,
            start = Offset(8.2f * u, 13f * u),
            end = Offset(15.8f * u, 13f * u),
            strokeWidth = strokeWidth() * 1.25f,
            cap = StrokeCap.Round,
        )
    }
    // Tube mouth (thicker, separate stroke).
    drawLine(
        tint,
        start = Offset(6.3f * u, 4.6f * u),
        end = Offset(17.7f * u, 4.6f * u),
        strokeWidth = strokeWidth() * 1.5f,
        cap = StrokeCap.Round,
    )
}

/**
 * Passes selected through as the drawer's filled flag; the icon scales to whatever size is given,
 * 23dp by default.
 */
@Composable
fun TabHomePaw(selected: Boolean, color: Color, size: Dp = 23.dp) {
    Canvas(modifier = Modifier.size(size)) { homePaw(color, selected) }
}

@Composable
fun TabTube(selected: Boolean, color: Color, size: Dp = 23.dp) {
    Canvas(modifier = Modifier.size(size)) { tube(color, selected) }
}

@Composable
fun TabPaw(selected: Boolean, color: Color, size: Dp = 23.dp) {
    Canvas(modifier = Modifier.size(size)) { paw(color, selected) }
}
