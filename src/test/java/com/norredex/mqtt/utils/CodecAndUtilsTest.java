/*
 * Unit tests that need no broker, covering the segment codec, the Snappy helpers and the publish
 * size estimate.
 */
package com.norredex.mqtt.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norredex.mqtt.dto.FileMqttDto;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CodecAndUtilsTest {

    @Test
    void fileMqttDtoWritesBigEndianSegmentThenBuffer() throws Exception {
        // 258 is 1*256 + 2, so as four big-endian bytes it reads 0, 0, 1, 2, and the buffer
        // follows unchanged.
        byte[] bytes = new FileMqttDto(258, new byte[]{9, 8}).toBytes();
        assertArrayEquals(new byte[]{0, 0, 1, 2, 9, 8}, bytes);
        FileMqttDto decoded = new FileMqttDto(bytes);
        assertEquals(258, decoded.getSegmentNo());
        assertArrayEquals(new byte[]{9, 8}, decoded.getBuffer());
    }

    @Test
    void snappyRoundTripsAndReturnsNullForNothingOrGarbage() {
        byte[] data = "snappy snappy snappy snappy".getBytes(StandardCharsets.UTF_8);
        // Repetitive text round-trips. Null input, empty input and undecodable bytes all give null
        // instead of throwing.
        assertArrayEquals(data, SnappyUtil.unCompress(SnappyUtil.compress(data)));
        assertNull(SnappyUtil.compress(null));
        assertNull(SnappyUtil.compress(new byte[0]));
        assertNull(SnappyUtil.unCompress(new byte[0]));
        assertNull(SnappyUtil.unCompress(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 1}));
    }

    @Test
    void publishSizeCountsHeadersPacketIdAndLengthBytes() {
        String topic = "0123456789";
        // 116 = 1 fixed header byte + 1 length byte + 2 topic length bytes + 10 topic + 2 packet
        // id + 100 payload. QoS 0 drops the packet id, giving 114. With false as the last
        // argument, only the payload of 100 is counted.
        assertEquals(116, MqttSizeEstimator.estimatePublishSize(topic, new byte[100], 1, true));
        assertEquals(114, MqttSizeEstimator.estimatePublishSize(topic, new byte[100], 0, true));
        assertEquals(100, MqttSizeEstimator.estimatePublishSize(topic, new byte[100], 1, false));
        // remaining length 14 + 114 = 128 takes two length bytes
        assertEquals(131, MqttSizeEstimator.estimatePublishSize(topic, new byte[114], 1, true));
    }
}
