/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, exchanging ciphertext as
 * Base64 text; LoggedUserReader uses decrypt on the stored login value. Both methods derive the
 * same 16-byte key from a fixed string, so output of encrypt decrypts back with decrypt.
 */
package com.zalralix.ideait.galdatro.helper.security;

import android.util.Base64;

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

public class AesCipher {
    public static String decrypt(String strToDecrypt) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {



        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The first 16 key bytes serve as both the AES key and the IV
        byte[] ivBytes = new byte[16];
        byte[] keyBytes = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");
        // Copies at most 16 bytes; a shorter string leaves the rest as zero bytes, so the key is
        // always 16 bytes long (AES-128).
        int len = keyBytes.length;
        if (len > ivBytes.length) len = ivBytes.length;
        System.arraycopy(keyBytes, 0, ivBytes, 0, len);

        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ivBytes, "AES"), new IvParameterSpec(ivBytes));

        // Flag 0 is Base64.DEFAULT; a wrong key or damaged input surfaces as a checked exception
        // to the caller.
        byte[] te = Base64.decode(strToDecrypt, 0);

        byte[] decrypted = cipher.doFinal(te);

        return new String(decrypted, "UTF-8");

    }

    public static String encrypt(String strToEncrypt) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {



        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] ivBytes = new byte[16];
        byte[] keyBytes = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");
        int len = keyBytes.length;
        if (len > ivBytes.length) len = ivBytes.length;
        System.arraycopy(keyBytes, 0, ivBytes, 0, len);

        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ivBytes, "AES"), new IvParameterSpec(ivBytes));
        // PKCS5 pads to whole 16-byte blocks: 5 bytes become 16, and exactly 16 become 32 because
        // a full padding block is added.
        byte[] te = cipher.doFinal(strToEncrypt.getBytes("UTF-8"));
        // Flag 0 is Base64.DEFAULT, which wraps lines and ends with a newline; 16 cipher bytes
        // give 24 characters before it.
        String s = Base64.encodeToString(te, 0);
        return s;

    }
}
