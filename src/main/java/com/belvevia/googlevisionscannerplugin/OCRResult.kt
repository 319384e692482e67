/*
 * Wraps one mutable text result; being a data class, it gets value-based equality and copy.
 */
package com.belvevia.googlevisionscannerplugin

data class OCRResult(var result: String = "")
