/*
 * Receives the Paho MQTT v5 client events: disconnects, errors and auth packets are only logged,
 * arriving messages and delivery acknowledgements go to the IMqttHandler bean, and each completed
 * connection subscribes the configured default topics. The client is injected lazily because the
 * client service registers this object as that client's callback, so each depends on the other;
 * the proxy resolves to the real client only when connectComplete first uses it.
 */
package com.norredex.mqtt.callback;

import com.norredex.mqtt.bean.SeanConMqttProperties;
import com.norredex.mqtt.service.IMqttHandler;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 描述：Mqtt服务客户端回调函数
 */

@Component
public class MqttCallBackService implements MqttCallback {

    private static final Logger log=LoggerFactory.getLogger(MqttCallBackService.class);

    @Autowired
    SeanConMqttProperties mqttProperties;

    @Autowired
    @Lazy
    MqttAsyncClient mqttAsyncClient;

    @Autowired
    IMqttHandler mqttHandler;

    @Override
    public void disconnected(MqttDisconnectResponse mqttDisconnectResponse) {
        // The response may carry no exception, in which case an empty string is logged in its
        // place.
        log.error("mqtt disconnected! \n code: {} \n info: \n  {}",
                mqttDisconnectResponse.getReturnCode(),
                mqttDisconnectResponse.getException() == null? "" : mqttDisconnectResponse.getException().getMessage());
    }

    @Override
    public void mqttErrorOccurred(MqttException e) {
        log.error("mqtt error occurred! \n code: {} info:\n {}",e.getReasonCode(), e.getMessage());
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
        mqttHandler.handlerMqttMsg(topic, mqttMessage);
    }

    @Override
    public void deliveryComplete(IMqttToken iMqttToken) {
        mqttHandler.deliveryComplete(iMqttToken);
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        log.info("serverURI is {{}}",serverURI);
        log.info("============================ client connected！=============================");
        // Paho calls this after the first connect and after each automatic reconnect, so the
        // topics below are subscribed again every time; with subscription switched off nothing is
        // subscribed.
        if(!mqttProperties.getIfSubscribe()){
            log.info("mqtt: no need subscribe");
            return;
        }
        for (String topic : mqttProperties.getDefaultTopic()) {
            // Each topic is subscribed on its own at QoS 1, so one failure is logged and the loop
            // goes on to the rest.
            try{
                mqttAsyncClient.subscribe(topic, 1);
                log.info("subscribe topic {} success", topic);
            }
            catch (MqttException e){
                log.error("subscribe topic {} fail,msg:{}", topic, e.getMessage());
            }
        }
    }

    @Override
    public void authPacketArrived(int reasonCode, MqttProperties properties) {
        log.info("get authPacket"+reasonCode);
    }

}
