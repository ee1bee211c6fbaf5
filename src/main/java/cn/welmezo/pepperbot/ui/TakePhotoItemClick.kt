/*
 * Click handler that first sets the shared expanded flag to false, then calls onTakePhoto.
 */
package cn.welmezo.pepperbot.ui

import androidx.compose.runtime.MutableState

internal class TakePhotoItemClick(
    private val onTakePhoto: () -> Unit,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
        onTakePhoto()
    }
}
