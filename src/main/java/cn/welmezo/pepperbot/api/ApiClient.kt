/*
 * Wraps one chat server's HTTP API for the app: every call posts to BASE_URL plus API_PATH and
 * picks its server action either by an action query parameter (JSON endpoints) or by an action
 * form field (multipart endpoints). bootstrapApp must succeed first, because it stores the CSRF
 * token that every other call reads and sends, while the shared cookie jar replays any cookies the
 * server set. JSON endpoints go through jsonPost and executeWithRetry and share one status-code
 * check, while bootstrap and TTS each handle their own errors. Server replies are parsed by Gson
 * into nested data classes and then mapped to app model types.
 */
package cn.welmezo.pepperbot.api

import android.content.Context

import cn.welmezo.pepperbot.model.AppBootstrap
import cn.welmezo.pepperbot.model.ChatResponse
import cn.welmezo.pepperbot.model.Note
import cn.welmezo.pepperbot.model.PendingUserUploadPayload
import cn.welmezo.pepperbot.model.PersonaInfo

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.io.IOException
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.JavaNetCookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class ApiClient(private val context: Context) {

    /**
     * Both constants are joined for every URL, so BASE_URL should carry no trailing slash or the
     * path gains a double slash.
     */
    companion object {
        /** Read once from the system property pepperbot.base_url, so runs and tests can point it at this machine. */
        val BASE_URL: String = System.getProperty("pepperbot.base_url") ?: "https://chat-server.example/monday"
        const val API_PATH = "/logi-server.php"
    }

    private val gson = Gson()
    /**
     * A null store gives the default in-memory cookie store, so cookies last only as long as this
     * ApiClient instance, and ACCEPT_ALL keeps every cookie the server sends.
     */
    private val cookieManager = CookieManager(null, CookiePolicy.ACCEPT_ALL)

    /**
     * With these timeouts, a JSON call that stalls on both retry attempts can block for about 2 ×
     * 300 s reads plus the 0.7 s pause, roughly 600.7 s, before failing.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(JavaNetCookieJar(cookieManager))
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    // ── State ─────────────────────────────────────────────────────────────

    @Volatile
    private var _csrfToken: String? = null

    /**
     * Overwritten by every successful bootstrapApp; a missing is_demo in the reply resets it to
     * false.
     */
    var isDemo: Boolean = false

    /**
     * Each of these two values is sent as a header only when it is non-null; an offset of -300
     * goes out as the text "-300".
     */
    var clientTimezone: String? = null
    var clientTimezoneOffset: Int? = null

    /**
     * Only these statuses trigger a second try; 401 and other 4xx codes are returned at once.
     */
    private val retryableCodes = setOf(429, 500, 502, 503, 504)
    private val maxAttempts = 2
    private val retryDelayMs = 700L

    /**
     * Used by every request builder here, so changing the timezone fields affects all later calls
     * without rebuilding anything.
     */
    private fun Request.Builder.addTimezoneHeaders(): Request.Builder {
        clientTimezone?.let { addHeader("X-Client-Timezone", it) }
        clientTimezoneOffset?.let { addHeader("X-Client-Timezone-Offset", it.toString()) }
        return this
    }

    // ── Bootstrap ─────────────────────────────────────────────────────────

    data class BootstrapRequest(
        val url_search: String = "",
        val preferred_persona_filename: String? = null
    )

    /**
     * Every field has a default, so Kotlin gives the class a no-argument constructor and Gson
     * leaves missing keys at those defaults, such as success = false.
     */
    data class BootstrapResponse(
        val success: Boolean = false,
        @SerializedName("csrf_token") val csrfToken: String? = null,
        @SerializedName("is_demo") val isDemo: Boolean? = null,
        val persona: PersonaInfoJson? = null
    )

    /**
     * Maps the server's snake_case persona keys, and toModel copies it field by field into the
     * app's PersonaInfo.
     */
    data class PersonaInfoJson(
        val filename: String = "",
        @SerializedName("display_name") val displayName: String = "",
        val title: String = "",
        val voice: String = "",
        @SerializedName("store_id") val storeId: String = "",
        @SerializedName("ltm_key") val ltmKey: String? = null,
        @SerializedName("welcome_text") val welcomeText: String? = null
    )

    /**
     * Must run before any other call: it is the only method that does not need a CSRF token, and
     * the only one that sets it.
     */
    suspend fun bootstrapApp(
        preferredPersonaFilename: String? = null
    ): AppBootstrap {
        return withContext(Dispatchers.IO) {
            val body = gson.toJson(BootstrapRequest(preferred_persona_filename = preferredPersonaFilename))
                .toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url("${BASE_URL}${API_PATH}?action=bootstrap")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addTimezoneHeaders()
                .build()

            // Uses the single-attempt path with no CSRF header; a non-2xx status is not rejected
            // here and is only caught through the parsed success flag.
            val response = executeOrThrow(httpClient.newCall(request))
            val responseBody = response.body?.string() ?: throw ApiException("Empty bootstrap response")

            val bootstrap = gson.fromJson(responseBody, BootstrapResponse::class.java)
            // Both a false success flag and a missing or empty token fail, and the error quotes at
            // most the first 400 characters of the reply.
            if (!bootstrap.success || bootstrap.csrfToken.isNullOrEmpty()) {
                throw ApiException("Bootstrap failed: ${responseBody.take(400)}")
            }

            // The volatile write makes the new token visible to coroutines that later run on other
            // IO threads.
            _csrfToken = bootstrap.csrfToken
            isDemo = bootstrap.isDemo ?: false

            AppBootstrap(
                csrfToken = bootstrap.csrfToken,
                isDemo = isDemo,
                persona = bootstrap.persona?.toModel()
            )
        }
    }

    // ── Generic JSON POST ─────────────────────────────────────────────────

    private fun getCsrfToken(): String =
        _csrfToken ?: throw ApiException("No CSRF token. Call bootstrapApp() first.")

    /**
     * Callers wrap it in withContext(Dispatchers.IO), because it blocks on the network and, during
     * retries, on Thread.sleep; reified T lets Gson get the target class without a class argument.
     */
    private inline fun <reified T> jsonPost(endpoint: String, bodyObj: Any): T {
        val token = getCsrfToken()
        val jsonBody = gson.toJson(bodyObj)
            .toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url("${BASE_URL}${API_PATH}?action=$endpoint")
            .post(jsonBody)
            .addHeader("Content-Type", "application/json")
            .addHeader("X-CSRF-Token", token)
            .addTimezoneHeaders()
            .build()

        // After retries, a 503 that came back twice arrives here as a normal response and becomes
        // ApiException("Server error 503").
        val response = executeWithRetry(httpClient.newCall(request))
        // The body is closed before any throw so the connection is released, and the status code
        // can still be read after closing.
        if (!response.isSuccessful) response.close()
        // 401 gets its own exception type so callers can tell an expired session apart from other
        // server failures.
        if (response.code == 401) throw UnauthorizedException()
        if (!response.isSuccessful) throw ApiException("Server error ${response.code}")
        val responseBody = response.body?.string() ?: throw ApiException("Empty response")
        return gson.fromJson(responseBody, T::class.java)
    }

    // ── Interaction ───────────────────────────────────────────────────────

    data class ProcessInteractionAudioResponse(
        val success: Boolean = false,
        val data: Payload? = null,
        @SerializedName("userPromptEcho") val userPromptEcho: String? = null,
        val ltm_update: String? = null,
        val observations: List<String>? = null,
        val tool_status_message: String? = null
    ) {
        /**
         * Only these three capitalised keys are read from the reply's data object; Action is
         * parsed but never used below.
         */
        data class Payload(
            @SerializedName("Prompt") val prompt: String? = null,
            @SerializedName("Response") val response: String? = null,
            @SerializedName("Action") val action: String? = null
        )
    }

    /**
     * Sends recorded audio as a multipart form together with the long-term memory text and the
     * notes as JSON, and returns the reply along with what the server heard.
     */
    suspend fun processAudioInteraction(
        audioData: ByteArray,
        ltm: String,
        notes: List<Note>,
        pendingUpload: PendingUserUploadPayload?
    ): ChatResponse {
        return withContext(Dispatchers.IO) {
            val token = getCsrfToken()
            val notesJson = gson.toJson(notes)

            // The CSRF token goes both in the csrf_token form field and in the X-CSRF-Token
            // header.
            val multipartBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", "process_interaction")
                .addFormDataPart("csrf_token", token)
                .addFormDataPart("ltm_text", ltm)
                .addFormDataPart("notes_json", notesJson)
                .addFormDataPart(
                    "audio_data", "user_audio.wav",
                    audioData.toRequestBody("audio/wav".toMediaType())
                )

            // The optional upload uses its own filename and MIME type; toMediaType throws on a
            // malformed type string before any request is sent.
            pendingUpload?.let {
                multipartBuilder.addFormDataPart(
                    "user_upload", it.filename,
                    it.data.toRequestBody(it.mimeType.toMediaType())
                )
            }

            // No query string: the action travels inside the form body instead.
            val request = Request.Builder()
                .url("${BASE_URL}${API_PATH}")
                .post(multipartBuilder.build())
                .addHeader("X-CSRF-Token", token)
                .addTimezoneHeaders()
                .build()

            val response = executeWithRetry(httpClient.newCall(request))
            if (!response.isSuccessful) response.close()
            if (response.code == 401) throw UnauthorizedException()
            if (!response.isSuccessful) throw ApiException("Server error ${response.code}")

            val body = response.body?.string() ?: throw ApiException("Empty response")
            val parsed = gson.fromJson(body, ProcessInteractionAudioResponse::class.java)

            if (!parsed.success) throw ApiException("Audio interaction failed: ${body.take(400)}")

            // Falls back to data.prompt only when the echo is absent; an echo of "   " is not
            // null, so it wins and then becomes null as blank, even if Prompt holds text.
            val transcription = (parsed.userPromptEcho ?: parsed.data?.prompt).takeIf { !it.isNullOrBlank() }

            // A missing Response field yields an empty reply text instead of a failure.
            ChatResponse(
                response = parsed.data?.response ?: "",
                ltmUpdate = parsed.ltm_update,
                observations = parsed.observations,
                transcription = transcription,
                toolStatusMessage = parsed.tool_status_message
            )
        }
    }

    /**
     * The same server action as the audio call, but this reply type reads only the Response key.
     */
    data class ProcessInteractionTextResponse(
        val success: Boolean = false,
        val data: Payload? = null,
        val ltm_update: String? = null,
        val observations: List<String>? = null,
        val tool_status_message: String? = null
    ) {
        data class Payload(
            @SerializedName("Response") val response: String? = null
        )
    }

    /**
     * The text counterpart of processAudioInteraction, with the same form fields except
     * text_prompt replaces the audio part, and with no transcription in the result.
     */
    suspend fun chat(
        message: String,
        ltm: String,
        notes: List<Note>,
        pendingUpload: PendingUserUploadPayload?
    ): ChatResponse {
        return withContext(Dispatchers.IO) {
            val token = getCsrfToken()
            val notesJson = gson.toJson(notes)

            val multipartBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", "process_interaction")
                .addFormDataPart("csrf_token", token)
                .addFormDataPart("text_prompt", message)
                .addFormDataPart("ltm_text", ltm)
                .addFormDataPart("notes_json", notesJson)

            pendingUpload?.let {
                multipartBuilder.addFormDataPart(
                    "user_upload", it.filename,
                    it.data.toRequestBody(it.mimeType.toMediaType())
                )
            }

            val request = Request.Builder()
                .url("${BASE_URL}${API_PATH}")
                .post(multipartBuilder.build())
                .addHeader("X-CSRF-Token", token)
                .addTimezoneHeaders()
                .build()

            val response = executeWithRetry(httpClient.newCall(request))
            if (!response.isSuccessful) response.close()
            if (response.code == 401) throw UnauthorizedException()
            if (!response.isSuccessful) throw ApiException("Server error ${response.code}")

            val body = response.body?.string() ?: throw ApiException("Empty response")
            val parsed = gson.fromJson(body, ProcessInteractionTextResponse::class.java)

            if (!parsed.success) throw ApiException("Chat failed: ${body.take(400)}")

            ChatResponse(
                response = parsed.data?.response ?: "",
                ltmUpdate = parsed.ltm_update,
                observations = parsed.observations,
                toolStatusMessage = parsed.tool_status_message
            )
        }
    }

    // ── JSON POST endpoints ───────────────────────────────────────────────

    data class SummarizeRequest(val conversation: String)
    /**
     * The server's error text is parsed but not used; failures report only a fixed message.
     */
    data class SummarizeResponse(val success: Boolean = false, val summary: String? = null, val error: String? = null)

    /**
     * Fails when the summary is null even if success is true.
     */
    suspend fun summarizeForMemory(conversation: String): String {
        return withContext(Dispatchers.IO) {
            val r: SummarizeResponse = jsonPost("summarize_for_memory", SummarizeRequest(conversation))
            if (!r.success || r.summary == null) throw ApiException("Summarize failed")
            r.summary
        }
    }

    /**
     * Gson leaves null fields out of the JSON by default, so a null maxChars sends no maxChars key
     * at all.
     */
    data class RememberRequest(val ltm: String, val add: String, val maxChars: Int? = null)
    data class RememberResponse(val success: Boolean = false, val ltm_text: String? = null, val error: String? = null)

    /**
     * Returns the updated memory text from the server rather than changing ltm locally.
     */
    suspend fun remember(ltm: String, add: String, maxChars: Int? = null): String {
        return withContext(Dispatchers.IO) {
            val r: RememberResponse = jsonPost("remember", RememberRequest(ltm, add, maxChars))
            if (!r.success || r.ltm_text == null) throw ApiException("Remember failed")
            r.ltm_text
        }
    }

    /**
     * The error field here, unlike in SummarizeResponse, becomes the exception message when
     * present.
     */
    data class ClearHistoryResponse(val success: Boolean = false, val error: String? = null)

    suspend fun clearHistory() {
        withContext(Dispatchers.IO) {
            // An empty map is serialised as {}, giving a JSON body with no fields.
            val r: ClearHistoryResponse = jsonPost("clear_history", emptyMap<String, Any>())
            if (!r.success) throw ApiException(r.error ?: "Clear history failed")
        }
    }

    data class SwitchPersonaResponse(val success: Boolean = false, val persona: PersonaInfoJson? = null, val error: String? = null)

    /**
     * Takes no persona argument; the server decides which persona comes next and returns it.
     */
    suspend fun switchToNextPersona(): PersonaInfo {
        return withContext(Dispatchers.IO) {
            val r: SwitchPersonaResponse = jsonPost("switch_persona", emptyMap<String, Any>())
            if (!r.success || r.persona == null) throw ApiException(r.error ?: "Switch persona failed")
            r.persona.toModel()
        }
    }

    // ── TTS ───────────────────────────────────────────────────────────────

    suspend fun textToSpeech(text: String): ByteArray {
        // Unlike the other calls it runs a single attempt without executeWithRetry or
        // executeOrThrow, so an IOException reaches the caller unchanged, and a 401 is reported as
        // a plain ApiException.
        return withContext(Dispatchers.IO) {
            val token = getCsrfToken()
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", "generate_tts")
                .addFormDataPart("csrf_token", token)
                .addFormDataPart("text", text)
                .build()

            val request = Request.Builder()
                .url("${BASE_URL}${API_PATH}")
                .post(body)
                .addHeader("X-CSRF-Token", token)
                .addTimezoneHeaders()
                .build()

            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) response.close()
            if (!response.isSuccessful) throw ApiException("TTS server error ${response.code}")
            // Returns the raw response bytes without checking their content type.
            response.body?.bytes() ?: throw ApiException("Empty TTS response")
        }
    }

    // ── Auth endpoints ────────────────────────────────────────────────────

    data class AuthRequest(val email: String, val client: String)
    /**
     * Used by both requestAuthLink and, through its error field, the auth failure messages.
     */
    data class AuthResponse(
        val success: Boolean = false,
        val error: String? = null,
        @SerializedName("is_superuser") val isSuperuser: Boolean? = null
    )

    suspend fun requestAuthLink(email: String): Boolean {
        return withContext(Dispatchers.IO) {
            // The client field is always "android" for this app.
            val r: AuthResponse = jsonPost("request_auth_link", AuthRequest(email, "android"))
            if (!r.success) throw AuthException(r.error ?: "Unknown auth error")
            r.isSuperuser ?: false
        }
    }

    data class ValidateRequest(
        val email: String,
        val code: String,
        val preferred_persona_filename: String? = null
    )
    data class ValidateResponse(
        val success: Boolean = false,
        val persona: PersonaInfoJson? = null,
        val error: String? = null
    )

    /**
     * A successful validation may still return null when the reply has no persona.
     */
    suspend fun validateAccount(
        email: String,
        code: String,
        preferredPersonaFilename: String? = null
    ): PersonaInfo? {
        return withContext(Dispatchers.IO) {
            val r: ValidateResponse = jsonPost(
                "validate_account",
                ValidateRequest(email, code, preferred_persona_filename = preferredPersonaFilename)
            )
            // A failed validation throws AuthException, not ApiException, so callers can handle
            // login errors separately.
            if (!r.success) throw AuthException(r.error ?: "Credentials expired or invalid.")
            r.persona?.toModel()
        }
    }

    // ── Email auth consume ────────────────────────────────────────────────

    data class ConsumeEmailAuthRequest(val email: String, val auth_code: String)
    /**
     * All fields are optional here; consumeEmailAuth decides which combination counts as success.
     */
    data class ConsumeEmailAuthResponse(
        val success: Boolean = false,
        val email: String? = null,
        val code: String? = null,
        val error: String? = null
    )

    /**
     * Returns the email and code exactly as the server sends them back, in that order.
     */
    suspend fun consumeEmailAuth(email: String, authCode: String): Pair<String, String> {
        return withContext(Dispatchers.IO) {
            val r: ConsumeEmailAuthResponse = jsonPost(
                "consume_email_auth",
                ConsumeEmailAuthRequest(email, authCode)
            )
            // Success needs all three: the flag plus non-empty email and code, otherwise the
            // server error or a fixed message is thrown.
            if (r.success && !r.email.isNullOrEmpty() && !r.code.isNullOrEmpty()) {
                Pair(r.email, r.code)
            } else {
                throw AuthException(r.error ?: "Auth token expired or invalid.")
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun executeOrThrow(call: Call): Response {
        // A single attempt whose IOException becomes an ApiException carrying the original
        // message.
        try {
            return call.execute()
        } catch (e: IOException) {
            throw ApiException("Network error: ${e.message}")
        }
    }

    // Retries network errors and retryable status codes, returning the last response once attempts run out
    private fun executeWithRetry(call: Call): Response {
        // Holds the most recent IOException so the final error can report it.
        var lastException: Exception? = null
        // With maxAttempts = 2 there is at most one retry, attempt 0 then attempt 1.
        repeat(maxAttempts) { attempt ->
            try {
                // Each attempt runs a clone because an OkHttp Call can execute only once.
                val response = call.clone().execute()
                // A retryable status is retried only on attempt 0; on the last attempt the same
                // status falls through and is returned.
                if (response.code in retryableCodes && attempt < maxAttempts - 1) {
                    response.close()
                    Thread.sleep(retryDelayMs)
                    return@repeat
                }
                // Any other status, including 4xx and retryable codes on the last try, is handed
                // back for the caller to judge.
                return response
            } catch (e: IOException) {
                // The pause is skipped after the last failure, so the exception below is thrown at
                // once.
                lastException = e
                if (attempt < maxAttempts - 1) {
                    Thread.sleep(retryDelayMs)
                }
            }
        }
        // Reached only when every attempt threw an IOException.
        throw ApiException("Network error: ${lastException?.message}")
    }

    /**
     * A direct field-by-field copy, so adding a persona field needs a change both here and in
     * PersonaInfoJson.
     */
    private fun PersonaInfoJson.toModel() = PersonaInfo(
        filename = filename,
        displayName = displayName,
        title = title,
        voice = voice,
        storeId = storeId,
        ltmKey = ltmKey,
        welcomeText = welcomeText
    )
}
