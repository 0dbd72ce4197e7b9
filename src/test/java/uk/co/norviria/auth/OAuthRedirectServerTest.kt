/*
 * Runs the redirect server on a free port. startServer runs in a background coroutine because it
 * blocks until a redirect arrives, then returns the code or throws. The same server object is
 * started again on the same port after each stopServer.
 */
package uk.co.norviria.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import uk.co.norviria.freePort
import uk.co.norviria.request

class OAuthRedirectServerTest {
    private val server = OAuthRedirectServer()
    private val port = freePort()

    @Test
    fun codeFromRedirectIsReturned() = runBlocking {
        // The list holds the texts shown on the success page, as the body check below confirms.
        val code = async(Dispatchers.IO) { server.startServer(port, listOf("Signed in", "Back to the app")) }
        assertEquals(200, request("http://localhost:$port/health").statusCode())
        val page = request("http://localhost:$port/auth-redirect?code=abc123&state=s")
        assertEquals(200, page.statusCode())
        assertTrue(page.body().contains("Signed in"))
        assertEquals("abc123", code.await())
        // Returning the code does not stop the server; only stopServer does.
        assertTrue(server.isRunning())
        server.stopServer()
        assertFalse(server.isRunning())
    }

    @Test
    fun errorOrMissingCodeFails() = runBlocking {
        val code = async(Dispatchers.IO) { runCatching { server.startServer(port, emptyList()) } }
        val page = request("http://localhost:$port/auth-redirect?error=access_denied&error_description=denied")
        assertEquals(400, page.statusCode())
        assertTrue(page.body().contains("Authentication Failed"))
        // An error redirect gets a 400 page, and startServer throws a RuntimeException.
        assertThrows<RuntimeException> { code.await().getOrThrow() }
        server.stopServer()

        val noCode = async(Dispatchers.IO) { runCatching { server.startServer(port, emptyList()) } }
        // A redirect with neither a code nor an error also gets 400.
        assertEquals(400, request("http://localhost:$port/auth-redirect").statusCode())
        assertEquals("No authorization code received", noCode.await().exceptionOrNull()?.message)
        server.stopServer()
    }
}
