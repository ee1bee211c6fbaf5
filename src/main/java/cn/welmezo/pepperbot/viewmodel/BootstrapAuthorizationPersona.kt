/*
 * Validates an email and code through the view model's API client, passing along the last persona
 * filename read from the storage manager. The result is whatever nullable persona validateAccount
 * returns, and the extension builds a single-use wrapper for each call.
 */
package cn.welmezo.pepperbot.viewmodel

import cn.welmezo.pepperbot.model.PersonaInfo

private class BootstrapAuthorizationPersona(
    private val viewModel: LogiViewModel,
    private val email: String,
    private val code: String
) {
    suspend operator fun invoke(): PersonaInfo? =
        viewModel.apiClient.validateAccount(
            email,
            code,
            viewModel.storageManager.getLastPersonaFilename()
        )
}

@JvmName("bootstrapAuthorizationPersona")
internal suspend fun LogiViewModel.bootstrapAuthorizationPersona(email: String, code: String): PersonaInfo? =
    BootstrapAuthorizationPersona(this, email, code).invoke()
