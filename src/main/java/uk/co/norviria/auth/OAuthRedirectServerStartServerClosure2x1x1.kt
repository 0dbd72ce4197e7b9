/*
 * Answers the browser request that ends an OAuth authorization, as a suspend handler that takes a
 * Ktor RoutingContext. It reads the code, error, error_description and state query parameters and
 * picks one of three outcomes. For each outcome it renders an HTML page and then posts a matching
 * Result to the server's authCodeChannel, so whatever reads that channel gets either the code or a
 * failure.
 */
package uk.co.norviria.auth

import io.ktor.http.HttpStatusCode
import io.ktor.server.html.respondHtml
import io.ktor.server.routing.RoutingContext
import kotlinx.html.body
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.head
import kotlinx.html.p
import kotlinx.html.script
import kotlinx.html.style
import kotlinx.html.title
import kotlinx.html.unsafe
import uk.co.norviria.common.log.Log

/**
 * Handles OAuth authorization redirect, sends result to auth channel
 */
internal class OAuthRedirectServerStartServerClosure2x1x1(
    private val server: OAuthRedirectServer,
    private val successMessages: List<String>,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val code = call.request.queryParameters["code"]
            val error = call.request.queryParameters["error"]
            val errorDescription = call.request.queryParameters["error_description"]
            val state = call.request.queryParameters["state"]

            // Only whether a code is present is logged, not its value; error and state are logged
            // as received.
            Log.i("Received OAuth redirect - code: ${code != null}, error: $error, state: $state")

            // Branch order matters: a request carrying both error and code is treated as an error,
            // and one with neither falls to the last branch.
            when {
                error != null -> {
                    // For example, error=access_denied with error_description=User denied gives
                    // "access_denied: User denied"; without a description the message is just
                    // "access_denied".
                    val errorMessage = if (errorDescription != null) "$error: $errorDescription" else error

                    call.respondHtml(HttpStatusCode.BadRequest) {
                        head {
                            title("OAuth Error")
                            style {
                                unsafe(OAuthRedirectServerStartServerClosure2x1x1x1x1x1x1)
                            }
                        }
                        body {
                            div(classes = "container") {
                                h1(classes = "error") { +"Authentication Failed" }
                                p { +"Error: $errorMessage" }
                                p { +"You can close this window and return to the application." }
                            }
                        }
                    }

                    // Send error to channel
                    val sendResult = server.authCodeChannel.trySend(Result.failure(RuntimeException("OAuth error: $errorMessage")))
                    // trySend does not suspend; it fails when the channel cannot take the value at
                    // once, such as when it is full or closed, and then the failure is only logged
                    // because the page has already been sent.
                    if (sendResult.isFailure) {
                        Log.w("Failed to send OAuth error to channel: ${sendResult.exceptionOrNull()}")
                    }
                }
                // The code is posted as is; state is only logged here, never compared or
                // forwarded.
                code != null -> {
                    call.respondHtml(HttpStatusCode.OK) {
                        head {
                            title("OAuth Success")
                            style {
                                unsafe(OAuthRedirectServerStartServerClosure2x1x1x3x1x1x1)
                            }
                        }
                        body {
                            div(classes = "container") {
                                // With messages ["Done", "Close this tab"], "Done" becomes the
                                // heading and "Close this tab" the only paragraph; an empty list
                                // gives the default heading and no paragraphs.
                                val title = successMessages.firstOrNull() ?: "✓ Valid Login"
                                h1(classes = "success") { +title }
                                successMessages.drop(1).forEach { message ->
                                    p { +message }
                                }
                                script {
                                    unsafe(OAuthRedirectServerStartServerClosure2x1x1x3x2x1x3x1)
                                }
                            }
                        }
                    }

                    // Send authorization code to channel
                    val sendResult = server.authCodeChannel.trySend(Result.success(code))
                    if (sendResult.isFailure) {
                        Log.w("Failed to send OAuth code to channel: ${sendResult.exceptionOrNull()}")
                    }
                }
                else -> {
                    // Reached when neither code nor error is present, such as a bare request to
                    // the redirect path; it still answers 400 and posts a failure to the channel
                    // as well.
                    call.respondHtml(HttpStatusCode.BadRequest) {
                        head {
                            title("OAuth Error")
                            style {
                                unsafe(OAuthRedirectServerStartServerClosure2x1x1x5x1x1x1)
                            }
                        }
                        body {
                            div(classes = "container") {
                                h1(classes = "error") { +"Invalid Request" }
                                p { +"No authorization code or error received." }
                                p { +"You can close this window and return to the application." }
                            }
                        }
                    }

                    // Send error to channel
                    val sendResult = server.authCodeChannel.trySend(Result.failure(RuntimeException("No authorization code received")))
                    if (sendResult.isFailure) {
                        Log.w("Failed to send OAuth error to channel: ${sendResult.exceptionOrNull()}")
                    }
                }
            }
        }
    }
}
