/*
 * Routes a finished recording: a failed start goes to the start-failure handler, otherwise
 * recording flags are cleared and the captured audio is passed on.
 */
package cn.welmezo.pepperbot.viewmodel

import cn.welmezo.pepperbot.audio.SoundEffects
import cn.welmezo.pepperbot.model.RecordingInfo

internal suspend fun LogiViewModel.handleStoppedRecording(
    info: RecordingInfo,
    useVAD: Boolean,
    audioData: ByteArray,
) {
    if (!info.startedSuccessfully) {
        handleRecordingStartFailure(useVAD)
        return
    }
    _isRecording.value = false
    if (info.usedVAD) {
        _autoRecordingActive.value = false
        SoundEffects.playStopBeep()
    }
    handleRecordedAudio(audioData, info)
}
