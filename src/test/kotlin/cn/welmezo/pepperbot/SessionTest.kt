/*
 * Drives MainActivity under Robolectric against a MockWebServer whose Routes answer each action by
 * name, then checks both the screen and the request bodies the server recorded. Each test first
 * adds or replaces replies on the shared routes and seeds storage, then calls start(), which
 * brings up the server, launches the activity (with an intent when one is given), taps Start and
 * waits for a welcome text. The @Before settings turn each turn into a typed one sent through
 * say(), and @After shuts the server down.
 */
package cn.welmezo.pepperbot

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.welmezo.pepperbot.storage.StorageManager
import cn.welmezo.pepperbot.storage.StorageManager.Keys
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Next persona, sleep with memory, e-mail sign-in and an expired session, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * An empty rule launches nothing itself, so each test launches MainActivity through
     * ActivityScenario and can pass a launch intent.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Writes the same preferences the app reads, so anything set here before start() is what the
     * activity sees.
     */
    private val storage by lazy { StorageManager(ApplicationProvider.getApplicationContext()) }
    /**
     * Every test starts from a bootstrap and clear_history reply plus a turn whose reply text is
     * "Hi!", which tests wait for on screen.
     */
    private val routes = bootstrapRoutes().json("process_interaction", """{"success":true,"data":{"Response":"Hi!"}}""")
    /**
     * Set only by start(), so stop() does nothing when a test never reached it.
     */
    private var server: MockWebServer? = null

    /**
     * Auto mode and voice off with keyboard mode on, so nothing listens or speaks and a turn only
     * goes out when the Send button is tapped.
     */
    @Before fun quiet() {
        storage.setBool(Keys.AUTO_MODE, false)
        storage.setBool(Keys.KEYBOARD_MODE, true)
        storage.setBool(Keys.VOICE_ENABLED, false)
    }

    @After fun stop() {
        server?.shutdown()
    }

    /**
     * The server is started before launch, since the app talks to it as soon as Start is tapped.
     */
    private fun start(intent: Intent? = null) {
        server = startServer(routes)
        if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent)
        rule.onNodeWithText("Start").performClick()
        // "Sage" is matched as well because the sign-in test's account reply brings a persona
        // named Sage instead of the default welcome.
        until { rule.shows("Hello there") || rule.shows("Sage") }
    }

    /**
     * Does not wait for the reply; callers poll with until for the text or request they expect.
     */
    private fun say(text: String) {
        rule.onNodeWithText("Message").performTextInput(text)
        rule.onNodeWithText("Send").performClick()
    }

    /**
     * persona("Sage", ...) gives filename "sage.txt", the same key the memory is stored under
     * below, so the prompt can only carry it if the app loads that persona's own memory.
     */
    @Test fun nextPersonaIsShownKeptAndGetsItsOwnMemory() {
        routes.json("switch_persona", """{"success":true,"persona":${persona("Sage", "Sage here")}}""")
        storage.setLTM("sage memory", "sage.txt")
        start()
        rule.onNodeWithText("Next persona").performClick()
        until { rule.shows("Sage here") }
        assertEquals("sage.txt", storage.getLastPersonaFilename())
        say("hello")
        until { routes.sent("process_interaction").isNotEmpty() }
        // single() also asserts that exactly one prompt was sent.
        assertTrue(routes.sent("process_interaction").single().contains("sage memory"))
    }

    /**
     * The stored memory "old" and the summary "said hello" must both travel in the remember
     * request, and its ltm_text reply becomes the stored memory.
     */
    @Test fun sleepRemembersTheConversationAndShowsTheStartDialog() {
        routes.json("summarize_for_memory", """{"success":true,"summary":"said hello"}""")
            .json("remember", """{"success":true,"ltm_text":"old\nsaid hello"}""")
        storage.setLTM("old", "pepper.txt")
        start()
        say("hello")
        until { rule.shows("Hi!") }
        rule.onNodeWithText("Sleep").performClick()
        until { rule.shows("Start") }

        // The transcript is matched in its JSON-escaped form, so the newline between the two lines
        // appears in the body as a backslash and n.
        assertTrue(routes.sent("summarize_for_memory").single().contains("User: hello\\nAssistant: Hi!"))
        assertTrue(routes.sent("remember").single().contains("\"ltm\":\"old\",\"add\":\"said hello\""))
        assertEquals("old\nsaid hello", storage.getLTM("pepper.txt"))
        // Expects exactly two clear_history requests over the whole test.
        assertEquals(2, routes.sent("clear_history").size)
    }

    @Test fun signInLinkIsRequestedThenConsumedAtStart() {
        routes.json("request_auth_link", """{"success":true}""")
            .json("consume_email_auth", """{"success":true,"email":"a@b.c","code":"acct"}""")
            .json("validate_account", """{"success":true,"persona":${persona("Sage", "Signed")}}""")
        // The sign-in link arrives as the launch intent; its @ is percent-encoded as %40 and its
        // auth_code is "once".
        start(Intent(Intent.ACTION_VIEW, Uri.parse("pepperbot://auth?email=a%40b.c&auth_code=once")))

        // The one-time code from the link goes to consume_email_auth, and the account code in that
        // reply ("acct") is then what validate_account receives.
        assertTrue(routes.sent("consume_email_auth").single().contains("\"auth_code\":\"once\""))
        assertTrue(routes.sent("validate_account").single().contains("\"code\":\"acct\""))
        assertEquals("a@b.c", storage.getAuthEmail())
        // Scrolled to first because the button may sit below the visible part of the screen.
        rule.onNodeWithText("Sign in").performScrollTo().performClick()
        assertTrue(rule.shows("Enter your e-mail"))
        rule.onNodeWithText("E-mail").performTextInput("c@d.e")
        rule.onNodeWithText("Sign in").performClick()
        until { rule.shows("Sign-in link sent to c@d.e") }
        // Exactly one link request goes out for the address typed into the dialog.
        assertEquals(1, routes.sent("request_auth_link").size)
    }

    /**
     * A stored code that validate_account refuses must be dropped from storage and its error text
     * shown.
     */
    @Test fun refusedStoredCodeIsClearedAndShown() {
        routes.json("validate_account", """{"success":false,"error":"Code revoked"}""")
        storage.setAuthEmail("a@b.c")
        storage.setAuthCode("old")
        start()
        // No further wait: start() has already waited, and the refusal is expected on screen by
        // then.
        assertTrue(rule.shows("Code revoked"))
        assertNull(storage.getAuthCode())
    }

    @Test fun expiredSessionBootstrapsAgainAndSaysSo() {
        start()
        // Replaced only after start(), so the first bootstrap succeeds and every later turn gets a
        // 401.
        routes.replies["process_interaction"] = MockResponse().setResponseCode(401)
        say("hello")
        until { rule.shows("Session expired. A new session has started") }
        // One bootstrap at start and one more after the 401.
        assertEquals(2, routes.sent("bootstrap").size)
    }
}
