/*
 * Drives BackchannelLogoutHandler through real HTTP posts to its fixed port 8889 and records, in a
 * queue, every user it reports through onLogout. A registered session id is reported as its
 * registered user. A session id that was never registered falls back to the token's subject. Any
 * other path gets 404 and logs no one out. Each test stops the handler and waits for the port to
 * be free, so another test can bind it.
 */
package uk.co.norviria.auth

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import uk.co.norviria.awaitPortFree
import uk.co.norviria.request
import java.util.concurrent.LinkedBlockingQueue

class BackchannelLogoutHandlerTest {
    /**
     * The back-channel logout event claim, added to each logout token body.
     */
    private val events = """"events":{"http://schemas.openid.net/event/backchannel-logout":{}}"""

    @Test
    fun logoutTokenCallsOnLogout() {
        val handler = BackchannelLogoutHandler()
        val loggedOut = LinkedBlockingQueue<String>()
        handler.onLogout = { loggedOut.add(it) }
        handler.registerSession("session-1", "alice")
        handler.start()
        try {
            val url = "http://localhost:8889/backchannel-logout"
            assertEquals(200, request(url, """{"sub":"bob",$events}""").statusCode())
            // poll does not wait, so this relies on onLogout having run before the 200 answer was
            // sent.
            assertEquals("bob", loggedOut.poll())
            assertEquals(200, request(url, """{"sid":"session-1","sub":"alice-id",$events}""").statusCode())
            assertEquals("alice", loggedOut.poll())
            // A session id that was never registered (as with initializeBackchannelLogout): the subject is logged out
            assertEquals(200, request(url, """{"sid":"session-2","sub":"carol",$events}""").statusCode())
            assertEquals("carol", loggedOut.poll())
            assertEquals(404, request("http://localhost:8889/other", "{}").statusCode())
            assertEquals(0, loggedOut.size)
        } finally {
            handler.stop()
            awaitPortFree(8889)
        }
    }

    @Test
    fun restartsAfterStop() {
        val handler = BackchannelLogoutHandler()
        val loggedOut = LinkedBlockingQueue<String>()
        handler.onLogout = { loggedOut.add(it) }
        handler.start()
        // Only waits until the handler answers; the response is ignored.
        request("http://localhost:8889/other")
        handler.stop()
        awaitPortFree(8889)
        handler.start()
        try {
            assertEquals(200, request("http://localhost:8889/backchannel-logout", """{"sub":"bob",$events}""").statusCode())
            assertEquals("bob", loggedOut.poll())
        } finally {
            handler.stop()
            awaitPortFree(8889)
        }
    }
}
