/*
 * Implements IMqttTools as a Spring component over a shared MqttAsyncClient. The four convenience
 * publish overloads build an MqttMessage and hand it to publish(topic, message). That method
 * reconnects through MqttClientService when needed, waits briefly for the connection, and slows
 * down while too many messages are in flight before publishing. Both publish and connect may
 * replace the asyncClient field with a newly connected client, and every later call then uses that
 * client. subscribe, unsubscribe, close, disconnect and connect log MqttException failures and do
 * not rethrow them.
 */
package com.norredex.mqtt.service.impl;

import com.norredex.mqtt.bean.SeanConMqttProperties;
import com.norredex.mqtt.client.MqttClientService;
import com.norredex.mqtt.service.IMqttTools;

import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MqttToolsImpl implements IMqttTools {
    private static final Logger log = LoggerFactory.getLogger(MqttToolsImpl.class);

    @Autowired
    private SeanConMqttProperties seanConMqttProperties;
    @Autowired
    private MqttAsyncClient asyncClient;
    @Autowired
    private MqttClientService clientService;
    /**
     * publish starts waiting once the client's in-flight count reaches this threshold.
     */
    private static int MAX_MSG_COUNT = 10;

    @Override
    public void publish(boolean retained, int qos, String topic, String content) throws MqttException {
        MqttMessage message = new MqttMessage();
        message.setQos(qos);
        message.setRetained(retained);
        message.setPayload(content.getBytes());
        publish(topic, message);
    }

    @Override
    public void publish(boolean retained, String topic, String content) throws MqttException {
        MqttMessage message = new MqttMessage();
        // The overloads that take no qos argument use the QoS from SeanConMqttProperties.
        message.setQos(seanConMqttProperties.getQos());
        message.setRetained(retained);
        message.setPayload(content.getBytes());
        publish(topic, message);
    }

    @Override
    public void publish(boolean retained, int qos, String topic, byte[] content) throws MqttException {
        MqttMessage message = new MqttMessage();
        message.setQos(qos);
        message.setRetained(retained);
        message.setPayload(content);
        publish(topic, message);
    }

    @Override
    public void publish(boolean retained, String topic, byte[] content) throws MqttException {
        MqttMessage message = new MqttMessage();
        message.setQos(seanConMqttProperties.getQos());
        message.setRetained(retained);
        message.setPayload(content);
        publish(topic, message);
    }

    @Override
    public void publish(String topic, MqttMessage message) throws MqttException {
        try {
            // A missing or disconnected client is replaced with the one returned by connectClient
            // before the wait below begins.
            if (asyncClient == null || !asyncClient.isConnected()) {
                log.warn("MQTT 客户端未连接，尝试重新连接...");
                asyncClient = clientService.connectClient();
            }
            int retry = 0;
            // retry is incremented before the check, so the loop sleeps 1 s at most three times.
            // On the fourth failed check it throws, which caps the wait at about 3 s.
            while (!asyncClient.isConnected()) {
                // 等待重新连接
                if (++retry > 3) {
                    throw new RuntimeException("连接失败");
                }
                log.info("等待连接中...({}/3)", retry);
                Thread.sleep(1000);
            }

            int inFlightRetry = 0;
            // The backoff grows as 300, 600, 900, 1200 and 1500 ms, about 4.5 s in total. After
            // five waits the message is published even if the in-flight count is still at or above
            // MAX_MSG_COUNT.
            while (asyncClient.getInFlightMessageCount() >= MAX_MSG_COUNT && inFlightRetry < 5) {
                try {
                    inFlightRetry++;
                    log.warn("too many message in flight,waiting...({}/5)", inFlightRetry);
                    Thread.sleep(300 * inFlightRetry);
                } catch (InterruptedException e) {
                    log.error("too many message in flight,message:{}", e.getMessage());
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }
            // The Paho asynchronous publish returns without waiting for delivery, so the success
            // log below means the client accepted the message, not that the broker received it.
            asyncClient.publish(topic, message);
            log.info("发送成功");
        } catch (Exception e) {
            log.error("发送失败" + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @Override
    public void subscribe(String topic, int qos) {
        try {
            log.info("MqttClient is going to subscribe {},{}...", topic, qos);
            asyncClient.subscribe(topic, qos);
            log.info("Mqtt subscribe success, topic:{}", topic);
        } catch (MqttException e) {
            log.error("Mqtt subscribe error , message:{}", e.getMessage());
        }
    }

    @Override
    public void unsubscribe(String topic) {
        try {
            log.info("MqttClient is going to unsubscribe {}...", topic);
            asyncClient.unsubscribe(topic);
            log.info("Mqtt unsubscribe success, topic:{}", topic);
        } catch (MqttException e) {
            log.error("Mqtt unsubscribe error , message:{}", e.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            log.info("MqttClient is going to close...");
            // A connected client is disconnected first; a connected client cannot be closed.
            if (asyncClient != null) {
                if (asyncClient.isConnected()) {
                    asyncClient.disconnect().waitForCompletion();
                }
                asyncClient.close();
            }
            log.info("MqttClient close success");
        } catch (MqttException e) {
            log.error("MqttClient close error,message:{}", e.getMessage());
        }
    }

    @Override
    public void disconnect() {
        try {
            log.info("MqttClient is going to disconnect...");
            if (asyncClient != null && asyncClient.isConnected()) {
                // The disconnect is requested without waiting for it to finish, unlike close, so
                // the success log can appear before the client has actually disconnected.
                asyncClient.disconnect();
            }
            log.info("MqttClient disconnect success");
        } catch (MqttException e) {
            log.error("MqttClient disconnect error,message:{}", e.getMessage());
        }
    }

    @Override
    public void connect() {
        try {
            log.info("check MqttClient connected status...");
            if (asyncClient != null && asyncClient.isConnected()) {
                log.info("MqttClient in connected status");
                return;
            }
            // connect returns normally even if connectClient fails, so a caller must check the
            // client's state to know whether the connection succeeded.
            if (asyncClient == null || !asyncClient.isConnected()) {
                log.info("try to connect MqttClient...");
                asyncClient = clientService.connectClient();
                log.info("MqttClient connect success");
            }
        } catch (Exception e) {
            log.error("MqttClient connect error,message:{}", e.getMessage());
        }
    }
}
