/*
 * Shows a remote image at full width in a box sized to the image's own proportions. The box starts
 * at a 1.3 aspect ratio, and Coil's success callback replaces that with the loaded drawable's
 * width-to-height ratio, which redraws the box. The ratio is clamped to 0.5–1.91 and the image is
 * cropped to fill it.
 */
package com.rallafen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest

/**
 * 【图片链接渲染组件】
 *
 * 按图片**真实比例**展示：注册 onSuccess 拿到 intrinsicWidth/Height，
 * 动态设 aspectRatio，再用 ContentScale.Crop 撑满。
 */
@Composable
fun SmartImage(
    url: String?,
    modifier: Modifier = Modifier,
    // 默认圆角：标准气泡 petBubble。
    corner: Shape = petBubble,
) {
    // A null URL draws nothing, not even the peach background box.
    if (url == null) return
    val ctx = LocalContext.current
    // Keyed on url, so the request and the ratio state reset only when the URL changes; a new URL
    // starts again at 1.3.
    val request = remember(url) {
        ImageRequest.Builder(ctx)
            .data(url)
            .build()
    }
    // 初始占位比例 1.3；拿到真实尺寸后按比例动态调整（防极端比例撑爆布局，钳到 0.5~1.91）。
    val ratio = remember(url) { mutableFloatStateOf(1.3f) }
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(ratio.value.coerceIn(0.5f, 1.91f))
            .clip(corner)
            .background(Pet.peach),
        contentScale = ContentScale.Crop,           // Crop 撑满按比例区域
        onSuccess = remember(ratio) {
            { result: AsyncImagePainter.State.Success ->
                val w = result.result.drawable.intrinsicWidth
                val h = result.result.drawable.intrinsicHeight
                // Drawables without an intrinsic size report -1, so the ratio stays as it was; an
                // 800×400 image gives 2.0, which the modifier clamps to 1.91.
                if (w > 0 && h > 0) ratio.value = w.toFloat() / h
            }
        },
    )
}
