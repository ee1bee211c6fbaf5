package cn.welmezo.pepperbot.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Opens the file picker, accepting any MIME type through the wildcard.
 */
internal class LaunchFilePicker(
    private val filePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        filePickerLauncher.launch("*/*")
    }
}
