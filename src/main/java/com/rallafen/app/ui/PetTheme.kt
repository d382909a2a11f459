package com.rallafen.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * Large-radius Material shapes, growing from extraSmall to extraLarge.
 */
val petShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(26.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

/** Pill-shape convenience for round-edge buttons / chips. */
val petPill = RoundedCornerShape(50)

/** Rounded card corner. */
val petCard = RoundedCornerShape(22.dp)

/** Chat bubble shapes — asymmetric bottom corners so received vs. sent
 *  bubbles read distinctly. */
val petBubble = RoundedCornerShape(20.dp, 20.dp, 6.dp, 20.dp)
/**
 * Corners run topStart, topEnd, bottomEnd, bottomStart, so petBubble puts its 6.dp corner at
 * bottomEnd and this one puts it at bottomStart.
 */
val petBubbleMine = RoundedCornerShape(20.dp, 20.dp, 20.dp, 6.dp)
