package uk.co.norviria.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON answer of Keycloak's token endpoint
 */
@Serializable
data class TokenResponse(
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("expires_in") val expiresIn: Long = 0,
    @SerialName("refresh_token") val refreshToken: String = "",
)
