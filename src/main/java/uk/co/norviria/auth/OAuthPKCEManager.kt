/*
 * Runs a desktop OAuth 2.0 authorization-code login with PKCE against a Keycloak realm, then
 * validates and refreshes the tokens it returns. A login creates a verifier and its S256
 * challenge, starts a local CIO server on redirectPort, opens the system browser at the
 * authorization URL, suspends until the code arrives, then posts the code and verifier to the
 * token endpoint. Each token response, from a login or a refresh, goes through validateLogin,
 * which checks expiry, fetches the signing key through JwksHelper, verifies the RS256 signature
 * and issuer, and reads the email and name claims. The redirect server and its scope are shared
 * state, guarded by serverMutex and replaced on each login, while a separate backchannel logout
 * handler has its own start and stop calls.
 */
package uk.co.norviria.auth

import com.auth0.jwk.JwkException
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.exceptions.JWTDecodeException
import com.auth0.jwt.exceptions.JWTVerificationException
import com.auth0.jwt.exceptions.SignatureVerificationException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.forms.submitForm
import io.ktor.http.Parameters
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.awt.Desktop
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resumeWithException
import uk.co.norviria.common.log.Log

class OAuthPKCEManager(
    private val keycloakUrl: String,
    private val realm: String,
    private val clientId: String,
    private val redirectPort: Int
) {
    // Redirect target served by the local Ktor server on the configured port
    internal val redirectPath = "/oauth/callback"
    private val redirectUri = "http://localhost:$redirectPort$redirectPath"

    /**
     * Serializes startServerAndOpenBrowser; the lock is held until its continuation resumes, so a
     * second login waits for the first to finish or be cancelled before it stops any leftover
     * server.
     */
    private val serverMutex = Mutex()
    /**
     * Set while a redirect server runs and cleared by stopActiveServer or by the startup failure
     * path, together with activeServerScope.
     */
    internal var activeServer: EmbeddedServer<*, *>? = null
    internal var activeServerScope: CoroutineScope? = null
    /**
     * Uses a fixed port and path, independent of redirectPort; it is started only by
     * initializeBackchannelLogout and stopped only by shutdown.
     */
    private val backchannelLogoutHandler = BackchannelLogoutHandler(
        port = 8889,
        logoutPath = "/backchannel-logout"
    )

    /**
     * Generate PKCE code verifier (RFC 7636)
     *
     * - Must be 43-128 characters, URL-safe alphanumeric + `-_.~`
     * - Base64URL encoded with no padding
     */
    fun generateCodeVerifier(): String {
        val secureRandom = SecureRandom()
        val bytes = ByteArray(64) // 64 bytes = 86 characters after base64
        secureRandom.nextBytes(bytes)

        // The URL-safe alphabet uses - and _ in place of + and /, so the result already fits the
        // verifier character set without further escaping.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * Generate PKCE code challenge from verifier
     *
     * - SHA-256 hash of the verifier, Base64URL-encoded with no padding
     */
    fun generateCodeChallenge(codeVerifier: String): String {
        // The verifier is Base64URL text, so ASCII encoding loses nothing; S256 hashes exactly
        // these bytes on both sides.
        val bytes = codeVerifier.toByteArray(Charsets.US_ASCII)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // A SHA-256 digest is 32 bytes, which encodes to 43 characters without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }

    /**
     * Open browser for user authentication and return the tokens after verification
     */
    suspend fun getAuthorizationCodeLogin(): KeycloakLogin {
        // The verifier stays in memory for the token exchange; only the challenge leaves through
        // the browser URL.
        val codeVerifier = generateCodeVerifier()
        val codeChallenge = generateCodeChallenge(codeVerifier)

        // Start local server and wait for the redirect with the authorization code
        val code = startServerAndOpenBrowser(codeChallenge)

        // Exchange authorization code for access token
        return exchangeCodeForLogin(code, codeVerifier)
    }

    /**
     * Stop any currently active server
     */
    private fun stopActiveServer() {
        // Stops with a 500 ms grace period and a 1000 ms timeout; errors are only logged, so the
        // scope is still cancelled and both fields are still cleared.
        activeServer?.let { server ->
            try {
                server.stop(500, 1000)
                Log.i("Stopped previous OAuth server")
            } catch (e: Exception) {
                Log.i("Error stopping previous server: ${e.message}")
            }
        }
        activeServerScope?.cancel()
        activeServer = null
        activeServerScope = null
    }

    /**
     * Start local HTTP server, open browser, and wait for redirect
     */
    private suspend fun startServerAndOpenBrowser(codeChallenge: String): String = serverMutex.withLock {
        // Stop any previous server first
        stopActiveServer()

        // Suspends until the continuation is resumed, either with the exception in the catch below
        // or through the launched closure that receives the continuation and the channel.
        suspendCancellableCoroutine { continuation ->
            val authCodeChannel = Channel<Result<String>>(capacity = 1)

            // Holds the server once created so the handlers below can reach it
            val serverRef = AtomicReference<EmbeddedServer<*, *>?>(null)

            // Create our own coroutine scope for the server
            val serverScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

            // Handle cancellation
            continuation.invokeOnCancellation(OAuthPKCEManagerStartServerAndOpenBrowserClosure2x1x1(serverScope, serverRef))

            // Any failure while building or starting the server, or while opening the browser,
            // falls through to the cleanup below.
            try {
                // Create and start the embedded server
                serverRef.set(embeddedServer(CIO, port = redirectPort, host = "localhost") {
                    // The routing closure receives the manager and the capacity-1 channel, which
                    // the launched closure below also holds.
                    routing(OAuthPKCEManagerStartServerAndOpenBrowserClosure2x1x2x1(this@OAuthPKCEManager, authCodeChannel))
                })

                // Store reference to this server
                activeServer = serverRef.get()
                // Recorded before start so that a later call to stopActiveServer can still reach
                // this server and scope.
                activeServerScope = serverScope

                // wait = false returns at once instead of blocking; the server has to be listening
                // before the browser is sent to the authorization page.
                serverRef.get()?.start(wait = false)
                Log.i("OAuth redirect server started on http://localhost:$redirectPort$redirectPath")

                // Launch coroutine in our own scope
                serverScope.launch(
                    block = OAuthPKCEManagerStartServerAndOpenBrowserClosure2x1x3(
                        serverRef,
                        this@OAuthPKCEManager,
                        continuation,
                        authCodeChannel
                    )
                )

                // NOW open browser after server is ready
                val authUrl = buildAuthorizationUrl(codeChallenge)
                // Desktop.getDesktop and browse throw when no desktop browser is available, which
                // takes the catch path and resumes the caller with that exception.
                Desktop.getDesktop().browse(URI.create(authUrl))
            } catch (e: Exception) {
                // Clean up if starting the server or opening the browser failed
                try {
                    // Uses a shorter stop than stopActiveServer; a stop failure is swallowed so
                    // the caller receives the original exception e.
                    serverRef.get()?.stop(100, 500)
                } catch (e: Exception) {
                    // Ignored, the failure is reported below
                }
                activeServer = null
                activeServerScope = null
                serverScope.cancel()
                continuation.resumeWithException(e)
            }
        }
    }

    /**
     * Build Keycloak authorization URL with PKCE parameters
     */
    fun buildAuthorizationUrl(codeChallenge: String): String {
        // Only redirect_uri is encoded; the challenge is Base64URL and needs no escaping. With
        // port 8080 it becomes redirect_uri=http%3A%2F%2Flocalhost%3A8080%2Foauth%2Fcallback, and
        // the scope is openid profile email.
        return "$keycloakUrl/realms/$realm/protocol/openid-connect/auth?" +
                "client_id=$clientId&" +
                "redirect_uri=${URLEncoder.encode(redirectUri, "UTF-8")}&" +
                "response_type=code&" +
                "scope=openid%20profile%20email&" +
                "code_challenge=$codeChallenge&" +
                "code_challenge_method=S256"
    }

    /**
     * Exchange authorization code for tokens
     */
    private suspend fun exchangeCodeForLogin(code: String, codeVerifier: String): KeycloakLogin {
        // A new client for each exchange, closed in finally; unlike refreshLogin it sets no
        // request timeout.
        val client = HttpClient(io.ktor.client.engine.cio.CIO) {
            install(ContentNegotiation) {
                json(
                    Json {
                        encodeDefaults = true
                        isLenient = true
                        coerceInputValues = true
                        ignoreUnknownKeys = true
                    },
                )
            }
        }

        try {
            // Posts an application/x-www-form-urlencoded request carrying the code and the PKCE
            // verifier.
            val response = client.submitForm(
                url = "$keycloakUrl/realms/$realm/protocol/openid-connect/token",
                formParameters = Parameters.build {
                    append("grant_type", "authorization_code")
                    append("client_id", clientId)
                    append("code", code)
                    append("redirect_uri", redirectUri)
                    append("code_verifier", codeVerifier)
                },
            )

            if (response.status.isSuccess()) {
                // Deserialize the json to a data class and process it
                val tokenResponse: TokenResponse = response.body()
                val loginResult = validateLogin(tokenResponse)

                if (loginResult.tokenValidationResult.isValid) {
                    return loginResult
                } else {
                    // Thrown inside the try, so it is caught by the IOException handler and
                    // rethrown unchanged.
                    throw IOException("Token validation failed: ${loginResult.tokenValidationResult.error}")
                }
            } else {
                val errorBody = response.body<String>()
                throw IOException("Token request failed with status ${response.status.value}: $errorBody")
            }
        } catch (e: IOException) {
            // Rethrowing IOException first keeps the status and validation messages from being
            // wrapped again by the generic handler below.
            throw e
        } catch (e: SerializationException) {
            throw IOException("Failed to parse token response: ${e.message}", e)
        } catch (e: Exception) {
            throw IOException("Failed to exchange code for token: ${e.message}", e)
        } finally {
            client.close()
        }
    }

    /**
     * Refresh access token using refresh token
     */
    suspend fun refreshLogin(refreshToken: String): KeycloakLogin? {
        // Built like the exchange client, with a 15000 ms (15 second) request timeout added.
        val client = HttpClient(io.ktor.client.engine.cio.CIO) {
            install(ContentNegotiation) {
                json(
                    Json {
                        encodeDefaults = true
                        isLenient = true
                        coerceInputValues = true
                        ignoreUnknownKeys = true
                    },
                )
            }
            engine {
                requestTimeout = 15000
            }
        }

        try {
            val response = client.submitForm(
                url = "$keycloakUrl/realms/$realm/protocol/openid-connect/token",
                formParameters = Parameters.build {
                    append("grant_type", "refresh_token")
                    append("client_id", clientId)
                    append("refresh_token", refreshToken)
                },
            )

            if (response.status.isSuccess()) {
                val tokenResponse: TokenResponse = response.body()
                // Return the token after validating it
                val loginResult = validateLogin(tokenResponse)

                if (loginResult.tokenValidationResult.isValid) {
                    return loginResult
                } else {
                    Log.i("App refreshed token validation failed: ${loginResult.tokenValidationResult.error}")
                    // A null result means the server rejected the refresh or the new token failed
                    // validation; network and parse errors still throw IOException.
                    return null
                }
            } else {
                val errorBody = response.body<String>()
                Log.i("App token refresh failed with status ${response.status.value}: $errorBody")
                return null
            }
        } catch (e: IOException) {
            throw e
        } catch (e: SerializationException) {
            throw IOException("Failed to parse App refresh token response: ${e.message}", e)
        } catch (e: Exception) {
            throw IOException("Failed to App refresh token: ${e.message}", e)
        } finally {
            client.close()
        }
    }

    /**
     * Validate the Keycloak token response
     */
    fun validateLogin(tokenResponse: TokenResponse): KeycloakLogin {
        val accessToken = tokenResponse.accessToken

        // Returns before any decoding, with empty email and name and no token response attached.
        if (accessToken.isBlank()) {
            return KeycloakLogin(
                tokenValidationResult = TokenValidationResult(
                    isValid = false,
                    error = "Access token is empty",
                    errorType = TokenValidationErrorType.MALFORMED,
                ),
            )
        }

        var emailClaim = ""
        var nameClaim = ""
        // Every path either returns early or assigns this in the try or in one of the catches, so
        // it is always set at the return.
        lateinit var tokenValidationResult: TokenValidationResult

        // The outer handlers cover a failed JWT.decode (MALFORMED) and anything else, such as a
        // ClassCastException from a non-RSA key (OTHER).
        try {
            // Parse the JWT without verification first
            val decodedJWT = JWT.decode(accessToken)

            // Expected issuer derived from keycloakUrl + realm
            val expectedIssuer = "$keycloakUrl/realms/$realm"

            // A token without an exp claim gets 0 here, so it always takes the expired branch
            // below.
            val expiryTime = decodedJWT.expiresAt?.time ?: 0L
            val currentTime = System.currentTimeMillis()

            // Check expiration first (we can do this without verification)
            if (expiryTime < currentTime) {
                // This check has no leeway, so a token even one millisecond past exp is rejected
                // before the verifier's 100-second leeway applies.
                return KeycloakLogin(
                    tokenValidationResult = TokenValidationResult(
                        isValid = false,
                        expiresAt = expiryTime,
                        error = "Token has expired",
                        errorType = TokenValidationErrorType.EXPIRED,
                    ),
                )
            }

            try {
                // Get the public key from JWKS endpoint
                val jwkProvider = JwksHelper.getJwkProvider(keycloakUrl, realm)
                // A missing kid returns at once, so no key lookup is attempted.
                val keyId = decodedJWT.keyId
                    ?: return KeycloakLogin(
                        tokenValidationResult = TokenValidationResult(
                            isValid = false,
                            error = "Token doesn't contain a key ID (kid)",
                            errorType = TokenValidationErrorType.MALFORMED,
                        ),
                    )
                val jwk = jwkProvider.get(keyId)
                // The cast throws for a non-RSA key, and the outer Exception handler then reports
                // OTHER.
                val publicKey = jwk.publicKey as RSAPublicKey

                // Create algorithm with the public key
                val algorithm = Algorithm.RSA256(publicKey, null)

                Log.i("Token issuer (actual): ${decodedJWT.issuer}, expected: $expectedIssuer")

                // Verify the token signature and claims
                // NOTE: The audience is only checked and logged, not enforced.
                val verifier = JWT.require(algorithm)
                    .withIssuer(expectedIssuer)
                    .acceptLeeway(100)
                    .build()

                // Throws for a bad signature, an issuer other than keycloakUrl/realms/realm, or
                // time claims outside the 100-second leeway.
                val verified = verifier.verify(accessToken)

                // The audience, one or more, in the token
                val audience: List<String>? = verified.audience

                // The audience only produces log lines; a token whose audience lacks clientId
                // still passes.
                if (!audience.isNullOrEmpty()) {
                    if (!audience.contains(clientId)) {
                        Log.i("Token audience $audience c.f. client ID $clientId")
                    }
                } else {
                    Log.i("Token doesn't contain any audience claim")
                }

                // Extract claims from verified token
                emailClaim = decodedJWT.getClaim("email").run { if (isNull) "" else asString() }
                // Read from decodedJWT, which holds the same token string that was just verified;
                // a missing claim becomes an empty string.
                nameClaim = decodedJWT.getClaim("name").run { if (isNull) "" else asString() }

                tokenValidationResult = TokenValidationResult(isValid = true, expiresAt = expiryTime)
            } catch (e: JwkException) {
                tokenValidationResult = TokenValidationResult(
                    isValid = false,
                    error = "Failed to retrieve public key: ${e.message}",
                    errorType = TokenValidationErrorType.OTHER,
                )
            } catch (e: SignatureVerificationException) {
                // This must stay ahead of the JWTVerificationException handler, because that catch
                // also matches this subclass. Every other verifier failure, including an expiry
                // beyond the leeway, is then reported as INVALID_ISSUER.
                tokenValidationResult = TokenValidationResult(
                    isValid = false,
                    error = "Invalid token signature: ${e.message}",
                    errorType = TokenValidationErrorType.INVALID_SIGNATURE,
                )
            } catch (e: JWTVerificationException) {
                // This covers issuer mismatches, expiration set but not passed, etc.. a general token processing error
                tokenValidationResult = TokenValidationResult(
                    isValid = false,
                    error = "Token verification failed — actual issuer: '${decodedJWT.issuer ?: "(none)"}', " +
                        "expected: '$expectedIssuer'. ${e.message}",
                    errorType = TokenValidationErrorType.INVALID_ISSUER,
                )
            }
        } catch (e: JWTDecodeException) {
            // Token is malformed
            tokenValidationResult = TokenValidationResult(
                isValid = false,
                error = "Malformed token: ${e.message}",
                errorType = TokenValidationErrorType.MALFORMED,
            )
        } catch (e: Exception) {
            // Catch-all for any other unexpected issues
            tokenValidationResult = TokenValidationResult(
                isValid = false,
                error = "Token validation error: ${e.message}",
                errorType = TokenValidationErrorType.OTHER,
            )
        }

        // On any failure the email and name stay empty, but the token response is still attached.
        return KeycloakLogin(emailClaim, nameClaim, tokenValidationResult, tokenResponse)
    }

    /**
     * Check if access token needs refresh
     */
    fun shouldRefreshToken(tokenResponse: TokenResponse, refreshThresholdSeconds: Int = 300): Boolean {
        // A token that fails to decode, or has no exp, yields 0, so the method returns true and a
        // refresh is requested.
        val expiryTime = runCatching { JWT.decode(tokenResponse.accessToken).expiresAt.time }.getOrDefault(0L)
        // With the default 300 seconds and exp at time T, this returns true from T − 300000 ms
        // onward.
        val refreshTime = expiryTime - (refreshThresholdSeconds * 1000)
        return System.currentTimeMillis() > refreshTime
    }

    /**
     * Initialize the backchannel logout handler to receive logout notifications from Keycloak
     * This should be called after successful authentication to start listening for logout events
     */
    fun initializeBackchannelLogout(onLogout: (String) -> Unit) {
        // The callback is assigned before start() is called.
        backchannelLogoutHandler.onLogout = onLogout
        backchannelLogoutHandler.start()
    }

    /**
     * Logout from Keycloak
     */
    suspend fun logout(refreshToken: String) {
        try {
            if (refreshToken.isNotEmpty()) {
                // An empty refresh token skips the call entirely.
                backchannelLogoutHandler.logoutUser(refreshToken, clientId, "", keycloakUrl, realm)
            }
        } catch (e: Exception) {
            // Failures are logged, not rethrown, so logout does not propagate errors to its
            // caller.
            Log.e("Failed to logout from Keycloak: ${e.message}")
        }
    }

    /**
     * Shutdown the backchannel logout handler when app closes
     */
    fun shutdown() {
        backchannelLogoutHandler.stop()
    }
}
