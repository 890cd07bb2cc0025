/*
 * Holds one frame cut by DecryUtils.parseDataPacket. Each header field is the hex substring it was
 * taken from, with the data length in bytes and the data as hex. Every field is public and
 * mutable, and toString joins them all for logging.
 */
package com.obrovik.sq91;

public class ProtocolData {
    /**
     * As built by parseDataPacket, this is always "11".
     */
    public String identifier;
    public String protocolVersion;
    public String uniqueId;
    public String protocolType;
    /**
     * parseProtocolData compares this against "00" to "03" to choose how data is decoded.
     */
    public String operationCode;
    public String protocolFlag;
    public String crc;
    /**
     * Counted in bytes, so data is twice this many characters long.
     */
    public int dataLength;
    /**
     * Hex text; callers decode it with ByteUtils.hexStr2Bytes or split it with parseHexData.
     */
    public String data;

    public ProtocolData(String identifier, String protocolVersion, String uniqueId, String protocolType, String operationCode, String protocolFlag, String crc, int dataLength, String data) {
        this.identifier = identifier;
        this.protocolVersion = protocolVersion;
        this.uniqueId = uniqueId;
        this.protocolType = protocolType;
        this.operationCode = operationCode;
        this.protocolFlag = protocolFlag;
        this.crc = crc;
        this.dataLength = dataLength;
        this.data = data;
    }

    @Override
    public String toString() {
        return "ProtocolData{" +
                "identifier='" + identifier + '\'' +
                ", protocolVersion='" + protocolVersion + '\'' +
                ", uniqueId='" + uniqueId + '\'' +
                ", protocolType='" + protocolType + '\'' +
                ", operationCode='" + operationCode + '\'' +
                ", protocolFlag='" + protocolFlag + '\'' +
                ", crc='" + crc + '\'' +
                ", dataLength=" + dataLength +
                ", data='" + data + '\'' +
                '}';
    }
}
