/*
 * Sets a status naming the file being converted, such as "Converting a.wav...", through the
 * one-argument form of setStatus.
 */
package cn.welmezo.pepperbot.viewmodel

private class QueueUserUploadConvertingStatus(
    private val viewModel: LogiViewModel,
    private val filename: String
) {
    fun invoke() {
        viewModel.setStatus("Converting $filename...")
    }
}

@JvmName("queueUserUploadConvertingStatus")
internal fun LogiViewModel.queueUserUploadConvertingStatus(filename: String) {
    QueueUserUploadConvertingStatus(this, filename).invoke()
}
