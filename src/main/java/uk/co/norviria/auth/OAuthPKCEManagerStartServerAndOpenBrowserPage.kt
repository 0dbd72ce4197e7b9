/*
 * Builds an HTML page through kotlinx.html. The head holds the title and an inline style sheet.
 * The body holds one container div with a heading of the given CSS class, one paragraph per line
 * in order, and a fixed closing note.
 */
package uk.co.norviria.auth

import kotlinx.html.HTML
import kotlinx.html.body
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.head
import kotlinx.html.p
import kotlinx.html.style
import kotlinx.html.title
import kotlinx.html.unsafe

/**
 * A page that the redirect route answers with: a heading and its lines, styled with OAuthRedirectServer.PAGE_STYLES
 */
internal open class OAuthPKCEManagerStartServerAndOpenBrowserPage(
    private val pageTitle: String,
    private val headingClass: String,
    private val heading: String,
    private vararg val lines: String,
) : (HTML) -> Unit {
    override fun invoke(html: HTML) {
        with(html) {
            head {
                title(pageTitle)
                style {
                    // The object is passed as the unsafe block, so whatever it writes goes into
                    // the style element without HTML escaping.
                    unsafe(OAuthRedirectServerStartServerClosure2x1x1x1x1x1x1)
                }
            }
            body {
                div(classes = "container") {
                    h1(classes = headingClass) { +heading }
                    // Unary plus adds escaped text, so markup in a heading or line shows as
                    // literal characters; an empty vararg gives only the closing note.
                    lines.forEach { line -> p { +line } }
                    p { +"You can close this window and return to the application." }
                }
            }
        }
    }
}
