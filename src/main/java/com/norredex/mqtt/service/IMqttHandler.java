/*
 * Contract for handling received MQTT messages and delivery completions forwarded by the client
 * callback.
 */
package com.norredex.mqtt.service;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.common.MqttMessage;

public interface IMqttHandler {

    /**
     * 处理接收到的mqtt消息
     * @param topic 接收到的消息的主题
     * @param mqttMessage 接收到的消息内容
     */
    void handlerMqttMsg(String topic, MqttMessage mqttMessage);

    void deliveryComplete(IMqttToken iMqttToken);
}
