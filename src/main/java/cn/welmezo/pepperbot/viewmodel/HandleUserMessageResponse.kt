/*
 * Sends a typed message to the API client's chat with the ltm string, notes and an optional
 * upload, and returns the chat response. A fresh holder serves each call.
 */
package cn.welmezo.pepperbot.viewmodel

import cn.welmezo.pepperbot.model.ChatResponse
import cn.welmezo.pepperbot.model.Note
import cn.welmezo.pepperbot.model.PendingUserUploadPayload

private class HandleUserMessageResponse(
    private val viewModel: LogiViewModel,
    private val message: String,
    private val ltm: String,
    private val notes: List<Note>,
    private val upload: PendingUserUploadPayload?
) {
    /**
     * The call is the same as the audio path except for chat and a String message, and a null
     * upload is forwarded as is.
     */
    suspend operator fun invoke(): ChatResponse =
        viewModel.apiClient.chat(
            message,
            ltm,
            notes,
            upload
        )
}

@JvmName("handleUserMessageResponse")
internal suspend fun LogiViewModel.handleUserMessageResponse(
    message: String,
    ltm: String,
    notes: List<Note>,
    upload: PendingUserUploadPayload?
): ChatResponse = HandleUserMessageResponse(this, message, ltm, notes, upload).invoke()
