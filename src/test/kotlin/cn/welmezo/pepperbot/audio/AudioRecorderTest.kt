/*
 * Runs AudioRecorder.recordAudio on Robolectric's AudioRecord, fed by Mic, and on one whose start
 * fails through FailingAudioRecord as a shadow. Each test checks the returned WAV bytes and the
 * info flags: voice detection ends a recording once speech is followed by silence, while a
 * recording without it runs until stopRecording is called from another thread.
 */
package cn.welmezo.pepperbot.audio

import android.media.AudioRecord
import androidx.test.core.app.ApplicationProvider
import cn.welmezo.pepperbot.Mic
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord

/** A recorder whose start fails, as a busy or forbidden microphone does. */
@Implements(AudioRecord::class)
class FailingAudioRecord {
    @Implementation protected fun native_start(syncEvent: Int, sessionId: Int): Int = -1
}

@RunWith(RobolectricTestRunner::class)
class AudioRecorderTest {
    private val recorder = AudioRecorder(ApplicationProvider.getApplicationContext())

    /**
     * Three loud 128 ms reads then silence, so voice detection finds speech and ends the recording
     * on the quiet.
     */
    @Test fun speechThenSilenceEndsAVadRecordingAsLittleEndianWav() {
        ShadowAudioRecord.setSource(Mic(3))
        val (wav, info) = runBlocking { recorder.recordAudio(useVAD = true) }

        assertTrue(info.hasDetectedSpeech && info.usedVAD && info.startedSuccessfully)
        assertTrue(info.duration in 1.5..4.0)
        // WAV header fields are little-endian: RIFF size at offset 4 is the total minus 8, sample
        // rate at 24, data size at 40 is the total minus the 44-byte header.
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(wav.size - 8, header.getInt(4))
        assertEquals(16000, header.getInt(24))
        assertEquals(wav.size - 44, header.getInt(40))
        // the second sample of the loud tone, 10000 * sin(1/4), low byte first
        assertEquals(2474.toShort(), header.getShort(46))
    }

    @Test fun silenceAloneIsNeverSpeech() {
        ShadowAudioRecord.setSource(Mic(0))
        // Without voice detection nothing ends the recording, so another thread stops it after 600
        // ms.
        thread { Thread.sleep(600); recorder.stopRecording() }
        val (wav, info) = runBlocking { recorder.recordAudio(useVAD = false) }

        assertFalse(info.hasDetectedSpeech || info.hasExceededSilenceThreshold)
        // More than the 44-byte header, so some samples were written.
        assertTrue(wav.size > 44)
        // the first buffer sets the baseline although its read takes 128 ms: -160 dB + 5, clamped
        assertEquals(-60f, info.silenceThreshold)
    }

    @Test @Config(shadows = [FailingAudioRecord::class])
    fun failedStartGivesNoBytes() {
        val (wav, info) = runBlocking { recorder.recordAudio(useVAD = true) }
        assertFalse(info.startedSuccessfully)
        // A failed start yields no bytes at all, not even a header.
        assertEquals(0, wav.size)
    }
}
