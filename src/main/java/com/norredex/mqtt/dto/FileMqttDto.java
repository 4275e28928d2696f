/*
 * Packs a file segment as a 4-byte big-endian segment number followed by the raw segment bytes,
 * and unpacks that layout. The byte-array constructor decodes through fromBytes and copies the
 * result into itself.
 */
package com.norredex.mqtt.dto;

import com.fasterxml.jackson.core.JsonProcessingException;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FileMqttDto {
    //段号
    private int segmentNo;

    private byte[] buffer;

    public FileMqttDto(int segmentNo,byte[] buffer){
        this.setBuffer(buffer);
        this.setSegmentNo(segmentNo);
    }

    public FileMqttDto() {

    }

    //以下是序列化和反序列化的有关数据结构

    public FileMqttDto(byte[] bytes){
        // Any decode failure is rethrown unchecked, so callers need no try block.
        try {
            FileMqttDto temp=this.fromBytes(bytes);
            this.setSegmentNo(temp.getSegmentNo());
            this.setBuffer(temp.getBuffer());
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] toBytes() throws JsonProcessingException {
        int segmentNoSize = 4;
        // A null buffer yields only the four header bytes.
        int bufferSize = buffer != null ? buffer.length : 0;
        byte[] byteArray = new byte[segmentNoSize + bufferSize];

        // 将 segmentNo 转换为大端序 (Big-Endian)
        byteArray[0] = (byte) (segmentNo >> 24);
        // For segmentNo 258 the header is 00 00 01 02; -1 is stored as FF FF FF FF and read back
        // unchanged.
        byteArray[1] = (byte) (segmentNo >> 16);
        byteArray[2] = (byte) (segmentNo >> 8);
        byteArray[3] = (byte) segmentNo;

        // 将 buffer 复制到 byteArray
        if (buffer != null && buffer.length > 0) {
            System.arraycopy(buffer, 0, byteArray, segmentNoSize, buffer.length);
        }

        return byteArray;
    }

    /**
     * Input must hold at least four bytes; exactly four gives an empty, non-null buffer. Masking
     * with 0xFF stops sign extension, so byte 0x80 adds 128, not a negative value.
     */
    public FileMqttDto fromBytes(byte[] byteArray) throws JsonProcessingException {
        FileMqttDto dto = new FileMqttDto();

        // 从大端序 (Big-Endian) 还原 segmentNo
        int segmentNo = ((byteArray[0] & 0xFF) << 24) |
                ((byteArray[1] & 0xFF) << 16) |
                ((byteArray[2] & 0xFF) << 8) |
                (byteArray[3] & 0xFF);
        dto.setSegmentNo(segmentNo);

        // 从 byteArray 中提取 buffer
        int bufferSize = byteArray.length - 4;
        byte[] buffer = new byte[bufferSize];
        System.arraycopy(byteArray, 4, buffer, 0, bufferSize);
        dto.setBuffer(buffer);

        return dto;
    }
}
