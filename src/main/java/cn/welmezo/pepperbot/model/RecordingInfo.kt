/*
 * Immutable result of one audio recording: duration, peak average power, silence and speech flags,
 * VAD use and threshold, and start success.
 */
package cn.welmezo.pepperbot.model

data class RecordingInfo(
    val duration: Double,
    val maxAveragePower: Float,
    val hasExceededSilenceThreshold: Boolean,
    val hasDetectedSpeech: Boolean,
    val usedVAD: Boolean,
    val silenceThreshold: Float,
    val startedSuccessfully: Boolean = true
)
