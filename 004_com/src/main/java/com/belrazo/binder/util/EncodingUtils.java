/*
 * Static helpers for byte encodings and digests. They cover lower-case hex, standard Base64,
 * URL-safe Base64 with the trailing pad stripped, a hand-written decoder for that URL-safe
 * alphabet, a streamed MD5 of a file, and HMAC-SHA1 and HMAC-SHA256 signatures over a string. The
 * methods stand alone except for chaining: hmacSha256 encodes through toBase64NoPadding, which
 * strips through stripBase64Padding. The toHex and toBase64 methods return null for null input.
 */
package com.belrazo.binder.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EncodingUtils {

    private static final TagLogger LOG = TagLogger.forClass(EncodingUtils.class);

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Return the hex encoding of the given raw data
     *
     * @param raw The raw data to be hex-encoded
     *
     * @return The hex-encoded data.
     */
    public static String toHex(byte[] raw) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (int i = 0; i < raw.length; i++) {
            // Each byte becomes two digits, high nibble first. For 0xAF, (0xA0 >>> 4) = 10 gives
            // 'a' and 0x0F gives 'f', so the result is "af". Masking before the shift keeps a
            // negative byte from sign-extending into a wrong index.
            hex.append(HEX_DIGITS[(raw[i] & 0xF0) >>> 4]).append(HEX_DIGITS[(raw[i] & 0x0F)]);
        }
        return hex.toString();
    }

    public static String toBase64(byte[] raw) {
        if (raw == null) {
            return null;
        }
        return Base64.encodeToString(raw, Base64.DEFAULT);
    }

    public static String toBase64NoPadding(byte[] raw) {
        if (raw == null) {
            return null;
        }

        // URL_SAFE uses '-' and '_' where standard Base64 has '+' and '/', which is the alphabet
        // decodeBase64Char reads. Its output still carries line breaks and padding;
        // stripBase64Padding removes the newlines and one trailing '='.
        return stripBase64Padding(Base64.encodeToString(raw, Base64.URL_SAFE));
    }

    /**
     * Feeds the file into one MD5 digest in 256 KiB chunks, so the whole file is never held in
     * memory. It returns the 16-byte digest, or null after logging when the file cannot be opened
     * or read.
     */
    public static byte[] computeFileMd5(String path) {
        InputStream is = null;
        byte[] md5 = null;
        final int CHUNK_SIZE = 256 * 1024;
        byte[] buf = new byte[CHUNK_SIZE];
        int len;
        try {
            is = new FileInputStream(path);
            MessageDigest md = MessageDigest.getInstance("MD5");
            // read returns -1 at end of stream, which ends the loop.
            while ((len = is.read(buf)) > 0) {
                md.update(buf, 0, len);
            }
            md5 = md.digest();

        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    LOG.error(ex.getMessage(), ex);
                }
            }
        }
        return md5;
    }

    /**
     * Maps a URL-safe Base64 character to its 6-bit value: 'A'-'Z' give 0-25, 'a'-'z' give 26-51,
     * '0'-'9' give 52-61, '-' gives 62 and '_' gives 63. Padding and any other byte give 0. For
     * example, 'c' is 99 - 97 + 26 = 28.
     */
    private static byte decodeBase64Char(byte ch) {

        if (ch >= 'A' && ch <= 'Z') {
            return (byte) ((int) ch - 65);
        }

        if (ch >= 'a' && ch <= 'z') {
            return (byte) ((int) ch - 97 + 26);
        }

        if (ch >= '0' && ch <= '9') {
            return (byte) ((int) ch - 48 + 26 * 2);
        }

        switch (ch) {
        case '-':
            return 62;
        case '_':
            return 63;
        case '=':
            return 0;
        default:
            return 0;
        }
    }

    /**
     * Decodes URL-safe Base64 in groups of four characters, each giving three bytes. A trailing
     * group of three or two characters yields two or one byte. At most one trailing '=' is dropped
     * first; any earlier '=' decodes as the value 0.
     */
    public static byte[] decodeBase64(String data) {
        String padded = data;
        int fill = data.trim().length();
        if (data.endsWith("=")) {
            padded = padded.substring(0, fill - 1);
        }

        fill = padded.length();

        byte[] decoded = null;
        try {
            decoded = padded.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return decoded;
        }

        byte[] tmp = new byte[4];
        ByteArrayOutputStream response = new ByteArrayOutputStream();

        int index = 0;
        while (fill >= 2) {

            tmp[0] = decodeBase64Char(decoded[index]);
            tmp[1] = decodeBase64Char(decoded[index + 1]);

            // Joins the 6 bits of the first value with the top 2 bits of the second. For "TQ", T =
            // 19 and Q = 16, so 19 << 2 | 16 >>> 4 = 76 | 1 = 77, which is the byte 'M'.
            byte pure = (byte) (tmp[0] << 2 | tmp[1] >>> 4);
            response.write(pure);

            // These early breaks handle the unpadded tail. A single leftover character is never
            // decoded, because the loop needs fill >= 2.
            if (fill < 3) {
                break;
            }

            tmp[2] = decodeBase64Char(decoded[index + 2]);

            // Takes the low 4 bits of the second value and the top 4 of the third. The byte cast
            // drops the bits shifted above bit 7.
            byte low = (byte) (tmp[1] << 4 | tmp[2] >>> 2);
            response.write(low);

            if (fill < 4) {
                break;
            }

            tmp[3] = decodeBase64Char(decoded[index + 3]);
            byte high = (byte) (tmp[2] << 6 | tmp[3]);
            response.write(high);

            fill -= 4;
            index += 4;
        }
        return response.toByteArray();
    }

    /**
     * Removes every newline and at most one trailing '='. Input that StringUtils.isEmpty reports
     * as empty is returned unchanged.
     */
    public static String stripBase64Padding(String data) {
        if (StringUtils.isEmpty(data)) {
            return data;
        }

        String padded = data.replaceAll("\n", "");

        if (padded.endsWith("=")) {
            padded = padded.substring(0, padded.length() - 1);
        }

        return padded;
    }

    /**
     * Returns standard Base64, with padding and line breaks. Both strings become bytes in the
     * platform default charset. Any failure, including a null key or value, is rethrown as
     * SignatureException.
     */
    public static String hmacSha1(String value, String key)
            throws SignatureException {
        String type = "HmacSHA1";
        try {
            SecretKeySpec secret = new SecretKeySpec(key.getBytes(), type);
            Mac mac = Mac.getInstance(type);
            mac.init(secret);
            byte[] digest = mac.doFinal(value.getBytes());
            return EncodingUtils.toBase64(digest);
        } catch (Exception e) {
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
    }

    /**
     * Encoded with the URL-safe alphabet and one trailing '=' removed. A 32-byte digest encodes to
     * 44 characters ending in a single '=', so the result is 43 characters.
     */
    public static String hmacSha256(String value, String key)
            throws SignatureException {
        String type = "HmacSHA256";
        try {
            SecretKeySpec secret = new SecretKeySpec(key.getBytes(), type);
            Mac mac = Mac.getInstance(type);
            mac.init(secret);
            byte[] digest = mac.doFinal(value.getBytes());
            return EncodingUtils.toBase64NoPadding(digest);
        } catch (Exception e) {
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
    }
}
