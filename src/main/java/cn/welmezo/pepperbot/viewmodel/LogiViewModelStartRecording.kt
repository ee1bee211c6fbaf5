/*
 * Waits the given delay, then starts the recording loop on the IO dispatcher unless recording is
 * off by then.
 */
package cn.welmezo.pepperbot.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun LogiViewModel.startRecordingAfterDelay(startDelayMs: Long, useVAD: Boolean) {
    if (startDelayMs > 0) {
        delay(startDelayMs)
    }
    pendingRecordingStartJob = null
    // If recording was switched off during the delay, no loop is launched.
    if (!_isRecording.value) return

    recordingJob = viewModelScope.launch(Dispatchers.IO) { recordingLoop(useVAD) }
}
