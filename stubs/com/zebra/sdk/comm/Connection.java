/* Stand-in for the Zebra Link-OS SDK's Connection (vendor jar, not served): a byte channel to a printer. */
package com.zebra.sdk.comm;

public interface Connection {
    void open() throws ConnectionException;

    void close() throws ConnectionException;

    boolean isConnected();

    void write(byte[] data) throws ConnectionException;

    /** What the printer has sent back so far (waits up to maxWaitMillis for the first byte). */
    byte[] read(int maxWaitMillis) throws ConnectionException;
}
