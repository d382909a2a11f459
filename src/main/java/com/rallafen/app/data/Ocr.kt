/*
 * Runs on-device Chinese text recognition on an image given by a content Uri. recognize decodes a
 * downsampled bitmap, passes it to an ML Kit recognizer and blocks until the task finishes. It
 * returns the recognized text, and the recognizer is closed even when recognition throws.
 */
package com.rallafen.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlin.math.max

/**
 * 端侧 OCR —— ML Kit 中文文字识别。
 */
object Ocr {

    fun recognize(context: Context, uri: Uri, maxSide: Int = 1600): String {
        val bitmap = decode(context, uri, maxSide)
        val image = InputImage.fromBitmap(bitmap, 0)
        val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
        // ML Kit 返回 Task,这里用 Tasks.await 同步等待,不可在主线程调用。
        return try { Tasks.await(recognizer.process(image)).text } finally { recognizer.close() }
    }

    /** 按目标边长等比例降采样,降低内存占用与识别耗时。 */
    private fun decode(context: Context, uri: Uri, maxSide: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass only fills in the image's width and height, so no pixel memory is
        // allocated. If the stream cannot be opened, the bounds are left unset.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        val longSide = max(bounds.outWidth, bounds.outHeight)
        // Sample doubles until the long side fits. For example, with a 4000 px long side and
        // maxSide 1600: 4000/1 = 4000, 4000/2 = 2000, 4000/4 = 1000, so sample is 4.
        while (longSide / sample > maxSide) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // A fresh stream is opened because the first one was consumed. A null stream or a failed
        // decode ends in error().
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: error("无法读取图片")
    }
}
