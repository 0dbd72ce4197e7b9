/*
 * Runs a small socket server for back-channel logout notifications, keeps a concurrent map from
 * session id to user id, and posts refresh-token logouts to an OpenID Connect realm endpoint.
 * start() launches a loop on the IO scope that binds a ServerSocket and hands each client to a
 * child coroutine while isRunning holds. stop() cancels those coroutines and closes the socket and
 * the HTTP client. registerSession fills the map that handleLogoutToken reads: a token carrying
 * the logout event drops matching sessions and passes a user id to onLogout. start,
 * handleLogoutToken and logoutUser log their errors instead of throwing them.
 */
package uk.co.norviria.auth

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import uk.co.norviria.common.log.Log
import java.net.ServerSocket
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap

class BackchannelLogoutHandler(
  private val port: Int = 8889,
  internal val logoutPath: String = "/backchannel-logout"
) {

  /**
   * Assigned inside the launched coroutine, so it can still be null just after start() returns.
   */
  internal var server: ServerSocket? = null
  private var httpClient = HttpClient(CIO)
  private val activeSessions = ConcurrentHashMap<String, String>()
  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

  /**
   * Becomes true only once the socket is bound; stop() clears it, which ends the accept loop.
   */
  private var isRunning = false
  /**
   * Receives the user id chosen by handleLogoutToken; by default it does nothing.
   */
  var onLogout: (String) -> Unit = {}

  fun start() {
    if (isRunning) return

    scope.launch {
      try {
        // If the port is already taken this throws, the outer catch logs it, and finally shuts
        // everything down.
        server = ServerSocket(port)
        isRunning = true
        Log.i { "Backchannel logout server started on port $port" }

        // Accept connections until stopped; each client is handled in its own coroutine.
        while (isRunning) {
          try {
            // A null result ends the loop instead of waiting for further clients.
            val clientSocket = withContext(
              Dispatchers.IO,
              BackchannelLogoutHandlerStartClientSocketClosure1x1(this@BackchannelLogoutHandler)
            ) ?: break

            launch(block = BackchannelLogoutHandlerStartClosure1x2(clientSocket, this@BackchannelLogoutHandler))
          } catch (e: SocketException) {
            // stop() clears isRunning before it closes the socket, so the exception caused by that
            // close is not logged as an error.
            if (isRunning) Log.e { "Socket error: ${e.message}" }
            break
          }
        }
      } catch (e: Exception) {
        Log.e { "Error starting backchannel logout server: ${e.message}" }
      } finally {
        // After stop() has cancelled this coroutine isActive is false, so stop() does not run
        // twice; after a failure or a null client it still cleans up.
        if (isActive) stop()
      }
    }
  }

  fun stop() {
    // Cancelling the children rather than the scope leaves the scope usable for a later start().
    scope.coroutineContext.cancelChildren()
    isRunning = false
    server?.close()
    server = null
    // logoutUser builds a new client when it finds this one inactive.
    httpClient.close()
  }

  fun registerSession(sessionId: String, userId: String) {
    activeSessions[sessionId] = userId
  }

  internal fun handleLogoutToken(tokenJson: String) {
    try {
      val jsonObject = Json.parseToJsonElement(tokenJson).jsonObject
      val events = jsonObject["events"]?.jsonObject
      val logoutEvent = events?.get("http://schemas.openid.net/event/backchannel-logout")

      if (logoutEvent != null) {
        val sid = jsonObject["sid"]?.jsonPrimitive?.content
        val sub = jsonObject["sub"]?.jsonPrimitive?.content

        // sid takes priority: if "s1" maps to "u1", s1 is removed and "u1" is reported. If sid is
        // missing or unknown, matching falls back to sub.
        if (sid != null && activeSessions.containsKey(sid)) {
          val userId = activeSessions[sid]
          if (userId != null) {
            Log.i { "Backchannel logout received for session $sid (user $userId)" }
            activeSessions.remove(sid)
            onLogout(userId)
          }
        } else if (sub != null) {
          Log.i { "Backchannel logout received for user $sub" }
          // Keys are collected first and removed afterwards; onLogout(sub) fires even when no
          // session matched.
          activeSessions.entries
            .filter { it.value == sub }
            .map { it.key }
            .forEach { activeSessions.remove(it) }
          onLogout(sub)
        }
      }
    } catch (e: Exception) {
      // Malformed JSON, a non-object root, or a non-primitive sid or sub all end here and are only
      // logged.
      Log.e { "Error parsing logout token: ${e.message}" }
    }
  }

  suspend fun logoutUser(
    refreshToken: String,
    clientId: String,
    clientSecret: String,
    keycloakUrl: String,
    realm: String
  ) {
    try {
      if (!httpClient.isActive) httpClient = HttpClient(CIO)
      // For realm "demo" the path is the base URL followed by
      // /realms/demo/protocol/openid-connect/logout.
      val logoutUrl = "$keycloakUrl/realms/$realm/protocol/openid-connect/logout"
      val request = HttpRequestBuilder().apply {
        method = HttpMethod.Post
        url(logoutUrl)
        contentType(ContentType.Application.FormUrlEncoded)
        // Each value is URL-encoded so that an & or = inside the secret or token cannot split the
        // form fields.
        setBody(
          "client_id=${clientId.encodeURLParameter()}" +
            "&client_secret=${clientSecret.encodeURLParameter()}" +
            "&refresh_token=${refreshToken.encodeURLParameter()}"
        )
      }

      val response = HttpStatement(request, httpClient).execute()
      // Neither outcome is returned to the caller; both are only logged.
      if (response.status.isSuccess()) {
        Log.i { "Successfully logged out from Keycloak" }
      } else {
        Log.e { "Failed to logout from Keycloak: ${response.status}" }
      }
    } catch (e: Exception) {
      Log.e { "Error during Keycloak logout: ${e.message}" }
    }
  }
}
