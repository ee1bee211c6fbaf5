/*
 * Callable that starts the camera launcher with a null input; its result arrives as an optional
 * Bitmap.
 */
package cn.welmezo.pepperbot.ui

import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher

internal class LaunchCamera(
    private val cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
) : () -> Unit {
    override fun invoke() {
        cameraLauncher.launch(null)
    }
}
