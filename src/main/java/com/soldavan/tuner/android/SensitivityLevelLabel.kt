/*
 * Row content that renders its level string as a single Text, callable only inside a RowScope.
 */
package com.soldavan.tuner.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class SensitivityLevelLabel(private val level: String) {
    @Composable
    fun RowScope.invoke() {
        Text(text = level)
    }
}
