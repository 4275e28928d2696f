/*
 * Alarm state per ship id, kept in one static concurrent map shared by the whole process; setAlarm
 * writes the flag and inAlarm reads it, with no instance needed.
 */
package com.norredex.mqtt.buffer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MqttAlarmBuffer {
    private static Map<String, MqttAlarm> alarmMap = new ConcurrentHashMap<>();

    /**
     * 设置alarm
     * @param shipId
     * @param isAlarm
     */
    public static void setAlarm(String shipId, boolean isAlarm){
        if(!alarmMap.containsKey(shipId)){
            alarmMap.put(shipId, new MqttAlarm(isAlarm));
        }
        else{
            alarmMap.get(shipId).setIfAlarm(isAlarm);
        }
    }

    /**
     * 检查目前是否处于alarm中
     * @param shipId
     * @return
     */
    public static boolean inAlarm(String shipId){
        // A ship id never passed to setAlarm reads as not in alarm.
        if(!alarmMap.containsKey(shipId)){
            return false;
        }
        else{
            return alarmMap.get(shipId).getIfAlarm();
        }
    }
}
