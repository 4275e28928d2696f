/*
 * Builds one shared Paho MQTT v5 async client and starts its connection. connectClient creates the
 * client once from the configured host and client id, attaches the callback bean, then, if not yet
 * connected, starts a non-blocking connect with options built from the properties; later calls
 * return the same client.
 */
package com.norredex.mqtt.client;

import com.norredex.mqtt.bean.SeanConMqttProperties;
import com.norredex.mqtt.callback.MqttCallBackService;

import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttClientException;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 描述：Mqtt服务客户端连接服务
 */
@Component
public class MqttClientService {

    private static final Logger log= LoggerFactory.getLogger(MqttClientService.class);

    @Autowired
    SeanConMqttProperties seanConMqttProperties;

    @Autowired
    MqttCallBackService mqttCallBackService;

    private final Integer createLock=0;

    private final Integer connectLock=0;

    private MqttAsyncClient mqttAsyncClient = null;

    /**
     * 创建Mqtt异步客户端
     * @return
     */
    public MqttAsyncClient connectClient(){
        try{
            //若asyncClient尚未创建
            if(mqttAsyncClient==null){
                synchronized(createLock){
                    // Checked again inside the lock so two threads passing the outer check create
                    // only one client.
                    if(mqttAsyncClient==null){
                        mqttAsyncClient =new MqttAsyncClient(seanConMqttProperties.getHostUrl(),seanConMqttProperties.getClientId());
                        mqttAsyncClient.setCallback(mqttCallBackService);
                    }
                }
            }
            // connect returns at once, so isConnected can stay false for a while and a second
            // caller may reach connect while the first attempt is still running.
            if(!mqttAsyncClient.isConnected()){
                synchronized(connectLock){
                    if(!mqttAsyncClient.isConnected()){
                        MqttConnectionOptions options= getMqttConnectionOptions();
                        // 以异步的方式连接服务端,立即返回，接下来可以做别的事
                        mqttAsyncClient.connect(options);
                    }
                }
            }
            return mqttAsyncClient;
        }catch (Exception e){
            log.error("MqttSendClient create error,message:{}",e.getMessage());
            // Only a connect already under way keeps the client; any other failure is raised.
            if (mqttAsyncClient == null || !(e instanceof MqttException me && me.getReasonCode() == MqttClientException.REASON_CODE_CONNECT_IN_PROGRESS)) {
                throw new IllegalStateException("MqttSendClient create error", e);
            }
        }
        // Reached only for a connect already in progress; the existing, possibly not yet
        // connected, client is returned.
        return mqttAsyncClient;
    }

    private MqttConnectionOptions getMqttConnectionOptions() {
        MqttConnectionOptions options = new MqttConnectionOptions();
        options.setUserName(seanConMqttProperties.getUsername());
        // The password must be set; it becomes bytes in the platform default charset.
        options.setPassword(seanConMqttProperties.getPassword().getBytes());
        options.setConnectionTimeout(seanConMqttProperties.getTimeout());
        options.setKeepAliveInterval(seanConMqttProperties.getKeepAlive());
        options.setCleanStart(seanConMqttProperties.getCleanStart());
        options.setSessionExpiryInterval(seanConMqttProperties.getSessionExpiryInterval());
        // With automatic reconnect Paho restores lost connections itself, invoking connectComplete
        // each time.
        options.setAutomaticReconnect(true);
        return options;
    }
}
