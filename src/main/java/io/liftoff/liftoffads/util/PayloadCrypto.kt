package io.liftoff.liftoffads.util

import io.liftoff.liftoffads.Logger
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Opens a bidding payload: a 12-byte IV, then AES-GCM ciphertext and tag under the SHA-256 of the API
 * key. Throws when the payload was made with another key or is damaged.
 */
internal object PayloadCrypto {
    private const val IV_LENGTH = 12
    private const val TAG_BITS = 128

    fun decrypt(bytes: ByteArray): ByteArray {
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(Logger.apiKey().toByteArray()), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH))
        return cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH)
    }
}
