/*
 * Click handler that first sets the shared expanded flag to false, then calls onChoosePhoto.
 */
package cn.welmezo.pepperbot.ui

import androidx.compose.runtime.MutableState

internal class ChoosePhotoItemClick(
    private val onChoosePhoto: () -> Unit,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
        onChoosePhoto()
    }
}
