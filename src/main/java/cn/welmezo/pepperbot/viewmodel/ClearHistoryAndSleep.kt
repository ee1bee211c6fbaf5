/*
 * Suspends while the API client clears its history; nothing else happens here.
 */
package cn.welmezo.pepperbot.viewmodel

internal suspend fun LogiViewModel.clearHistoryAndSleep() {
    apiClient.clearHistory()
}
