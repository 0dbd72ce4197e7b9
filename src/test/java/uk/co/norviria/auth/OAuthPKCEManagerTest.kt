package uk.co.norviria.auth

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OAuthPKCEManagerTest {
    private val manager = OAuthPKCEManager("http://localhost:8180", "norviria", "security-app", 8765)

    @Test
    fun refreshIsDueWithinTheThreshold() {
        assertTrue(manager.shouldRefreshToken(TokenResponse(expiresIn = 60), 300))
        assertFalse(manager.shouldRefreshToken(TokenResponse(expiresIn = 3600), 300))
    }
}
