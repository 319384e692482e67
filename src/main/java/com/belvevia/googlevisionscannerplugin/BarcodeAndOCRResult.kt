/*
 * Pairs a barcode result with an OCR result, both empty by default.
 */
package com.belvevia.googlevisionscannerplugin

data class BarcodeAndOCRResult (
    var barcode: BarcodeResult = BarcodeResult(),
    var ocr: OCRResult = OCRResult(),
)
