/*
 * Starts the Spring context first so the MQTT client exists before the transfer begins. The file
 * is read whole into memory. Received payloads are printed either as text or as decoded segment
 * details.
 */
package com.norredex.mqtt.example;

import com.norredex.mqtt.config.MqttConfig;
import com.norredex.mqtt.dto.FileMqttDto;
import com.norredex.mqtt.service.IMqttHandler;
import com.norredex.mqtt.service.impl.MqttFileTransImpl;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * Example caller: sends the file named by args[0] to ship args[1] and prints what the default
 * topic "$file-vip/#" receives, until stopped.
 */
@SpringBootApplication
@Import(MqttConfig.class)
public class MqttExampleApplication {

    @Bean
    IMqttHandler mqttHandler() {
        return new IMqttHandler() {
            @Override
            public void handlerMqttMsg(String topic, MqttMessage mqttMessage) {
                byte[] payload = mqttMessage.getPayload();
                System.out.println("received on " + topic);
                // Control messages are JSON objects, so a leading '{' means the payload is printed
                // as text. Any other payload is decoded as a binary segment, and an empty payload
                // also goes to the segment branch.
                if (payload.length > 0 && payload[0] == '{') {
                    System.out.println("  " + new String(payload));
                } else {
                    FileMqttDto dto = new FileMqttDto(payload);
                    System.out.println("  segment " + dto.getSegmentNo() + ", " + dto.getBuffer().length + " bytes");
                }
            }

            @Override
            public void deliveryComplete(IMqttToken iMqttToken) {
                System.out.println("deliveryComplete " + iMqttToken.getMessageId());
            }
        };
    }

    public static void main(String[] args) throws Exception {
        ConfigurableApplicationContext context = SpringApplication.run(MqttExampleApplication.class, args);
        Path file = Path.of(args[0]);
        String name = file.getFileName().toString();
        // The file's own name serves as both the file name and the origin file name, and "example"
        // is the origin.
        context.getBean(MqttFileTransImpl.class).transferFile(Files.readAllBytes(file), args[1], name, "example", name);
        // Joining the current thread never returns, which keeps the JVM alive to print incoming
        // messages until the process is stopped.
        Thread.currentThread().join();
    }
}
