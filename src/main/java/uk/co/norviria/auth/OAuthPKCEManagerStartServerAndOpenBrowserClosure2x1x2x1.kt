/*
 * Serves the OAuth redirect route: it installs a GET handler at the manager's redirect path, reads
 * the query parameters the authorization server sends back, answers the browser with an HTML page,
 * and passes the outcome into the shared channel as a Result. Whatever waits on that channel gets
 * either the authorization code or an exception describing why none arrived.
 */
package uk.co.norviria.auth

import io.ktor.http.HttpStatusCode
import io.ktor.server.html.respondHtml
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import java.io.IOException
import kotlinx.coroutines.channels.Channel

internal class OAuthPKCEManagerStartServerAndOpenBrowserClosure2x1x2x1(
    private val manager: OAuthPKCEManager,
    private val authCodeChannel: Channel<Result<String>>
) : (Routing) -> Unit {
    override fun invoke(routing: Routing) {
        with(routing) {
            get(manager.redirectPath) {
                try {
                    val code = call.request.queryParameters["code"]
                    val error = call.request.queryParameters["error"]
                    val errorDescription = call.request.queryParameters["error_description"]

                    // The error parameter is checked before the code, so a redirect carrying both
                    // is treated as a failure, and a redirect carrying neither falls to the else
                    // branch as a failure.
                    when {
                        error != null -> {
                            call.respondHtml(
                                HttpStatusCode.BadRequest,
                                OAuthPKCEManagerStartServerAndOpenBrowserClosure2x1x2x1x1x1(errorDescription, error)
                            )
                            // The HTML reply is written before the result is offered to the
                            // channel, so the browser gets its page before the receiver sees the
                            // outcome.
                            authCodeChannel.trySend(Result.failure(IOException("Authentication error: $error - ${errorDescription ?: "No description"}")))
                        }
                        code != null -> {
                            call.respondHtml(
                                HttpStatusCode.OK,
                                OAuthPKCEManagerStartServerAndOpenBrowserClosure2x1x2x1x1x2
                            )
                            authCodeChannel.trySend(Result.success(code))
                        }
                        else -> {
                            call.respondHtml(
                                HttpStatusCode.BadRequest,
                                OAuthPKCEManagerStartServerAndOpenBrowserClosure2x1x2x1x1x3
                            )
                            authCodeChannel.trySend(Result.failure(IOException("No authorization code received")))
                        }
                    }
                } catch (e: Exception) {
                    // Any exception thrown above, including one from an earlier respondHtml call,
                    // produces a 500 page and forwards that same exception through the channel.
                    call.respondHtml(
                        HttpStatusCode.InternalServerError,
                        OAuthPKCEManagerStartServerAndOpenBrowserClosure2x1x2x1x1x4(e)
                    )
                    authCodeChannel.trySend(Result.failure(e))
                }
            }
        }
    }
}
