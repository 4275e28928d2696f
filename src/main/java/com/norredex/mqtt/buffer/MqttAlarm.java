/*
 * Mutable holder for one alarm flag, false by default; Lombok supplies constructors and setter.
 */
package com.norredex.mqtt.buffer;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class MqttAlarm {
    private boolean ifAlarm = false;

    public boolean getIfAlarm(){
        return ifAlarm;
    }
}
