/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), whose library does not run on
 * the JVM: a camera frame for the stand-in detectors.
 */
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image, rotationDegrees)
    }
}

/** The frame's Y plane, a byte a pixel, row after row. */
internal fun InputImage.luminance(): ByteArray {
    val plane = mediaImage.planes[0]
    val buffer = plane.buffer
    val width = mediaImage.width
    return ByteArray(width * mediaImage.height) {
        buffer.get(it / width * plane.rowStride + it % width * plane.pixelStride)
    }
}
