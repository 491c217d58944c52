/*
 * Encrypts a UTF-8 string with AES/CBC/PKCS5Padding and returns Base64 without line breaks.
 */
package com.pritanor.configtool2.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding加密，密钥同时作为IV
 */
public class AESCBCUtil {

    public static String encrypt(String content, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key also serves as the IV, and CBC needs a 16-byte IV, so any other key length makes
        // init throw.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return Base64.encodeToString(cipher.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
