/*
 * Tests the credential and topic strings that SeanConMqttProperties builds from the major domain,
 * sub domain and device ids. The password is AES-encrypted, and the test decrypts it here with the
 * same cipher settings to check its plaintext.
 */
package com.norredex.mqtt.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class SeanConMqttPropertiesTest {

    /**
     * Sixteen ASCII characters give a 16-byte key, which is a valid AES key length.
     */
    private static final String SECRET = "0123456789abcdef";

    private SeanConMqttProperties device() {
        SeanConMqttProperties properties = new SeanConMqttProperties();
        properties.setMajorDomainId("m1");
        properties.setSubDomainId("s2");
        properties.setDeviceId("d3");
        properties.setSecureMode(2);
        properties.setSignMethod(1);
        properties.setPreSecret(SECRET);
        return properties;
    }

    @Test
    void credentialsShareOneTimestampAndPasswordDecryptsWithPreSecret() throws Exception {
        SeanConMqttProperties properties = device();
        assertEquals("m1/s2/d3", properties.constructUserName());
        // The client id is the id path, then secure mode 2 and sign method 1, then a number. The
        // number is captured so the password check can reuse it.
        Matcher clientId = Pattern.compile("m1/s2/d3_2_1_(\\d+)").matcher(properties.constructClientId());
        assertTrue(clientId.matches());

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(properties.constructPwd()));
        // The plaintext must contain the same number as the client id, so both strings must be
        // built from one timestamp.
        assertEquals("clientIdm1/s2/d3timestamp" + clientId.group(1), new String(plain, StandardCharsets.UTF_8));

        // A five-byte key is not a valid AES length, and the test expects an empty password rather
        // than an exception.
        properties.setPreSecret("short");
        assertEquals("", properties.constructPwd());
    }

    @Test
    void topicsBuildOnTheDevicePrefix() {
        SeanConMqttProperties properties = device();
        assertEquals("m1/s2/d3/queueMode/updateCon/", properties.constructUploadTopic());
        assertEquals("m1/s2/d3/queueMode/updateConR/", properties.constructUploadResTopic());
        assertEquals("m1/s2/d3/queueMode/set/", properties.controlCommendTopic());
    }
}
