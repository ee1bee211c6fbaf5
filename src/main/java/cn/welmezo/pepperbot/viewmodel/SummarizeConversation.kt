package cn.welmezo.pepperbot.viewmodel

/**
 * Suspends for the API call and returns its result unchanged.
 */
private suspend fun LogiViewModel.summarizeConversation(conversation: String) =
    apiClient.summarizeForMemory(conversation)
