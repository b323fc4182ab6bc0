/*
 * Turns UTF-8 text into a single-line Base64 DES cipher and back with one fixed key. Both
 * directions pass through run, which builds a fresh Cipher on each call, so no cipher state is
 * shared between threads.
 */
package cn.selmetro.platform.plugin.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES (ECB, PKCS5 padding) of UTF-8 text, as Base64, with the app's key.
 */
public class DesCipher {

    private static final byte[] KEY = "SeLmEtRo".getBytes(StandardCharsets.US_ASCII);

    public static String encrypt(String text) {
        // NO_WRAP keeps the Base64 on one line with no trailing newline, so the result can sit
        // inside a JSON string unchanged.
        return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decrypt(String cipherText) {
        return new String(run(Cipher.DECRYPT_MODE, Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(KEY, "DES"));
            return cipher.doFinal(input);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
