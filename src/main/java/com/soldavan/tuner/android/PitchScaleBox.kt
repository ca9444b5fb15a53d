/*
 * Draws a vertical tuning scale: a Canvas paints a central line, 26 ticks for values 50 down to
 * -200 in steps of 10, and a triangular arrow, while an overlaid Box places right-aligned numeric
 * labels on selected ticks. Both layers use the same band, 90% of maxHeight, so labels line up
 * with ticks.
 */
package com.soldavan.tuner.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * animatedIndicatorPosition is a fraction of the scale height from the top: 0 marks the 50 tick
 * and 1 the -200 tick.
 */
class PitchScaleBox(
    private val indicatorColor: Color,
    private val animatedIndicatorPosition: State<Float>,
) {
    /**
     * As an extension on BoxWithConstraintsScope it reads maxHeight, so it must be called inside a
     * BoxWithConstraints content lambda.
     */
    @Composable
    fun BoxWithConstraintsScope.invoke() {
        val scaleHeight = maxHeight * 0.9f
        // The leftover 10% splits evenly; e.g. 400dp gives a 360dp scale and 20dp padding above
        // and below.
        val scaleHeightPadding = (maxHeight - scaleHeight) / 2

        // 音准指示器（放在 Canvas 中绘制）
        Canvas(modifier = Modifier.fillMaxSize()) {
            val centerX = size.width / 2
            val strokeWidth = 3.dp.toPx()
            val largePx = 20.dp.toPx()
            val smallPx = 12.dp.toPx()
            val onePx = 1.dp.toPx()

            // 绘制线
            val scaleTop = scaleHeightPadding.toPx()
            // The line extends one large tick length (20dp) past the last tick.
            val scaleBottom = scaleTop + scaleHeight.toPx() + largePx
            drawLine(
                color = Color(0xFFE0E0E0),
                start = Offset(centerX, scaleTop),
                end = Offset(centerX, scaleBottom),
                strokeWidth = strokeWidth
            )

            val steps = (50 downTo -200 step 10).toList()
            // 26 entries give 25 gaps, so index 0 (50) sits at scaleTop and index 25 (-200) at the
            // bottom of the scale.
            val stepLength = scaleHeight.toPx() / (steps.size - 1)
            steps.forEachIndexed { index, step ->
                val y = scaleTop + stepLength * index
                // Only the 0 tick uses the longer width; both widths are centered on the line.
                val rulerPx = if (step == 0) {
                    largePx
                } else {
                    smallPx
                }
                drawLine(
                    color = Color(0xFF666666),
                    start = Offset(centerX - rulerPx / 2, y),
                    end = Offset(centerX + rulerPx / 2, y),
                    strokeWidth = onePx
                )
            }

            // 计算指示器位置（百分比 -> 像素坐标）
            val indicatorPercent = animatedIndicatorPosition.value
            // Clamping lets the arrow overshoot either end by up to 10% of the scale; e.g. 0.2
            // lands on index 5, the 0 tick, and 1.5 stops at 1.1.
            val indicatorToTopPercent = indicatorPercent.coerceIn(-0.1f, 1.1f) // 允许超出边界
            val indicatorY = scaleTop + indicatorToTopPercent * scaleHeight.toPx()
            val indicatorWidth = 16.dp.toPx()

            // 绘制指示器（箭头）
            val half = indicatorWidth / 2
            // Tip on the line at indicatorY, 16dp base to its left, so the arrow points right at
            // the scale.
            val path = androidx.compose.ui.graphics.Path().apply {
                moveTo(centerX, indicatorY)
                lineTo(centerX - indicatorWidth, indicatorY - half)
                lineTo(centerX - indicatorWidth, indicatorY + half)
                close()
            }
            drawPath(
                path = path,
                color = indicatorColor,
            )
        }

        // 刻度标签（局部定位方式）
        Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Vertical padding matches scaleHeightPadding so the column top lines up with
            // scaleTop.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(60.dp)
                    .align(Alignment.CenterEnd)
                    .padding(horizontal = 0.dp, vertical = scaleHeightPadding),
            ) {
                // Must match the Canvas tick list so each label index maps to the same tick.
                val steps = (50 downTo -200 step 10).toList()
                val stepLength = scaleHeight / (steps.size - 1)
                // Every value here is in steps, so all ten get labels.
                val displaySteps = listOf(50, 30, 10, 0, -10, -30, -50, -100, -150, -200)
                steps.forEachIndexed { index, step ->
                    if (step in displaySteps) {
                        val text = if (step == 0) "0" else step.toString()
                        // E.g. the 0 label at index 5 is offset four step lengths below the column
                        // top.
                        val offsetY = stepLength * index - stepLength
                        Text(
                            text = text,
                            modifier = Modifier
                                .padding(start = 2.dp, end = 8.dp)
                                .offset(x = 0.dp, y = offsetY)
                                .fillMaxWidth(),
                            color = Color(0xFF666666),
                            fontSize = 8.sp,
                            textAlign = TextAlign.End
                        )
                    }
                }
            }
        }
    }
}
