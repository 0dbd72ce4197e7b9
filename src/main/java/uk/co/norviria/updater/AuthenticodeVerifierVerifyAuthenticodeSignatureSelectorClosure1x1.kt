/*
 * Filters certificate holders down to those matching one signer identifier, so a store lookup
 * yields the signer's certificate.
 */
package uk.co.norviria.updater

import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cms.SignerId
import org.bouncycastle.util.Selector

class AuthenticodeVerifierVerifyAuthenticodeSignatureSelectorClosure1x1 internal constructor(
    private val signerId: SignerId
) : Selector<X509CertificateHolder> {
    /**
     * Null holders are rejected before delegating to SignerId.match.
     */
    override fun match(obj: X509CertificateHolder?): Boolean = obj != null && signerId.match(obj)
    override fun clone(): Selector<X509CertificateHolder> = this
}
