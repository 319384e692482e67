package com.belvevia.googlevisionscannerplugin

import androidx.camera.core.ImageProxy

/**
 * Processes the camera frames that the analysis use case hands on, until stopped.
 */
interface VisionImageProcessor {
    fun processImageProxy(image: ImageProxy)

    fun stop()
}
