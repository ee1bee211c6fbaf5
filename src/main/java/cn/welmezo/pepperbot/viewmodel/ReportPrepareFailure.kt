/*
 * Sets a status carrying the exception message when a chosen file cannot be prepared.
 */
package cn.welmezo.pepperbot.viewmodel

internal fun LogiViewModel.reportPrepareFailure(e: Exception) =
    setStatus("Could not prepare selected file: ${e.message}", true)
