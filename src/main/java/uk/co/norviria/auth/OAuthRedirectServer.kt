/*
 * Runs a localhost CIO web server that waits for one OAuth redirect and returns its authorization
 * code. startServer registers the routes, starts the engine without blocking, then suspends on
 * authCodeChannel until a Result arrives. stopServer shuts the engine down and clears the
 * reference that isRunning reads.
 */
package uk.co.norviria.auth

import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.channels.Channel
import uk.co.norviria.common.log.Log

internal class OAuthRedirectServer {
	companion object {
		/**
		 * CSS that the page closures write into their responses unescaped.
		 */
		internal val PAGE_STYLES =
			"""
			body { font-family: Arial, sans-serif; margin: 50px; }
			.success { color: green; }
			.error { color: #c0392b; }
			.container { max-width: 600px; margin: 0 auto; text-align: center; }
			""".trimIndent()
	}

	/**
	 * Capacity 1 lets a result be sent before receive() starts without suspending the sender.
	 */
	internal val authCodeChannel: Channel<Result<String>> = Channel(1)
	private var server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null

	suspend fun startServer(port: Int, successMessages: List<String>): String {
		server = embeddedServer(CIO, port = port, host = "localhost") {
			routing {
				// The redirect handler delivers the authorization result through authCodeChannel
				get("/auth-redirect", OAuthRedirectServerStartServerClosure2x1x1(this@OAuthRedirectServer, successMessages))
				get("/health") {
					call.response.status(HttpStatusCode.OK)
					call.respond("OAuth redirect server is running")
				}
			}
		}
		// Passing false returns at once, so the receive below can run.
		server?.start(false)
		Log.i("OAuth redirect server started on http://localhost:$port/auth-redirect")
		// A failure Result is rethrown here, and with no result this suspends forever.
		return authCodeChannel.receive().getOrThrow()
	}

	fun stopServer() {
		// Waits up to 1000 ms for requests to finish, forcing shutdown after 2000 ms.
		server?.stop(1000, 2000)
		server = null
		Log.i("OAuth redirect server stopped")
	}

	fun isRunning(): Boolean = server != null
}
