/*
 * Both public methods format the same 16-byte MD5 digest of the string's UTF-8 bytes, one as hex
 * and the other as Base64.
 */
package com.sydelix.lcm.store.dena.cn.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the utf-8 bytes of a string, as lower-case hex or as Base64.
 */
public class MD5 {

    private static final String ENCODING = "utf-8";

    private static byte[] digest(String data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data.getBytes(ENCODING));
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 are required on every Java platform, so these are rethrown unchecked.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encode2Hex(String data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest(data)) {
            // %02x keeps leading zeros and prints negative bytes as two digits, for example -1 as
            // "ff", giving 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String encode2Base64(String data) {
        return Base64Algo.encode(digest(data));
    }
}
