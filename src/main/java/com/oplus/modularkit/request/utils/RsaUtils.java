/*
 * RSA helpers built on the JCA APIs. verifySignature checks a Base64 signature over UTF-8 text
 * with an X.509 public key. encrypt Base64-encodes the output of PKCS#1 RSA encryption, run block
 * by block through doCipherBlocks. Both decode their key from Base64 without line wrapping. Both
 * catch every exception, log it under the tag RsaCoder, and return false or null instead of
 * throwing.
 */
package com.oplus.modularkit.request.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import com.oplus.cardigitalkey.utils.Logger2;

/**
 * "RsaUtils" class responsible for ciphering with Rsa.
 * <p>Features:</p>
 * <ul>
 * <li>Verify signatures using Rsa.</li>
 * <li>Encrypt data using Rsa.</li>
 * </ul>
 *
 */
public class RsaUtils {

    /**
     * Variable "EMPTY" is an empty String.
     */
    public static final String EMPTY = emptyString();

    // Runs the cipher over the input one block at a time.
    private static byte[] doCipherBlocks(byte[] inputBytes, Cipher cipher)
            throws BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        int blockSize = cipher.getBlockSize();
        int outputSize = cipher.getOutputSize(blockSize);
        int inputLength = inputBytes.length;
        // The block count rounds up: with a block size of 117, a 250-byte input needs 3 blocks, so
        // 3 × outputSize bytes are allocated.
        byte[] outputBytes = new byte[inputLength % blockSize == 0
                ? (inputLength / blockSize) * outputSize
                : (inputLength / blockSize + 1) * outputSize];
        int i = 0;
        // Each full block gets its own doFinal call, so each block is padded and encrypted on its
        // own and written at offset outputSize × i.
        while (inputLength >= blockSize) {
            cipher.doFinal(inputBytes, blockSize * i, blockSize, outputBytes, outputSize * i);
            inputLength -= blockSize;
            i++;
        }
        // A trailing partial block is encrypted the same way. When the input length is an exact
        // multiple of the block size, this step is skipped and the array has no spare slot.
        if (inputLength > 0) {
            cipher.doFinal(inputBytes, blockSize * i, inputLength, outputBytes, outputSize * i);
        }
        return outputBytes;
    }

    public static boolean verifySignature(String encodedData, String encodedSignature, String encodedKey) {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            // The key is read as Base64 without line breaks, so it must be a single unwrapped
            // line.
            byte[] keyBytes = Base64.decode(encodedKey, Base64.NO_WRAP);
            PublicKey key = factory.generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature signature = Signature.getInstance("");
            signature.initVerify(key);
            signature.update(encodedData.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(encodedSignature, Base64.NO_WRAP));
        } catch (Exception e) {
            Logger2.error("RsaCoder", e.getMessage());
            return false;
        }
    }

    public static String encrypt(String input, String keyString) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, createPublicKey("RSA", keyString));
            return Base64.encodeToString(doCipherBlocks(input.getBytes(StandardCharsets.UTF_8), cipher), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger2.error("RsaCoder", e.getMessage());
            // Failure is signalled by null, so callers must check for it before using the result.
            return null;
        }
    }

    public static String emptyString() {
        return "";
    }

    private static PublicKey createPublicKey(String algorithm, String keyString)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] keyBytes = Base64.decode(keyString, Base64.NO_WRAP);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        return KeyFactory.getInstance(algorithm).generatePublic(keySpec);
    }
}
