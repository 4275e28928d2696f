/*
 * Wraps Snappy compression and decompression. Null or empty input returns null, and a Snappy
 * failure is logged and also returns null, so every caller must check for null.
 */
package com.norredex.mqtt.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xerial.snappy.Snappy;

public class SnappyUtil {
    private static final Logger log = LoggerFactory.getLogger(SnappyUtil.class);

    /**
     * 压缩数据
     */
    public static byte[] compress(byte[] data) {
        if ((data == null) || (data.length == 0)) {
            return null;
        }
        byte[] compress = null;
        try {
            // An exception leaves compress null, and null is what the caller gets back.
            compress = Snappy.compress(data);
        } catch (Exception e) {
            log.error("SnappyUtil compress error", e);
        }
        return compress;
    }

    /**
     * 解压数据
     */
    public static byte[] unCompress(byte[] data) {
        if ((data == null) || (data.length == 0)) {
            return null;
        }
        byte[] unCompress = null;
        try {
            // Input that is not valid Snappy data makes this call throw. The exception is logged,
            // and the caller receives null instead of the decompressed bytes.
            unCompress = Snappy.uncompress(data);
        } catch (Exception e) {
            log.error("SnappyUtil uncompress error", e);
        }
        return unCompress;
    }
}
