package uk.co.norviria.auth

/**
 * Page shown when the redirect carries neither a code nor an error
 */
internal object OAuthPKCEManagerStartServerAndOpenBrowserClosure2x1x2x1x1x3 : OAuthPKCEManagerStartServerAndOpenBrowserPage(
    "OAuth Error", "error", "Invalid Request", "No authorization code or error received."
)
