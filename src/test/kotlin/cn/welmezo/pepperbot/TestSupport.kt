/*
 * Shared helpers for the Robolectric tests. Routes is the MockWebServer dispatcher that maps an
 * action name to a reply and records each (action, body) pair; startServer binds it on loopback at
 * the port named by the pepperbot.base_url system property, where the app sends its requests.
 * persona and bootstrapRoutes build the JSON replies most tests start from, and Mic feeds
 * Robolectric's AudioRecord. A test builds Routes, starts the server, launches the activity, then
 * polls with until and asserts on Routes.sent, shows and the activity's view model.
 */
package cn.welmezo.pepperbot

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import cn.welmezo.pepperbot.viewmodel.LogiViewModel
import java.net.InetAddress
import java.net.URI
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.sin

/** The fake chat server: answers each action with its reply and keeps what it was sent. */
class Routes : Dispatcher() {
    /**
     * Mutable, so a test can swap a reply mid-test, as the 401 in the session test does.
     */
    val replies = mutableMapOf<String, MockResponse>()
    /**
     * Guarded by synchronized because dispatch runs on MockWebServer threads while the test thread
     * reads through sent().
     */
    val seen = mutableListOf<Pair<String, String>>()

    /**
     * An action with no registered reply gets a 404, which is how the typed-turn test gets "TTS
     * server error 404" from generate_tts.
     */
    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8()
        // The action comes from the query string, or else from the multipart field named action:
        // the regex skips that part's header lines such as Content-Length, then the blank line,
        // and captures the word value. The action is empty when neither is found.
        val action = request.requestUrl?.queryParameter("action")
            ?: Regex("name=\"action\"(?:\r\n[^\r\n]+)*\r\n\r\n(\\w+)").find(body)?.groupValues?.get(1) ?: ""
        synchronized(seen) { seen += action to body }
        return replies[action] ?: MockResponse().setResponseCode(404)
    }

    /**
     * The bodies for one action in arrival order, copied under the lock so the list can be read
     * while requests keep coming.
     */
    fun sent(action: String): List<String> = synchronized(seen) { seen.filter { it.first == action }.map { it.second } }

    /**
     * Replaces any earlier reply for the action and returns this, so calls chain.
     */
    fun json(action: String, body: String) = apply { replies[action] = MockResponse().setBody(body) }
}

/** Listens where pepperbot.base_url (set by the build) points. */
fun startServer(routes: Routes? = null): MockWebServer = MockWebServer().apply {
    // Without routes the server keeps its default queue, so a test enqueues replies and they are
    // served in order.
    routes?.let { dispatcher = it }
    start(InetAddress.getByName("127.0.0.1"), URI(System.getProperty("pepperbot.base_url")).port)
}

/**
 * Values are put into the JSON unescaped, so names and welcomes must not contain quotes; the
 * filename is the lowercased name plus .txt, e.g. "Pepper" gives "pepper.txt".
 */
fun persona(name: String, welcome: String) =
    """{"filename":"${name.lowercase()}.txt","display_name":"$name","title":"Helper","voice":"v","store_id":"s","welcome_text":"$welcome"}"""

/**
 * Tests wait for the default welcome "Hello there" after tapping Start.
 */
fun bootstrapRoutes(personaName: String = "Pepper", welcome: String = "Hello there") = Routes()
    .json("bootstrap", """{"success":true,"csrf_token":"tok","persona":${persona(personaName, welcome)}}""")
    .json("clear_history", """{"success":true}""")

/** Robolectric's microphone: [loud] buffers of a loud tone, then silence, paced as in real time. */
class Mic(private val loud: Int) : ShadowAudioRecord.AudioRecordSource {
    // Volatile because the recorder thread increments it while the test thread polls it.
    @Volatile var reads = 0

    override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
        // Sleeps one millisecond per 16 samples, i.e. real time at 16 kHz: a 2048-sample read
        // takes 128 ms.
        Thread.sleep(size / 16L)
        // The first loud reads carry amplitude 10000; every read after them is silent.
        val level = if (reads++ < loud) 10000 else 0
        // The tone advances a quarter radian per sample, so sample 1 is 10000 * sin(0.25), which
        // truncates to 2474.
        for (i in 0 until size) audioData[offset + i] = (level * sin(i / 4.0)).toInt().toShort()
        return size
    }
}

/** Lets the main looper's clock and the IO threads run until the condition holds. */
fun until(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The timeout is measured in wall-clock time, not in the looper's time.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Fails the test with an IllegalStateException when the time runs out.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Advances the main looper's clock by 20 ms, running posted and delayed tasks, then sleeps
        // 5 ms so threads off the looper can progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

/**
 * Substring match over all nodes, so "Sage" also finds "Sage here".
 */
fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/**
 * onActivity runs before it returns, so vm is set, and the provider hands back the activity's
 * existing view model.
 */
fun ActivityScenario<MainActivity>.viewModel(): LogiViewModel {
    var vm: LogiViewModel? = null
    onActivity { vm = ViewModelProvider(it, ViewModelProvider.AndroidViewModelFactory(it.application))[LogiViewModel::class.java] }
    return vm!!
}
