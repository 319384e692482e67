/*
 * Runs ML Kit barcode scanning and Latin text recognition on each CameraX frame, as the scanner
 * mode given at construction selects. For barcodes it scans the frame as delivered and also a
 * color-inverted NV21 copy, so light-on-dark codes get a second pass. Each started task is awaited
 * in turn, and its result goes to VINUtils with the mode and the callback. The frame is closed
 * once every task has completed, and stop closes the clients and makes later frames return at
 * once.
 */
package com.belvevia.googlevisionscannerplugin

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.ByteBufferMlImageBuilder
import com.google.android.odml.image.MlImage
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

class DetectCodeProcessor(private val scanMode: ScannerMode = ScannerMode.BOTH, private val resultCallBack: (String) -> Unit) : VisionImageProcessor {

    /**
     * Both scanners come from BarcodeScanning.getClient with default options; one gets the
     * original frame, the other the inverted copy.
     */
    private lateinit var normalBarcodeScanner: BarcodeScanner
    private lateinit var invertedBarcodeScanner: BarcodeScanner
    private lateinit var textRecognizer: TextRecognizer
    private var isShutdown = false

    /**
     * Clients exist only for the active mode; every later access sits behind the same
     * isScanBarcode or isScanOCR check, because reading an unassigned lateinit field throws
     * UninitializedPropertyAccessException.
     */
    init {
        if (isScanBarcode()) {
            normalBarcodeScanner = BarcodeScanning.getClient()
            invertedBarcodeScanner = BarcodeScanning.getClient()
        }
        if (isScanOCR()) {
            textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        }
    }

    override fun stop() {
        isShutdown = true
        if (isScanBarcode()) {
            normalBarcodeScanner.close()
            invertedBarcodeScanner.close()
        }
        if (isScanOCR()) {
            textRecognizer.close()
        }
    }

    @ExperimentalGetImage
    override fun processImageProxy(image: ImageProxy) {
        if (isShutdown) {
            return
        }
        val mediaImage = image.image ?: return
        val rotation = image.imageInfo.rotationDegrees

        // Built from a copy of the planes before the mode checks, so it doesn't share the media
        // image buffer; only barcode modes use it.
        val invertedColorMLImage = createMlImageInvertedColor(image)

        var barcodeTask: Task<List<Barcode>>? = null
        var invertedColorBarcodeTask: Task<List<Barcode>>? = null
        var ocrTask: Task<Text>? = null

        if (isScanBarcode()) {
            barcodeTask = normalBarcodeScanner.process(InputImage.fromMediaImage(mediaImage, rotation))
            if (invertedColorMLImage != null) {
                invertedColorBarcodeTask = invertedBarcodeScanner.process(invertedColorMLImage)
            }
        }

        if (isScanOCR()) {
            ocrTask = textRecognizer.process(InputImage.fromMediaImage(mediaImage, rotation))
        }

        // Tasks.await blocks this thread until each task finishes, so results arrive in order:
        // original barcodes, inverted barcodes, then text. If one await throws, the later ones are
        // skipped and the exception is only printed.
        try {
            if (isScanBarcode()) {
                if (barcodeTask != null) {
                    val result = Tasks.await(barcodeTask)
                    VINUtils.detectBarcode(result, scanMode, resultCallBack)
                }
                if (invertedColorBarcodeTask != null) {
                    val result = Tasks.await(invertedColorBarcodeTask)
                    VINUtils.detectBarcode(result, scanMode, resultCallBack)
                }
            }
            if (isScanOCR()) {
                if (ocrTask != null) {
                    val result = Tasks.await(ocrTask)
                    VINUtils.detectVinCode(result, scanMode, resultCallBack)
                }
            }
        } catch (e: ExecutionException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } catch (e: CancellationException) {
            e.printStackTrace()
        }

        // image.close() has to wait for every task reading the frame; whenAllComplete fires after
        // all of them finish, whether they succeed or fail.
        val tasks = ArrayList<Task<*>>()
        if (isScanBarcode()) {
            if (barcodeTask != null) {
                tasks.add(barcodeTask)
            }
            if (invertedColorBarcodeTask != null) {
                tasks.add(invertedColorBarcodeTask)
            }
        }
        if (isScanOCR() && ocrTask != null) {
            tasks.add(ocrTask)
        }

        Tasks.whenAllComplete(tasks).addOnCompleteListener { image.close() }
    }

    /**
     * Copies the three YUV planes into an NV21 buffer with every byte replaced by 255 minus
     * itself, so a dark luma of 30 becomes 225. It wraps the result with the frame's size and
     * rotation; a 640x480 frame gives 307200 luma plus 153600 chroma bytes. Returns null only when
     * the proxy has no media image.
     */
    @ExperimentalGetImage
    private fun createMlImageInvertedColor(image: ImageProxy): MlImage? {
        val mediaImage = image.image ?: return null
        val frameMetadata = FrameMetadata.Builder()
            .setWidth(image.width)
            .setHeight(image.height)
            .setRotation(image.imageInfo.rotationDegrees)
            .build()
        val nv21Bytes = ImageUtils.yuv420ThreePlanesToNV21(
            mediaImage.planes, image.width, image.height, true
        )
        return ByteBufferMlImageBuilder(
            nv21Bytes,
            frameMetadata.width,
            frameMetadata.height,
            MlImage.IMAGE_FORMAT_NV21
        ).setRotation(frameMetadata.rotation).build()
    }

    private fun isScanBarcode(): Boolean {
        return (scanMode == ScannerMode.BOTH) || (scanMode == ScannerMode.BARCODE)
    }

    private fun isScanOCR(): Boolean {
        return (scanMode == ScannerMode.BOTH) || (scanMode == ScannerMode.OCR)
    }

}
