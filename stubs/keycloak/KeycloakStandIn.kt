/*
 * Keycloak stand-in for tests and the example: NOT Keycloak. It serves one realm on localhost with one
 * public client and one user, enough for the library's OAuth PKCE sign-in, refresh, JWKS and logout:
 *   GET  /realms/{realm}/protocol/openid-connect/auth    redirects back to redirect_uri with a code (or an error)
 *   POST /realms/{realm}/protocol/openid-connect/token   authorization_code (PKCE S256) and refresh_token grants
 *   GET  /realms/{realm}/protocol/openid-connect/certs   the JWKS of the RSA key made at start
 *   POST /realms/{realm}/protocol/openid-connect/logout  ends the session of a refresh token
 * Access tokens are RS256 JWTs signed with that key. Start it with `main` (settings as system properties).
 */
package stubs.keycloak

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class KeycloakStandIn(
    val port: Int = 8180,
    val realm: String = "norviria",
    val clientId: String = "security-app",
    val username: String = "alice",
    val email: String = "alice@example.com",
    val name: String = "Alice Example",
    private val expiresIn: Long = 300,
) {
    val url = "http://localhost:$port"
    val issuer = "$url/realms/$realm"
    val userId: String = UUID.randomUUID().toString()
    val keyId: String = UUID.randomUUID().toString()

    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val algorithm = Algorithm.RSA256(keyPair.public as RSAPublicKey, keyPair.private as RSAPrivateKey)

    private class Grant(val challenge: String, val redirectUri: String)

    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, String>() // refresh token -> session id
    private val sessions = ConcurrentHashMap.newKeySet<String>()

    private val server = embeddedServer(CIO, port = port, host = "localhost") {
        routing {
            route("/realms/$realm/protocol/openid-connect") {
                get("/auth") { authorize(call) }
                post("/token") { token(call) }
                get("/certs") { call.respondText(jwks(), ContentType.Application.Json) }
                post("/logout") {
                    val sid = refreshTokens.remove(call.receiveParameters()["refresh_token"] ?: "")
                    if (sid != null && sessions.remove(sid)) {
                        // Keycloak also sends back-channel logout requests to clients configured
                        // for them, but this stub sends none.
                        refreshTokens.values.removeIf { it == sid }
                        call.respond(HttpStatusCode.NoContent)
                    } else {
                        call.respondText("""{"error":"invalid_grant"}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
                    }
                }
            }
        }
    }

    fun start(): KeycloakStandIn = apply { server.start(wait = false) }

    fun stop() = server.stop(100, 500)

    /** A signed access token of this realm's user; the issuer may be set to make a token of another realm. */
    fun accessToken(sid: String, issuer: String = this.issuer): String = JWT.create()
        .withKeyId(keyId)
        .withIssuer(issuer)
        .withSubject(userId)
        .withAudience("account")
        .withClaim("sid", sid)
        .withClaim("preferred_username", username)
        .withClaim("email", email)
        .withClaim("name", name)
        .withIssuedAt(Date())
        .withExpiresAt(Date(System.currentTimeMillis() + expiresIn * 1000))
        .sign(algorithm)

    private suspend fun authorize(call: RoutingCall) {
        val params = call.request.queryParameters
        val redirectUri = params["redirect_uri"] ?: ""
        // Keycloak checks redirect_uri against the client's registered redirect URIs, but this
        // stub accepts any URI whose host is localhost.
        if (Url(redirectUri).host != "localhost") {
            call.respondText("Invalid parameter: redirect_uri", status = HttpStatusCode.BadRequest)
            return
        }
        val back = URLBuilder(redirectUri)
        // Keycloak shows an error page for an unknown client instead of redirecting, but this stub
        // redirects back with the error.
        if (params["client_id"] != clientId) {
            back.parameters.append("error", "unauthorized_client")
            back.parameters.append("error_description", "Client not found: ${params["client_id"]}")
        } else if (params["code_challenge_method"] != "S256" || params["code_challenge"].isNullOrEmpty()) {
            back.parameters.append("error", "invalid_request")
            back.parameters.append("error_description", "Missing parameter: code_challenge_method")
        } else {
            // Keycloak shows its login form unless a session already exists, but this stub issues
            // a code at once. The stub's code also never expires, unlike Keycloak's short code
            // lifespan.
            val code = UUID.randomUUID().toString()
            codes[code] = Grant(params["code_challenge"]!!, redirectUri)
            back.parameters.append("code", code)
        }
        params["state"]?.let { back.parameters.append("state", it) }
        call.respondRedirect(back.buildString())
    }

    private suspend fun token(call: RoutingCall) {
        val form = call.receiveParameters()
        val sid = when (form["grant_type"]) {
            "authorization_code" -> {
                val grant = codes.remove(form["code"] ?: "")
                val verifier = form["code_verifier"] ?: ""
                val challenge = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
                if (grant != null && form["client_id"] == clientId && form["redirect_uri"] == grant.redirectUri &&
                    grant.challenge == challenge
                ) UUID.randomUUID().toString().also { sessions.add(it) } else null
            }
            "refresh_token" -> refreshTokens.remove(form["refresh_token"] ?: "")
                ?.takeIf { form["client_id"] == clientId && it in sessions }
            else -> null
        }
        if (sid == null) {
            call.respondText("""{"error":"invalid_grant"}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
            return
        }
        val refreshToken = UUID.randomUUID().toString()
        refreshTokens[refreshToken] = sid
        // Keycloak's response also carries refresh_expires_in, scope and, for the openid scope, an
        // id_token, but this stub omits them.
        val body = buildJsonObject {
            put("access_token", accessToken(sid))
            put("expires_in", expiresIn)
            put("refresh_token", refreshToken)
            put("token_type", "Bearer")
            put("session_state", sid)
        }
        call.respondText(body.toString(), ContentType.Application.Json)
    }

    private fun jwks(): String {
        val key = keyPair.public as RSAPublicKey
        fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(if (bytes[0] == 0.toByte()) bytes.copyOfRange(1, bytes.size) else bytes)
        return buildJsonObject {
            put("keys", buildJsonArray {
                add(buildJsonObject {
                    put("kty", "RSA")
                    put("kid", keyId)
                    put("use", "sig")
                    put("alg", "RS256")
                    put("n", base64Url(key.modulus.toByteArray()))
                    put("e", base64Url(key.publicExponent.toByteArray()))
                })
            })
        }.toString()
    }
}

fun main() {
    val keycloak = KeycloakStandIn(
        port = System.getProperty("keycloak.port", "8180").toInt(),
        realm = System.getProperty("keycloak.realm", "norviria"),
        clientId = System.getProperty("keycloak.clientId", "security-app"),
        username = System.getProperty("keycloak.username", "alice"),
        email = System.getProperty("keycloak.email", "alice@example.com"),
        name = System.getProperty("keycloak.name", "Alice Example"),
    ).start()
    println("Keycloak stand-in: realm ${keycloak.realm} at ${keycloak.issuer}, client ${keycloak.clientId}, user ${keycloak.username}")
    Thread.currentThread().join()
}
