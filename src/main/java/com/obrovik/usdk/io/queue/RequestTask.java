/*
 * Describes one queued connection request, either by address or by serial port path and baud rate,
 * together with the delay Queue.put uses for scheduling.
 */
package com.obrovik.usdk.io.queue;

import android.text.TextUtils;

public class RequestTask {

    private String address;
    private String serialPortPath;
    private int baudrate;
    private long delay;

    /**
     * Address form: serialPortPath stays null and baudrate zero.
     */
    public RequestTask(String address, long delay) {
        this.address = address;
        this.delay = delay;
    }

    /**
     * Serial form: address stays null.
     */
    public RequestTask(String serialPortPath, int baudrate, long delay) {
        this.serialPortPath = serialPortPath;
        this.baudrate = baudrate;
        this.delay = delay;
    }


    public String getAddress() {
        return address;
    }

    public int getBaudrate() {
        return baudrate;
    }

    public long getDelay() {
        return delay;
    }

    public String getSerialPortPath() {
        return serialPortPath;
    }


    public final static class Builder {

        private String address;
        private String serialPortPath;
        private int baudrate;
        private long delay;

        /**
         * Delay is 500 unless delay() sets another value.
         */
        public Builder() {
            delay = 500;
        }

        public Builder address(String address) {
            this.address = address;
            return this;
        }

        public Builder baudrate(int baudrate) {
            this.baudrate = baudrate;
            return this;
        }

        public RequestTask build() {

            // A non-empty address wins: when both an address and a serial port are set, the serial
            // path and baud rate are dropped, and with neither set the serial form is built with a
            // null path.
            if (!TextUtils.isEmpty(address)) {
                return new RequestTask(address, delay);
            } else {
                return new RequestTask(serialPortPath, baudrate, delay);
            }
        }

        public Builder delay(long delay) {
            this.delay = delay;
            return this;
        }

        public Builder serialPort(String serialPortPath) {
            this.serialPortPath = serialPortPath;
            return this;
        }

    }
}
