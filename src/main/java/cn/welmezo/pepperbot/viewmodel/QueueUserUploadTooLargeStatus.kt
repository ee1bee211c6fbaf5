/*
 * Reports a file over 20 MB through setStatus with true; the limit appears only in the message
 * text and is not checked here.
 */
package cn.welmezo.pepperbot.viewmodel

private class QueueUserUploadTooLargeStatus(
    private val viewModel: LogiViewModel
) {
    fun invoke() {
        viewModel.setStatus("File too large. Please choose one under 20 MB.", true)
    }
}

@JvmName("queueUserUploadTooLargeStatus")
internal fun LogiViewModel.queueUserUploadTooLargeStatus() {
    QueueUserUploadTooLargeStatus(this).invoke()
}
