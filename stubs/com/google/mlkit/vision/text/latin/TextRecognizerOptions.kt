/*
 * Stand-in for ML Kit's Latin text recognizer options (com.google.mlkit:text-recognition), whose
 * library does not run on the JVM.
 */
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
