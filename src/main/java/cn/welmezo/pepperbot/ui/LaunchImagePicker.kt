package cn.welmezo.pepperbot.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Opens the content picker, restricted to image MIME types only.
 */
internal class LaunchImagePicker(
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        imagePickerLauncher.launch("image/*")
    }
}
