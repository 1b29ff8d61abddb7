/*
 * Static HMAC-SHA256 Base64 helper that only delegates to CryptoUtil.
 */
package com.belrazo.isdk.network;

import com.belrazo.isdk.util.CryptoUtil;

public class JniCacheUtil {

    public static String hmac_sha256_base64(String key, String data) {
        return CryptoUtil.hmac_sha256_base64(key, data);
    }

}
