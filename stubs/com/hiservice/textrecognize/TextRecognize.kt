/*
 * Stand-in for the SDK's on-device text recognizer, which can't be had here: Debian's tesseract
 * reads the text.
 */
package com.hiservice.textrecognize

import android.graphics.Bitmap
import android.graphics.Matrix
import com.hiservice.core.HaveFun
import java.io.File
import java.io.IOException
import java.util.Locale

/** The recognized text on one line. */
fun HaveFun.visionRecognize(bitmap: Bitmap, rotation: Int, sourceLanguage: String): String =
    recognizeLines(bitmap, rotation, sourceLanguage).joinToString(" ")

/** The recognized lines, one per line, for a user to choose from. */
fun HaveFun.visionChooseRecognizes(bitmap: Bitmap, rotation: Int, sourceLanguage: String): String =
    recognizeLines(bitmap, rotation, sourceLanguage).joinToString("\n")

/** Turns the bitmap upright by [rotation] degrees clockwise and gives its non-blank lines. */
private fun HaveFun.recognizeLines(bitmap: Bitmap, rotation: Int, sourceLanguage: String): List<String> {
    val upright = if (rotation % 360 == 0) {
        bitmap
    } else {
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
    val file = File.createTempFile("ocr", ".png", context.cacheDir)
    try {
        file.outputStream().use { upright.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val language = Locale.forLanguageTag(sourceLanguage).isO3Language
        val process = ProcessBuilder("tesseract", file.path, "stdout", "-l", language).start()
        val output = process.inputStream.reader().readText()
        val errors = process.errorStream.reader().readText()
        if (process.waitFor() != 0) {
            throw IOException(errors.trim())
        }
        return output.lines().map { it.trim() }.filter { it.isNotEmpty() }
    } finally {
        file.delete()
    }
}
