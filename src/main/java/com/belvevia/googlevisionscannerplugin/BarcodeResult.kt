/*
 * Barcode format label and decoded text, both empty strings by default.
 */
package com.belvevia.googlevisionscannerplugin

data class BarcodeResult (
    var type: String = "",
    var result: String = "",
)
