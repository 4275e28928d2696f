/*
 * Publishing, subscription and connection operations on the MQTT client; payloads may be text or
 * bytes, and overloads without a qos argument leave the QoS to the implementation.
 */
package com.norredex.mqtt.service;

import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;

public interface IMqttTools {

    void publish(boolean retained, int qos, String topic, String message) throws MqttException;

    void publish(boolean retained, String topic, String message) throws MqttException;

    void publish(boolean retained, int qos, String topic, byte[] message) throws MqttException;

    void publish(boolean retained, String topic, byte[] message) throws MqttException;

    void publish(String topicName, MqttMessage mqttMessage) throws MqttException;

    void subscribe(String topicFilter, int qos);

    void unsubscribe(String topicFilter);

    void close();

    void disconnect();

    void connect();
}
