package com.belvevia.googlevisionscannerplugin

import com.google.gson.Gson
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.text.Text

object VINUtils {
    /**
     * A VIN: 17 digits and capital letters other than I, O and Q, with no letter or digit
     * right before or after it.
     */
    private val vinRegex = Regex("(?<![A-Z0-9])[A-HJ-NPR-Z0-9]{17}(?![A-Z0-9])")
    private val gson = Gson()

    /**
     * Reports each VIN in the barcodes' raw values, as BarcodeResult in mode BARCODE and as the
     * barcode part of BarcodeAndOCRResult in mode BOTH.
     */
    fun detectBarcode(barcodes: List<Barcode>, scanMode: ScannerMode, callback: (String) -> Unit) {
        for (barcode in barcodes) {
            for (vin in findVins(barcode.rawValue)) {
                val result = BarcodeResult(type = stringFromBarcodeFormat(barcode.format), result = vin)
                callback(gson.toJson(if (scanMode == ScannerMode.BOTH) BarcodeAndOCRResult(barcode = result) else result))
            }
        }
    }

    /**
     * Reports each VIN in the recognised lines, as OCRResult in mode OCR and as the ocr part of
     * BarcodeAndOCRResult in mode BOTH.
     */
    fun detectVinCode(text: Text, scanMode: ScannerMode, callback: (String) -> Unit) {
        for (line in text.text.lines()) {
            for (vin in findVins(line)) {
                val result = OCRResult(vin)
                callback(gson.toJson(if (scanMode == ScannerMode.BOTH) BarcodeAndOCRResult(ocr = result) else result))
            }
        }
    }

    private fun findVins(value: String?): Sequence<String> {
        return vinRegex.findAll(value ?: "").map { it.value }
    }
}
