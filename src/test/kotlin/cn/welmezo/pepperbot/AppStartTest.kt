/*
 * Robolectric tests that launch MainActivity against a MockWebServer and drive the start dialog
 * through Compose. Each test builds its routes, starts the server, seeds storage where needed,
 * launches the activity and clicks Start. It then waits for text and checks both the screen and
 * the request bodies each route received.
 */
package cn.welmezo.pepperbot

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.welmezo.pepperbot.storage.StorageManager
import cn.welmezo.pepperbot.storage.StorageManager.Keys
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * An empty compose rule, because ActivityScenario launches the activity itself and the rule
     * only finds its nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val storage by lazy { StorageManager(ApplicationProvider.getApplicationContext()) }
    private var server: MockWebServer? = null

    /**
     * Auto mode off keeps Start from beginning hands-free listening, and voice off keeps replies
     * from being spoken.
     */
    @Before fun quiet() {
        storage.setBool(Keys.AUTO_MODE, false)
        storage.setBool(Keys.VOICE_ENABLED, false)
    }

    @After fun stop() {
        // Null when a test failed before starting its server.
        server?.shutdown()
    }

    @Test fun startBootstrapsSignsInClearsHistoryAndShowsPersona() {
        val routes = bootstrapRoutes()
            .json("validate_account", """{"success":true,"persona":${persona("Sage", "Welcome back")}}""")
        server = startServer(routes)
        storage.setLastPersonaFilename("sage.txt")
        storage.setAuthEmail("a@b.c")
        storage.setAuthCode("c1")
        ActivityScenario.launch(MainActivity::class.java)

        rule.onNodeWithText("Start").assertIsDisplayed().performClick()
        until { rule.shows("Welcome back") }

        rule.onNodeWithText("Sage", substring = true).assertIsDisplayed()
        rule.onNodeWithText("Start").assertDoesNotExist()
        // The stored last persona filename must reach bootstrap as preferred_persona_filename, and
        // the stored code must reach validate_account.
        assertTrue(routes.sent("bootstrap").single().contains("\"preferred_persona_filename\":\"sage.txt\""))
        assertTrue(routes.sent("validate_account").single().contains("\"code\":\"c1\""))
        assertEquals(1, routes.sent("clear_history").size)
    }

    @Test fun failedBootstrapShowsErrorAndKeepsTheDialog() {
        server = startServer(Routes().json("bootstrap", """{"success":false}"""))
        ActivityScenario.launch(MainActivity::class.java)

        rule.onNodeWithText("Start").performClick()
        until { rule.shows("Bootstrap failed") }

        // A failed bootstrap returns before showStartDialog goes false, so the Start button is
        // still there.
        rule.onNodeWithText("Start").assertIsDisplayed()
    }
}
