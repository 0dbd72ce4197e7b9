/*
 * Wraps a Jasypt StringEncryptor so that no exception escapes either method. Each failure is
 * logged by kind and replaced with a fallback: null from decrypt, an empty string from encrypt.
 */
package uk.co.norviria.auth

import org.jasypt.encryption.StringEncryptor
import org.jasypt.exceptions.EncryptionInitializationException
import org.jasypt.exceptions.EncryptionOperationNotPossibleException
import uk.co.norviria.common.log.Log

class Encryptor(private val encryptor: StringEncryptor) {
    fun decrypt(string: String?): String? {
        try {
            // Null and empty input skip the encryptor entirely and fall through to null.
            if ((string ?: "").isNotEmpty()) {
                return encryptor.decrypt(string)
            }
        } catch (ex: EncryptionInitializationException) {
            Log.e { "Encryption initialization error: ${ex.message}" }
        } catch (ex: EncryptionOperationNotPossibleException) {
            Log.e { "Encryption decrypt not possible error: ${ex.message}" }
        } catch (ex: Exception) {
            Log.e { "Encryption decrypt error: ${ex.message}" }
        }
        return null
    }

    fun encrypt(string: String?): String {
        try {
            string?.let {
                // A null result from the encryptor, like null input, falls through to the
                // empty-string return.
                encryptor.encrypt(it)?.let { return it }
            }
        } catch (ex: EncryptionInitializationException) {
            Log.e { "Encryption initialization error: ${ex.message}" }
        } catch (ex: EncryptionOperationNotPossibleException) {
            Log.e { "Encryption encrypt not possible error: ${ex.message}" }
        } catch (ex: Exception) {
            Log.e { "Encryption encrypt error: ${ex.message}" }
        }
        return ""
    }
}
