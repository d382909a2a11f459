// Stand-in for the ML Kit text-recognition classes that Ocr calls (TextRecognition.getClient,
// ChineseTextRecognizerOptions.Builder().build(), InputImage.fromBitmap, TextRecognizer.process,
// Text.text). ML Kit's recognizer is native on-device code that can't run on this host and its
// Chinese model isn't served, so this hands the bitmap's pixels to Debian's tesseract
// (chi_sim and eng) and answers with a Task from the served play-services-tasks.
@file:Suppress("unused")

package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
