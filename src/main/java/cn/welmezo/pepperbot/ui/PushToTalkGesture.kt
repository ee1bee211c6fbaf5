/*
 * Handles one gesture on the push-to-talk control. A down starts recording through the view model
 * and a release ends it. A cancelled gesture cancels the recording and briefly shows a cancel
 * flash.
 */
package cn.welmezo.pepperbot.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import cn.welmezo.pepperbot.viewmodel.LogiViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.pushToTalkGesture(
    viewModel: LogiViewModel,
    coroutineScope: CoroutineScope,
    isPushToTalkPressed: MutableState<Boolean>,
    showPushToTalkCancelFlash: MutableState<Boolean>,
) {
    awaitFirstDown(requireUnconsumed = false)
    // With push-to-talk disabled, the down is ignored and no state changes.
    if (!viewModel.pushToTalkEnabled.value) return
    isPushToTalkPressed.value = true
    viewModel.beginPushToTalk()
    // beginPushToTalk may leave recording off, so clear the pressed flag and skip waiting for
    // release.
    if (!viewModel.isRecording.value) {
        isPushToTalkPressed.value = false
        return
    }
    // A null result means the gesture was cancelled, for example by consumption elsewhere, instead
    // of a normal release.
    val up = waitForUpOrCancellation()
    isPushToTalkPressed.value = false
    if (up != null) {
        viewModel.endPushToTalk()
        return
    }
    viewModel.cancelPushToTalk()
    // While the flash is already showing, no second delayed hide is scheduled.
    if (!showPushToTalkCancelFlash.value) {
        showPushToTalkCancelFlash.value = true
        coroutineScope.launch {
            hideCancelFlashAfterDelay(showPushToTalkCancelFlash)
        }
    }
}
