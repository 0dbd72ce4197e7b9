/*
 * Waits for the single result from the redirect handler's channel, shuts down the embedded server,
 * clears the manager's active server and scope, and resumes the suspended caller with the code or
 * the failure. The success path and the error path do the same cleanup, so the manager state is
 * reset either way.
 */
package uk.co.norviria.auth

import io.ktor.server.engine.EmbeddedServer
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

internal class OAuthPKCEManagerStartServerAndOpenBrowserClosure2x1x3(
    private val server: AtomicReference<EmbeddedServer<*, *>?>,
    private val manager: OAuthPKCEManager,
    private val continuation: CancellableContinuation<String>,
    private val authCodeChannel: Channel<Result<String>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Wait for auth code with timeout
            val result = withTimeout(600_000) {
                authCodeChannel.receive()
            }

            // Brief pause before stopping the server
            delay(100)

            // Stop the server
            try {
                // Shutdown errors are swallowed so the state reset and the resume below still
                // happen.
                server.get()!!.stop(gracePeriodMillis = 500, timeoutMillis = 1000)
            } catch (e: Exception) {
                // Ignore errors during shutdown
            }

            // Reset manager state
            manager.activeServer = null
            manager.activeServerScope = null

            // getOrThrow rethrows a failure sent by the route handler, which lands in the outer
            // catch; that path stops the server again with a shorter grace period and resumes with
            // the failure.
            continuation.resumeWith(Result.success(result.getOrThrow()))
        } catch (e: Exception) {
            // Clean shutdown on error
            try {
                server.get()!!.stop(gracePeriodMillis = 100, timeoutMillis = 500)
            } catch (_: Exception) {
                // Ignore errors during shutdown
            }

            // Reset manager state
            manager.activeServer = null
            manager.activeServerScope = null

            continuation.resumeWith(Result.failure(e))
        }
    }
}
