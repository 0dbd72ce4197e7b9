/*
 * Accepts the next connection on the handler's server socket, yielding null when the handler has
 * no server.
 */
package uk.co.norviria.auth

import kotlinx.coroutines.CoroutineScope
import java.net.Socket

internal class BackchannelLogoutHandlerStartClientSocketClosure1x1(
    private val handler: BackchannelLogoutHandler,
) : suspend (CoroutineScope) -> Socket? {
    override suspend fun invoke(scope: CoroutineScope): Socket? = handler.server?.accept()
}
