package uk.co.norviria.auth

import io.ktor.server.engine.EmbeddedServer
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Stops the redirect server and its scope when the sign-in is cancelled
 */
internal class OAuthPKCEManagerStartServerAndOpenBrowserClosure2x1x1(
    private val serverScope: CoroutineScope,
    private val serverRef: AtomicReference<EmbeddedServer<*, *>?>
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        try {
            serverRef.get()?.stop(gracePeriodMillis = 100, timeoutMillis = 500)
        } catch (_: Exception) {
            // Ignore errors during shutdown
        }
        serverScope.cancel()
    }
}
