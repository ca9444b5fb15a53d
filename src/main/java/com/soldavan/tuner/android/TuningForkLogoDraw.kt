/*
 * Draws a tuning-fork emblem into any DrawScope, placing every shape at fractions of the canvas
 * size so it scales with the box it is given. Draw order matters because later draws cover earlier
 * ones. First comes a ring with its own shadow. Then dark copies of the tines, bridge, stem and
 * ball, shifted by shadowOffset. Then the same shapes in a diagonal gold gradient. Last come thin
 * edge and highlight lines along the tines and an outline ring around the ball. Painting the
 * shadow pass after the gradient pass would hide the fork under it.
 */
package com.soldavan.tuner.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * On a 100×100 px canvas, the tines run at x=35 and x=65 from y=10 down to y=57, where the bridge
 * joins them. The stem runs from (50,57) to (50,90) and ends in a ball of radius 6 px. The outer
 * ring has radius 47.5 px. The radii use minDimension, so on a non-square canvas the circles stay
 * round and fit the shorter side while the lines stretch with width and height. Stroke widths and
 * the edge and highlight offsets are fixed in dp, so they keep the same thickness at any canvas
 * size.
 */
internal val TuningForkLogoDraw: DrawScope.() -> Unit = {
    val s = 2.5f.dp.toPx()
    val dark = Color(0x5C3A2208)
    val shadowOffset = Offset(1f.dp.toPx(), 1.2f.dp.toPx())
    val logoGradientColors = listOf(
        Color(0xFFFFF3C4),
        Color(0xFFF4D27A),
        Color(0xFFB7812B)
    )
    val fgBrush = Brush.linearGradient(
        colors = logoGradientColors,
        start = Offset(size.width * 0.15f, size.height * 0.05f),
        end = Offset(size.width * 0.85f, size.height * 0.95f)
    )
    val edgeStroke = Color(0xFF8B6220)
    val midShade = Color(0xCCFFF8D9)
    val highlight = Color(0xFFD7AE56)

    val left = size.width * 0.35f
    val right = size.width * 0.65f
    val topY = size.height * 0.10f
    val handleY = size.height * 0.57f
    val cx = size.width * 0.5f
    val bottomY = size.height * 0.90f
    val ringStroke = 1.05f

    drawCircle(
        color = dark.copy(alpha = 0.45f),
        radius = size.minDimension * 0.475f,
        center = Offset(cx, size.height * 0.5f) + shadowOffset,
        style = Stroke(width = ringStroke.dp.toPx())
    )
    drawCircle(
        color = highlight,
        radius = size.minDimension * 0.475f,
        center = Offset(cx, size.height * 0.5f),
        style = Stroke(width = ringStroke.dp.toPx())
    )

    // Drop shadow below the logo lines
    drawLine(
        color = dark,
        start = Offset(left, topY) + shadowOffset,
        end = Offset(left, handleY) + shadowOffset,
        strokeWidth = s
    )
    drawLine(
        color = dark,
        start = Offset(right, topY) + shadowOffset,
        end = Offset(right, handleY) + shadowOffset,
        strokeWidth = s
    )
    drawLine(
        color = dark,
        start = Offset(left, handleY) + shadowOffset,
        end = Offset(right, handleY) + shadowOffset,
        strokeWidth = s
    )
    drawLine(
        color = dark,
        start = Offset(cx, handleY) + shadowOffset,
        end = Offset(cx, bottomY) + shadowOffset,
        strokeWidth = s
    )
    drawCircle(
        color = dark,
        radius = size.minDimension * 0.06f,
        center = Offset(cx, bottomY) + shadowOffset
    )

    // Main gradient strokes
    drawLine(
        brush = fgBrush,
        start = Offset(left, topY),
        end = Offset(left, handleY),
        strokeWidth = s
    )
    drawLine(
        brush = fgBrush,
        start = Offset(right, topY),
        end = Offset(right, handleY),
        strokeWidth = s
    )
    drawLine(
        brush = fgBrush,
        start = Offset(left, handleY),
        end = Offset(right, handleY),
        strokeWidth = s
    )
    drawLine(
        brush = fgBrush,
        start = Offset(cx, handleY),
        end = Offset(cx, bottomY),
        strokeWidth = s
    )
    drawCircle(
        brush = fgBrush,
        radius = size.minDimension * 0.06f,
        center = Offset(cx, bottomY)
    )

    // Edge and highlight lines along the tines
    drawLine(
        color = edgeStroke,
        start = Offset(left + 0.6f.dp.toPx(), topY),
        end = Offset(left + 0.6f.dp.toPx(), handleY),
        strokeWidth = 0.8f.dp.toPx()
    )
    drawLine(
        color = edgeStroke,
        start = Offset(right + 0.6f.dp.toPx(), topY),
        end = Offset(right + 0.6f.dp.toPx(), handleY),
        strokeWidth = 0.8f.dp.toPx()
    )
    drawLine(
        color = midShade,
        start = Offset(left - 0.55f.dp.toPx(), topY + 0.7f.dp.toPx()),
        end = Offset(left - 0.55f.dp.toPx(), handleY - 1f.dp.toPx()),
        strokeWidth = 0.75f.dp.toPx()
    )
    drawLine(
        color = midShade,
        start = Offset(right - 0.55f.dp.toPx(), topY + 0.7f.dp.toPx()),
        end = Offset(right - 0.55f.dp.toPx(), handleY - 1f.dp.toPx()),
        strokeWidth = 0.75f.dp.toPx()
    )

    drawCircle(
        color = edgeStroke.copy(alpha = 0.6f),
        radius = 0.095f * size.minDimension,
        center = Offset(cx, bottomY),
        style = Stroke(width = 1.dp.toPx())
    )
}
