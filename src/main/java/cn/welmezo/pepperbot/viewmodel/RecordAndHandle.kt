/*
 * Records audio with or without VAD, then switches to the main dispatcher to handle the stopped
 * recording.
 */
package cn.welmezo.pepperbot.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LogiViewModel.recordAndHandle(useVAD: Boolean) {
    val (audioData, info) = audioRecorder.recordAudio(useVAD)
    withContext(Dispatchers.Main) {
        handleStoppedRecording(info, useVAD, audioData)
    }
}
