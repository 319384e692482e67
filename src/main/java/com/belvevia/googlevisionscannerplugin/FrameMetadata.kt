/*
 * Holds a frame's width, height and rotation, made only through Builder, whose setters each return
 * the builder itself so calls chain; any value never set stays zero.
 */
package com.belvevia.googlevisionscannerplugin

/**
 * Size and rotation of a camera frame.
 */
class FrameMetadata private constructor(val width: Int, val height: Int, val rotation: Int) {

    class Builder {
        private var width = 0
        private var height = 0
        private var rotation = 0

        fun setWidth(width: Int) = apply { this.width = width }

        fun setHeight(height: Int) = apply { this.height = height }

        fun setRotation(rotation: Int) = apply { this.rotation = rotation }

        fun build() = FrameMetadata(width, height, rotation)
    }
}
