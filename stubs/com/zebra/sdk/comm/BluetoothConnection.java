/*
 * Stand-in for the Zebra Link-OS SDK's BluetoothConnection (not served). There is no Bluetooth
 * radio here: an address that names a file (it contains a '/') gets the bytes appended to that
 * file; a MAC address fails to open as an unreachable printer would.
 */
package com.zebra.sdk.comm;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BluetoothConnection implements Connection {
    private final String macAddress;
    private OutputStream out;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public void open() throws ConnectionException {
        if (macAddress == null || !macAddress.contains("/")) {
            throw new ConnectionException("Could not connect to device: no Bluetooth printer at " + macAddress);
        }
        try {
            out = new FileOutputStream(macAddress, true);
        } catch (IOException e) {
            throw new ConnectionException("Could not connect to device: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() throws ConnectionException {
        try {
            if (out != null) out.close();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage(), e);
        } finally {
            out = null;
        }
    }

    @Override
    public boolean isConnected() {
        return out != null;
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        if (out == null) throw new ConnectionException("Connection is not open");
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] read(int maxWaitMillis) {
        return new byte[0];
    }

    @Override
    public String toString() {
        return "Bluetooth:" + macAddress;
    }
}
