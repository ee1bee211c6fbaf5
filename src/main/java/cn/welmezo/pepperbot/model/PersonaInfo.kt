/*
 * Immutable data holder describing a persona: its file, display text, voice, store identifiers and
 * optional welcome text.
 */
package cn.welmezo.pepperbot.model

data class PersonaInfo(
    val filename: String,
    val displayName: String,
    val title: String,
    val voice: String,
    val storeId: String,
    val ltmKey: String?,
    val welcomeText: String?
)
