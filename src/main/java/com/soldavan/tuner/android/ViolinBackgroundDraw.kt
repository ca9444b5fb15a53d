/*
 * Draws a painter scaled so that the part starting at (startX, startY) fills the canvas, cropped
 * to the canvas aspect ratio. It returns early when the canvas or the painter's intrinsic size has
 * no positive area.
 */
package com.soldavan.tuner.android

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

internal class ViolinBackgroundDraw(
    private val painter: Painter,
    private val startX :Float,
    private val startY :Float
) : (DrawScope) -> Unit {




    override fun invoke(drawScope: DrawScope) {
        val canvasWidth = drawScope.size.width
        val canvasHeight = drawScope.size.height

        if (canvasWidth <= 0f || canvasHeight <= 0f) {
            return
        }

        val canvasRatio = canvasWidth / canvasHeight
        val bitmapSize = painter.intrinsicSize

        if (bitmapSize.width <= 0f || bitmapSize.height <= 0f) {
            return
        }

        var sampleWidth = bitmapSize.width - startX
        var sampleHeight = bitmapSize.height - startY
        val sampleRatio = sampleWidth / sampleHeight
        // The sample is trimmed to the canvas ratio. For example, with a 1000×800 image, start
        // (200,0) and a 400×200 canvas, the 800×800 sample becomes 800×400, giving scale 0.5 and
        // dx=-100.
        if (sampleRatio > canvasRatio) {
            sampleWidth = sampleHeight * canvasRatio
        } else {
            sampleHeight = sampleWidth / canvasRatio
        }
        var scaleX = canvasWidth / sampleWidth
        var scaleY = canvasHeight / sampleHeight
        var dx = (-startX * scaleX)
        var dy = (-startY * scaleY)

        drawScope.drawContext.transform.translate(dx, dy)

        with(painter) {
            drawScope.draw(
                Size(
                    bitmapSize.width * scaleX, bitmapSize.height * scaleY
                )
            )
        }

        // The translation is undone so that later drawing in the same scope is not shifted.
        drawScope.drawContext.transform.translate(-dx, -dy)

    }
}
