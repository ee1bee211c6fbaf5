package cn.welmezo.pepperbot.model

/**
 * What a successful bootstrap gives: the session's CSRF token, whether it is a demo session, and
 * the persona the server chose (none when it names none).
 */
data class AppBootstrap(
    val csrfToken: String,
    val isDemo: Boolean,
    val persona: PersonaInfo?
)
