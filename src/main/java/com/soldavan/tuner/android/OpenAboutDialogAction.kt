/*
 * Zero-argument callback that sets the shared About-dialog visibility flag to true.
 */
package com.soldavan.tuner.android

import androidx.compose.runtime.MutableState

class OpenAboutDialogAction(private val showAboutDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAboutDialog.value = true
    }
}
