/*
 * Runs pushToTalkGesture once for every pointer gesture. awaitEachGesture starts a fresh pass
 * after each gesture ends, even one that returned early on a disabled or failed start. The view
 * model, coroutine scope and both state flags are handed through unchanged.
 */
package cn.welmezo.pepperbot.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import cn.welmezo.pepperbot.viewmodel.LogiViewModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun PointerInputScope.pushToTalkInput(
    viewModel: LogiViewModel,
    coroutineScope: CoroutineScope,
    isPushToTalkPressed: MutableState<Boolean>,
    showPushToTalkCancelFlash: MutableState<Boolean>,
) {
    awaitEachGesture {
        pushToTalkGesture(
            viewModel = viewModel,
            coroutineScope = coroutineScope,
            isPushToTalkPressed = isPushToTalkPressed,
            showPushToTalkCancelFlash = showPushToTalkCancelFlash,
        )
    }
}
