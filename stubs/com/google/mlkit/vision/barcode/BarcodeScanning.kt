/*
 * Stand-in for ML Kit's barcode scanning (com.google.mlkit:barcode-scanning), whose detector is a
 * native library for Android devices and does not load on the JVM. BarcodeScanner hands the work on
 * to ZXing, which reads the frame's luminance, from a media image or from an NV21 MlImage.
 */
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.ByteBufferExtractor
import com.google.android.odml.image.MlImage
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.luminance
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.util.concurrent.Executor

/**
 * Scans a frame's luminance with ZXing's multiple-barcode reader and gives each barcode found as a
 * Barcode with ML Kit's format number, or FORMAT_UNKNOWN for formats not in the table.
 */
class Barcode(val rawValue: String?, val format: Int) {
    companion object {
        const val FORMAT_UNKNOWN = -1
        const val FORMAT_CODE_128 = 1
        const val FORMAT_CODE_39 = 2
        const val FORMAT_CODE_93 = 4
        const val FORMAT_CODABAR = 8
        const val FORMAT_DATA_MATRIX = 16
        const val FORMAT_EAN_13 = 32
        const val FORMAT_EAN_8 = 64
        const val FORMAT_ITF = 128
        const val FORMAT_QR_CODE = 256
        const val FORMAT_UPC_A = 512
        const val FORMAT_UPC_E = 1024
        const val FORMAT_PDF417 = 2048
        const val FORMAT_AZTEC = 4096
    }
}

class BarcodeScanner internal constructor() {
    fun process(image: InputImage): Task<List<Barcode>> {
        return scan(image.luminance(), image.mediaImage.width, image.mediaImage.height)
    }

    fun process(image: MlImage): Task<List<Barcode>> {
        val nv21 = ByteBufferExtractor.extract(image)
        nv21.rewind()
        // NV21 starts with the Y plane.
        val luminance = ByteArray(image.width * image.height).also { nv21.get(it) }
        return scan(luminance, image.width, image.height)
    }

    /** The scanner holds nothing between frames, so there is nothing to release. */
    fun close() {}

    private fun scan(luminance: ByteArray, width: Int, height: Int): Task<List<Barcode>> {
        // With a direct executor, Tasks.call runs the scan on the calling thread, so the returned
        // Task is already complete. ML Kit instead detects in the background.
        return Tasks.call(Executor(Runnable::run)) {
            val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
            try {
                GenericMultipleBarcodeReader(MultiFormatReader())
                    .decodeMultiple(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true))
                    .map { Barcode(it.text, formats[it.barcodeFormat] ?: Barcode.FORMAT_UNKNOWN) }
            } catch (e: NotFoundException) {
                emptyList()
            }
        }
    }

    private companion object {
        val formats = mapOf(
            BarcodeFormat.CODE_128 to Barcode.FORMAT_CODE_128,
            BarcodeFormat.CODE_39 to Barcode.FORMAT_CODE_39,
            BarcodeFormat.CODE_93 to Barcode.FORMAT_CODE_93,
            BarcodeFormat.CODABAR to Barcode.FORMAT_CODABAR,
            BarcodeFormat.DATA_MATRIX to Barcode.FORMAT_DATA_MATRIX,
            BarcodeFormat.EAN_13 to Barcode.FORMAT_EAN_13,
            BarcodeFormat.EAN_8 to Barcode.FORMAT_EAN_8,
            BarcodeFormat.ITF to Barcode.FORMAT_ITF,
            BarcodeFormat.QR_CODE to Barcode.FORMAT_QR_CODE,
            BarcodeFormat.UPC_A to Barcode.FORMAT_UPC_A,
            BarcodeFormat.UPC_E to Barcode.FORMAT_UPC_E,
            BarcodeFormat.PDF_417 to Barcode.FORMAT_PDF417,
            BarcodeFormat.AZTEC to Barcode.FORMAT_AZTEC,
        )
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient() = BarcodeScanner()
}
