// Stand-in for ML Kit's TextRecognition, TextRecognizer and Text (see MlKitTextStandIn.kt): the
// recognizer writes the picture to a PNG and reads it with Debian's tesseract.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File

class Text(val text: String)

class TextRecognizer internal constructor(private val languages: String) : java.io.Closeable {
    fun process(image: InputImage): Task<Text> = try {
        val upright = if (image.rotationDegrees == 0) image.bitmap else Bitmap.createBitmap(
            image.bitmap, 0, 0, image.bitmap.width, image.bitmap.height,
            Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true,
        )
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { upright.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val proc = ProcessBuilder("tesseract", png.path, "stdout", "-l", languages, "--psm", "6")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = proc.inputStream.bufferedReader().readText()
            if (proc.waitFor() != 0) error("tesseract failed")
            Tasks.forResult(Text(out.trim()))
        } finally {
            png.delete()
        }
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** Each tesseract run ends with its process, so there is nothing left to release. */
    override fun close() {}
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer(options.languages)
}
