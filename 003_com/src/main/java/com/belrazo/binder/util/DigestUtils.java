package com.belrazo.binder.util;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests, signatures and base64 for requests: file hashes name uploads, HMAC signatures sign
 * agent and login requests.
 */
public class DigestUtils {
    private static final String HMAC_SHA1 = "HmacSHA1";

    /** The MD5 of a file's bytes; a file that can't be read is an unchecked error (callers catch none). */
    public static byte[] md5OfFile(String path) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    md.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return md.digest();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex, two digits a byte. */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /** The bytes of a base64 text, or null when it is not base64. */
    public static byte[] decodeBase64(String text) {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The base64 HMAC-SHA1 of the data under the key (an agent request's signature). */
    public static String computeSignature(String data, String key) throws SignatureException {
        return hmac(data, key);
    }

    /** The base64 HMAC-SHA1 of the data under the app's secret (a login request's signature). */
    public static String computeLoginSignature(String data, String secret) throws SignatureException {
        return hmac(data, secret);
    }

    private static String hmac(String data, String key) throws SignatureException {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA1));
            return encodeBase64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new SignatureException("Failed to generate HMAC: " + e.getMessage());
        }
    }
}
