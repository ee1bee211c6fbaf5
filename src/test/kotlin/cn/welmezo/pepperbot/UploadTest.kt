/*
 * Attaches files to a turn: through MainActivity's Attach menu, where Robolectric's activity
 * shadow hands the picker's result straight back, and directly on a LogiViewModel for inputs it
 * must refuse. The first test needs a running server and checks that the converted file travels as
 * a multipart part with the next prompt; the second needs no server or activity and reads only the
 * status text and pending label.
 */
package cn.welmezo.pepperbot

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.welmezo.pepperbot.storage.StorageManager
import cn.welmezo.pepperbot.storage.StorageManager.Keys
import cn.welmezo.pepperbot.viewmodel.LogiViewModel
import java.io.File
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Lazy, so the application is fetched once the test runs.
     */
    private val app: Application by lazy { ApplicationProvider.getApplicationContext() }
    private var server: MockWebServer? = null

    @After fun stop() {
        server?.shutdown()
    }

    /**
     * Opens the menu and taps the item, then answers the activity the app started for a result
     * with RESULT_OK and the given data, as if the user had picked something.
     */
    private fun ActivityScenario<MainActivity>.pick(item: String, result: Intent) {
        rule.onNodeWithText("Attach").performClick()
        rule.onNodeWithText(item).performClick()
        onActivity {
            val shadow = shadowOf(it)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        }
    }

    @Test fun pickedFileIsConvertedQueuedAndSentWithTheNextPrompt() {
        val routes = bootstrapRoutes().json("process_interaction", """{"success":true,"data":{"Response":"Got it"}}""")
        server = startServer(routes)
        // Auto mode and voice off, keyboard on, so the prompt is typed and sent only on Send.
        StorageManager(app).apply { setBool(Keys.AUTO_MODE, false); setBool(Keys.KEYBOARD_MODE, true); setBool(Keys.VOICE_ENABLED, false) }
        // HTML with an entity; the queued file is expected to be named notes.md and to contain the
        // decoded "Fish & chips".
        val file = File(app.cacheDir, "notes.html").apply { writeText("<p>Fish &amp; chips</p>") }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Start").performClick()
        until { rule.shows("Hello there") }

        // The authority must match a FileProvider the app declares, or getUriForFile throws.
        scenario.pick("Choose file", Intent().setData(FileProvider.getUriForFile(app, "cn.welmezo.pepperbot.files", file)))
        until { rule.shows("Upload: notes.md") }
        rule.onNodeWithText("Message").performTextInput("read this")
        rule.onNodeWithText("Send").performClick()
        until { rule.shows("Got it") }

        val sent = routes.sent("process_interaction").single()
        // The converted file goes as the user_upload part under its new .md name.
        assertTrue(sent.contains("name=\"user_upload\"; filename=\"notes.md\"") && sent.contains("Fish & chips"))
        // Sending consumes the queued upload, so its label is gone.
        assertTrue(!rule.shows("Upload:"))
        // A camera result carries a bitmap in the "data" extra, and the queue label is expected to
        // end in .jpg.
        scenario.pick("Take photo", Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        until { rule.shows(".jpg") }
    }

    @Test fun queueingRefusesEmptyTooLargeAndUnreadableFiles() {
        val viewModel = LogiViewModel(app)
        // Zero bytes are refused at once, so the status is checked without waiting.
        viewModel.queueUserUpload("a.txt", "text/plain", ByteArray(0))
        assertEquals("Selected file is empty.", viewModel.status.value)
        // One byte over MAX_UPLOAD_BYTES is also refused at once.
        viewModel.queueUserUpload("a.txt", "text/plain", ByteArray(LogiViewModel.MAX_UPLOAD_BYTES + 1))
        assertTrue(viewModel.status.value.startsWith("File too large"))
        // a heading makes the converted Markdown larger than the limit
        viewModel.queueUserUpload("big.doc", "application/msword", ByteArray(LogiViewModel.MAX_UPLOAD_BYTES - 2) { 'a'.code.toByte() })
        // Conversion runs in the background, so this refusal is polled for.
        until { viewModel.status.value.startsWith("Converted file is too large") }
        // A file URI to a file that does not exist.
        viewModel.queueUserUpload(Uri.fromFile(File(app.cacheDir, "missing.pdf")))
        until { viewModel.status.value.startsWith("Could not prepare selected file") }
        // None of the refused files left a pending upload.
        assertEquals(null, viewModel.pendingUserUploadLabel.value)
    }
}
