/*
 * Hashes a string's UTF-8 bytes with the platform MD5 MessageDigest and renders the 16-byte digest
 * as a lowercase hex string. Blank input returns an empty string, and so does any exception, which
 * is logged under the class's tag.
 */
package com.solrafen.norranex.utils;

import android.util.Log;

import java.security.MessageDigest;

public class Md5 {

    private static final String TAG = Md5.class.getSimpleName();

    /**
     * @param data byte[]
     * @return HEX string
     */
    private static String convertToHex(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // The high nibble comes first; the mask is needed because the byte is sign-extended to
            // int before the shift, e.g. byte 0xAB gives 0xA, then 0xB on the second pass,
            // appending "ab".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // Runs exactly twice per byte, since two_halfs is 0 and then 1 at the check.
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                // The second pass reuses the same digit logic for the low nibble.
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * @param text String
     * @return md5 hex string
     */
    public static String md5(String text) {
        // Null, empty and whitespace-only text all return an empty string without hashing.
        if (org.apache.commons.lang3.StringUtils.isBlank(text)) {
            return "";
        }
        String md5str = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] textBytes = text.getBytes("UTF-8");
            md.update(textBytes, 0, textBytes.length);
            byte[] md5hash;
            md5hash = md.digest();
            md5str = convertToHex(md5hash);
        } catch (Exception e) {
            // On failure md5str is still the empty string from its initialiser, so callers get ""
            // rather than an exception.
            Log.e(TAG, e.getMessage(), e);
        }

        return md5str;
    }

}
