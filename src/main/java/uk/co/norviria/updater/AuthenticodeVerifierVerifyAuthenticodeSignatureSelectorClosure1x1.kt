package uk.co.norviria.updater

import net.jsign.bouncycastle.cert.X509CertificateHolder
import net.jsign.bouncycastle.cms.SignerId
import net.jsign.bouncycastle.util.Selector

class AuthenticodeVerifierVerifyAuthenticodeSignatureSelectorClosure1x1 internal constructor(
    private val signerId: SignerId
) : Selector<X509CertificateHolder> {
    override fun match(obj: X509CertificateHolder?): Boolean = obj != null && signerId.match(obj)
    override fun clone(): Selector<X509CertificateHolder> = this
}
