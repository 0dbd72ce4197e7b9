package uk.co.norviria.auth

/**
 * Page shown when handling the redirect failed
 */
internal class OAuthPKCEManagerStartServerAndOpenBrowserClosure2x1x2x1x1x4(
    e: Exception,
) : OAuthPKCEManagerStartServerAndOpenBrowserPage("OAuth Error", "error", "Server Error", "Error: ${e.message}")
