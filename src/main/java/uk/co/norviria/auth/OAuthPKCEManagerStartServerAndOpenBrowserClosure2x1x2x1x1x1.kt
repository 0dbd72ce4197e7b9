package uk.co.norviria.auth

/**
 * Page shown when Keycloak redirects back with an error
 */
internal class OAuthPKCEManagerStartServerAndOpenBrowserClosure2x1x2x1x1x1(
    errorDescription: String?,
    error: String,
) : OAuthPKCEManagerStartServerAndOpenBrowserPage(
    "OAuth Error", "error", "Authentication Failed", "Error: $error", errorDescription ?: "No description"
)
