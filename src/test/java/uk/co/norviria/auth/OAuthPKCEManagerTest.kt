package uk.co.norviria.auth

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.keycloak.KeycloakStandIn
import uk.co.norviria.awaitPortFree
import uk.co.norviria.freePort
import uk.co.norviria.request
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue

class OAuthPKCEManagerTest {
    companion object {
        // One stand-in per test JVM: JwksHelper keeps the first realm's key provider for the whole process
        private val keycloak = KeycloakStandIn(port = freePort()).start()

        @JvmStatic
        @AfterAll
        fun stopKeycloak() = keycloak.stop()
    }

    private val manager = OAuthPKCEManager(keycloak.url, keycloak.realm, keycloak.clientId, freePort())

    /**
     * Bounds the sign-in to 60 s, so a redirect that never arrives fails the test instead of
     * hanging it.
     */
    private fun signIn(manager: OAuthPKCEManager) = runBlocking { withTimeout(60_000) { manager.getAuthorizationCodeLogin() } }

    /**
     * Wraps a raw string so any token, valid or not, can go through validateLogin.
     */
    private fun validate(token: String) = manager.validateLogin(TokenResponse(token, 300, "")).tokenValidationResult

    @Test
    fun signInRefreshAndLogout() = runBlocking {
        val login = signIn(manager)
        assertTrue(login.tokenValidationResult.isValid)
        assertEquals(keycloak.email, login.email)
        assertEquals(keycloak.name, login.name)

        val refreshed = manager.refreshLogin(login.token!!.refreshToken)
        assertNotNull(refreshed)
        assertTrue(refreshed!!.tokenValidationResult.isValid)

        manager.shutdown() // logging out still works once the back-channel listener is stopped
        manager.logout(refreshed.token!!.refreshToken)
        // Once logged out, the refresh token is refused, and refreshLogin reports that as null
        // rather than throwing.
        assertNull(manager.refreshLogin(refreshed.token!!.refreshToken))
    }

    @Test
    fun signInWithUnknownClientFails() {
        val unknown = OAuthPKCEManager(keycloak.url, keycloak.realm, "unknown-client", freePort())
        val error = assertThrows<IOException> { signIn(unknown) }
        assertTrue(error.message!!.contains("unauthorized_client"))
    }

    @Test
    fun invalidTokensAreRefused() {
        val otherKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        fun forged(expiresAt: Long) = JWT.create().withKeyId(keycloak.keyId).withIssuer(keycloak.issuer)
            .withExpiresAt(Date(expiresAt)).sign(Algorithm.RSA256(null, otherKey as RSAPrivateKey))

        assertEquals(TokenValidationErrorType.MALFORMED, validate("not-a-jwt").errorType)
        assertEquals(TokenValidationErrorType.MALFORMED, validate("").errorType)
        // This token is also badly signed, yet EXPIRED is reported, so expiry takes precedence
        // when both checks fail.
        assertEquals(TokenValidationErrorType.EXPIRED, validate(forged(System.currentTimeMillis() - 60_000)).errorType)
        assertEquals(TokenValidationErrorType.INVALID_SIGNATURE, validate(forged(System.currentTimeMillis() + 60_000)).errorType)
        val otherRealm = keycloak.accessToken("sid", issuer = "${keycloak.url}/realms/other")
        assertEquals(TokenValidationErrorType.INVALID_ISSUER, validate(otherRealm).errorType)
    }

    @Test
    fun backchannelLogoutCallsOnLogout() {
        val loggedOut = LinkedBlockingQueue<String>()
        manager.initializeBackchannelLogout { loggedOut.add(it) }
        try {
            val token = """{"sub":"${keycloak.userId}","events":{"http://schemas.openid.net/event/backchannel-logout":{}}}"""
            assertEquals(200, request("http://localhost:8889/backchannel-logout", token).statusCode())
            assertEquals(keycloak.userId, loggedOut.poll())
        } finally {
            manager.shutdown()
            // Frees port 8889 for any other test that binds it.
            awaitPortFree(8889)
        }
    }

    @Test
    fun refreshIsDueWithinTheThreshold() {
        // Signed with an arbitrary HMAC key rather than the realm's, so the refresh decision reads
        // the expiry without needing a valid signature.
        fun expiringIn(seconds: Long) = JWT.create().withExpiresAt(Date(System.currentTimeMillis() + seconds * 1000))
            .sign(Algorithm.HMAC256("test"))
        // A 600 s token received 540 s ago
        assertTrue(manager.shouldRefreshToken(TokenResponse(expiringIn(60), 600, ""), 300))
        // With 3600 s left, above the 300 s threshold, no refresh is due. In the case above,
        // expiresIn is 600, which is also above 300. So the due refresh there must come from the
        // token's own expiry, 60 s away.
        assertFalse(manager.shouldRefreshToken(TokenResponse(expiringIn(3600), 3600, ""), 300))
    }
}
