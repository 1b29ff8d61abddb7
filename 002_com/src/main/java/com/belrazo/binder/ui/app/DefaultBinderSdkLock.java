/*
 * Keeps database passwords in private SharedPreferences under their alias, encrypted with AES in
 * CBC mode with PKCS7 padding. A CipherStorage supplies the key: on API 23 and up it is held in
 * the Android Keystore, and otherwise it is derived from the package name and alias. Each stored
 * value records the storage's version tag, its IV and its ciphertext. Reads and removals rebuild
 * the storage from that recorded tag, not from the one chosen at construction, so values written
 * under either scheme can still be read.
 */
package com.belrazo.binder.ui.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Base64;

import com.belrazo.isdk.core.MxBinderSDKDB;
import com.belrazo.util.Log;

import java.security.KeyStore;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DefaultBinderSdkLock implements MxBinderSDKDB {

    private static final String logTag = DefaultBinderSdkLock.class.getSimpleName();

    private final SharedPreferences prefs;
    private final CipherStorage storage;
    private final Context context;

    /**
     * Derives the key from the package name and alias instead of keeping one, so removeKey has
     * nothing to delete and reports success.
     */
    private static class PackageNameCipherStorage implements CipherStorage {
        private final String packageName;

        PackageNameCipherStorage(Context context) {
            this.packageName = context.getPackageName();
        }

        @Override
        public SecretKey getKey(String alias) {
            // The string is doubled until it has at least 16 characters, then cut to 16 chars for
            // a 128-bit AES key. For example, "a.b" plus "x" gives "a.bx", which grows from 4 to 8
            // to 16 characters.
            String key = packageName + alias;
            while (key.length() < 16) {
                key += key;
            }
            return new SecretKeySpec(key.substring(0, 16).getBytes(), "AES");
        }

        @Override
        public boolean removeKey(String s) {
            return true;
        }

        @Override
        public String getVersion() {
            return "100";
        }
    }

    /**
     * Keys live in the AndroidKeyStore provider, which needs API 23 for KeyGenParameterSpec.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private static class KeyStoreCipherStorage implements CipherStorage {
        private final KeyStore keyStore;

        KeyStoreCipherStorage() throws Exception {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded, with a null parameter, before entries
            // can be read.
            keyStore.load(null);
        }

        @Override
        public SecretKey getKey(String alias) {
            SecretKey key = null;
            try {
                KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
                if (entry != null) {
                    key = entry.getSecretKey();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A missing or unreadable entry leads to a new key. On a read path, that new key
            // cannot decrypt the old ciphertext, so decryption fails and the caller returns "".
            if (key == null) {
                key = generateKey(alias);
            }
            return key;
        }

        @Override
        public boolean removeKey(String s) {
            try {
                keyStore.deleteEntry(s);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public String getVersion() {
            return "200";
        }

        private SecretKey generateKey(String alias) {
            SecretKey res = null;
            try {
                KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                // The key is limited to CBC with PKCS7 padding, which matches the
                // "AES/CBC/PKCS7Padding" transformation used for both encryption and decryption.
                KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build();
                keyGen.init(keyGenParameterSpec);
                res = keyGen.generateKey();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }
    }

    public DefaultBinderSdkLock(Context context) {
        this.context = context;

        prefs = context.getSharedPreferences("isdk_lock", Context.MODE_PRIVATE);

        // Prefers the Keystore on API 23 and up, and falls back to the package-name storage if
        // that is unavailable or fails to load. This is the storage used for new writes only.
        CipherStorage s = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                s = new KeyStoreCipherStorage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (s == null) {
            s = new PackageNameCipherStorage(context);
        }
        storage = s;
    }

    @Override
    public String GetDBPassFromKeyChain(String s) {
        String res = "";
        // The do/while(true) runs once and acts as an early-exit block: each failed check breaks
        // out with res still "".
        do {
            if (TextUtils.isEmpty(s)) {
                Log.d(logTag, "get cipher(alias={}) failed: empty key.", s);
                break;
            }

            String data = prefs.getString(s, null);
            if (TextUtils.isEmpty(data)) {
                Log.d(logTag, "get cipher(alias={}) failed: no cipher stored.", s);
                break;
            }

            Map<String, String> map = parseStoredData(data);

            // The "a" tag picks the storage that wrote the value, so a value written by the
            // fallback storage still decrypts after the device's default changes.
            CipherStorage s2 = createStorage(map.get("a"));
            if (s2 == null) {
                Log.d(logTag, "get cipher(alias={}) failed: no module to decryption.", s);
                break;
            }

            String ivStr = map.get("b");
            if (TextUtils.isEmpty(ivStr)) {
                Log.d(logTag, "get cipher(alias={}) failed: empty iv stored.", s);
                break;
            }

            String ciphertextStr = map.get("c");
            if (TextUtils.isEmpty(ciphertextStr)) {
                Log.d(logTag, "get cipher(alias={}) failed: empty value stored.", s);
                break;
            }

            SecretKey key = s2.getKey(s);
            if (key == null) {
                Log.d(logTag, "get cipher(alias={}) failed: empty secret key.", s);
                break;
            }

            try {
                Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
                // CBC needs the exact IV used when encrypting, which is why it is stored next to
                // the ciphertext.
                c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(decodeBase64(ivStr)));
                byte[] plaintext = c.doFinal(decodeBase64(ciphertextStr));
                res = new String(plaintext, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        } while (true);

        // the password itself is never logged
        Log.d(logTag, "GetDBPassFromKeyChain(alias={}): {}", s, TextUtils.isEmpty(res) ? "" : "******");
        return res;
    }

    @Override
    public boolean SetDBPassToKeyChain(String s, String s1) {
        boolean res = false;
        do {
            if (TextUtils.isEmpty(s1)) {
                break;
            }

            // With the Keystore storage this also creates the alias's key on first use.
            SecretKey key = storage.getKey(s);
            if (key == null) {
                break;
            }

            Map<String, String> map = new ArrayMap<>();
            map.put("a", storage.getVersion());

            try {
                Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
                // No IV is passed, so the cipher generates a random one. getIV then returns it so
                // it can be stored.
                c.init(Cipher.ENCRYPT_MODE, key);

                byte[] iv = c.getIV();
                map.put("b", encodeBase64(iv));

                byte[] ciphertext = c.doFinal(s1.getBytes("UTF-8"));
                map.put("c", encodeBase64(ciphertext));

                // The stored string looks like "a=<tag>,b=<iv>,c=<ciphertext>," and is written
                // asynchronously with apply().
                prefs.edit().putString(s, serializeData(map)).apply();
                res = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        } while (true);

        // the password itself is never logged
        Log.d(logTag, "SetDBPassToKeyChain(alias={}, plainText={}): {}", s, TextUtils.isEmpty(s1) ? "" : "******", res);
        return res;
    }

    @Override
    public boolean RemoveDBPassFromKeyChain(String s) {
        boolean res = false;
        do {
            if (TextUtils.isEmpty(s)) {
                Log.d(logTag, "get cipher(alias={}) failed: empty key.", s);
                break;
            }

            // If nothing is stored, the map is empty and createStorage(null) returns null. The
            // method then returns false without touching the preferences.
            String data = prefs.getString(s, null);

            Map<String, String> map = parseStoredData(data);

            CipherStorage s2 = createStorage(map.get("a"));
            if (s2 == null) {
                Log.d(logTag, "get cipher(alias={}) failed: no module to decryption.", s);
                break;
            }

            prefs.edit().remove(s).apply();
            // The preference entry is removed first. The result reflects only the key removal,
            // which for the package-name storage is always true.
            res = s2.removeKey(s);
            break;
        } while (true);

        Log.d(logTag, "RemoveDBPassFromKeyChain(alias={}): {}", s, res);
        return res;
    }

    @NonNull
    private static Map<String, String> parseStoredData(@Nullable String s) {
        Map<String, String> res = new ArrayMap<>();
        do {
            if (TextUtils.isEmpty(s)) {
                break;
            }

            String[] entries = s.split(",");
            if (entries.length == 0) {
                break;
            }

            for (String str : entries) {
                String[] strs = str.split("=");
                if (strs.length != 2) {
                    continue;
                }
                res.put(strs[0], strs[1]);
            }

            break;
        } while (true);

        return res;
    }

    /**
     * ArrayMap does not keep insertion order, so the pairs may come out in any order.
     * parseStoredData looks values up by key, so order does not matter.
     */
    private static String serializeData(@NonNull Map<String, String> data) {
        StringBuilder s = new StringBuilder();
        Set<String> keys = data.keySet();
        for (String k : keys) {
            s.append(k).append("=").append(data.get(k)).append(",");
        }
        return s.toString();
    }

    /**
     * Returns null for an unknown or null tag, and also for "200" below API 23, where the Keystore
     * storage cannot be built.
     */
    private CipherStorage createStorage(@Nullable String version) {
        CipherStorage storage = null;
        do {
            if ("100".equals(version)) {
                try {
                    storage = new PackageNameCipherStorage(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            if ("200".equals(version) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    storage = new KeyStoreCipherStorage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            break;
        } while (true);

        return storage;
    }

    private static String encodeBase64(byte[] data) {
        // Without padding, the Base64 text has no "=" and, like the default alphabet, no ",". The
        // split-based format in parseStoredData relies on this.
        return Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static byte[] decodeBase64(String s) {
        return Base64.decode(s, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static interface CipherStorage {
        public SecretKey getKey(String s);

        public boolean removeKey(String s);

        public String getVersion();
    }
}
