/*
 * Bundles a login's user details with its validation result and optional tokens.
 */
package uk.co.norviria.auth

data class KeycloakLogin(
    val email: String = "",
    val name: String = "",
    val tokenValidationResult: TokenValidationResult,
    val token: TokenResponse? = null,
)
