/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle), which no
 * registry here serves. The camera is a device: this one films the image file that the system
 * property camera.image names. Binding an ImageAnalysis sends it a YUV_420_888 frame of that file,
 * and each frame closed while the analysis stays bound brings the next. Each getInstance gives a
 * camera of its own, so that runs share no state.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO

class ProcessCameraProvider private constructor() {
    private val camera = Camera()
    private val bound = mutableListOf<UseCase>()

    val boundUseCases: List<UseCase> get() = bound.toList()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase?): Camera {
        for (useCase in useCases.filterNotNull()) {
            bound += useCase
            if (useCase is ImageAnalysis) {
                sendFrame(useCase)
            }
        }
        return camera
    }

    fun unbind(vararg useCases: UseCase?) {
        bound.removeAll(useCases.filterNotNull())
    }

    fun unbindAll() {
        bound.clear()
    }

    private fun sendFrame(analysis: ImageAnalysis) {
        val frame = readFrame() ?: return
        analysis.analyze(ImageProxy(frame) { if (analysis in bound) sendFrame(analysis) })
    }

    /** The camera.image file as a YUV_420_888 image, cut to even sides; null when none is named. */
    private fun readFrame(): Image? {
        val picture = ImageIO.read(File(System.getProperty("camera.image") ?: return null))
        val width = picture.width / 2 * 2
        val height = picture.height / 2 * 2
        val y = ByteArray(width * height)
        val u = ByteArray(width * height / 4)
        val v = ByteArray(width * height / 4)
        for (row in 0 until height) {
            for (col in 0 until width) {
                val rgb = picture.getRGB(col, row)
                val r = rgb shr 16 and 0xFF
                val g = rgb shr 8 and 0xFF
                val b = rgb and 0xFF
                y[row * width + col] = ((299 * r + 587 * g + 114 * b) / 1000).toByte()
                if (row % 2 == 0 && col % 2 == 0) {
                    val i = row / 2 * (width / 2) + col / 2
                    u[i] = (128 + (-169 * r - 331 * g + 500 * b) / 1000).toByte()
                    v[i] = (128 + (500 * r - 419 * g - 81 * b) / 1000).toByte()
                }
            }
        }
        return Frame(width, height, arrayOf(Plane(y, width), Plane(u, width / 2), Plane(v, width / 2)))
    }

    private class Frame(private val width: Int, private val height: Int, private val planes: Array<Image.Plane>) : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = 0L
        override fun getPlanes() = planes
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun close() {}
    }

    private class Plane(private val bytes: ByteArray, private val rowStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            return ResolvableFuture.create<ProcessCameraProvider>().apply { set(ProcessCameraProvider()) }
        }
    }
}
