package com.britefen.net

import android.content.Context
import com.obtenor.paint.utils.PanelUtils
import com.obtenor.paint.utils.XLog
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Enciphers stored cloud credentials with AES-GCM under a key made from a random secret, kept in
 * the app's private settings, and the server address (SHA-256 of both). The stored text is Base64
 * of the 12-byte nonce followed by the ciphertext.
 */
class StringCipher {
    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val NONCE_LENGTH = 12
        private const val TAG_BITS = 128

        private fun keyOf(key: Security.Keys.ServerKey, secret: ByteArray = deviceSecret()): SecretKeySpec {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(secret)
            return SecretKeySpec(digest.digest(key.server.toByteArray(Charsets.UTF_8)), "AES")
        }

        /** Made once per install, so that the stored text does not open from the server address alone. */
        @Synchronized
        private fun deviceSecret(): ByteArray {
            val sp = PanelUtils.context.getSharedPreferences("cloud_key", Context.MODE_PRIVATE)
            sp.getString("secret", null)?.let { return Base64.getDecoder().decode(it) }
            val secret = ByteArray(32)
            SecureRandom().nextBytes(secret)
            sp.edit().putString("secret", Base64.getEncoder().encodeToString(secret)).commit()
            return secret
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
         * A text enciphered before the secret was used (under the server address alone) still
         * opens. A text that does not open under the key (stored before it was enciphered, or for
         * another server or install) is given back as it is.
         */
        @JvmStatic
        fun decrypt(text: String?, key: Security.Keys.ServerKey): String {
            if (text.isNullOrEmpty()) return ""
            for (secret in listOf(deviceSecret(), ByteArray(0))) {
                try {
                    val data = Base64.getDecoder().decode(text)
                    val cipher = Cipher.getInstance(TRANSFORMATION)
                    cipher.init(Cipher.DECRYPT_MODE, keyOf(key, secret), GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH))
                    return String(cipher.doFinal(data, NONCE_LENGTH, data.size - NONCE_LENGTH), Charsets.UTF_8)
                } catch (e: Exception) {
                }
            }
            XLog.dbg("cloud credential not enciphered under this server")
            return text
        }
    }
}
