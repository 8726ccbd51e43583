/*
 * Computes MD5 digests as 32 lower-case hex characters, from a file streamed in chunks or from a
 * string's UTF-8 bytes. Both public methods log their checked exceptions and then return null, and
 * both share toHex for formatting.
 */
package com.sydelix.lcm.sdk.update;

import com.sydelix.lcm.sdk.LCMLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex.
 */
public class MD5 {

    private static final String TAG = MD5.class.getSimpleName();

    /**
     * MD5 of a file's content; null when the file can not be read.
     */
    public static String fileCheckSum(String path) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            // Hashing 8 KB at a time keeps memory flat for a file of any size.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            LCMLog.e(TAG, "fileCheckSum error. path=" + path, e);
        } catch (NoSuchAlgorithmException e) {
            LCMLog.e(TAG, "fileCheckSum error", e);
        } finally {
            // Runs on success and failure alike; a failed close is only logged.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LCMLog.e(TAG, "close error", e);
                }
            }
        }
        // Reached only after a caught exception.
        return null;
    }

    /**
     * MD5 of the UTF-8 bytes of a string.
     */
    public static String encode2Hex(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(str.getBytes("utf-8")));
        } catch (NoSuchAlgorithmException e) {
            LCMLog.e(TAG, "encode2Hex error", e);
        } catch (UnsupportedEncodingException e) {
            LCMLog.e(TAG, "encode2Hex error", e);
        }
        return null;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff makes the signed byte 0–255, so -1 prints as "ff" rather than
            // "ffffffff"; 16 digest bytes give 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
