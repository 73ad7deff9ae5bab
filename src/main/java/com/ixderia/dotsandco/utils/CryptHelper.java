/*
 * Provides hex-encoded MD5 and SHA-1 digests and an AES string cipher keyed per app id. encrypt
 * and decrypt share static key state. The first call, or any call with a different appid, hashes
 * appid plus e_sign with MD5 and splits the 32 hex characters into a 16-character key and a
 * 16-character IV. It then drops both cached ciphers so they are rebuilt lazily. Ciphertext
 * travels as Base64 text, and any caught failure is printed and yields an empty string.
 */
package com.ixderia.dotsandco.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptHelper {

    /**
     * Built lazily and set back to null whenever the key changes; doFinal returns a Cipher to its
     * initialized state, so every call starts again from the same key and IV.
     */
    private static Cipher enCipher, deCipher;
    /**
     * keyAppid records which appid keySpec and ivSpec were derived from; the empty specs make the
     * first call of either method derive them.
     */
    private static String keySpec = "", ivSpec = "", keyAppid = null;
    private static char[] e_sign = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Each byte becomes two lowercase hex digits, so output is twice the input length: 0x3C gives
     * "3c", and -1 (0xFF) sign-extends under >> to -1, but the 0x0f mask leaves 15, giving "ff".
     */
    private static String getFormattedText(byte[] bytes) {
        int len = bytes.length;
        StringBuilder buf = new StringBuilder(len * 2);
        for (int j = 0; j < len; j++) {
            buf.append(HEX_DIGITS[(bytes[j] >> 4) & 0x0f]);
            buf.append(HEX_DIGITS[bytes[j] & 0x0f]);
        }
        return buf.toString();
    }

    /**
     * Returns 32 lowercase hex characters, or null if MD5 is unavailable; src.getBytes uses the
     * platform default charset, so the digest depends on that encoding.
     */
    public static String MD5(String src) {
        String res = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(src.getBytes());
            res = getFormattedText(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return res;
        }
        return res;
    }

    /**
     * Same scheme as MD5 but yields 40 hex characters from the 20-byte SHA-1 digest.
     */
    public static String SHA1(String src) {
        String res = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.update(src.getBytes());
            res = getFormattedText(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return res;
        }
        return res;
    }

    public static String encrypt(String res, String appid) {
        String encryptResult = "";
        if (TextUtils.isEmpty(keySpec) || TextUtils.isEmpty(ivSpec) || !TextUtils.equals(appid, keyAppid)) {
            String key = MD5(appid + String.valueOf(e_sign));
            StringBuilder e_keyBuilder = new StringBuilder();
            StringBuilder e_ivBuilder = new StringBuilder();
            // An MD5 hex string always has 32 characters, so characters 0–15 give a 16-byte ASCII
            // key (AES-128) and characters 16–31 give the 16-byte IV that CFB8 requires.
            for (int i = 0; i < 16; i++)
                e_keyBuilder.append(key.charAt(i));
            for (int i = 16; i < 32; i++)
                e_ivBuilder.append(key.charAt(i));
            keySpec = e_keyBuilder.toString();
            ivSpec = e_ivBuilder.toString();
            keyAppid = appid;
            // Clearing both ciphers keeps decrypt from reusing a cipher initialized with the
            // previous appid's key.
            enCipher = deCipher = null;
        }
        try {
            if (enCipher == null) {
                // CFB8 with NoPadding works byte by byte, so the ciphertext is exactly as long as
                // the input bytes before Base64.
                enCipher = Cipher.getInstance("AES/CFB8/NoPadding");
                SecretKeySpec key = new SecretKeySpec(keySpec.getBytes(), "AES");
                enCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivSpec.getBytes()));
            }
            byte[] results = enCipher.doFinal(res.getBytes());
            // Base64.DEFAULT inserts line breaks, including a trailing newline; decrypt decodes
            // with the same flag.
            encryptResult = Base64.encodeToString(results, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException |
                InvalidAlgorithmParameterException | InvalidKeyException |
                BadPaddingException | IllegalBlockSizeException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return encryptResult;
    }

    public static String decrypt(String res, String appid) {
        String decryptResult = "";
        // Whichever of encrypt or decrypt first sees a new appid sets the shared key for both.
        if (TextUtils.isEmpty(keySpec) || TextUtils.isEmpty(ivSpec) || !TextUtils.equals(appid, keyAppid)) {
            String key = MD5(appid + String.valueOf(e_sign));
            StringBuilder e_keyBuilder = new StringBuilder();
            StringBuilder e_ivBuilder = new StringBuilder();
            for (int i = 0; i < 16; i++)
                e_keyBuilder.append(key.charAt(i));
            for (int i = 16; i < 32; i++)
                e_ivBuilder.append(key.charAt(i));
            keySpec = e_keyBuilder.toString();
            ivSpec = e_ivBuilder.toString();
            keyAppid = appid;
            enCipher = deCipher = null;
        }
        try {
            if (deCipher == null) {
                deCipher = Cipher.getInstance("AES/CFB8/NoPadding");
                SecretKeySpec skeySpec = new SecretKeySpec(keySpec.getBytes(), "AES");
                deCipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivSpec.getBytes()));
            }
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into
            // an empty result.
            byte[] decoded = Base64.decode(res, Base64.DEFAULT);
            byte[] origin = deCipher.doFinal(decoded);
            // Bytes are decoded with the platform default charset, matching the getBytes call in
            // encrypt.
            decryptResult = new String(origin);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException |
                InvalidAlgorithmParameterException | InvalidKeyException |
                BadPaddingException | IllegalBlockSizeException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return decryptResult;
    }

}
