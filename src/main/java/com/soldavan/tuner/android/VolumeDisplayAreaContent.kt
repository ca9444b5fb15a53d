/*
 * Draws a vertical volume meter inside a constraints box: a bar rising from the bottom, whose
 * height is the animated fraction of the available height and whose fill is the animated color,
 * under a scale of labels from 100 down to 0 separated by thin lines. The caller supplies the
 * animated states and the percent printed on the bar.
 */
package com.soldavan.tuner.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxWithConstraintsScope.VolumeDisplayAreaContent(
    animatedHeight: State<Float>,
    animatedColor: State<Color>,
    volumePercent: Float
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(maxHeight * animatedHeight.value)
            .align(Alignment.BottomCenter)
            .background(
                animatedColor.value,
                RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)
            )
            .border(
                1.dp,
                Color.White,
                RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Показує цифри тільки якщо рівень більше 5%
        if (volumePercent > 5f) {
            Text(
                text = "${volumePercent.toInt()}",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 4.dp)
            )
        }
    }
    
    // Підписи рівнів гучності
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.End
    ) {
        // Labels run from top to bottom, 100 to 0, spread over the full height by SpaceEvenly.
        listOf(100, 75, 50, 25, 0).forEach { level ->
            Text(
                text = "$level",
                color = Color.Gray,
                fontSize = 10.sp,
                modifier = Modifier.padding(end = 4.dp)
            )
            // Four separators result, each placed after one of the labels 100 through 25.
            if (level != 0) {
                // Лінія розподілу (крім нижньої)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Color(0xFFE0E0E0))
                )
            }
        }
    }
}
