package com.belvevia.googlevisionscannerplugin

/**
 * The scan modes; value is the string that the JavaScript sends as mode and that the plugin puts in
 * the intent.
 */
enum class ScannerMode(val value: String) {
    BARCODE("barcode"),
    OCR("ocr"),
    BOTH("both");

    companion object {
        /**
         * Gives the entry whose value is the given string; any other string, or null, throws
         * IllegalArgumentException.
         */
        fun fromString(value: String?): ScannerMode {
            return values().firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("Unknown scanner mode: $value")
        }
    }
}
