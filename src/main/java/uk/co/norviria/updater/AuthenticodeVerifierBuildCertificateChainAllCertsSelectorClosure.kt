/*
 * Supplies a Bouncy Castle selector that accepts every certificate holder, including null, so a
 * store lookup returns all certificates.
 */
package uk.co.norviria.updater

import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.util.Selector

class AuthenticodeVerifierBuildCertificateChainAllCertsSelectorClosure internal constructor() :
    Selector<X509CertificateHolder> {
    override fun match(obj: X509CertificateHolder?): Boolean = true
    override fun clone(): Selector<X509CertificateHolder> = this
}
