/*
 * Checks VINUtils on hand-made Text and Barcode values, collecting the JSON strings that its
 * callback receives.
 */
package com.belvevia.googlevisionscannerplugin

import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.text.Text
import org.junit.Assert.assertEquals
import org.junit.Test

class VINUtilsTest {
    private fun ocrResults(text: String) =
        mutableListOf<String>().also { results -> VINUtils.detectVinCode(Text(text), ScannerMode.OCR) { results += it } }

    @Test
    fun aVinIsSeventeenDigitsAndCapitalsOtherThanIOQ() {
        assertEquals(listOf("{\"result\":\"1HGBH41JXMN109186\"}"), ocrResults("VIN: 1HGBH41JXMN109186."))
        // Each line is searched on its own, so two lines give two results.
        assertEquals(2, ocrResults("1HGBH41JXMN109186\nWBA3A5C51CF256987").size)
        // Sixteen or eighteen characters, an I, O or Q, lower case and empty text all give no VIN;
        // eighteen fails because the lookarounds reject any 17 inside a longer run.
        for (noVin in listOf("1HGBH41JXMN10918", "1HGBH41JXMN1091867", "1HGBH41IXMN109186", "1HGBH41OXMN109186",
                "1HGBH41QXMN109186", "1hgbh41jxmn109186", "")) {
            assertEquals(noVin, emptyList<String>(), ocrResults(noVin))
        }
    }

    @Test
    fun barcodesWithNoVinOrAnUnlistedFormat() {
        val results = mutableListOf<String>()
        // A null raw value is searched as empty text; an unlisted format is expected to give an
        // empty type.
        val barcodes = listOf(Barcode(null, Barcode.FORMAT_CODE_39), Barcode("1HGBH41JXMN109186", Barcode.FORMAT_UNKNOWN))
        VINUtils.detectBarcode(barcodes, ScannerMode.BARCODE) { results += it }
        assertEquals(listOf("{\"type\":\"\",\"result\":\"1HGBH41JXMN109186\"}"), results)
    }
}
