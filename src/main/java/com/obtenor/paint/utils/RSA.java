package com.obtenor.paint.utils;

import android.util.Base64;

import com.obtenor.paint.PaintView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 v1.5) with the app's public key, which the native library gives
 * (PaintView.getRsaPublice(), Base64 of the X.509 key). encryptByPublic: UTF-8 text to Base64
 * cipher text for the server; decryptByPublic: Base64 data the server made with its private key
 * back to text. Data longer than a key block goes block by block. null when it fails.
 */
public class RSA {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static RSAPublicKey publicKey() throws GeneralSecurityException {
        byte[] key = Base64.decode(PaintView.getRsaPublice(), Base64.DEFAULT);
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
    }

    /** data through cipher in pieces of block bytes. */
    private static byte[] doFinal(Cipher cipher, byte[] data, int block) throws GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += block) {
            byte[] part = cipher.doFinal(data, i, Math.min(block, data.length - i));
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    public static String encryptByPublic(String data) {
        try {
            RSAPublicKey key = publicKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] bytes = doFinal(cipher, data.getBytes(StandardCharsets.UTF_8), key.getModulus().bitLength() / 8 - 11);
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            XLog.error("rsa encrypt", e);
            return null;
        }
    }

    public static String decryptByPublic(String data) {
        try {
            RSAPublicKey key = publicKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] bytes = doFinal(cipher, Base64.decode(data, Base64.DEFAULT), key.getModulus().bitLength() / 8);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            XLog.error("rsa decrypt", e);
            return null;
        }
    }
}
