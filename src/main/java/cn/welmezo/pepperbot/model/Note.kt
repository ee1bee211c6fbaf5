package cn.welmezo.pepperbot.model

/**
 * A stored note, sent as JSON with every turn.
 */
data class Note(
    val id: String,
    val createdAt: Long
)
