/*
 * Stores a processed upload for the next prompt, then shows it through the upload label, a system
 * log entry and the status line.
 */
package cn.welmezo.pepperbot.viewmodel

import cn.welmezo.pepperbot.model.LogEntryType
import cn.welmezo.pepperbot.model.PendingUserUploadPayload

internal fun LogiViewModel.queuePendingUpload(processed: PendingUserUploadPayload) {
    pendingUserUpload = processed
    _pendingUserUploadLabel.value = processed.filename
    addLogEntry(LogEntryType.SYSTEM, "[user upload] ${processed.filename} queued for your next prompt.")
    setStatus("Queued upload: ${processed.filename}")
}
