/*
 * Hashes a string's UTF-8 bytes with SHA-1 and writes the 20-byte digest as 40 lower-case hex
 * characters.
 */
package com.syberen.moga.mogasdk.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtils {

    /**
     * Lower-case hex SHA-1 of the UTF-8 bytes.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(text.getBytes("UTF-8"))) {
            // Masking with 0xff stops sign extension: byte -1 becomes 255 and prints "ff", not
            // "ffffffff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
