/*
 * Drives the scan action end to end with CordovaHost: a scan sets the picture the camera films,
 * calls execute with a mode argument, runs ScannerActivity and checks the PluginResult that comes
 * back through onActivityResult. Some tests stop at the intent that execute starts, or feed
 * onActivityResult directly, to pin the mode fallback and the no-result cases without a camera.
 */
package com.belvevia.googlevisionscannerplugin

import android.app.Activity
import android.content.Intent
import com.google.zxing.BarcodeFormat
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The plugin's scan action and its round trip through ScannerActivity, on camera frames. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    /**
     * Seventeen characters with no I, O or Q, so it matches the VIN pattern in VINUtils.
     */
    private val vin = "1HGBH41JXMN109186"

    /**
     * Clears the image so that a later test which sets none gets no frames, since
     * ProcessCameraProvider sends nothing when camera.image is unset.
     */
    @After
    fun removeImage() {
        System.clearProperty("camera.image")
    }

    /**
     * When no result comes within timeoutMillis, runScanner presses Back, so a frame without a VIN
     * still ends in a PluginResult.
     */
    private fun scan(mode: String, image: String, timeoutMillis: Long = 15000): PluginResult {
        System.setProperty("camera.image", image)
        val host = CordovaHost()
        assertTrue(host.execute("scan", JSONArray().put("{\"mode\":\"$mode\"}")))
        return host.runScanner(timeoutMillis)!!
    }

    private fun assertOk(json: String, result: PluginResult) {
        assertEquals(PluginResult.Status.OK.ordinal, result.status)
        assertEquals(json, result.strMessage)
    }

    @Test
    fun scanStartsTheScannerInTheModeAskedElseBoth() {
        // Every argument that is not a known mode, whether an unknown value, an empty string, an
        // empty object, text that is not JSON or no argument at all, is expected to start the
        // scanner in both.
        val cases = listOf(
            JSONArray().put("{\"mode\":\"ocr\"}") to "ocr",
            JSONArray().put("{\"mode\":\"barcode\"}") to "barcode",
            JSONArray().put("{\"mode\":\"bad\"}") to "both",
            JSONArray().put("{\"mode\":\"\"}") to "both",
            JSONArray().put("{}") to "both",
            JSONArray().put("not json") to "both",
            JSONArray() to "both",
        )
        for ((args, mode) in cases) {
            val host = CordovaHost()
            assertTrue(host.execute("scan", args))
            val started = shadowOf(host.activity).nextStartedActivityForResult
            assertEquals(ScannerActivity::class.java.name, started.intent.component!!.className)
            assertEquals(GoogleVisionScannerPlugin.REQUEST_CODE_SCAN, started.requestCode)
            assertEquals(args.toString(), mode, started.intent.getStringExtra(ScannerActivity.SCANNER_MODE))
        }
    }

    @Test
    fun otherActionsAreNotHandled() {
        val host = CordovaHost()
        assertFalse(host.execute("open", JSONArray()))
        assertNull(shadowOf(host.activity).nextStartedActivityForResult)
    }

    @Test
    fun emptyOrMissingResultIsSentAsNoResult() {
        // An empty result string, an intent without the extra and no intent at all must each reach
        // the callback as NO_RESULT.
        for (intent in listOf(Intent().putExtra(ScannerActivity.SCANNER_RESULT, ""), Intent(), null)) {
            val host = CordovaHost()
            host.execute("scan", JSONArray())
            host.cordova.onActivityResult(GoogleVisionScannerPlugin.REQUEST_CODE_SCAN, Activity.RESULT_OK, intent)
            assertEquals(PluginResult.Status.NO_RESULT.ordinal, host.sent!!.status)
        }
    }

    @Test
    fun vinBarcodeComesBackInModesBarcodeAndBoth() {
        assertOk(
            "{\"type\":\"Code39\",\"result\":\"$vin\"}",
            scan("barcode", TestImages.barcode(BarcodeFormat.CODE_39, vin)),
        )
        // In mode both only the part that found the VIN is filled; the other part keeps empty
        // strings.
        assertOk(
            "{\"barcode\":{\"type\":\"DataMatrix\",\"result\":\"$vin\"},\"ocr\":{\"result\":\"\"}}",
            scan("both", TestImages.barcode(BarcodeFormat.DATA_MATRIX, vin)),
        )
    }

    @Test
    fun lightOnDarkBarcodeIsFoundThroughTheInvertedCopy() {
        assertOk(
            "{\"type\":\"Code128\",\"result\":\"$vin\"}",
            scan("barcode", TestImages.barcode(BarcodeFormat.CODE_128, vin, lightOnDark = true)),
        )
    }

    @Test
    fun printedVinComesBackInModesOcrAndBoth() {
        val image = TestImages.text("VIN: $vin")
        assertOk("{\"result\":\"$vin\"}", scan("ocr", image))
        assertOk("{\"barcode\":{\"type\":\"\",\"result\":\"\"},\"ocr\":{\"result\":\"$vin\"}}", scan("both", image))
    }

    @Test
    fun framesWithNoVinGiveNoResult() {
        // Sixteen characters is one short of a VIN, so nothing is sent and Back ends the scan
        // after the shorter timeout.
        val barcode = scan("both", TestImages.barcode(BarcodeFormat.CODE_39, "1HGBH41JXMN10918"), timeoutMillis = 3000)
        assertEquals(PluginResult.Status.NO_RESULT.ordinal, barcode.status)
        val text = scan("ocr", TestImages.text("PART 4711-0815"), timeoutMillis = 3000)
        assertEquals(PluginResult.Status.NO_RESULT.ordinal, text.status)
    }
}
