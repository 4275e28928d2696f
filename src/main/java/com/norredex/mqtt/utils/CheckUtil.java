package com.norredex.mqtt.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digest used as file id and checksum.
 */
public class CheckUtil {
    /**
     * SHA-256. Leading zeros are dropped, so the result can be shorter than 64 characters.
     */
    public static String calculateChecksum(byte[] fileData) throws NoSuchAlgorithmException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(fileData);
        byte[] digest = sha256.digest();
        return new BigInteger(1, digest).toString(16);
    }
}
