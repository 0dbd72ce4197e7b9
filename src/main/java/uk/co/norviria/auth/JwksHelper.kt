/*
 * Lazily builds a single JWK provider for a Keycloak realm's certificate endpoint and returns it
 * on every call.
 */
package uk.co.norviria.auth

import com.auth0.jwk.JwkProvider
import com.auth0.jwk.JwkProviderBuilder
import java.net.URI
import java.util.concurrent.TimeUnit

object JwksHelper {
    private var jwkProvider: JwkProvider? = null

    fun getJwkProvider(
        keycloakUrl: String,
        realm: String,
    ): JwkProvider {
        // Once set, later calls ignore their URL and realm arguments.
        if (jwkProvider == null) {
            val jwksUrl = URI("${keycloakUrl}/realms/$realm/protocol/openid-connect/certs").toURL()

            // Keeps up to 10 keys for 24 hours and rate-limits fetches to a bucket of 10 per
            // minute.
            jwkProvider = JwkProviderBuilder(jwksUrl)
                .cached(10, 24, TimeUnit.HOURS)
                .rateLimited(10, 1, TimeUnit.MINUTES)
                .build()
        }
        return jwkProvider!!
    }
}
