/*
 * Reports an empty selected file through setStatus, passing true as its second argument.
 */
package cn.welmezo.pepperbot.viewmodel

private class QueueUserUploadEmptyFileStatus(
    private val viewModel: LogiViewModel
) {
    fun invoke() {
        viewModel.setStatus("Selected file is empty.", true)
    }
}

@JvmName("queueUserUploadEmptyFileStatus")
internal fun LogiViewModel.queueUserUploadEmptyFileStatus() {
    QueueUserUploadEmptyFileStatus(this).invoke()
}
