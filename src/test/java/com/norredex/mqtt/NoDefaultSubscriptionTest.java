/*
 * Checks that with mqtt.if-subscribe=false the client connects but makes no default subscription.
 * It reuses MqttJobsTest's App and recording handler in its own context, which is marked dirty so
 * no other test reuses it.
 */
package com.norredex.mqtt;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norredex.mqtt.service.IMqttTools;

import java.time.Duration;

import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

@SpringBootTest(classes = MqttJobsTest.App.class,
        properties = {"mqtt.client-id=norredex-mqtt-test-nosub", "mqtt.if-subscribe=false"})
@DirtiesContext
class NoDefaultSubscriptionTest {

    @Autowired
    MqttJobsTest.RecordingHandler handler;
    @Autowired
    IMqttTools tools;
    @Autowired
    MqttAsyncClient client;

    @Test
    void ifSubscribeFalseMakesNoDefaultSubscription() throws Exception {
        // With no default subscription there is no probe to await, so the test waits on the
        // connection itself.
        await().atMost(Duration.ofSeconds(10)).until(client::isConnected);
        tools.publish(false, 1, "$file-vip/nosub", "unseen");
        // An explicit subscription serves as a fence. Once its message arrives, the earlier
        // "$file-vip/nosub" publish would also have arrived if the default topic were subscribed.
        tools.subscribe("fence/nosub", 1);
        tools.publish(false, 1, "fence/nosub", "fence");
        await().atMost(Duration.ofSeconds(10)).until(() -> !handler.on("fence/nosub").isEmpty());
        assertTrue(handler.on("$file-vip/nosub").isEmpty());
    }
}
