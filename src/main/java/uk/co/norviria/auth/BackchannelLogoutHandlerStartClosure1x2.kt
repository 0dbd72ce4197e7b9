/*
 * Serves one accepted connection as a minimal HTTP exchange. A POST request line naming the
 * handler's logout path has its headers read up to the first blank line, then Content-Length
 * characters of body are passed to the handler as the logout token and the reply is 200. Any other
 * request line gets 404. The reply is flushed and the socket closed, and exceptions are logged
 * rather than rethrown.
 */
package uk.co.norviria.auth

import kotlinx.coroutines.CoroutineScope
import uk.co.norviria.common.log.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Socket

internal class BackchannelLogoutHandlerStartClosure1x2(
    private val clientSocket: Socket,
    private val handler: BackchannelLogoutHandler,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val inputStream = clientSocket.getInputStream()
            val outputStream = clientSocket.getOutputStream()
            val reader = BufferedReader(
                InputStreamReader(
                    inputStream,
                    Charsets.UTF_8,
                ),
            )

            // A closed stream becomes an empty string, which fails the path check and falls to the
            // 404 branch.
            val request = reader.readLine() ?: ""
            if (request.contains("POST ${handler.logoutPath}")) {
                val contentLengthHeader = "Content-Length: "

                var contentLength = 0
                // Headers end at the first blank line
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.isEmpty()) break
                    if (line.startsWith(contentLengthHeader)) {
                        // The header match is case-sensitive and needs exactly one space after the
                        // colon; a non-numeric value throws and lands in the catch.
                        contentLength = line.substring(contentLengthHeader.length).toInt()
                    }
                }

                // Without a Content-Length header the length stays 0, so the token passed on is an
                // empty string.
                val buffer = CharArray(contentLength)
                reader.read(buffer, 0, contentLength)
                val postData = String(buffer)

                handler.handleLogoutToken(postData)

                val response = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n"
                outputStream.write(response.toByteArray())
            } else {
                val response = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n"
                outputStream.write(response.toByteArray())
            }

            outputStream.flush()
            clientSocket.close()
        } catch (e: Exception) {
            // Reached also from a throwing logout handler, in which case no response is written.
            Log.e { "Error handling client request: ${e.message}" }
        }
    }
}
