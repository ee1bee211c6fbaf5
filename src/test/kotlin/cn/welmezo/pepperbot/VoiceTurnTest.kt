/*
 * Runs voice and typed turns through MainActivity with Robolectric shadows for the microphone,
 * media player, text-to-speech engine and tone generator. start() stores the three mode settings,
 * installs a Mic as the recording source, starts the server, launches the activity, taps Start and
 * waits for the welcome. The shared turn reply echoes "hello" and carries a memory update, an
 * observation and a tool status, so the tests can check both the request bodies in routes and what
 * the screen shows. @After closes the activity and then shuts the server down.
 */
package cn.welmezo.pepperbot

import androidx.compose.ui.test.down
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.up
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.welmezo.pepperbot.audio.FailingAudioRecord
import cn.welmezo.pepperbot.model.Note
import cn.welmezo.pepperbot.storage.StorageManager
import cn.welmezo.pepperbot.storage.StorageManager.Keys
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class VoiceTurnTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val storage by lazy { StorageManager(ApplicationProvider.getApplicationContext()) }
    /**
     * The reply's ltm_update becomes the stored memory, while the echo, observation and tool
     * status are expected on screen.
     */
    private val routes = bootstrapRoutes().json(
        "process_interaction",
        """{"success":true,"userPromptEcho":"hello","data":{"Response":"Hi!"},"ltm_update":"likes cake",""" +
            """"observations":["noted"],"tool_status_message":"Looked it up"}"""
    )
    private var server: MockWebServer? = null
    /**
     * Kept so tests can read its view model and stop() can close it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() {
        scenario?.close()
        server?.shutdown()
    }

    /**
     * Defaults to push-to-talk, no keyboard, no voice and a silent mic; the mic is installed
     * before launch so any recording the activity starts reads from it.
     */
    private fun start(auto: Boolean, keyboard: Boolean = false, voice: Boolean = false, mic: Mic = Mic(0)) {
        storage.setBool(Keys.AUTO_MODE, auto)
        storage.setBool(Keys.KEYBOARD_MODE, keyboard)
        storage.setBool(Keys.VOICE_ENABLED, voice)
        ShadowAudioRecord.setSource(mic)
        server = startServer(routes)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Start").performClick()
        until { rule.shows("Hello there") }
    }

    @Test fun handsFreeTurnSendsMemoryNotesAndAudioThenListensAgain() {
        storage.setLTM("likes tea", "pepper.txt")
        storage.setNotes(listOf(Note("n1", 5)))
        // With a 200 reply registered, speech is fetched from the server and played through the
        // media player shadow.
        routes.replies["generate_tts"] = MockResponse().setBody("RIFF")
        // Every media file reports a 100 ms duration and no preparation delay, so playback ends
        // quickly.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // Four loud reads then silence, so the recording ends by itself once speech is followed by
        // quiet.
        start(auto = true, voice = true, mic = Mic(4))

        until { rule.shows("Hi!") }
        val sent = routes.sent("process_interaction").single()
        // The prompt carries the stored memory, the note id "n1" and the recorded audio part.
        assertTrue(sent.contains("likes tea") && sent.contains("\"n1\"") && sent.contains("user_audio.wav"))
        // The reply's ltm_update replaced the persona's stored memory.
        assertEquals("likes cake", storage.getLTM("pepper.txt"))
        assertTrue(rule.shows("You: hello") && rule.shows("noted") && rule.shows("Looked it up"))
        // At least one tone was played during the turn.
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
        until { routes.sent("generate_tts").any { it.contains("Hi!") } }
        // After the reply is spoken, auto mode starts recording again.
        until { scenario!!.viewModel().isRecording.value }
    }

    /**
     * The shadow's native_start returns -1, so the recorder cannot start.
     */
    @Test @Config(shadows = [FailingAudioRecord::class])
    fun recorderThatFailsToStartStopsListeningWithAnError() {
        start(auto = true)
        until { rule.shows("Could not start listening") }
        // Listening stops rather than staying in the recording state.
        assertEquals(false, scenario!!.viewModel().isRecording.value)
    }

    @Test fun pushToTalkSendsOnReleaseAndACancelledGestureDiscards() {
        // Loud for 100 reads, so silence never ends the recording and only the release does.
        val mic = Mic(100)
        start(auto = false, mic = mic)

        // While held, the button's label changes to "Release to send", which is why the release
        // targets that text.
        rule.onNodeWithText("Hold to talk").performTouchInput { down(center) }
        // Waits for at least three reads so some audio has been captured before release.
        until { mic.reads > 2 }
        rule.onNodeWithText("Release to send").performTouchInput { up() }
        until { rule.shows("Hi!") }
        assertTrue(routes.sent("process_interaction").single().contains("user_audio.wav"))

        // Baseline read count for the second gesture.
        val reads = mic.reads
        rule.onNodeWithText("Hold to talk").performTouchInput { down(center) }
        until { mic.reads > reads + 2 }
        rule.onNodeWithText("Release to send").performTouchInput { cancel() }
        assertTrue(rule.shows("Cancelled"))
        // Compose's clock is advanced 200 ms, after which the Cancelled notice must be gone.
        rule.mainClock.advanceTimeBy(200)
        assertFalse(rule.shows("Cancelled"))
        // Still only the first prompt: the cancelled recording was discarded.
        assertEquals(1, routes.sent("process_interaction").size)
    }

    @Test fun typedTurnSkipsBlankTextAndShowsATtsFailure() {
        start(auto = false, keyboard = true, voice = true)
        // Sent with an empty field, which must send nothing; single() below proves only one prompt
        // went out.
        rule.onNodeWithText("Send").performClick()
        rule.onNodeWithText("Message").performTextInput("hello")
        rule.onNodeWithText("Send").performClick()

        // No generate_tts reply is registered in this test, so each of the two speech requests
        // gets a 404.
        until { routes.sent("generate_tts").size == 2 }
        until { rule.shows("TTS server error 404") && rule.shows("Hi!") }
        // The text_prompt part's Content-Length is 5, the byte length of "hello".
        assertTrue(routes.sent("process_interaction").single().contains("Content-Length: 5\r\n\r\nhello"))
    }

    /**
     * Toggling on-device TTS is stored at once, and the typed reply is spoken by the Android
     * engine.
     */
    @Test fun settingsAreKeptAndOnDeviceTtsSpeaksTheReply() {
        start(auto = false, keyboard = true, voice = true)
        rule.onNodeWithText("On-device TTS").performScrollTo().performClick()
        assertEquals(true, storage.getBool(Keys.USE_LOCAL_TTS))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Robolectric does not call the init listener itself, so the test reports success to ready
        // the engine.
        tts.onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)

        rule.onNodeWithText("Message").performScrollTo().performTextInput("hello")
        rule.onNodeWithText("Send").performClick()
        until { tts.lastSpokenText == "Hi!" }
        rule.onNodeWithText("Auto mode").performScrollTo().performClick()
        assertEquals(true, storage.getBool(Keys.AUTO_MODE))
        // Turning auto mode on turns push-to-talk off.
        assertEquals(false, scenario!!.viewModel().pushToTalkEnabled.value)
    }
}
