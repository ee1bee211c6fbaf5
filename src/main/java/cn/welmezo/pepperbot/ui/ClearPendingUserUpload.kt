/*
 * Zero-argument callable that forwards each call to viewModel.clearPendingUserUpload and keeps no
 * state.
 */
package cn.welmezo.pepperbot.ui

import cn.welmezo.pepperbot.viewmodel.LogiViewModel

internal class ClearPendingUserUpload(
    private val viewModel: LogiViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearPendingUserUpload()
    }
}
