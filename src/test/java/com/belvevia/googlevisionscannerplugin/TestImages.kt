/*
 * Draws pictures for the camera to film and writes each to a temporary PNG, giving its path to put
 * in camera.image.
 */
package com.belvevia.googlevisionscannerplugin

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Pictures for the camera stand-in to film; each function gives the PNG file's path. */
object TestImages {
    fun barcode(format: BarcodeFormat, contents: String, lightOnDark: Boolean = false): String {
        val matrix = MultiFormatWriter().encode(contents, format, 480, 160)
        // The picture is the symbol plus a 40-pixel margin on every side, so a 480 by 160 matrix
        // gives 560 by 240 pixels.
        val image = BufferedImage(matrix.width + 80, matrix.height + 80, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until image.width) {
            for (y in 0 until image.height) {
                val dark = x in 40 until matrix.width + 40 && y in 40 until matrix.height + 40 && matrix[x - 40, y - 40]
                // dark != lightOnDark inverts the whole picture: with lightOnDark, modules are
                // white and the margin black.
                image.setRGB(x, y, if (dark != lightOnDark) 0x000000 else 0xFFFFFF)
            }
        }
        return save(image)
    }

    fun text(text: String): String {
        val image = BufferedImage(720, 120, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color.WHITE
        graphics.fillRect(0, 0, image.width, image.height)
        graphics.color = Color.BLACK
        graphics.font = Font(Font.MONOSPACED, Font.PLAIN, 36)
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        graphics.drawString(text, 30, 75)
        return save(image)
    }

    private fun save(image: BufferedImage): String {
        val file = File.createTempFile("camera", ".png")
        // Each file is removed when the JVM exits, not at the end of the test.
        file.deleteOnExit()
        ImageIO.write(image, "png", file)
        return file.path
    }
}
