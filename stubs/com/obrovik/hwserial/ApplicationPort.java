package com.obrovik.hwserial;

import com.android.hw.SerialPort;

import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * Stand-in for the device maker's serial port opener (native library libhwSerial; not
 * available). It hands out the stand-in {@link SerialPort}, whose other end is the grip's RFID
 * module.
 */
public class ApplicationPort {
    private SerialPort serialPort;

    public SerialPort getSerialPort(String path, int baudRate)
            throws SecurityException, IOException, InvalidParameterException {
        if (path == null || path.isEmpty() || baudRate <= 0) {
            throw new InvalidParameterException();
        }
        if (serialPort == null) {
            serialPort = new SerialPort(path, baudRate);
        }
        return serialPort;
    }

    public void closeSerialPort() {
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
    }
}
