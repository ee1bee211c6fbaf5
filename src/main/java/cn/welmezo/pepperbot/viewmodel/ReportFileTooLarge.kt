/*
 * Sets a status telling the user the converted file must be under 20 MB.
 */
package cn.welmezo.pepperbot.viewmodel

internal fun LogiViewModel.reportFileTooLarge() =
    setStatus("Converted file is too large. Please choose one under 20 MB.", true)
