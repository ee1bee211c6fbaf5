/*
 * Sends recorded audio bytes to the API client with the ltm string, the note list and an optional
 * pending upload, and returns the chat response. A throwaway holder is built for each call, so no
 * state outlives one request.
 */
package cn.welmezo.pepperbot.viewmodel

import cn.welmezo.pepperbot.model.ChatResponse
import cn.welmezo.pepperbot.model.Note
import cn.welmezo.pepperbot.model.PendingUserUploadPayload

private class HandleRecordedAudioResponse(
    private val viewModel: LogiViewModel,
    private val audioData: ByteArray,
    private val ltm: String,
    private val notes: List<Note>,
    private val upload: PendingUserUploadPayload?
) {
    /**
     * The arguments go to processAudioInteraction in the order received, and a null upload is
     * passed through unchanged.
     */
    suspend operator fun invoke(): ChatResponse =
        viewModel.apiClient.processAudioInteraction(
            audioData,
            ltm,
            notes,
            upload
        )
}

@JvmName("handleRecordedAudioResponse")
internal suspend fun LogiViewModel.handleRecordedAudioResponse(
    audioData: ByteArray,
    ltm: String,
    notes: List<Note>,
    upload: PendingUserUploadPayload?
): ChatResponse = HandleRecordedAudioResponse(this, audioData, ltm, notes, upload).invoke()
