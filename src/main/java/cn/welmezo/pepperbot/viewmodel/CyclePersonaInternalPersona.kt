/*
 * Moves the API client on to its next persona and returns that persona, through a wrapper that is
 * made anew for each call.
 */
package cn.welmezo.pepperbot.viewmodel

import cn.welmezo.pepperbot.model.PersonaInfo

private class CyclePersonaInternalPersona(
    private val viewModel: LogiViewModel
) {
    suspend operator fun invoke(): PersonaInfo =
        viewModel.apiClient.switchToNextPersona()
}

@JvmName("cyclePersonaInternalPersona")
internal suspend fun LogiViewModel.cyclePersonaInternalPersona(): PersonaInfo =
    CyclePersonaInternalPersona(this).invoke()
