/*
 * Computes a file's MD5 as 32 lowercase hex characters and compares it with an expected digest
 * string. checkMD5 returns false for an empty digest, a null file, or when calculateMD5 returns
 * null.
 */
package com.mitabex.ebookengine.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Check {
    private static final String LOG_TAG = "MD5Check";

    public static boolean checkMD5(String md5, File updateFile) {
        if (TextUtils.isEmpty(md5) || updateFile == null) {
            Log.e(LOG_TAG, "check arguments");
            return false;
        }

        String calculatedDigest = calculateMD5(updateFile);
        if (calculatedDigest == null) {
            Log.e(LOG_TAG, "error in digest calculation");
            return false;
        }

        Log.v(LOG_TAG, "My: " + calculatedDigest);
        Log.v(LOG_TAG, "Their: " + md5);

        // The comparison ignores case, so an uppercase expected digest also matches.
        return calculatedDigest.equalsIgnoreCase(md5);
    }

    public static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "No MD5 algo", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "No such file", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            // read returns -1 at end of stream, which ends the loop.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // BigInteger drops leading zeros: a digest whose first byte is 0x0a yields 31 hex
            // chars starting with "a", and padding restores the leading "0".
            output = String.format("%32s", output).replace(' ', '0'); // Fill to 32 chars
            return output;
        } catch (IOException e) {
            // Read errors propagate as an unchecked exception rather than as null.
            throw new RuntimeException("IOError", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Cannot close input stream", e);
            }
        }
    }
}
