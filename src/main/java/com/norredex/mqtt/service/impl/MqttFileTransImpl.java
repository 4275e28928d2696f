/*
 * Sends a byte array to one ship over MQTT as three kinds of message on a single per-file topic:
 * an "init" JSON record, then numbered binary segments, then a "fin" JSON record. transferFile
 * runs on the "mqttSingleThreadPool" executor. It first waits while MqttAlarmBuffer reports the
 * ship in alarm, then builds a file id and calls pubInitCommand, pubSegmentCommands and
 * pubFinishCommand in that order. All three reach IMqttTools through publishMessage. Any exception
 * thrown during a transfer is logged in transferFile and not rethrown, so the caller never learns
 * that a transfer failed.
 */
package com.norredex.mqtt.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.norredex.mqtt.buffer.MqttAlarmBuffer;
import com.norredex.mqtt.dto.FileMqttDto;
import com.norredex.mqtt.service.IMqttTools;
import com.norredex.mqtt.utils.CheckUtil;

import java.io.IOException;
import java.util.UUID;

import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttClientException;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;

public class MqttFileTransImpl {
    private static final Logger log = LoggerFactory.getLogger(MqttFileTransImpl.class);
    // 定义分段大小（KB）
    @Value("${ship.segment-size:100}")
    private int segmentSize;
    //QOS值默认为1
    private final static int QOS = 1;

    @Autowired
    IMqttTools mqttTools;
    @Autowired
    private MqttAsyncClient asyncClient;

    /**
     * 异步传输文件
     *
     * @param fileBytes    文件字节数组
     * @param targetShip   目标船只
     * @param fileName     文件名
     * @param origin       远方
     * @param originFileName  原始文件名
     * @param topicPre     topic前缀
     */
    @Async("mqttSingleThreadPool")
    public void transferFile(byte[] fileBytes, String targetShip, String fileName, String origin, String originFileName, String topicPre) {
        try {
            // Each pass sleeps 500 ms while retry is below 10 and then 5000 ms while retry is
            // below 20, so passes 0 to 9 take 5.5 s and passes 10 to 19 take 5 s. If the alarm
            // lasts about 105 s, retry reaches 20 and the thrown exception ends the transfer
            // through the outer catch. If the alarm clears earlier, the transfer continues
            // normally.
            if (MqttAlarmBuffer.inAlarm(targetShip)) {
                int retry = 0;
                log.info("ship in alarm");
                while (MqttAlarmBuffer.inAlarm(targetShip)) {
                    if (retry < 10) {
                        Thread.sleep(500);
                    }
                    if (retry < 20) {
                        Thread.sleep(5000);
                    }
                    log.warn("ship in alarm " + retry);
                    retry++;
                    if (retry == 20) {
                        log.error("ship in alarm for long time, stop transfer");
                        throw new RuntimeException("ship in alarm");
                    }
                }
            }
            // 初始化文件传输会话
            String fileId = CheckUtil.calculateChecksum(fileBytes);//第一层
            String fileIdSecond = UUID.randomUUID().toString();//第二层
            fileId = fileId + fileIdSecond;
            long fileSize = fileBytes.length;
            String fileChecksum = CheckUtil.calculateChecksum(fileBytes);

            // Init, segments and fin must go out in this order on the same topic. A failure in any
            // step throws out of this block, so no fin is sent for a partly sent file.
            pubInitCommand(fileId, fileName, fileSize, fileChecksum, targetShip, origin, originFileName, topicPre);
            //  发送文件分段
            pubSegmentCommands(fileBytes, fileId, targetShip, topicPre);
            pubFinishCommand(fileId, fileName, fileSize, fileChecksum, targetShip, origin, originFileName, topicPre);
        } catch (Exception e) {
            log.error("File transfer failed, message:{}", e.getMessage());


        }
    }
    @Async("mqttSingleThreadPool")
    public void transferFile(byte[] fileBytes, String targetShip, String fileName, String origin, String originFileName){
        // Uses "$file-vip/" as the topic prefix.
        transferFile(fileBytes, targetShip, fileName, origin, originFileName, "$file-vip/");
    }


    // 发送文件分段
    public void pubSegmentCommands(byte[] fileBytes, String fileId, String targetShip, String topicPre) throws IOException,MqttException {
        log.info("Send file segment start =>");
        int offset = 0;
        int fileLength = fileBytes.length;
        int segmentNumber = 0; // 按顺序发送的序号
        String topic = createTopic(topicPre, targetShip, fileId);

        log.info("topic => {}", topic);
        // Each segment holds at most segmentSize KB. With the default of 100 and a 250000-byte
        // file, this sends 102400, 102400 and 45200 bytes as segments 0, 1 and 2. An empty file
        // sends no segments, but init and fin are still published.
        while (offset < fileLength) {
            int len = Math.min(segmentSize * 1024, fileLength - offset);
            byte[] segment = new byte[len];
            System.arraycopy(fileBytes, offset, segment, 0, len);

            FileMqttDto fileMqttDto = new FileMqttDto(segmentNumber, segment);

            try {
                publishMessage(topic, QOS, fileMqttDto.toBytes());
                log.info("publishing file segment =>" + segmentNumber + " " + fileId);
                // The offset and sequence number advance only after a successful publish. A failed
                // segment is not skipped; it aborts the loop through the rethrow below.
                offset += len;
                segmentNumber++;
            } catch (MqttException e) {
                log.error("MqttClient publish error, message:{}", e.getMessage());
                throw new RuntimeException(e);
            }
        }
        log.info("Send file segment end");
    }


    private boolean ifTooManyPublishError(int reasonCode) {
        return reasonCode == MqttClientException.REASON_CODE_MAX_INFLIGHT;
    }

    private boolean ifNoConnection(int reasonCode) {
        return reasonCode == MqttClientException.REASON_CODE_CLIENT_DISCONNECTING;
    }

    private void pubFinishCommand(String fileId, String fileName, long fileSize, String fileChecksum, String targetShip, String origin, String originFileName, String topicPre) throws MqttException {
        String topic = createTopic(topicPre, targetShip, fileId);
        log.info("finish topic =>" + topic);
        String finMsg = fileInfoMsg(fileName, fileSize, fileChecksum, "fin", origin, originFileName);
        publishMessage(topic, QOS, finMsg.getBytes());
        log.info("File transfer finished.");
    }

    /**
     * For example, prefix "$file-vip/", ship "s1" and id "X" give
     * "$file-vip/s1/file-trans/file-id:X:end-file-id". The receiver must tell init, segments and
     * fin apart by payload, because all three share this topic.
     */
    private String createTopic(String topicPre, String targetShip, String fileId) {
        return topicPre + targetShip + "/file-trans/" +
                "file-id:" + fileId + ":end-file-id";
    }

    // 初始化文件传输会话
    public void pubInitCommand(String fileId, String fileName, long fileSize,
                               String fileChecksum, String targetShip,
                               String origin, String originFileName, String topicPre)
            throws MqttException {
        String topic = createTopic(topicPre, targetShip, fileId);
        log.info("initTopic={}", topic);
        String initMsg = fileInfoMsg(fileName, fileSize, fileChecksum, "init", origin, originFileName);
        publishMessage(topic, QOS, initMsg.getBytes());
        log.info("File transfer session initialized.");
    }


    public void publishMessage(String topicName, int qos, byte[] payload) throws MqttException {
        MqttMessage message = new MqttMessage(payload);
        message.setQos(qos);
        // The message is not retained, so the broker keeps no copy of it for subscribers that
        // arrive later.
        message.setRetained(false);
        mqttTools.publish(topicName, message);
    }

    public void publishMessage(String topicName, MqttMessage message) throws MqttException {
        mqttTools.publish(topicName, message);
        log.info("Published to topic \"" + topicName);
    }


    /**
     * msgType is "init" or "fin", and both records carry the same six fields. The caller turns the
     * record into bytes with String.getBytes(), which uses the platform default charset.
     */
    private String fileInfoMsg(String fileName, long fileSize, String fileChecksum, String msgType, String origin, String originFileName) {
        JSONObject json = new JSONObject();
        json.put("fileName", fileName);
        json.put("fileSize", fileSize);
        json.put("fileChecksum", fileChecksum);
        json.put("msgType", msgType);
        json.put("origin", origin);
        json.put("originFileName", originFileName);
        return json.toJSONString();
    }
}
