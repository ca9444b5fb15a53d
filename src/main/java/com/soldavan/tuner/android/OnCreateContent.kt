/*
 * Composable content that renders the activity's tuner screen.
 */
package com.soldavan.tuner.android

import androidx.compose.runtime.Composable

@Composable
internal fun OnCreateContent(
    activity: MainActivity
) {
    // Відображаємо TunerScreen
    activity.TunerScreen()
}
