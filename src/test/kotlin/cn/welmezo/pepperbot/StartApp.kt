package cn.welmezo.pepperbot

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import cn.welmezo.pepperbot.viewmodel.LogiViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The app's start as a user sees it here, run by start.sh (not part of the test suite): MainActivity
 * under Robolectric against the server that pepperbot.base_url names. Saves target/screen.png,
 * taps Start, waits for the persona and saves target/screen-started.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // Robolectric's microphone hears silence in real time; its media player plays a reply in 1 s.
        ShadowAudioRecord.setSource(Mic(0))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val viewModel = ViewModelProvider(rule.activity, ViewModelProvider.AndroidViewModelFactory(rule.activity.application))[LogiViewModel::class.java]
        rule.waitForIdle()
        save("target/screen.png")

        rule.onNodeWithText("Start").performClick()
        until(30_000) { viewModel.persona.value != null || viewModel.statusIsError.value }
        rule.waitForIdle()
        save("target/screen-started.png")
        println("Status: ${viewModel.status.value}")
        viewModel.log.value.forEach { println("${it.type}: ${it.text}") }
    }

    private fun save(path: String) {
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // A dialog is a window of its own: drawn dimmed over the screen, as the device shows it.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.drawColor(0x99000000.toInt())
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved $path")
    }
}
