/*
 * Zero-argument callback that passes its fixed level string to the sensitivity-change handler.
 */
package com.soldavan.tuner.android

class SensitivityLevelAction(
    private val onSensitivityChange: (String) -> Unit,
    private val level: String,
) : () -> Unit {
    override fun invoke() {
        onSensitivityChange(level)
    }
}
