/*
 * Result of a token check: validity, plus optional expiry, error text and category, which default
 * to null.
 */
package uk.co.norviria.auth

data class TokenValidationResult(
    val isValid: Boolean,
    val expiresAt: Long? = null,
    val error: String? = null,
    val errorType: TokenValidationErrorType? = null,
)

enum class TokenValidationErrorType {
    MALFORMED,
    EXPIRED,
    INVALID_SIGNATURE,
    INVALID_ISSUER,
    OTHER,
}
