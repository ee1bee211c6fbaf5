/*
 * Asks the API client to clear history and returns nothing, and nothing here catches a failure
 * from clearHistory.
 */
package cn.welmezo.pepperbot.viewmodel

private class InitializeAppClearHistory(
    private val viewModel: LogiViewModel
) {
    suspend operator fun invoke() {
        viewModel.apiClient.clearHistory()
    }
}

@JvmName("initializeAppClearHistory")
internal suspend fun LogiViewModel.initializeAppClearHistory() {
    InitializeAppClearHistory(this).invoke()
}
