/*
 * Encodes bytes as lowercase hex or Base64, decodes URL-safe Base64 by hand, and signs strings
 * with HMAC-SHA256. hmac_sha256_base64 feeds its MAC bytes to safeBase64, which encodes with the
 * URL-safe alphabet and passes the text through removePadding. modifiedBase64Decode goes the other
 * way for such unpadded URL-safe text, mapping each character through decodeBase64Char. The hex,
 * base64 and safeBase64 encoders return null for null input.
 */
package com.belrazo.isdk.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    private static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    public static String toHexString(byte[] arr) {
        if (arr == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; ++i) {
            // Each byte gives two digits, high nibble first; masking before the shift avoids sign
            // extension, so byte 0xAB (-85) becomes "ab".
            sb.append(hexDigits[(arr[i] & 0xf0) >>> 4]);
            sb.append(hexDigits[arr[i] & 0x0f]);
        }
        return sb.toString();
    }

    public static String base64(byte[] value) {
        if(value == null) {
          return null;
        }
        // The DEFAULT flag keeps '=' padding and wraps lines with newline characters.
        return Base64.encodeToString(value, Base64.DEFAULT);
    }

    public static String safeBase64(byte[] value) {
        if (value == null) {
            return null;
        }
        // For example bytes {0,1} encode to "AAE=" and come back as "AAE"; line breaks from the
        // encoder are removed as well.
        return CryptoUtil.removePadding(Base64.encodeToString(value, Base64.URL_SAFE));
    }

    /**
     * Maps the URL-safe alphabet to 0-63: A-Z to 0-25, a-z to 26-51 (so 'c' gives 28), digits to
     * 52-61, '-' to 62 and '_' to 63; any other byte decodes as 0.
     */
    private static byte decodeBase64Char(byte ch) {
        byte c = ch;

        if (c >= 'A' && c <= 'Z') {
            return (byte) (c - 'A');
        } else if (c >= 'a' && c <= 'z') {
            return (byte) (c - 'a' + 'Z' + 1 - 'A');
        } else if (c >= '0' && c <= '9') {
            return (byte) (c - '0' + 'Z' + 1 - 'A' + 'z' + 1 - 'a');
        } else {
            switch (ch) {
                case '-':
                    return 62;
                case '_':
                    return 63;
                default:
                    break;
            }
        }
        return '\0';
    }

    static public byte[] modifiedBase64Decode(String value) {
        int len = value.trim().length();
        // One trailing '=' is dropped before decoding.
        if(value.endsWith("=") ){
            value = value.substring(0, len - 1);
        }

        int size = value.length();
        byte[] data = value.getBytes(StandardCharsets.UTF_8);

        char out_char;
        byte sixbiter[] = new byte[4];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int idx = 0;

        // Each pass turns four characters into three bytes; a last group of two or three
        // characters gives one or two bytes and a single leftover character is ignored. For
        // example "AAE" gives 0<<2|0>>>4 = 0, then 0<<4|4>>>2 = 1, so {0,1}.
        while (size >= 2) {
            sixbiter[0] = decodeBase64Char(data[idx]);
            sixbiter[1] = decodeBase64Char(data[idx + 1]);

            out_char = (char) (sixbiter[0] << 2 | sixbiter[1] >>> 4);
            // ByteArrayOutputStream.write keeps only the low eight bits, dropping the higher bits
            // carried in by the left shifts.
            os.write(out_char);

            if (size < 3) {
                break;
            }

            sixbiter[2] = decodeBase64Char(data[idx + 2]);
            out_char = (char) (sixbiter[1] << 4 | sixbiter[2] >>> 2);
            os.write(out_char);

            if (size < 4) {
                break;
            }

            sixbiter[3] = decodeBase64Char(data[idx + 3]);

            out_char = (char) (sixbiter[2] << 6 | sixbiter[3]);
            os.write(out_char);

            size -= 4;
            idx += 4;
        }

        return os.toByteArray();
    }

    public static String removePadding(String v) {
        if(TextUtils.isEmpty(v)) {
            return v;
        }

        String result = v.replaceAll("\n", "");
        if(result.endsWith("=")) {
           result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Key and message bytes come from the platform default charset; the 32-byte MAC becomes 43
     * URL-safe characters after one '=' is stripped, and the result is null if the algorithm or
     * key is rejected.
     */
    public static String hmac_sha256_base64(String sig_string, String app_secret) {
        String hmac = null;
        try {
            // Get an hmac_sha256 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(app_secret.getBytes(), "HmacSHA256");

            // Get an hmac_sha256 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] result = mac.doFinal(sig_string.getBytes());

            hmac = safeBase64(result);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return hmac;
    }

    /**
     * Prints the signature of the client id, email and timestamp concatenated in that order, keyed
     * with the client secret.
     */
    public static void main(String[] args) {
        String clientId = "YOUR_CLIENT_ID";
        String email = "user@mail.example";
        String timestamp = "1402579991373";

        String clientSecret = "YOUR_CLIENT_SECRET";
        String signature = clientId + email + timestamp;
        String hmac = hmac_sha256_base64(signature, clientSecret);
        System.out.println(hmac);
    }
}
