/*
 * Bootstraps the app by reading the last persona filename from the storage manager and handing it
 * to the API client.
 */
package cn.welmezo.pepperbot.viewmodel

import cn.welmezo.pepperbot.model.AppBootstrap

private class InitializeAppBootstrap(
    private val viewModel: LogiViewModel
) {
    /**
     * The filename is read again on every call, just before the request starts.
     */
    suspend operator fun invoke(): AppBootstrap =
        viewModel.apiClient.bootstrapApp(viewModel.storageManager.getLastPersonaFilename())
}

@JvmName("initializeAppBootstrap")
internal suspend fun LogiViewModel.initializeAppBootstrap(): AppBootstrap = InitializeAppBootstrap(this).invoke()
