/*
 * Wraps AES in ECB mode with PKCS5 padding: byte-level encrypt and decrypt, plus string forms that
 * derive the key from the app's package name and carry ciphertext as Base64 text.
 */
package com.obtenor.paint.utils

import android.content.Context
import java.nio.charset.Charset
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AES_ECB_Cipher {
    private const val CIPHER_NAME = "AES/ECB/PKCS5Padding"

    @Throws(Exception::class)
    fun encrypt(key: ByteArray, input: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(CIPHER_NAME)
        val keyspec = SecretKeySpec(key, "AES")
        cipher.init(Cipher.ENCRYPT_MODE, keyspec)
        val cryptData = cipher.doFinal(input)
        return cryptData
    }

    @Throws(Exception::class)
    fun decrypt(key: ByteArray, input: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(CIPHER_NAME)
        val keyspec = SecretKeySpec(key, "AES")
        cipher.init(Cipher.DECRYPT_MODE, keyspec)
        val decryptedData = cipher.doFinal(input)
        return decryptedData
    }

    fun encrypt(context: Context, info: String): String {
        // The key is the first 16 characters of the package name, a 16-byte AES key when they are
        // ASCII; a shorter name throws.
        val key = context.packageName.substring(0, 16).toByteArray(charset("UTF-8"))
        val input = info.toByteArray(Charsets.UTF_8)
        // Padding rounds output up to whole 16-byte blocks: 5 input bytes become 16, which Base64
        // encodes as 24 characters.
        val cipher = encrypt(key, input)
        return Base64.getEncoder().encodeToString(cipher)
    }

    @Throws(Exception::class)
    fun decrypt(context: Context, base: String): String {
        val key = context.packageName.substring(0, 16).toByteArray(charset("UTF-8"))
        val cipher = Base64.getDecoder().decode(base)
        val result = decrypt(key, cipher)
        return String(result, charset("UTF-8"))
    }

}
