package uk.co.norviria

import java.net.ConnectException
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Port 0 lets the OS pick a free port, but the socket is closed on return, so something else may
 * take it before the test binds it.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** A stopped back-channel handler's socket closes once its accepting thread has left: wait before another binds it. */
fun awaitPortFree(port: Int) {
    // Binding fails while the port is still held, so this polls every 50 ms, with no limit.
    while (runCatching { ServerSocket(port).close() }.isFailure) Thread.sleep(50)
}

/**
 * Sends a request on a new connection (the back-channel handler closes each one after answering),
 * retrying while the server under test is still starting.
 */
fun request(url: String, body: String? = null): HttpResponse<String> {
    val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
    val builder = HttpRequest.newBuilder(URI(url))
    if (body != null) builder.POST(HttpRequest.BodyPublishers.ofString(body))
    // Up to 50 tries 100 ms apart (about 5 s) while the connection is refused; the last send lets
    // ConnectException propagate.
    repeat(50) {
        try {
            return client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: ConnectException) {
            Thread.sleep(100)
        }
    }
    return client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
}
