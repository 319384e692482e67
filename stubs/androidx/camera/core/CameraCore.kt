/*
 * Stand-in for CameraX's core (androidx.camera:camera-core), which no registry here serves: only
 * the members that the plugin calls. The camera is a device: Camera keeps the torch and focus state
 * that its calls set, for a run to see, and the frames come from ProcessCameraProvider.
 */
package androidx.camera.core

import android.media.Image
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

annotation class ExperimentalGetImage

class CameraInfoUnavailableException(message: String) : Exception(message)

object AspectRatio {
    const val RATIO_4_3 = 0
    const val RATIO_16_9 = 1
}

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class CameraInfo internal constructor() {
    fun hasFlashUnit() = true
}

class CameraControl internal constructor() {
    var isTorchEnabled = false
        private set
    var focusMeteringAction: FocusMeteringAction? = null
        private set

    fun enableTorch(torch: Boolean) {
        isTorchEnabled = torch
    }

    fun startFocusAndMetering(action: FocusMeteringAction) {
        focusMeteringAction = action
    }
}

class Camera internal constructor() {
    val cameraInfo = CameraInfo()
    val cameraControl = CameraControl()
}

/** A point of the surface, in 0..1 of its width and height. */
class MeteringPoint internal constructor(val x: Float, val y: Float)

class SurfaceOrientedMeteringPointFactory(private val width: Float, private val height: Float) {
    fun createPoint(x: Float, y: Float) = MeteringPoint(x / width, y / height)
}

class FocusMeteringAction private constructor(
    val point: MeteringPoint,
    val flags: Int,
    val autoCancelDurationInMillis: Long,
) {
    val isAutoCancelEnabled get() = autoCancelDurationInMillis > 0

    class Builder(private val point: MeteringPoint, private val flags: Int) {
        private var autoCancelDurationInMillis = 5000L

        fun setAutoCancelDuration(duration: Long, unit: TimeUnit) =
            apply { autoCancelDurationInMillis = unit.toMillis(duration) }

        fun disableAutoCancel() = apply { autoCancelDurationInMillis = 0 }

        fun build() = FocusMeteringAction(point, flags, autoCancelDurationInMillis)
    }

    companion object {
        const val FLAG_AF = 1
    }
}

abstract class UseCase internal constructor(val targetAspectRatio: Int, val targetRotation: Int)

class Preview private constructor(targetAspectRatio: Int, targetRotation: Int) :
    UseCase(targetAspectRatio, targetRotation) {

    interface SurfaceProvider

    /** The stand-in draws no preview, so it asks the provider for no surface. */
    fun setSurfaceProvider(surfaceProvider: SurfaceProvider) {}

    class Builder {
        private var aspectRatio = AspectRatio.RATIO_4_3
        private var rotation = 0

        fun setTargetAspectRatio(aspectRatio: Int) = apply { this.aspectRatio = aspectRatio }

        fun setTargetRotation(rotation: Int) = apply { this.rotation = rotation }

        fun build() = Preview(aspectRatio, rotation)
    }
}

class ImageAnalysis private constructor(targetAspectRatio: Int, targetRotation: Int) :
    UseCase(targetAspectRatio, targetRotation) {
    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Hands the frame to the analyzer on its executor. */
    internal fun analyze(image: ImageProxy) {
        val analyzer = analyzer ?: return
        executor?.execute { analyzer.analyze(image) }
    }

    class Builder {
        private var aspectRatio = AspectRatio.RATIO_4_3
        private var rotation = 0

        /** The stand-in always keeps only the latest frame: the next comes once one is closed. */
        fun setBackpressureStrategy(strategy: Int) = this

        fun setTargetAspectRatio(aspectRatio: Int) = apply { this.aspectRatio = aspectRatio }

        fun setTargetRotation(rotation: Int) = apply { this.rotation = rotation }

        fun build() = ImageAnalysis(aspectRatio, rotation)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class ImageInfo internal constructor(val rotationDegrees: Int)

/** A camera frame; closing it lets the camera send the next one. */
class ImageProxy internal constructor(private val frame: Image, private val onClose: () -> Unit) {
    val image: Image? get() = frame
    val width get() = frame.width
    val height get() = frame.height
    val imageInfo = ImageInfo(0)

    fun close() {
        frame.close()
        onClose()
    }
}
