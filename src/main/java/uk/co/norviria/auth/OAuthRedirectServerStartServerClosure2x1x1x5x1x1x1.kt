/*
 * Writes PAGE_STYLES verbatim through kotlinx.html Unsafe, bypassing HTML escaping entirely.
 */
package uk.co.norviria.auth

import kotlinx.html.Unsafe

internal object OAuthRedirectServerStartServerClosure2x1x1x5x1x1x1 : (Unsafe) -> Unit {
	override fun invoke(unsafe: Unsafe) {
		unsafe.raw(OAuthRedirectServer.PAGE_STYLES)
	}
}
