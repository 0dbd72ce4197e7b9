package uk.co.norviria.auth

/**
 * Page shown when the authorization code is received
 */
internal object OAuthPKCEManagerStartServerAndOpenBrowserClosure2x1x2x1x1x2 :
    OAuthPKCEManagerStartServerAndOpenBrowserPage("OAuth Success", "success", "✓ Valid Login")
