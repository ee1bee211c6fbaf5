/*
 * Holds all screen state as StateFlows and runs every user action in viewModelScope. Start
 * bootstraps a session, signs in from stored or freshly linked credentials and clears history
 * before marking the app started. Only after that do link sign-ins run at once and auto mode begin
 * listening. Voice and typed input both go through runTurn, which sends the persona's LTM, stored
 * notes and any queued upload, then logs, stores and speaks the reply. Server calls go through
 * guarded, which turns failures into an error status and null and replaces an expired session.
 */
package cn.welmezo.pepperbot.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.welmezo.pepperbot.api.ApiClient
import cn.welmezo.pepperbot.api.AuthException
import cn.welmezo.pepperbot.api.UnauthorizedException
import cn.welmezo.pepperbot.audio.AudioRecorder
import cn.welmezo.pepperbot.audio.LocalTTS
import cn.welmezo.pepperbot.model.ChatResponse
import cn.welmezo.pepperbot.model.LogEntry
import cn.welmezo.pepperbot.model.LogEntryType
import cn.welmezo.pepperbot.model.Note
import cn.welmezo.pepperbot.model.PendingUserUploadPayload
import cn.welmezo.pepperbot.model.PersonaInfo
import cn.welmezo.pepperbot.model.RecordingInfo
import cn.welmezo.pepperbot.storage.StorageManager
import cn.welmezo.pepperbot.storage.StorageManager.Keys
import cn.welmezo.pepperbot.util.LocalFileConverter
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.TimeZone
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The Logi screen's state and jobs: start, voice and typed turns, uploads, persona, sleep and
 * e-mail sign-in. The helpers in this package do the server calls; this class joins them.
 */
class LogiViewModel(application: Application) : AndroidViewModel(application) {

    /** A sign-in link that was opened; it waits until Start when the app has not started yet. */
    data class PendingEmailAuth(val email: String, val authCode: String)

    val apiClient = ApiClient(application)
    val storageManager = StorageManager(application)
    val audioRecorder = AudioRecorder(application)
    private var localTTS: LocalTTS? = null

    internal val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording
    internal val _autoRecordingActive = MutableStateFlow(false)
    val autoRecordingActive: StateFlow<Boolean> = _autoRecordingActive

    /**
     * Settings load from storage once, at construction; an unset key takes the value after ?:, so
     * auto mode defaults on and keyboard off.
     */
    private val _autoMode = MutableStateFlow(storageManager.getBool(Keys.AUTO_MODE) ?: true)
    val autoMode: StateFlow<Boolean> = _autoMode
    private val _keyboardMode = MutableStateFlow(storageManager.getBool(Keys.KEYBOARD_MODE) ?: false)
    val keyboardMode: StateFlow<Boolean> = _keyboardMode
    private val _voiceEnabled = MutableStateFlow(storageManager.getBool(Keys.VOICE_ENABLED) ?: true)
    val voiceEnabled: StateFlow<Boolean> = _voiceEnabled
    private val _useLocalTTS = MutableStateFlow(storageManager.getBool(Keys.USE_LOCAL_TTS) ?: false)
    val useLocalTTS: StateFlow<Boolean> = _useLocalTTS
    /** Push-to-talk works only while auto mode is off. */
    private val _pushToTalkEnabled = MutableStateFlow(!_autoMode.value)
    val pushToTalkEnabled: StateFlow<Boolean> = _pushToTalkEnabled

    private val _status = MutableStateFlow("Tap Start to begin.")
    val status: StateFlow<String> = _status
    private val _statusIsError = MutableStateFlow(false)
    val statusIsError: StateFlow<Boolean> = _statusIsError
    private val _log = MutableStateFlow<List<LogEntry>>(emptyList())
    val log: StateFlow<List<LogEntry>> = _log
    private val _persona = MutableStateFlow<PersonaInfo?>(null)
    val persona: StateFlow<PersonaInfo?> = _persona
    private val _showStartDialog = MutableStateFlow(true)
    val showStartDialog: StateFlow<Boolean> = _showStartDialog

    internal val _pendingUserUploadLabel = MutableStateFlow<String?>(null)
    val pendingUserUploadLabel: StateFlow<String?> = _pendingUserUploadLabel
    /**
     * runTurn reads this once before sending and clears it afterwards only if it is still the same
     * object.
     */
    internal var pendingUserUpload: PendingUserUploadPayload? = null

    /**
     * stopListening cancels and nulls both jobs.
     */
    internal var pendingRecordingStartJob: Job? = null
    internal var recordingJob: Job? = null

    private var pendingEmailAuth: PendingEmailAuth? = null
    /**
     * Becomes true only after a fully successful start and false again at sleep. It gates
     * immediate link sign-in, listening when auto mode is switched on, and the re-arm after a
     * hands-free recording.
     */
    private var started = false
    /** The turns since Start, as "User: ..." and "Assistant: ..." lines, summarized at Sleep. */
    private val conversation = mutableListOf<String>()

    init {
        // The on-device engine is built up front only if the saved setting asks for it;
        // setUseLocalTTS builds it later on demand.
        if (_useLocalTTS.value) localTTS = LocalTTS(application)
        // The server reads the device's time zone from these headers; the offset is in minutes east of UTC.
        val zone = TimeZone.getDefault()
        apiClient.clientTimezone = zone.id
        // getOffset includes daylight saving at the current moment; a zone eight hours ahead gives
        // 28,800,000 ms, and dividing by 60,000 gives 480.
        apiClient.clientTimezoneOffset = zone.getOffset(System.currentTimeMillis()) / 60_000
    }

    fun setStatus(text: String, isError: Boolean = false) {
        _status.value = text
        _statusIsError.value = isError
    }

    fun addLogEntry(type: LogEntryType, text: String) {
        // update applies the append atomically and emits a new list, so collectors see each added
        // line.
        _log.update { it + LogEntry(type, text) }
    }

    // ── Start ─────────────────────────────────────────────────────────────

    fun startLogiAfterUserGesture() {
        // Steps run in order, and any failed guarded step returns early, leaving started false and
        // the start dialog open with the error as status.
        viewModelScope.launch {
            setStatus("Starting...")
            val bootstrap = guarded { initializeAppBootstrap() } ?: return@launch
            // A persona from stored sign-in wins over the one bootstrap picked. A failed sign-in
            // gives null, so it is reported but does not stop the start.
            val persona = signInWithStoredAuth() ?: bootstrap.persona
            // History is cleared last, after the session and sign-in exist; only if this succeeds
            // does the app count as started.
            guarded { initializeAppClearHistory() } ?: return@launch
            started = true
            _showStartDialog.value = false
            setStatus("Ready")
            persona?.let { showPersona(it) }
            if (_autoMode.value) startListening()
        }
    }

    private suspend fun showPersona(persona: PersonaInfo) {
        _persona.value = persona
        // A null or blank welcome text is skipped, so nothing is logged or spoken for it.
        persona.welcomeText?.takeIf { it.isNotBlank() }?.let {
            addLogEntry(LogEntryType.ASSISTANT, it)
            speak(it)
        }
    }

    // ── E-mail sign-in ────────────────────────────────────────────────────

    fun requestAuthLink(email: String) {
        val address = email.trim()
        // Returning setStatus's Unit ends early, and nothing is sent for a blank address.
        if (address.isEmpty()) return setStatus("Enter your e-mail address first.", true)
        viewModelScope.launch {
            guarded { apiClient.requestAuthLink(address) } ?: return@launch
            setStatus("Sign-in link sent to $address.")
        }
    }

    /** Called with the link that opened the app; before Start it waits for Start. */
    fun onEmailAuthLink(pending: PendingEmailAuth) {
        pendingEmailAuth = pending
        // Before Start the link is only stored, and startLogiAfterUserGesture picks it up through
        // signInWithStoredAuth. After Start it signs in now and shows the new persona.
        if (started) viewModelScope.launch { signInWithStoredAuth()?.let { showPersona(it) } }
    }

    /**
     * Trades a pending link for stored credentials, then signs in with the stored e-mail and code.
     * A refused code clears them. Gives the signed-in persona, or null.
     */
    private suspend fun signInWithStoredAuth(): PersonaInfo? {
        // The pending link is taken and cleared first, so it is used at most once, even if the
        // exchange fails.
        pendingEmailAuth?.let { pending ->
            pendingEmailAuth = null
            // On a successful exchange the returned e-mail and code replace the stored ones; a
            // failed exchange keeps whatever was stored before.
            guarded { consumeEmailAuth(pending) }?.let { (email, code) ->
                storageManager.setAuthEmail(email)
                storageManager.setAuthCode(code)
            }
        }
        val email = storageManager.getAuthEmail()
        val code = storageManager.getAuthCode()
        // Without stored credentials there is no sign-in and the result is null, so the caller
        // keeps its own persona.
        if (email.isNullOrEmpty() || code.isNullOrEmpty()) return null
        return guarded {
            try {
                bootstrapAuthorizationPersona(email, code).also { addLogEntry(LogEntryType.SYSTEM, "Signed in as $email.") }
            } catch (e: AuthException) {
                storageManager.clearAuth()
                throw e
            }
        }
    }

    // ── Persona and sleep ─────────────────────────────────────────────────

    fun nextPersona() {
        viewModelScope.launch {
            val next = guarded { cyclePersonaInternalPersona() } ?: return@launch
            // The filename is stored so later bootstraps can ask for this persona, as the start
            // test checks through preferred_persona_filename.
            storageManager.setLastPersonaFilename(next.filename)
            showPersona(next)
        }
    }

    fun sleep() {
        viewModelScope.launch {
            // started is cleared first, so a hands-free recording finishing now does not re-arm
            // listening.
            started = false
            stopListening()
            val filename = _persona.value?.filename
            if (conversation.isNotEmpty()) {
                guarded {
                    // The transcript lines are joined with newlines, summarized, then merged into
                    // the persona's stored LTM under the same filename.
                    val summary = summarizeConversation(conversation.joinToString("\n"))
                    storageManager.setLTM(rememberSummary(storageManager.getLTM(filename), summary), filename)
                }
                // The transcript is cleared even if summarizing failed, so its lines are dropped
                // rather than summarized at a later sleep.
                conversation.clear()
            }
            guarded { clearHistoryAndSleep() }?.let { setStatus("Sleeping. Tap Start to wake me.") }
            // The dialog returns whether or not clearing history succeeded.
            _showStartDialog.value = true
        }
    }

    // ── Settings ──────────────────────────────────────────────────────────

    fun setAutoMode(on: Boolean) {
        save(Keys.AUTO_MODE, _autoMode, on)
        // Push-to-talk is always the opposite of auto mode. Turning auto off stops any recording;
        // turning it on listens at once only after Start.
        _pushToTalkEnabled.value = !on
        if (!on) stopListening() else if (started) startListening()
    }

    fun setKeyboardMode(on: Boolean) = save(Keys.KEYBOARD_MODE, _keyboardMode, on)

    fun setVoiceEnabled(on: Boolean) = save(Keys.VOICE_ENABLED, _voiceEnabled, on)

    fun setUseLocalTTS(on: Boolean) {
        save(Keys.USE_LOCAL_TTS, _useLocalTTS, on)
        if (on && localTTS == null) localTTS = LocalTTS(getApplication())
    }

    /**
     * The flow changes first so the UI updates at once, then the value is persisted.
     */
    private fun save(key: String, setting: MutableStateFlow<Boolean>, value: Boolean) {
        setting.value = value
        storageManager.setBool(key, value)
    }

    // ── Recording ─────────────────────────────────────────────────────────

    /** Hands-free listening with voice detection; recordingLoop goes round while it lasts. */
    private fun startListening() {
        // Ignored while any recording, hands-free or push-to-talk, is under way.
        if (_isRecording.value) return
        _isRecording.value = true
        _autoRecordingActive.value = true
        // Recording starts after LISTEN_DELAY_MS (300 ms) with voice detection on. The job is kept
        // so stopListening can cancel it during the wait.
        pendingRecordingStartJob = viewModelScope.launch { startRecordingAfterDelay(LISTEN_DELAY_MS, true) }
    }

    /** Ends a recording that is under way or about to start, and drops its audio. */
    private fun stopListening() {
        if (!_isRecording.value) return
        pendingRecordingStartJob?.cancel()
        pendingRecordingStartJob = null
        recordingJob?.cancel()
        recordingJob = null
        audioRecorder.stopRecording()
        _isRecording.value = false
        _autoRecordingActive.value = false
    }

    suspend fun recordingLoop(useVAD: Boolean) {
        // With useVAD false (push-to-talk) this records one turn; with voice detection it keeps
        // recording turns while _isRecording stays true.
        do {
            recordAndHandle(useVAD)
        } while (useVAD && _isRecording.value)
    }

    fun beginPushToTalk() {
        // Refused while auto mode is on or anything is already recording; push-to-talk starts with
        // no delay and no voice detection.
        if (!_pushToTalkEnabled.value || _isRecording.value) return
        _isRecording.value = true
        pendingRecordingStartJob = viewModelScope.launch { startRecordingAfterDelay(0, false) }
    }

    /** Stops the recorder; the recording then goes out as a turn. */
    fun endPushToTalk() {
        // Only the recorder is stopped, and jobs and flags are left alone, unlike
        // cancelPushToTalk, which goes through stopListening and drops the audio.
        audioRecorder.stopRecording()
    }

    fun cancelPushToTalk() {
        stopListening()
        setStatus("Recording cancelled.")
    }

    fun handleRecordingStartFailure(useVAD: Boolean) {
        _isRecording.value = false
        _autoRecordingActive.value = false
        val what = if (useVAD) "listening" else "recording"
        setStatus("Could not start $what. Check the microphone and its permission.", true)
    }

    suspend fun handleRecordedAudio(audioData: ByteArray, info: RecordingInfo) {
        // Push-to-talk has no voice detection, so any sound over the silence threshold counts.
        val heard = if (info.usedVAD) info.hasDetectedSpeech else info.hasExceededSilenceThreshold
        if (heard) {
            // A spoken turn has no typed text; the user line comes from the reply's transcription
            // instead.
            runTurn(null) { ltm, notes, upload -> handleRecordedAudioResponse(audioData, ltm, notes, upload) }
        } else {
            setStatus("No speech heard.")
        }
        // Only a hands-free recording re-arms itself. With Start done and auto mode on, the flags
        // go back to true, so recordingLoop's check sees listening as still on.
        if (info.usedVAD && started && _autoMode.value) {
            _isRecording.value = true
            _autoRecordingActive.value = true
        }
    }

    // ── Turns ─────────────────────────────────────────────────────────────

    fun sendTypedMessage(text: String) {
        val message = text.trim()
        if (message.isEmpty()) return
        viewModelScope.launch {
            runTurn(message) { ltm, notes, upload -> handleUserMessageResponse(message, ltm, notes, upload) }
        }
    }

    /**
     * Sends one turn with the persona's LTM, the stored notes and the pending upload, then logs,
     * stores and speaks what comes back.
     */
    private suspend fun runTurn(
        typed: String?,
        send: suspend (String, List<Note>, PendingUserUploadPayload?) -> ChatResponse
    ) {
        val filename = _persona.value?.filename
        // The upload is captured once, so the same payload is sent and later compared even if
        // another one is queued while waiting.
        val upload = pendingUserUpload
        typed?.let { logTurn(LogEntryType.USER, it) }
        setStatus("Thinking...")
        // LTM and notes are read at send time for the current persona. A failed call returns here,
        // leaving the upload queued and nothing spoken.
        val reply = guarded { send(storageManager.getLTM(filename), storageManager.getNotes(), upload) } ?: return
        // For spoken turns the transcription becomes the user line, logged before the reply so the
        // transcript keeps turn order.
        reply.transcription?.let { logTurn(LogEntryType.USER, it) }
        logTurn(LogEntryType.ASSISTANT, reply.response)
        reply.ltmUpdate?.let { storageManager.setLTM(it, filename) }
        reply.observations?.forEach { addLogEntry(LogEntryType.OBSERVATION, it) }
        // A tool status message from the server replaces the usual Ready.
        setStatus(reply.toolStatusMessage ?: "Ready")
        // Identity check: if the user queued a new file during the call, pendingUserUpload is a
        // different object and stays queued; only the payload just sent is cleared.
        if (upload != null && pendingUserUpload === upload) clearPendingUserUpload()
        speak(reply.response)
    }

    private fun logTurn(type: LogEntryType, text: String) {
        addLogEntry(type, text)
        // Only USER gets the User: prefix; any other type passed here is stored as Assistant: in
        // the sleep transcript.
        conversation += (if (type == LogEntryType.USER) "User: " else "Assistant: ") + text
    }

    private suspend fun speak(text: String) {
        if (!_voiceEnabled.value || text.isBlank()) return
        val tts = localTTS
        // The on-device engine is used only when the setting is on and an engine exists; otherwise
        // the server's speech is fetched and played.
        if (_useLocalTTS.value && tts != null) tts.speak(text)
        else guarded { play(apiClient.textToSpeech(text)) }
    }

    private suspend fun play(wav: ByteArray) {
        // Every reply reuses one cache file, so each playback overwrites the previous audio.
        val file = File(getApplication<Application>().cacheDir, "reply.wav")
        withContext(Dispatchers.IO) { file.writeBytes(wav) }
        val player = MediaPlayer()
        try {
            // The coroutine resumes when playback completes; if the job is cancelled first, the
            // finally block still releases the player.
            suspendCancellableCoroutine { cont ->
                player.setOnCompletionListener { if (cont.isActive) cont.resume(Unit) }
                player.setDataSource(file.path)
                player.prepare()
                player.start()
            }
        } finally {
            player.release()
        }
    }

    /**
     * Runs a server call; a failure shows as an error status and a log line and gives null. An
     * expired session gets a new one.
     */
    private suspend fun <T> guarded(call: suspend () -> T): T? = try {
        call()
    } catch (e: UnauthorizedException) {
        addLogEntry(LogEntryType.SYSTEM, "Session expired; starting a new session.")
        // The failed call is not retried. Even after a fresh bootstrap this returns null, and the
        // user is asked to try again.
        guarded { initializeAppBootstrap() }?.let { setStatus("Session expired. A new session has started: please try again.") }
        null
    } catch (e: CancellationException) {
        // Cancellation is rethrown so cancelled jobs stop instead of being reported as errors.
        throw e
    } catch (e: Exception) {
        val message = e.message ?: e.toString()
        setStatus(message, true)
        addLogEntry(LogEntryType.ERROR, message)
        null
    }

    // ── Uploads ───────────────────────────────────────────────────────────

    fun clearPendingUserUpload() {
        pendingUserUpload = null
        _pendingUserUploadLabel.value = null
    }

    fun queueUserUpload(photo: Bitmap) {
        // JPEG at quality 90 of 100; the name carries the current time in milliseconds.
        val jpeg = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        queueUserUpload("photo_${System.currentTimeMillis()}.jpg", "image/jpeg", jpeg.toByteArray())
    }

    /** A picked document or image: its bytes, display name and MIME type from the ContentResolver. */
    fun queueUserUpload(uri: Uri) {
        val resolver = getApplication<Application>().contentResolver
        viewModelScope.launch {
            // Name, type and bytes are read on the IO dispatcher. Any failure other than
            // cancellation is reported, and nothing is queued.
            val (name, mimeType, data) = try {
                withContext(Dispatchers.IO) {
                    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                        ?.use { if (it.moveToFirst()) it.getString(0) else null }
                    // Fallbacks: the display name, else the Uri's last path segment, else upload.
                    // An unknown type becomes application/octet-stream, and an unreadable stream
                    // gives an empty array, which the next overload rejects as empty.
                    Triple(
                        name ?: uri.lastPathSegment ?: "upload",
                        resolver.getType(uri) ?: "application/octet-stream",
                        resolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@launch reportPrepareFailure(e)
            }
            queueUserUpload(name, mimeType, data)
        }
    }

    fun queueUserUpload(filename: String, mimeType: String, data: ByteArray) {
        // Checked before conversion: empty data and oversized data are turned away at once with a
        // status.
        if (data.isEmpty()) return queueUserUploadEmptyFileStatus()
        if (data.size > MAX_UPLOAD_BYTES) return queueUserUploadTooLargeStatus()
        queueUserUploadConvertingStatus(filename)
        viewModelScope.launch {
            val processed = try {
                withContext(Dispatchers.IO) {
                    // Conversion and image resizing run off the main thread. The size is checked
                    // again afterwards because the processed data is checked separately from the
                    // input.
                    val converted = LocalFileConverter.convert(filename, mimeType, data, getApplication())
                    LocalFileConverter.resizedImageUploadIfNeeded(converted.filename, converted.mimeType, converted.data)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@launch reportPrepareFailure(e)
            }
            if (processed.data.size > MAX_UPLOAD_BYTES) reportFileTooLarge() else queuePendingUpload(processed)
        }
    }

    override fun onCleared() {
        // The listening jobs and recorder stop with the view model, and the on-device engine, if
        // built, is shut down.
        stopListening()
        localTTS?.shutdown()
    }

    companion object {
        /**
         * 20 × 1024 × 1024 = 20,971,520 bytes, applied both before and after conversion.
         */
        const val MAX_UPLOAD_BYTES = 20 * 1024 * 1024
        private const val LISTEN_DELAY_MS = 300L
    }
}
