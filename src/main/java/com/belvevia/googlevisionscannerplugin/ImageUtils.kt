package com.belvevia.googlevisionscannerplugin

import android.media.Image
import java.nio.ByteBuffer

object ImageUtils {
    /** Converts YUV_420_888 image from CameraX API to NV21 format.  */
    fun yuv420ThreePlanesToNV21(
        yuv420888planes: Array<Image.Plane>, width: Int, height: Int, isInvertedColor: Boolean
    ): ByteBuffer {
        val imageSize = width * height
        // NV21 is a full Y plane followed by interleaved V/U at quarter resolution, with V at even
        // offsets from imageSize and U at odd ones. For example, 640x480 gives 307200 + 2 * 76800
        // = 460800 bytes.
        val out = ByteArray(imageSize + 2 * (imageSize / 4))
        // Unpack Y.
        unpackPlane(yuv420888planes[0], width, height, out, 0, 1, isInvertedColor)

        // Unpack U.
        unpackPlane(yuv420888planes[1], width, height, out, imageSize + 1, 2, isInvertedColor)

        // Unpack V.
        unpackPlane(yuv420888planes[2], width, height, out, imageSize, 2, isInvertedColor)
        return ByteBuffer.wrap(out)
    }

    /**
     * Unpack an image plane into a byte array.
     *
     *
     * The input plane data will be copied in 'out', starting at 'offset' and every pixel will be
     * spaced by 'pixelStride'. Note that there is no row padding on the output.
     */
    private fun unpackPlane(
        plane: Image.Plane, width: Int, height: Int, out: ByteArray, offset: Int, pixelStride: Int, isInvertedColor: Boolean
    ) {
        val buffer = plane.buffer
        buffer.rewind()

        // Compute the size of the current plane.
// We assume that it has the aspect ratio as the original image.
        val numRow = (buffer.limit() + plane.rowStride - 1) / plane.rowStride
        // An empty plane adds nothing and avoids a division by zero below.
        if (numRow == 0) {
            return
        }
        // Chroma planes have half the rows, so only width / 2 samples are read per row. For
        // example, height 480 with 240 rows gives 2, and 640 / 2 = 320 columns.
        val scaleFactor = height / numRow
        val numCol = width / scaleFactor

        // Extract the data in the output buffer.
        var outputPos = offset
        var rowStart = 0
        for (row in 0 until numRow) {
            var inputPos = rowStart
            for (col in 0 until numCol) {
                if (isInvertedColor) {
                    out[outputPos] = invert(buffer[inputPos])
                } else {
                    out[outputPos] = buffer[inputPos]
                }
                outputPos += pixelStride
                inputPos += plane.pixelStride
            }
            // Advancing by rowStride skips any row padding in the source, while the output is
            // written without padding.
            rowStart += plane.rowStride
        }
    }

    /** The byte's unsigned value inverted: 255 minus it. */
    fun invert(value: Byte): Byte {
        return (255 - (value.toInt() and 0xFF)).toByte()
    }
}
