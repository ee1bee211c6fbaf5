/*
 * Asks the API client to summarize conversation text for memory, returning its result.
 */
package cn.welmezo.pepperbot.viewmodel

internal suspend fun LogiViewModel.summarizeConversation(conversation: String) =
    apiClient.summarizeForMemory(conversation)
