/*
 * Defines string labels for barcode formats and maps ML Kit's integer format codes onto them.
 * stringFromBarcodeFormat returns these constants, so each one is the label reported for its
 * format.
 */
package com.belvevia.googlevisionscannerplugin

/**
 * The labels are plain strings; editing one changes what stringFromBarcodeFormat returns for that
 * format.
 */
const val BarcodeFormatUPCA = "UPCA" //Universal Product Code A
const val BarcodeFormatUPCE = "UPCE" //Universal Product Code E
const val BarcodeFormatEAN13 = "EAN13"
const val BarcodeFormatEAN8 = "EAN8"
const val BarcodeFormatCode39 = "Code39"
const val BarcodeFormatCode93 = "Code93"
const val BarcodeFormatCode128 = "Code128"
const val BarcodeFormatITF = "ITF" //Interleaved Two of Five
const val BarcodeFormatCodaBar = "CodaBar"
const val BarcodeFormatDataMatrix = "DataMatrix"
const val BarcodeFormatQRCode = "QRCode"
const val BarcodeFormatAztec = "Aztec"
const val BarcodeFormatPDF417 = "PDF417"

/**
 * Translates an ML Kit Barcode format constant to its label through a one-to-one when; for example
 * FORMAT_QR_CODE gives QRCode and FORMAT_EAN_13 gives EAN13. Any other value, such as an
 * unrecognized format code, falls to the else branch and yields an empty string, so an empty label
 * marks a format outside this list.
 */
fun stringFromBarcodeFormat(barcodeFormat: Int): String
{
    return when (barcodeFormat) {
        com.google.mlkit.vision.barcode.Barcode.FORMAT_CODABAR -> BarcodeFormatCodaBar
        com.google.mlkit.vision.barcode.Barcode.FORMAT_AZTEC -> BarcodeFormatAztec
        com.google.mlkit.vision.barcode.Barcode.FORMAT_CODE_128 -> BarcodeFormatCode128
        com.google.mlkit.vision.barcode.Barcode.FORMAT_CODE_39 -> BarcodeFormatCode39
        com.google.mlkit.vision.barcode.Barcode.FORMAT_CODE_93 -> BarcodeFormatCode93
        com.google.mlkit.vision.barcode.Barcode.FORMAT_DATA_MATRIX -> BarcodeFormatDataMatrix
        com.google.mlkit.vision.barcode.Barcode.FORMAT_EAN_8 -> BarcodeFormatEAN8
        com.google.mlkit.vision.barcode.Barcode.FORMAT_EAN_13 -> BarcodeFormatEAN13
        com.google.mlkit.vision.barcode.Barcode.FORMAT_ITF -> BarcodeFormatITF
        com.google.mlkit.vision.barcode.Barcode.FORMAT_PDF417 -> BarcodeFormatPDF417
        com.google.mlkit.vision.barcode.Barcode.FORMAT_QR_CODE -> BarcodeFormatQRCode
        com.google.mlkit.vision.barcode.Barcode.FORMAT_UPC_A -> BarcodeFormatUPCA
        com.google.mlkit.vision.barcode.Barcode.FORMAT_UPC_E -> BarcodeFormatUPCE
        else -> ""
    }
}
