package cn.welmezo.pepperbot.audio

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 本地 TTS
 * 使用 Android 原生 TextToSpeech
 */
class LocalTTS(context: Context) {
    private var tts: TextToSpeech? = null
    private var ready = false

    init {
        // Initialisation is asynchronous. Until the callback reports SUCCESS, ready stays false
        // and speak returns without speaking. A failed init leaves it false.
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.US
                tts?.setSpeechRate(1.0f)
                ready = true
            }
        }
    }

    @Volatile
    private var currentUtteranceId: String? = null

    /** The suspended speak: an utterance cut short reports neither done nor error, so stop resumes it. */
    @Volatile
    private var pendingSpeak: CancellableContinuation<Unit>? = null

    /**
     * 说话（等待完成）
     * 使用 UtteranceProgressListener 确保说完再返回
     */
    suspend fun speak(text: String) {
        if (!ready || tts == null) return

        // 停止之前的播放
        stop()

        val utteranceId = "utt_${System.currentTimeMillis()}"
        currentUtteranceId = utteranceId

        suspendCancellableCoroutine<Unit> { cont ->
            pendingSpeak = cont
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                override fun onDone(id: String?) {
                    // Callbacks for other utterance ids are ignored. resumeOnce prevents resuming
                    // twice.
                    if (id == utteranceId) resumeOnce(cont)
                }
                @Deprecated("Deprecated in Java")
                override fun onError(id: String?) {
                    if (id == utteranceId) resumeOnce(cont)
                }
            })
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
            // Cancelling the caller also halts playback.
            cont.invokeOnCancellation {
                stop()
            }
        }
    }

    fun stop() {
        tts?.stop()
        currentUtteranceId = null
        pendingSpeak?.let(::resumeOnce)
        pendingSpeak = null
    }

    /** The engine calls back on its own thread, so the check and the resume are taken as one step. */
    private fun resumeOnce(cont: CancellableContinuation<Unit>) =
        synchronized(cont) { if (cont.isActive) cont.resume(Unit, null) }

    fun isSpeaking(): Boolean = tts?.isSpeaking ?: false

    fun shutdown() {
        stop()
        tts?.shutdown()
        // Afterwards speak returns immediately.
        tts = null
    }
}
