/*
 * Stand-in for ML Kit's text recognition (com.google.mlkit:text-recognition), whose recognizer is a
 * native library for Android devices and does not load on the JVM. TextRecognizer hands the work on
 * to Debian's tesseract (tesseract-ocr), run as a command on the frame's luminance.
 */
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.luminance
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.concurrent.Executor

/** The recognised text, a line of it to a line. */
class Text(val text: String)

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> {
        return Tasks.call(Executor(Runnable::run)) {
            val frame = File.createTempFile("frame", ".pgm")
            try {
                val header = "P5\n${image.mediaImage.width} ${image.mediaImage.height}\n255\n"
                frame.writeBytes(header.toByteArray() + image.luminance())
                val tesseract = ProcessBuilder("tesseract", frame.path, "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
                Text(tesseract.inputStream.bufferedReader().readText().trim()).also { tesseract.waitFor() }
            } finally {
                frame.delete()
            }
        }
    }

    /** Each frame runs a tesseract of its own, so there is nothing to release. */
    fun close() {}
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}
