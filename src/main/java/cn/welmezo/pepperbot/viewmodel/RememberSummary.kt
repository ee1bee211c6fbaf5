/*
 * Passes the given ltm and summary to the API client's remember call.
 */
package cn.welmezo.pepperbot.viewmodel

internal suspend fun LogiViewModel.rememberSummary(ltm: String, summary: String) =
    apiClient.remember(ltm, summary)
