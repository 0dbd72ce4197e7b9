package uk.co.norviria.auth

import kotlinx.html.Unsafe

/**
 * The inline script is written raw. Its 3000 ms delay keeps the result page visible first.
 */
internal object OAuthRedirectServerStartServerClosure2x1x1x3x2x1x3x1 : (Unsafe) -> Unit {
	override fun invoke(unsafe: Unsafe) {
		// Closes the browser window after a short delay
		unsafe.raw(
			"""
			setTimeout(function() {
			    window.close();
			}, 3000);
			""".trimIndent()
		)
	}
}
