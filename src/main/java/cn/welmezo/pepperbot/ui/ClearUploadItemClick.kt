/*
 * Click handler that first sets the shared expanded flag to false, then calls onClearUpload.
 */
package cn.welmezo.pepperbot.ui

import androidx.compose.runtime.MutableState

internal class ClearUploadItemClick(
    private val onClearUpload: () -> Unit,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
        onClearUpload()
    }
}
