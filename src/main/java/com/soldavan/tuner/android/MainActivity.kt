package com.soldavan.tuner.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Wraps content in MaterialTheme with its default colors, typography and shapes.
 */
@Composable
fun ViolinTunerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        content = content
    )
}
