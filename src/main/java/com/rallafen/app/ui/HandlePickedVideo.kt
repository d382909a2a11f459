/*
 * Validates a picked video before handing its bytes to an upload callback. handlePickedVideo reads
 * the duration off the main thread and rejects clips over 60 seconds. It then loads every byte
 * through readVideoBytes and rejects failed reads or files over 60 MB, reporting each rejection
 * with a toast.
 */
package com.rallafen.app.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读取视频时长 → 超 60 秒直接 Toast 拒绝 → 读原字节 → 回调上传。
 */
suspend fun handlePickedVideo(
    context: Context,
    uri: Uri,
    onUploadVideo: (ByteArray) -> Unit,
) {
    // Any failure yields 0, so unreadable metadata passes the duration check and the byte read
    // decides.
    val durationSec = withContext(Dispatchers.IO) {
        runCatching {
            val mmr = MediaMetadataRetriever()
            val dur = try {
                mmr.setDataSource(context, uri)
                mmr.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION,
                )?.toLongOrNull() ?: 0L
            } finally {
                mmr.release()
            }
            // Integer division truncates, so 60999 ms gives 60, which is accepted.
            dur / 1000
        }.getOrDefault(0L)
    }
    if (durationSec > 60) {
        Toast.makeText(
            context,
            "视频最长 60 秒（当前 $durationSec 秒），请剪辑后再发",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    // The size limit is checked only after the whole file is in memory.
    val bytes = withContext(Dispatchers.IO) { readVideoBytes(context, uri) }
    if (bytes == null) {
        Toast.makeText(context, "读取视频失败", Toast.LENGTH_SHORT).show()
    } else if (bytes.size > 60L * 1024 * 1024) {
        Toast.makeText(context, "视频不能超过 60MB", Toast.LENGTH_SHORT).show()
    } else {
        onUploadVideo(bytes)
    }
}

/** 读取所选视频的原始字节；读不到时返回 null。 */
fun readVideoBytes(context: Context, uri: Uri): ByteArray? =
    runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
