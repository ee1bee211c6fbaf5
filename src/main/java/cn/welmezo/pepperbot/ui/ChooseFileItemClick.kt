/*
 * Click handler that first sets the shared expanded flag to false, then calls onChooseFile.
 */
package cn.welmezo.pepperbot.ui

import androidx.compose.runtime.MutableState

internal class ChooseFileItemClick(
    private val onChooseFile: () -> Unit,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
        onChooseFile()
    }
}
