/*
 * Spring wiring for the MQTT module: registers the client service, callback, tool and
 * file-transfer implementations and properties, and exposes the async client as a bean taken from
 * connectClient, so the connection starts when the context creates that bean. It also enables
 * async methods.
 */
package com.norredex.mqtt.config;

import com.norredex.mqtt.bean.SeanConMqttProperties;
import com.norredex.mqtt.callback.MqttCallBackService;
import com.norredex.mqtt.client.MqttClientService;
import com.norredex.mqtt.service.impl.MqttFileTransImpl;
import com.norredex.mqtt.service.impl.MqttToolsImpl;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration
@EnableAsync
public class MqttConfig {
    @Bean
    MqttAsyncClient mqttAsyncClient(MqttClientService mqttClientService){
        return mqttClientService.connectClient();
    }

    @Bean
    public MqttClientService mqttClientService(){
        return new MqttClientService();
    }

    @Bean
    public MqttCallBackService mqttCallBackService(){
        return new MqttCallBackService();
    }

    @Bean
    public MqttFileTransImpl mqttFileTransImpl(){
        return new MqttFileTransImpl();
    }

    @Bean
    public MqttToolsImpl mqttToolsImpl(){
        return new MqttToolsImpl();
    }
    @Bean
    public SeanConMqttProperties seanConMqttProperties() {
        return new SeanConMqttProperties();
    }

    @Bean("mqttSingleThreadPool")
    public Executor mqttSingleThreadPool() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "mqtt-single-thread");
            t.setDaemon(true);
            return t;
        });
    }
}
