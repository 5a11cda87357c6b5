package com.britefen.net

import com.obtenor.paint.utils.XLog
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Enciphers stored cloud credentials with AES-GCM under a key made from the server address
 * (SHA-256 of it). The stored text is Base64 of the 12-byte nonce followed by the ciphertext.
 */
class StringCipher {
    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val NONCE_LENGTH = 12
        private const val TAG_BITS = 128

        private fun keyOf(key: Security.Keys.ServerKey): SecretKeySpec {
            val digest = MessageDigest.getInstance("SHA-256").digest(key.server.toByteArray(Charsets.UTF_8))
            return SecretKeySpec(digest, "AES")
        }

        @JvmStatic
        fun encrypt(text: String?, key: Security.Keys.ServerKey): String {
            if (text.isNullOrEmpty()) return ""
            val nonce = ByteArray(NONCE_LENGTH)
            SecureRandom().nextBytes(nonce)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, keyOf(key), GCMParameterSpec(TAG_BITS, nonce))
            val sealed = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
            return Base64.getEncoder().encodeToString(nonce + sealed)
        }

        /**
         * A text that does not open under the key (stored before it was enciphered, or for
         * another server) is given back as it is.
         */
        @JvmStatic
        fun decrypt(text: String?, key: Security.Keys.ServerKey): String {
            if (text.isNullOrEmpty()) return ""
            return try {
                val data = Base64.getDecoder().decode(text)
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(Cipher.DECRYPT_MODE, keyOf(key), GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH))
                String(cipher.doFinal(data, NONCE_LENGTH, data.size - NONCE_LENGTH), Charsets.UTF_8)
            } catch (e: Exception) {
                XLog.dbg("cloud credential not enciphered under this server")
                text
            }
        }
    }
}
