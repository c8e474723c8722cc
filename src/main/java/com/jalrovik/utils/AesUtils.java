/*
 * Encrypts text with AES in CBC mode with PKCS5 padding and returns the ciphertext as Base64. The
 * two-argument encrypt overload passes UTF-8 on to the three-argument one, which does the work.
 * createKey pads or cuts a string to an exact length and is not called by the encrypt methods.
 */
package com.jalrovik.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
    public static final String AES_ALGORITHM = "AES";
    private static final String AES_PADDING = "AES/CBC/PKCS5Padding";
    public static final String DEFAULT_ENCODING = "UTF-8";

    public static String byte2base64(byte[] content) {
        return Base64.encode(content);
    }

    /**
     * A null key counts as empty, and the result is padded with '0' or truncated, so ("abc", 5)
     * gives "abc00", ("abcdefg", 5) gives "abcde" and (null, 3) gives "000"; a negative length
     * throws from the StringBuilder constructor.
     */
    public static String createKey(String key, int length) {
        if (key==null)
        {
            key = "";
        }
        StringBuilder localStringBuilder = new StringBuilder(length);
        localStringBuilder.append(key);
        while (localStringBuilder.length() < length)
        {
            localStringBuilder.append("0");
        }
        if (localStringBuilder.length() > length)
        {
            localStringBuilder.setLength(length);
        }
        return localStringBuilder.toString();
    }

    public static String encryptWithoutRandomToBase64(String content, String psw) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encryptWithoutRandomToBase64(content, psw, DEFAULT_ENCODING);
    }

    /**
     * Null or empty content throws IllegalArgumentException; a psw shorter than 16 characters
     * makes substring throw, and its encoded bytes must be 16, 24 or 32 long or the key is
     * rejected at init.
     */
    public static String encryptWithoutRandomToBase64(String content, String psw, String encoding) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (TextUtils.isEmpty(content))
        {
            throw new IllegalArgumentException("content is null");
        }
        // the IV is the first 16 characters of the key, so output is deterministic
        String iv = psw.substring(0, 16);
        SecretKeySpec sks = new SecretKeySpec(psw.getBytes(encoding), AES_ALGORITHM);
        Cipher cipher = Cipher.getInstance(AES_PADDING);
        byte[] content1 = content.getBytes(encoding);
        // Mode 1 is Cipher.ENCRYPT_MODE, and the IV must encode to exactly 16 bytes, so multibyte
        // characters among the first 16 make init throw InvalidAlgorithmParameterException.
        cipher.init(1, sks, new IvParameterSpec(iv.getBytes(encoding)));
        // Padding rounds up to whole 16-byte blocks, so 5 content bytes give 16 cipher bytes and
        // 16 content bytes give 32.
        byte[] content2 = cipher.doFinal(content1);
        return byte2base64(content2);
    }
}
