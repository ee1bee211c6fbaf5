package cn.welmezo.pepperbot.model

/**
 * One turn's answer. transcription is set only for spoken turns; the other fields are null when
 * the server sent none.
 */
data class ChatResponse(
    val response: String,
    val ltmUpdate: String?,
    val observations: List<String>?,
    val transcription: String? = null,
    val toolStatusMessage: String?
)
