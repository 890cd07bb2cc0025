/*
 * Stand-in for the Zebra Link-OS SDK's TcpConnection (not served): a plain TCP socket to the host
 * and port the user set (e.g. a listener on 127.0.0.1); bytes written go there as they are.
 */
package com.zebra.sdk.comm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpConnection implements Connection {
    private final String address;
    private final int port;
    private Socket socket;

    public TcpConnection(String address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public void open() throws ConnectionException {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(address, port), 5000);
        } catch (IOException e) {
            socket = null;
            throw new ConnectionException("Could not connect to device: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() throws ConnectionException {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage(), e);
        } finally {
            socket = null;
        }
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        if (!isConnected()) throw new ConnectionException("Connection is not open");
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] read(int maxWaitMillis) throws ConnectionException {
        if (!isConnected()) throw new ConnectionException("Connection is not open");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = socket.getInputStream();
            socket.setSoTimeout(Math.max(1, maxWaitMillis));
            byte[] buf = new byte[1024];
            try {
                int n = in.read(buf);
                while (n > 0) {
                    out.write(buf, 0, n);
                    socket.setSoTimeout(100);
                    n = in.read(buf);
                }
            } catch (SocketTimeoutException done) {
                // no more data within the wait
            }
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return "TCP:" + address + ":" + port;
    }
}
