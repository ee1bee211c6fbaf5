/*
 * Tests ApiClient against a MockWebServer with its default queue, so each test enqueues replies in
 * the order the client's calls will take them and checks requestCount or a recorded request.
 * bootstrapped() serves a good bootstrap with token "tok" and takes its request off the queue, so
 * the next takeRequest returns the call under test. A new server is started for each test instance
 * and shut down after it.
 */
package cn.welmezo.pepperbot.api

import androidx.test.core.app.ApplicationProvider
import cn.welmezo.pepperbot.startServer
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * Started as the test object is built, on the port the client sends to.
     */
    private val server: MockWebServer = startServer()
    private val client = ApiClient(ApplicationProvider.getApplicationContext())

    @After fun stop() {
        server.shutdown()
    }

    /**
     * Taking the bootstrap request here lets later takeRequest calls see only the test's own
     * calls.
     */
    private fun bootstrapped() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"success":true,"csrf_token":"tok"}"""))
        client.bootstrapApp()
        server.takeRequest()
    }

    @Test fun bootstrapFailsWithoutSuccessOrTokenAndLaterCallsSendNothing() {
        // One reply lacks success, the next is a 500 with an empty token; both bootstraps must
        // throw.
        server.enqueue(MockResponse().setBody("""{"success":false,"csrf_token":"tok"}"""))
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"success":true,"csrf_token":""}"""))
        assertThrows(ApiException::class.java) { runBlocking { client.bootstrapApp() } }
        assertThrows(ApiException::class.java) { runBlocking { client.bootstrapApp() } }

        // Without a token the client refuses locally and names the missing CSRF token.
        val e = assertThrows(ApiException::class.java) { runBlocking { client.clearHistory() } }
        assertTrue(e.message!!.contains("No CSRF token"))
        assertThrows(ApiException::class.java) { runBlocking { client.chat("hi", "", emptyList(), null) } }
        // Only the two bootstrap attempts reached the server; clearHistory and chat failed before
        // sending.
        assertEquals(2, server.requestCount)
    }

    /**
     * A 401 becomes UnauthorizedException for different calls alike, so callers can tell it apart
     * from other failures.
     */
    @Test fun unauthorizedIsItsOwnException() {
        bootstrapped()
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(401))
        assertThrows(UnauthorizedException::class.java) { runBlocking { client.switchToNextPersona() } }
        assertThrows(UnauthorizedException::class.java) { runBlocking { client.chat("hi", "", emptyList(), null) } }
    }

    /**
     * Count: bootstrap, the 503 and its retry make 3; the 501 is not retried, making 4.
     */
    @Test fun retriesOnceAfter503ButNotAfter501() {
        bootstrapped()
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setBody("""{"success":true,"summary":"short"}"""))
        assertEquals("short", runBlocking { client.summarizeForMemory("long talk") })
        assertEquals(3, server.requestCount)

        server.enqueue(MockResponse().setResponseCode(501))
        val e = assertThrows(ApiException::class.java) { runBlocking { client.summarizeForMemory("long talk") } }
        assertEquals("Server error 501", e.message)
        assertEquals(4, server.requestCount)
    }

    @Test fun csrfTokenGoesAsHeaderAndFormField() {
        bootstrapped()
        server.enqueue(MockResponse().setBody("""{"success":true,"data":{"Response":"hey"}}"""))
        assertEquals("hey", runBlocking { client.chat("hi", "memory", emptyList(), null) }.response)

        val request = server.takeRequest()
        assertEquals("tok", request.getHeader("X-CSRF-Token"))
        val body = request.body.readUtf8()
        // Each multipart part carries its own Content-Length, here 3 for "tok" and 2 for "hi".
        assertTrue(body.contains("name=\"csrf_token\"\r\nContent-Length: 3\r\n\r\ntok"))
        assertTrue(body.contains("name=\"text_prompt\"\r\nContent-Length: 2\r\n\r\nhi"))
    }
}
