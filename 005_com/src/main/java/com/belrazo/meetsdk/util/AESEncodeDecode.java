/*
 * Encrypts strings with AES/CBC/NoPadding, using a key and IV taken from the strings' bytes.
 * encrypt pads the text with spaces to whole 16-byte blocks and returns raw cipher bytes; decrypt
 * takes hex text and returns plain bytes with the spaces still on. One Cipher is reinitialised on
 * every call, so calls on one object must not overlap.
 */
package com.belrazo.meetsdk.util;

import com.belrazo.util.Log;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncodeDecode {
    private static final String TAG = "AESEncodeDecode";
    private String key;
    private Cipher cipher;
    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;

    /**
     * Key bytes must number 16, 24 or 32 and IV bytes 16, or init throws on first use; if
     * getInstance fails, cipher stays null and later calls end in the wrapped exception.
     */
    public AESEncodeDecode(String key, String iv) throws Exception {
        if (key == null || iv == null) {
            throw new Exception("Key is null");
        }
        this.ivSpec = new IvParameterSpec(iv.getBytes());
        this.key = key;
        keySpec = new SecretKeySpec(this.key.getBytes(), "AES");
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (GeneralSecurityException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Two lowercase hex digits per byte, zero-filled below 16: bytes {10, -1} give "0aff", and an
     * empty array gives "".
     */
    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        int len = data.length;
        String str = "";
        for (int i = 0; i < len; i++) {

            if ((data[i] & 0xFF) < 16) {
                str = str + "0" + java.lang.Integer.toHexString(data[i] & 0xFF);
            } else {
                str = str + java.lang.Integer.toHexString(data[i] & 0xFF);
            }

        }
        return str;
    }

    public static byte[] hexToBytes(String data) {
        if (data == null) {
            return null;
        }

        int len = data.length();
        if (len < 2) {
            return null;
        }

        // An odd trailing character is dropped; "ff" parses to 255 and the byte cast makes it -1.
        int buffer_len = len / 2;
        byte[] result = new byte[buffer_len];

        for (int i = 0; i < buffer_len; i++) {
            result[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
        }

        return result;
    }

    // Pads with spaces up to the next multiple of the AES block size, since the cipher uses NoPadding
    private static String pad(String string) {
        String new_string = string;
        int blockSize = 16;

        // A 5-byte string gets 11 spaces, and a 16-byte string gets a full extra block of 16,
        // since padding is never zero.
        int padding = blockSize - new_string.getBytes().length % blockSize;

        for (int i = 0; i < padding; i++) {
            char ch = ' ';
            new_string += ch;
        }

        return new_string;
    }

    public byte[] encrypt(String characters) throws Exception {
        if (characters == null || characters.length() == 0) {
            throw new Exception("Empty string");
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, this.keySpec, ivSpec);
            return cipher.doFinal(pad(characters).getBytes());
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }

    public byte[] decrypt(String code) throws Exception {
        if (code == null || code.length() == 0) {
            throw new Exception("Empty string");
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, this.keySpec, ivSpec);
            // Input must decode to a multiple of 16 bytes; one-character hex makes hexToBytes
            // return null, which doFinal rejects.
            return cipher.doFinal(hexToBytes(code));
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            throw new Exception("[decrypt] " + e.getMessage());
        }
    }
}
