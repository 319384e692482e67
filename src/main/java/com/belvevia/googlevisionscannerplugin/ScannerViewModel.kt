package com.belvevia.googlevisionscannerplugin

import android.app.Activity
import android.app.Application
import androidx.camera.core.AspectRatio
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ScannerViewModel(application: Application) : AndroidViewModel(application) {
    private val cameraProvider = MutableLiveData<ProcessCameraProvider>()

    /**
     * Receives the camera provider once it is ready, on the main thread.
     */
    val processCameraProvider: LiveData<ProcessCameraProvider>
        get() = cameraProvider

    init {
        val future = ProcessCameraProvider.getInstance(application)
        future.addListener(
            { cameraProvider.value = future.get() },
            ContextCompat.getMainExecutor(application),
        )
    }
}

/**
 * Gives AspectRatio.RATIO_4_3 or RATIO_16_9, whichever is nearer the screen's ratio of its long
 * side to its short side.
 */
fun getScreenAspectRatio(activity: Activity): Int {
    val metrics = activity.resources.displayMetrics
    val ratio = max(metrics.widthPixels, metrics.heightPixels).toDouble() /
        min(metrics.widthPixels, metrics.heightPixels)
    return if (abs(ratio - 4.0 / 3.0) <= abs(ratio - 16.0 / 9.0)) {
        AspectRatio.RATIO_4_3
    } else {
        AspectRatio.RATIO_16_9
    }
}
