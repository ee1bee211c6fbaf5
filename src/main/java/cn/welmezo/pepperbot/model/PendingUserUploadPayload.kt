package cn.welmezo.pepperbot.model

/**
 * A file queued to ride with the next prompt.
 */
class PendingUserUploadPayload(
    val filename: String,
    val mimeType: String,
    val data: ByteArray
)
