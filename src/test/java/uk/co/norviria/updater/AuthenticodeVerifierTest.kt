package uk.co.norviria.updater

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

// Test data (src/test/resources/updater): a 1 KB PE file, unsigned and signed with jsign-core's AuthenticodeSigner by
// "Norviria Test Code Signing", whose root "Norviria Test Root CA" (valid until 2126) is in truststore.p12.
const val TEST_SUBJECT_CN = "Norviria Test Code Signing"
const val TEST_THUMBPRINT = "85:05:9F:88:D5:E3:BF:FB:36:C0:9F:6D:EB:5D:C0:A4:C1:73:6B:C4"

fun testFile(name: String) = File(AuthenticodeVerifierTest::class.java.getResource("/updater/$name")!!.toURI())

/** Runs block with the test root in the default trust store. */
inline fun <T> withTestRootTrusted(block: () -> T): T {
    // These are JVM-wide properties, so the finally block clears them to stop the test root
    // leaking into other tests.
    System.setProperty("javax.net.ssl.trustStore", testFile("truststore.p12").path)
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    try {
        return block()
    } finally {
        System.clearProperty("javax.net.ssl.trustStore")
        System.clearProperty("javax.net.ssl.trustStorePassword")
    }
}

class AuthenticodeVerifierTest {
    private val verifier = AuthenticodeVerifier()

    @Test
    fun signedFileIsValidAndItsCertificateChecked() {
        val info = verifier.verifyAuthenticodeSignature(testFile("signed.exe")).getOrThrow()
        assertTrue(info.isValid)
        assertTrue(verifier.verifyCertificateSubject(info, TEST_SUBJECT_CN))
        assertFalse(verifier.verifyCertificateSubject(info, "Someone Else"))
        // The thumbprint compare ignores colons and letter case.
        assertTrue(verifier.verifyCertificateThumbprint(info, TEST_THUMBPRINT.replace(":", "").lowercase()))
        // The test root is not in the default trust store, so the chain fails until it is added.
        assertFalse(verifier.verifyCertificateChain(info))
        assertTrue(withTestRootTrusted { verifier.verifyCertificateChain(info) })
    }

    @Test
    fun changedFileIsInvalid(@TempDir dir: File) {
        val changed = testFile("signed.exe").copyTo(File(dir, "changed.exe"))
        val bytes = changed.readBytes()
        // One changed byte: the signature still parses, giving isValid false, not a failed Result.
        bytes[0x210] = (bytes[0x210] + 1).toByte() // in the .text section
        changed.writeBytes(bytes)
        assertFalse(verifier.verifyAuthenticodeSignature(changed).getOrThrow().isValid)
    }

    @Test
    fun unsignedFileFails() {
        // A file with no signature gives a failed Result instead.
        assertTrue(verifier.verifyAuthenticodeSignature(testFile("unsigned.exe")).isFailure)
    }
}
