/*
 * Sends the pending email and auth code to the API client, returning its result.
 */
package cn.welmezo.pepperbot.viewmodel

internal suspend fun LogiViewModel.consumeEmailAuth(pending: LogiViewModel.PendingEmailAuth) =
    apiClient.consumeEmailAuth(pending.email, pending.authCode)
