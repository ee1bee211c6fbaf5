package cn.welmezo.pepperbot.model

enum class LogEntryType { SYSTEM, USER, ASSISTANT, OBSERVATION, ERROR }

/**
 * One line of the conversation log that the Logi screen lists.
 */
data class LogEntry(val type: LogEntryType, val text: String)
