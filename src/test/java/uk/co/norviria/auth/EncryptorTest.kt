/*
 * Checks Encryptor over a password-based jasypt encryptor. Text it encrypts decrypts back to
 * itself. Empty, null or undecryptable input gives null rather than an exception.
 */
package uk.co.norviria.auth

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class EncryptorTest {
    private val encryptor = Encryptor(StandardPBEStringEncryptor().apply { setPassword("test-password") })

    @Test
    fun encryptedStringDecryptsBack() {
        val encrypted = encryptor.encrypt("refresh-token")
        // The ciphertext must differ from the plain token.
        assertNotEquals("refresh-token", encrypted)
        assertEquals("refresh-token", encryptor.decrypt(encrypted))
    }

    @Test
    fun emptyOrUndecryptableInputGivesNull() {
        assertNull(encryptor.decrypt(""))
        assertNull(encryptor.decrypt(null))
        assertNull(encryptor.decrypt("not-encrypted"))
    }
}
