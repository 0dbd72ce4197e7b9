/*
 * Checks Windows Authenticode signatures on PE files, using Jsign to read the embedded signatures
 * and Bouncy Castle to parse the CMS structure. verifyAuthenticodeSignature reads the first
 * signature and finds the first signer's certificate. It checks the CMS signature and compares the
 * signed digest with a fresh digest of the file. It returns a SignatureInfo with certificate
 * details, a SHA-1 thumbprint and a chain assembled by issuer name. The public checks take that
 * SignatureInfo and test the subject CN, the thumbprint, or PKIX validity against the JVM's
 * default trust roots. The class holds no fields, so the checks can run in any order once a
 * SignatureInfo exists.
 */
package uk.co.norviria.updater

import java.io.ByteArrayInputStream
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.x509.DigestInfo
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.util.Store
import net.jsign.pe.PEFile
import uk.co.norviria.common.log.Log
import java.security.cert.CertPathValidator

/**
 * Verifies Windows Authenticode signatures on PE files (EXE/DLL).
 * Uses Jsign library to extract and validate Authenticode signatures.
 */
class AuthenticodeVerifier {

    /**
     * isValid covers only the CMS signature and file-digest check; an expired or not-yet-valid
     * certificate never yields a SignatureInfo, because verifyAuthenticodeSignature returns a
     * failure first. thumbprint is uppercase hex with colons, in the form "AB:01:…".
     */
    data class SignatureInfo(
        val isValid: Boolean,
        val subjectDN: String,
        val issuerDN: String,
        val notBefore: Date,
        val notAfter: Date,
        val certificateChain: List<X509Certificate>,
        val thumbprint: String
    )

    /**
     * Verify the Authenticode signature of a PE file.
     * Returns signature information including certificate details and validity status.
     */
    fun verifyAuthenticodeSignature(file: File): Result<SignatureInfo> {
        /**
         * Anything thrown in the body, such as a PE or ASN.1 parse error, is logged and returned
         * as a failure; the explicit early returns inside hand back their own failures.
         */
        return try {
            if (!file.exists()) {
                return Result.failure(Exception("File not found: ${file.absolutePath}"))
            }

            // use closes the PEFile on every exit from the block, including the early returns.
            PEFile(file).use { peFile ->
                // Get signature data
                val signatures = peFile.signatures
                if (signatures.isEmpty()) {
                    return Result.failure(Exception("No Authenticode signature found"))
                }

                // Only the first embedded signature is examined; any further entries in the list
                // are ignored.
                val cms = CMSSignedData(signatures[0].toASN1Structure())
                val certStore = cms.certificates
                val signerStore = cms.signerInfos
                
                // Get signers and extract certificate
                // Convert Collection to List and get first
                val signers = signerStore.signers.toList()
                if (signers.isEmpty()) {
                    return Result.failure(Exception("No signer information found"))
                }

                // Only the first signer is checked; any other signers are ignored.
                val firstSigner = signers.first()

                // The store is queried with a selector built from the signer's identifier, and the
                // first certificate returned is treated as the signing certificate.
                val matchingCerts = certStore.getMatches(
                    AuthenticodeVerifierVerifyAuthenticodeSignatureSelectorClosure1x1(
                        firstSigner.sid
                    )
                ).toList()

                if (matchingCerts.isEmpty()) {
                    return Result.failure(Exception("Signer certificate not found"))
                }

                val certHolder = matchingCerts.first()
                // The holder is converted so that the JCA validity, principal and encoding APIs
                // can be used below.
                val x509Cert = convertToX509Certificate(certHolder)

                // Verify the CMS signature with the signer certificate and
                // compare the signed digest with the digest of the file contents
                val isValid = try {
                    // && short-circuits, so the file is hashed only when the CMS signature
                    // verifies. Exceptions from either step give false rather than a failure, so a
                    // tampered file still yields a successful Result with isValid false. Callers
                    // must read isValid.
                    firstSigner.verify(JcaSimpleSignerInfoVerifierBuilder().build(certHolder)) &&
                        verifyFileDigest(peFile, cms)
                } catch (e: Exception) {
                    Log.e("Signature validation failed", e)
                    false
                }

                // Extract certificate details
                val subjectDN = x509Cert.subjectX500Principal.name
                val issuerDN = x509Cert.issuerX500Principal.name
                val notBefore = x509Cert.notBefore
                val notAfter = x509Cert.notAfter

                // Check if certificate is within its validity period
                try {
                    // This is checked against the current clock, not against any signing time. A
                    // signature that is otherwise valid still fails once the certificate has
                    // expired.
                    x509Cert.checkValidity()
                } catch (e: CertificateExpiredException) {
                    Log.w("Certificate has expired: ${e.message}")
                    return Result.failure(Exception("Certificate has expired"))
                } catch (e: CertificateNotYetValidException) {
                    Log.w("Certificate is not yet valid: ${e.message}")
                    return Result.failure(Exception("Certificate is not yet valid"))
                }

                // Calculate thumbprint
                val thumbprint = calculateThumbprint(x509Cert)

                // Build certificate chain
                val certChain = buildCertificateChain(x509Cert, certStore)

                // The thumbprint and chain are computed only after the validity check has passed.
                Result.success(
                    SignatureInfo(
                        isValid = isValid,
                        subjectDN = subjectDN,
                        issuerDN = issuerDN,
                        notBefore = notBefore,
                        notAfter = notAfter,
                        certificateChain = certChain,
                        thumbprint = thumbprint
                    )
                )
            }
        } catch (e: Exception) {
            // The original exception is returned unchanged, so callers see its type and message.
            Log.e("Failed to verify Authenticode signature", e)
            Result.failure(e)
        }
    }

    /**
     * Compare the digest recorded in the signed content with the digest of the PE file
     */
    private fun verifyFileDigest(peFile: PEFile, cms: CMSSignedData): Boolean {
        // Authenticode signed content is an SpcIndirectDataContent sequence whose second element
        // is the DigestInfo holding the image hash. If the CMS has no encapsulated content, the
        // check returns false.
        val content = cms.signedContent?.content ?: return false
        val indirectData = ASN1Sequence.getInstance(content)
        val digestInfo = DigestInfo.getInstance(indirectData.getObjectAt(1))
        val expected = digestInfo.digest
        // The digest algorithm is looked up by its OID string. An OID the JCA providers do not
        // know throws, and the caller turns that into isValid false.
        val digest = MessageDigest.getInstance(digestInfo.algorithmId.algorithm.id)
        // Jsign computes the Authenticode image hash, which leaves out the checksum, the
        // certificate-table entry and the signature bytes, so it matches what was signed.
        val actual = peFile.computeDigest(digest)
        // The comparison is constant-time, and it returns false when the lengths differ.
        return MessageDigest.isEqual(expected, actual)
    }

    /**
     * Convert BouncyCastle certificate holder to Java X509Certificate
     */
    private fun convertToX509Certificate(certHolder: X509CertificateHolder): X509Certificate {
        val certificate = certHolder.toASN1Structure()
        // The certificate is round-tripped through DER bytes, so the JCA factory parses exactly
        // the encoded certificate.
        val encoded = certificate.getEncoded("DER")
        val certFactory = CertificateFactory.getInstance("X.509")
        return certFactory.generateCertificate(ByteArrayInputStream(encoded)) as X509Certificate
    }

    /**
     * Build certificate chain from signer certificate and certificate store
     */
    private fun buildCertificateChain(
        signerCert: X509Certificate,
        certStore: Store<X509CertificateHolder>
    ): List<X509Certificate> {
        // The chain is ordered leaf first, the order generateCertPath in verifyCertificateChain
        // expects.
        val chain = mutableListOf<X509Certificate>()
        chain.add(signerCert)

        var currentCert = signerCert
        // Every certificate returned for the selector is converted once, before the search starts.
        val allCerts = certStore.getMatches(AuthenticodeVerifierBuildCertificateChainAllCertsSelectorClosure())
            .toList()
            .map { convertToX509Certificate(it) }

        // Try to build chain up to root
        while (true) {
            // Issuers are matched by subject name alone. The != check stops a self-signed
            // certificate from matching itself. Example: the leaf is issued by "CN=Int", the store
            // holds Int (issuer "CN=Root") and Root, and the loop yields [leaf, Int, Root].
            val issuerCert = allCerts.find { cert ->
                cert.subjectX500Principal == currentCert.issuerX500Principal &&
                cert != currentCert
            }

            // When no issuer is found in the store, the chain ends at the last certificate found,
            // possibly without a root.
            if (issuerCert == null) break
            chain.add(issuerCert)

            // Check if this is a self-signed root
            if (issuerCert.subjectX500Principal == issuerCert.issuerX500Principal) {
                break
            }

            currentCert = issuerCert
        }

        return chain
    }

    /**
     * Verify that the certificate subject's common name matches the expected value
     */
    fun verifyCertificateSubject(
        signatureInfo: SignatureInfo,
        expectedCN: String
    ): Boolean {
        return try {
            val cn = extractCommonName(signatureInfo.subjectDN)
            // The match ignores case, so "example ltd" matches "Example Ltd".
            val matches = cn.equals(expectedCN, ignoreCase = true)

            if (!matches) {
                Log.w("Certificate subject mismatch. Expected CN: '$expectedCN', got: '$cn'")
            }

            matches
        } catch (e: Exception) {
            Log.e("Failed to verify certificate subject", e)
            false
        }
    }

    /**
     * Verify that the certificate thumbprint matches expected value
     */
    fun verifyCertificateThumbprint(
        signatureInfo: SignatureInfo,
        expectedThumbprint: String
    ): Boolean {
        return try {
            // Normalize thumbprints (remove colons, spaces, convert to uppercase)
            val normalizedExpected = expectedThumbprint
                .replace(":", "")
                .replace(" ", "")
                .uppercase()

            val normalizedActual = signatureInfo.thumbprint
                .replace(":", "")
                .replace(" ", "")
                .uppercase()

            // Example: the expected value "ab cd:ef" and the actual value "AB:CD:EF" both
            // normalize to "ABCDEF" and match.
            val matches = normalizedActual == normalizedExpected

            if (!matches) {
                Log.w("Certificate thumbprint mismatch.")
                Log.w("  Expected: $normalizedExpected")
                Log.w("  Got:      $normalizedActual")
            }

            matches
        } catch (e: Exception) {
            Log.e("Failed to verify certificate thumbprint", e)
            false
        }
    }

    /**
     * Verify the certificate chain against system trust store
     */
    fun verifyCertificateChain(signatureInfo: SignatureInfo): Boolean {
        try {
            // Use system default trust manager to verify chain
            val trustManagerFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
            )
            // Passing a null KeyStore makes the factory fall back to the JVM's default trust
            // store.
            trustManagerFactory.init(null as KeyStore?)
            
            // If no X509TrustManager is present, the run block returns false from
            // verifyCertificateChain itself.
            val trustManager = trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
                ?: run {
                    Log.e("No X509TrustManager found")
                    return false
                }

            val certFactory = CertificateFactory.getInstance("X.509")
            val certPath = certFactory.generateCertPath(signatureInfo.certificateChain)
            
            // Get trusted roots
            val trustedRoots = trustManager.acceptedIssuers.map { 
                // Every accepted issuer becomes an anchor with no name constraints.
                TrustAnchor(it, null) 
            }.toSet()
            
            // Validate chain
            val params = PKIXParameters(trustedRoots)
            // No CRL or OCSP lookups are made during validation.
            params.isRevocationEnabled = false // Disable revocation checking
            
            val validator = CertPathValidator.getInstance("PKIX")
            // validate signals failure by throwing, so true is reached only when the path
            // validated.
            validator.validate(certPath, params)
            
            Log.i("Certificate chain validated successfully")
            return true
            
        } catch (e: CertPathValidatorException) {
            Log.e("Certificate chain validation failed: ${e.message}", e)
            Log.e("  Reason: ${e.reason}")
            // index is the position in the path of the certificate that failed, or -1 when no
            // single certificate is identified.
            Log.e("  Index: ${e.index}")
            return false
        } catch (e: Exception) {
            Log.e("Failed to verify certificate chain", e)
            return false
        }
    }

    /**
     * Calculate SHA-1 thumbprint of certificate
     */
    private fun calculateThumbprint(cert: X509Certificate): String {
        val digest = MessageDigest.getInstance("SHA-1")
        val encoded = cert.encoded
        // SHA-1 yields 20 bytes, which format as 20 two-digit groups joined by 19 colons, 59
        // characters in all.
        val hash = digest.digest(encoded)
        
        // Convert to hex string with colons
        return hash.joinToString(":") { "%02X".format(it) }
    }

    /**
     * Extract Common Name (CN) from X.500 Distinguished Name
     */
    private fun extractCommonName(dn: String): String {
        // subjectDN comes from X500Principal.getName, which uses RFC 2253 form. For example,
        // "CN=Example Ltd,O=Example,C=GB" gives "Example Ltd", and only the first CN= occurrence
        // is used.
        val cnRegex = Regex("CN=([^,]+)")
        val match = cnRegex.find(dn)
        return match?.groupValues?.get(1)?.trim() ?: ""
    }
}
