/*
 * Callable that forwards each invocation to viewModel.startLogiAfterUserGesture, holding no state.
 */
package cn.welmezo.pepperbot.ui

import cn.welmezo.pepperbot.viewmodel.LogiViewModel

internal class StartLogiAfterGesture(
    private val viewModel: LogiViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startLogiAfterUserGesture()
    }
}
