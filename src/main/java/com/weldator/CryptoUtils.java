/*
 * Wraps RSA with PKCS#1 padding around Base64 text. loadPublicKey turns a Base64 X.509 key into a
 * PublicKey, encrypt returns NO_WRAP Base64 ciphertext, and decrypt Base64-decodes its input and
 * then decrypts it with the same public key.
 */
package com.weldator;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class CryptoUtils {
    private static String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static String decrypt(String data, PublicKey key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] d = cipher.doFinal(Base64.decode(data.getBytes(), Base64.DEFAULT));
            return new String(d);
        }
        catch (Exception e) {
        }
        // Any exception from Base64 or the cipher is caught and an empty string is returned, so
        // callers see failure only as empty output.
        return "";

    }

    public static PublicKey loadPublicKey(String key) {
        try {
            byte[] keyBytes = Base64.decode(key.getBytes(), Base64.DEFAULT);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(spec);
        }
        catch (Exception e) {
            // Returns null when the text is not valid Base64 or not a valid X.509 RSA key.
            return null;
        }
    }

    public static String encrypt(String data, PublicKey key) {
        // Null or empty input returns an empty string without creating a cipher.
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // With PKCS#1 padding the input may be at most the key's modulus length minus 11
            // bytes; longer data throws and ends in the empty return below.
            byte[] encodedBytes = cipher.doFinal(data.getBytes());
            encodedBytes = Base64.encode(encodedBytes, Base64.NO_WRAP);
            return new String(encodedBytes);
        }
        catch (Exception e) {
        }
        return "";
    }
}
