/*
 * Integration tests that drive IMqttTools and MqttFileTransImpl through one shared Spring context
 * and observe the results through RecordingHandler, which the context registers as the
 * IMqttHandler. RecordingHandler collects every received message and counts delivery callbacks.
 * The handler is shared across tests and never cleared, so each test puts its own random id into
 * its topics and reads back only the messages that match. A @BeforeEach probe waits until the
 * default subscription answers before any test runs. awaitFence relies on in-order delivery to
 * prove that a message did not arrive.
 */
package com.norredex.mqtt;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.norredex.mqtt.buffer.MqttAlarmBuffer;
import com.norredex.mqtt.config.MqttConfig;
import com.norredex.mqtt.dto.FileMqttDto;
import com.norredex.mqtt.service.IMqttHandler;
import com.norredex.mqtt.service.IMqttTools;
import com.norredex.mqtt.service.impl.MqttFileTransImpl;
import com.norredex.mqtt.utils.CheckUtil;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.test.annotation.DirtiesContext;

/**
 * Every MQTT job through a Spring context that imports MqttConfig, against mosquitto on
 * 127.0.0.1:1883; the default topic is "$file-vip/#" from application.properties.
 */
@SpringBootTest(properties = "mqtt.client-id=norredex-mqtt-test")
class MqttJobsTest {

    /**
     * This nested configuration is picked up by this test. It is also reused by
     * NoDefaultSubscriptionTest and by the context that the malformed-URL test starts on its own.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(MqttConfig.class)
    static class App {
        @Bean
        RecordingHandler recordingHandler() {
            return new RecordingHandler();
        }
    }

    /**
     * Callbacks arrive on the MQTT client's threads while test threads read, so the list is
     * copy-on-write and the counter is atomic. Each entry keeps its topic beside the message, in
     * arrival order.
     */
    static class RecordingHandler implements IMqttHandler {
        final List<Map.Entry<String, MqttMessage>> messages = new CopyOnWriteArrayList<>();
        final AtomicInteger deliveries = new AtomicInteger();

        @Override
        public void handlerMqttMsg(String topic, MqttMessage mqttMessage) {
            messages.add(Map.entry(topic, mqttMessage));
        }

        @Override
        public void deliveryComplete(IMqttToken iMqttToken) {
            deliveries.incrementAndGet();
        }

        /**
         * on matches a topic exactly. under matches a prefix, so it also catches topics with a
         * generated ending, such as the file transfer topic.
         */
        List<MqttMessage> on(String topic) {
            return messages.stream().filter(e -> e.getKey().equals(topic)).map(Map.Entry::getValue).toList();
        }

        List<Map.Entry<String, MqttMessage>> under(String prefix) {
            return messages.stream().filter(e -> e.getKey().startsWith(prefix)).toList();
        }
    }

    @Autowired
    RecordingHandler handler;
    @Autowired
    IMqttTools tools;
    @Autowired
    MqttAsyncClient client;
    @Autowired
    MqttFileTransImpl fileTrans;
    @Value("${ship.segment-size}")
    int segmentSize;

    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh id.
     */
    private final String id = UUID.randomUUID().toString();

    /** Publishes on the default topic until it comes back, so its subscription stands. */
    private void awaitDefaultSubscription() {
        String probe = "$file-vip/probe/" + UUID.randomUUID();
        // A QoS 0 probe has no delivery guarantee, so a new one is published on every poll until
        // one comes back.
        await().atMost(Duration.ofSeconds(10)).pollInterval(Duration.ofMillis(200)).until(() -> {
            tools.publish(false, 0, probe, "probe");
            return !handler.on(probe).isEmpty();
        });
    }

    /** Messages reach the client in order: once a later one on the default topic is here, earlier ones are too. */
    private void awaitFence() throws MqttException {
        String fence = "$file-vip/fence/" + UUID.randomUUID();
        tools.publish(false, 1, fence, "fence");
        await().atMost(Duration.ofSeconds(10)).until(() -> !handler.on(fence).isEmpty());
    }

    @BeforeEach
    void connected() {
        awaitDefaultSubscription();
    }

    @Test
    void startConnectsSubscribesDefaultTopicAndReportsDelivery() throws Exception {
        // The counter is shared with earlier tests, so the test checks for growth past the value
        // read here rather than for an absolute count.
        int deliveries = handler.deliveries.get();
        String topic = "$file-vip/start/" + id;
        tools.publish(false, 1, topic, "hello");
        await().atMost(Duration.ofSeconds(10)).until(() -> handler.on(topic).size() == 1);
        assertEquals("hello", new String(handler.on(topic).get(0).getPayload()));
        await().atMost(Duration.ofSeconds(10)).until(() -> handler.deliveries.get() > deliveries);
    }

    @Test
    void publishOverloadsCarryPayloadAndQos() throws Exception {
        String base = "test/" + id + "/";
        // Subscribing at QoS 2 keeps the broker from downgrading, so each received QoS equals the
        // QoS it was published with.
        tools.subscribe(base + "#", 2);
        tools.publish(false, 2, base + "string", "s2");
        tools.publish(false, base + "string-default", "sd");
        tools.publish(false, 0, base + "bytes", new byte[]{1, 2});
        tools.publish(false, base + "bytes-default", new byte[]{3});
        MqttMessage message = new MqttMessage("m2".getBytes());
        message.setQos(2);
        tools.publish(base + "message", message);
        await().atMost(Duration.ofSeconds(10)).until(() -> handler.under(base).size() == 5);

        assertMessage(base + "string", "s2".getBytes(), 2);
        // The overloads that take no QoS argument arrive at QoS 1.
        assertMessage(base + "string-default", "sd".getBytes(), 1);
        assertMessage(base + "bytes", new byte[]{1, 2}, 0);
        assertMessage(base + "bytes-default", new byte[]{3}, 1);
        assertMessage(base + "message", "m2".getBytes(), 2);

        String retained = "retained/" + id;
        // The message is published before the subscription exists, so it can only arrive as the
        // broker's retained copy.
        tools.publish(true, 1, retained, "kept");
        tools.subscribe(retained, 1);
        await().atMost(Duration.ofSeconds(10)).until(() -> handler.on(retained).size() == 1);
        assertEquals("kept", new String(handler.on(retained).get(0).getPayload()));
        // An empty retained payload removes the retained message from the broker, so it does not
        // linger after the test.
        tools.publish(true, 1, retained, new byte[0]);
    }

    private void assertMessage(String topic, byte[] payload, int qos) {
        MqttMessage received = handler.on(topic).get(0);
        assertArrayEquals(payload, received.getPayload());
        assertEquals(qos, received.getQos());
    }

    @Test
    void subscribeThenUnsubscribeAtRunTime() throws Exception {
        String topic = "runtime/" + id;
        tools.subscribe(topic, 1);
        tools.publish(false, 1, topic, "first");
        await().atMost(Duration.ofSeconds(10)).until(() -> handler.on(topic).size() == 1);
        tools.unsubscribe(topic);
        tools.publish(false, 1, topic, "second");
        // Without the fence, the size check could run before "second" had time to arrive and would
        // pass without proving anything.
        awaitFence();
        assertEquals(1, handler.on(topic).size());
    }

    @Test
    void startFailsOnMalformedHostUrl() {
        // A host URL with no scheme makes the context fail to start. close runs only if the start
        // succeeds anyway.
        assertThrows(BeanCreationException.class, () -> new SpringApplicationBuilder(App.class)
                .run("--mqtt.host-url=127.0.0.1:1883").close());
    }

    private void disconnect() {
        tools.disconnect();
        // Waits until the client reports that it is disconnected, because the next steps depend on
        // that state.
        await().atMost(Duration.ofSeconds(10)).until(() -> !client.isConnected());
    }

    @Test
    @DirtiesContext
    void disconnectConnectAndClose() throws Exception {
        disconnect();
        tools.connect();
        // The probe confirms that connect also restores the default subscription.
        awaitDefaultSubscription();

        // publish reconnects by itself, also while a connect is still under way
        disconnect();
        tools.publish(false, 1, "reconnect/" + id, "a");
        // The check runs right after publish returns, so the reconnect must have finished inside
        // publish.
        assertTrue(client.isConnected());
        disconnect();
        tools.connect();
        tools.publish(false, 1, "reconnect/" + id, "b");
        assertTrue(client.isConnected());

        tools.close();
        assertFalse(client.isConnected());
        // After close, a connect attempt fails with reason code 32111 instead of reconnecting.
        assertEquals(32111,
                assertThrows(MqttException.class, client::connect).getReasonCode());
    }

    private List<MqttMessage> transfer(String prefix, String ship, byte[] file, boolean defaultPrefix) {
        String topicStart = prefix + ship + "/file-trans/file-id:";
        // The default-prefix overload relies on the standing "$file-vip/#" subscription. A custom
        // prefix needs its own subscription before sending.
        if (defaultPrefix) {
            fileTrans.transferFile(file, ship, "a.bin", "shore", "orig.bin");
        } else {
            tools.subscribe(prefix + "#", 1);
            fileTrans.transferFile(file, ship, "a.bin", "shore", "orig.bin", prefix);
        }
        // The wait ends when a fin message has arrived, since fin is the last message of a
        // transfer.
        await().atMost(Duration.ofSeconds(30)).until(() -> handler.under(topicStart).stream()
                .anyMatch(e -> new String(e.getValue().getPayload()).contains("\"fin\"")));
        List<Map.Entry<String, MqttMessage>> received = handler.under(topicStart);
        String topic = received.get(0).getKey();
        assertTrue(received.stream().allMatch(e -> e.getKey().equals(topic)));
        // One topic carries the whole transfer. It is made of the prefix, the ship, and a
        // generated part of hex digits followed by 36 hex-or-dash characters, and it ends in
        // ":end-file-id".
        assertTrue(topic.matches("\\Q" + topicStart + "\\E[0-9a-f]+[0-9a-f-]{36}:end-file-id"));
        return received.stream().map(Map.Entry::getValue).toList();
    }

    /**
     * Checks the JSON fields that the init and fin messages share. The checksum is recomputed from
     * the sent bytes with CheckUtil.
     */
    private void assertFileInfo(MqttMessage message, String msgType, byte[] file) throws Exception {
        JSONObject json = JSON.parseObject(new String(message.getPayload()));
        assertEquals(msgType, json.getString("msgType"));
        assertEquals("a.bin", json.getString("fileName"));
        assertEquals(file.length, json.getLongValue("fileSize"));
        assertEquals(CheckUtil.calculateChecksum(file), json.getString("fileChecksum"));
        assertEquals("shore", json.getString("origin"));
        assertEquals("orig.bin", json.getString("originFileName"));
    }

    @Test
    void transferFileSendsInitSegmentsAndFin() throws Exception {
        // The seeded Random produces the same 300,000 bytes on every run.
        byte[] file = new byte[300_000];
        new Random(7).nextBytes(file);
        List<MqttMessage> received = transfer("pre-" + id + "/", "ship1", file, false);
        assertFileInfo(received.get(0), "init", file);
        assertFileInfo(received.get(received.size() - 1), "fin", file);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // The messages between init and fin are binary segments, numbered from 0 in arrival order,
        // each at most segment-size KiB. Joined together they must rebuild the file.
        for (int i = 1; i < received.size() - 1; i++) {
            FileMqttDto segment = new FileMqttDto(received.get(i).getPayload());
            assertEquals(i - 1, segment.getSegmentNo());
            assertTrue(segment.getBuffer().length <= segmentSize * 1024);
            joined.write(segment.getBuffer());
        }
        assertArrayEquals(file, joined.toByteArray());

        // An empty file sends only init and fin, with no segment.
        assertEquals(2, transfer("pre-" + id + "/", "ship-empty", new byte[0], false).size());
        // The ship name holds the id because the default prefix is shared with every other test.
        assertFileInfo(transfer("$file-vip/", "ship-" + id, file, true).get(0), "init", file);
    }

    @Test
    void transferWaitsWhileShipInAlarm() throws Exception {
        String ship = "alarm-" + id;
        // The alarm flag is static state keyed by ship, so the ship name holds the id.
        MqttAlarmBuffer.setAlarm(ship, true);
        fileTrans.transferFile(new byte[]{1, 2, 3}, ship, "a.bin", "shore", "orig.bin");
        // transferFile returns while the alarm holds, so the sleep gives any wrongly sent message
        // time to show up before the fence check.
        Thread.sleep(2000);
        awaitFence();
        assertTrue(handler.under("$file-vip/" + ship).isEmpty());
        MqttAlarmBuffer.setAlarm(ship, false);
        // Once the alarm clears, the transfer proceeds with three messages: init, one segment for
        // the three bytes, and fin.
        await().atMost(Duration.ofSeconds(15)).until(() -> handler.under("$file-vip/" + ship).size() == 3);
    }
}
