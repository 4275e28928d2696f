/*
 * Estimates the size of an MQTT PUBLISH packet in bytes. The estimate adds a fixed header (one
 * byte plus the encoded remaining length), a two-byte length prefix with the UTF-8 topic, a
 * two-byte packet id when QoS is above 0, and the payload.
 */
package com.norredex.mqtt.utils;

import java.nio.charset.StandardCharsets;

public class MqttSizeEstimator {

    public static long estimatePublishSize(String topic, byte[] payload, int qos, boolean includeMqttOverhead) {
        if (!includeMqttOverhead) {
            return payload.length;
        }
        // For example, topic "a/b" with QoS 1 and a 100-byte payload gives a variable header of 7
        // bytes. The remaining length of 107 takes 1 byte, so the total is 2 + 7 + 100 = 109.
        long variableHeader = 2 + topic.getBytes(StandardCharsets.UTF_8).length;
        if (qos > 0) {
            variableHeader += 2;
        }
        long payloadSize = payload.length;
        long remainingLength = variableHeader + payloadSize;
        long remainingLengthBytes = encodedLengthBytes(remainingLength);
        long fixedHeader = 1 + remainingLengthBytes;
        return fixedHeader + variableHeader + payloadSize;
    }

    /**
     * The length is encoded with 7 bits per byte, so 127 takes 1 byte, 128 takes 2 and 16384 takes
     * 3. Zero still counts as 1 byte.
     */
    private static long encodedLengthBytes(long length) {
        long bytes = 0;
        do {
            bytes++;
            length /= 128;
        } while (length > 0);
        return bytes;
    }
}
