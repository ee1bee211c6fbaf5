/*
 * Checks that LocalTTS.speak returns when stop() cuts the speech short, even though the engine
 * never reports the utterance done. The engine is readied by calling its init listener with
 * SUCCESS, and speak runs on an IO coroutine while the test waits for the engine to receive the
 * text.
 */
package cn.welmezo.pepperbot.audio

import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class LocalTTSTest {
    @Test fun speechCutShortByStopStillReturns() = runBlocking {
        val local = LocalTTS(ApplicationProvider.getApplicationContext())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The main looper is never idled here, so the engine reports neither done nor error.
        val speaking = launch(Dispatchers.IO) { local.speak("One") }
        // Waits until the engine has been handed the text, so stop() really interrupts speech in
        // progress.
        while (tts.lastSpokenText == null) delay(5)
        local.stop()
        // Fails the test if speak is still suspended after 2 s.
        withTimeout(2000) { speaking.join() }
    }
}
