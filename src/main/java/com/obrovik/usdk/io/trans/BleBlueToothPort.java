/*
 * Connects to a Bluetooth LE device described by PrinterDevices through Android GATT and exposes
 * it as a PortManager held in a shared singleton. initDevice must run first to supply context, MAC
 * address, listener, packet size and auto-connect flag. openPort then resolves the device, removes
 * its bond and starts connectGatt. BleGattCallback drives the rest: after connecting it starts
 * service discovery, finds the notify and write characteristics, enables notifications and reports
 * to callbackListener and mConnectState. Notifications go to dataResListener, writes go through
 * writeDataImmediately, and isRetBleConnect holds the shared connection state.
 */
package com.obrovik.usdk.io.trans;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import annotation.GattApi;

import com.obrovik.usdk.io.bean.PrinterDevices;
import com.obrovik.usdk.io.listener.CallbackListener;
import com.obrovik.usdk.io.listener.ConnectState;
import com.obrovik.usdk.io.listener.DataResListener;
import com.obrovik.usdk.io.queue.ConnectQueue;
import com.obrovik.usdk.io.queue.RequestTask;
import com.obrovik.usdk.io.rfid.ProtocolReaderManager;
import com.obrovik.usdk.io.utils.UIThreadManager;
import com.obrovik.usdk.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class BleBlueToothPort extends PortManager {

    /**
     * Delay in milliseconds put on each reconnect RequestTask queued by addAutoPool, so 2000 asks
     * the queue to wait two seconds.
     */
    public static final long DEFAULT_CONNECT_DELAY = 2000L;

    private String TAG = "BleBlueToothPort";
    /**
     * Shared instance, created lazily by getInstance on its first call and returned by every later
     * call.
     */
    public static BleBlueToothPort mBleBlueToothPort;


    private CallbackListener callbackListener;

    private BluetoothGatt bluetoothGatt; //gatt

    private ConnectState mConnectState;

    private BluetoothGattService service;

    private BluetoothGattCharacteristic notifyCharacteristic, writeCharacteristic;

    private Context context;

    private String mac;

    private BleGattCallback mGattCallback;

    /**
     * Connection state: 0 once discovery finds the notify characteristic, -1 otherwise.
     * getConnectStatus reports connected only for 0, and the same value is passed to
     * mConnectState.
     */
    private int isRetBleConnect = -1;

    /**
     * Running totals of payload bytes and notification packets counted in onCharacteristicChanged;
     * nothing in this class resets them.
     */
    public int bytes = 0;
    public int pkgs = 0;

    private DataResListener dataResListener;

    private BluetoothAdapter bluetoothAdapter = null;

    //The physical address of the input Bluetooth
    private String mAddress = "";

    //uuid
    private String SERVICES_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e", WRITE_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e"
            , NOTIFY_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e", NOTIFY_UUID2 = "00002902-0000-1000-8000-00805f9b34fb";

    //The remote device to connect to
    private BluetoothDevice mDevices = null;

    /**
     * Packet size, taken from PrinterDevices.getBle in initDevice and replaced by setBlePack.
     */
    private int SINGLE_SIZE = 20;

    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    /**
     * Object to use as a thread-safe lock
     */
    private final Object lock = new Object();

    private PrinterDevices mPrinterDevices = null;

    /**
     * Set by closePort before it disconnects, so that the STATE_DISCONNECTED callback closes the
     * gatt it is given and then clears the flag.
     */
    private boolean isManualDisconnect = false;

    /**
     * Allows one recovery attempt after status 133 or a failed service lookup. Every recovery path
     * clears it first, and nothing in this class sets it back to true, so only the first such
     * failure in the singleton's life is retried.
     */
    private boolean isReConnect = true;

    /**
     * Decides whether failed connections are queued for reconnection by addAutoPool. It is set in
     * initDevice and setAutoConnect, and cleared by closePort.
     */
    private boolean mAutoConnect = false;

    /**
     * Set by reConnectToDevice so that a successful discovery reports 100 to mConnectState instead
     * of isRetBleConnect. Once set, it stays set for every later discovery.
     */
    private boolean isAutoReConnectFlag = false;

    /**
     * Queues a delayed reconnect for addr on the shared ConnectQueue, but only while auto-connect
     * is on; otherwise it only logs.
     */
    private void addAutoPool(String addr) {
        if (mAutoConnect) {
            RequestTask requestTask = new RequestTask.Builder()
                    .address(addr)
                    .delay(DEFAULT_CONNECT_DELAY)
                    .build();
            ConnectQueue.getInstance().put(requestTask);
        } else {
            LogUtils.v(TAG, "addAutoPool:   mAutoConnect  " + mAutoConnect);
        }

    }

    /**
     * open Notification
     */
    private boolean enableNotification(boolean enable, BluetoothGattCharacteristic characteristic) {
        // Registers for notifications locally first, then writes the descriptor found by
        // NOTIFY_UUID to the remote device. It returns false if the gatt or characteristic is
        // missing, the local registration fails, no such descriptor exists, or the write cannot be
        // queued.
        if (bluetoothGatt == null || characteristic == null) return false;
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, enable)) return false;
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(NOTIFY_UUID));
        if (clientConfig == null) return false;
        if (enable) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return bluetoothGatt.writeDescriptor(clientConfig);
    }

    /**
     * open Notification
     */
    private boolean enableNotification2(boolean enable, BluetoothGattCharacteristic characteristic) {
        // Same sequence as enableNotification, but the descriptor is looked up by NOTIFY_UUID2;
        // onServicesDiscovered uses this variant.
        if (bluetoothGatt == null || characteristic == null) return false;
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, enable)) return false;
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(NOTIFY_UUID2));
        if (clientConfig == null) return false;
        if (enable) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return bluetoothGatt.writeDescriptor(clientConfig);
    }

    /**
     * get gatt
     */
    private void getFeasycomCharacteristic(BluetoothGattService service) {
        // First pass: a notify characteristic is taken only if its UUID string equals NOTIFY_UUID.
        // The first characteristic with PROPERTY_WRITE is kept, and a write characteristic that is
        // already set is left untouched.
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            int charaProp = characteristic.getProperties();
            // check receive
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                if (characteristic.getUuid().toString().equals(NOTIFY_UUID)) {
                    notifyCharacteristic = characteristic;
                } else {
                    Log.e(TAG, "getFeasycomCharacteristic: 1");
                }
            }
            // write
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                // keep the first writable characteristic
                if (writeCharacteristic == null) {
                    writeCharacteristic = characteristic;
                }
            }
        }

        // Runs only when the first pass found no PROPERTY_WRITE characteristic. Each match here
        // overwrites the previous one, so the last write-without-response characteristic wins.
        if (null == writeCharacteristic) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int charaProp = characteristic.getProperties();
                // fall back to a characteristic writable without response
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    writeCharacteristic = characteristic;
                }
            }
        }
    }

    public boolean isAutoConnect() {
        return mAutoConnect;
    }

    public static BleBlueToothPort getInstance() {
        if (mBleBlueToothPort == null) {
            mBleBlueToothPort = new BleBlueToothPort();
        }
        return mBleBlueToothPort;
    }

    /**
     * initial
     */
    public void initDevice(PrinterDevices mPrinterDevices) {
        // A null argument leaves every earlier setting in place and only logs.
        if (mPrinterDevices != null) {
            this.mPrinterDevices = mPrinterDevices;
            this.context = mPrinterDevices.getContext();
            this.mac = mPrinterDevices.getMacAddress();
            this.callbackListener = mPrinterDevices.getCallbackListener();
            this.SINGLE_SIZE = mPrinterDevices.getBle();
            this.mAutoConnect = mPrinterDevices.isAutoConnect();
            // mAddress is the address used for auto-reconnect. closePort clears it, and a
            // successful discovery restores it from mPrinterDevices.
            mAddress = mac;

        }
        Log.e(TAG, "BleBlueToothPort()  mAutoConnect : " + mAutoConnect);
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before connectGatt has been called and after closePort has cleared the gatt.
        if (bluetoothGatt == null) return null;
        return bluetoothGatt.getServices();
    }

    /**
     * connect
     */
    @SuppressLint("MissingPermission")
    @Override
    public boolean openPort() {
        // onConnecting is posted to the UI thread before any check, so listeners see it even when
        // the attempt fails at once.
        UIThreadManager.onUIThread(new Runnable() {
            @Override
            public void run() {
                if (callbackListener != null) {
                    callbackListener.onConnecting();
                }
            }
        });
        // Without the BLE system feature the attempt ends with onFailure and false. Otherwise the
        // reader manager is told to listen for connection state and to leave offline mode before
        // the adapter is checked.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            UIThreadManager.onUIThread(new Runnable() {
                @Override
                public void run() {
                    if (callbackListener != null) {
                        LogUtils.v(TAG, "onFailure   bluetooth_le()");
                        callbackListener.onFailure();
                    }
                }
            });
            return false;
        } else {
            ProtocolReaderManager.getInstance().listenerConnectState();
            ProtocolReaderManager.getInstance().setOfflineMode(false);
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // check that Bluetooth is available and enabled
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // getRemoteDevice needs the valid MAC that initDevice stored in mac; without
            // initDevice, context and mac are still null.
            mDevices = bluetoothAdapter.getRemoteDevice(mac);

            // remove any existing bond before connecting
            unpairDevice(mDevices);

            // Only starts the asynchronous connection; the result arrives in BleGattCallback.
            realConnect();

        } else {
            UIThreadManager.onUIThread(new Runnable() {
                @Override
                public void run() {
                    if (callbackListener != null) {
                        LogUtils.v(TAG, "onFailure   ! bluetoothAdapter.isEnabled()()");
                        callbackListener.onFailure();
                    }
                }
            });
            Log.e(TAG, "The device does not support Bluetooth|BlueTooth no open！");
            return false;
        }
        // Reached after the connection was started, so the return value carries no success signal.
        // Callers learn the outcome from callbackListener and mConnectState.
        return false;
    }

    /**
     * connect
     */
    @GattApi
    private boolean realConnect() {

        // Copies the device's name into mPrinterDevices, so both mPrinterDevices and mDevices must
        // be set by this point.
        mPrinterDevices.setBlueName(mDevices.getName());
        if (mDevices == null) {

            UIThreadManager.onUIThread(new Runnable() {
                @Override
                public void run() {
                    if (callbackListener != null) {
                        LogUtils.v(TAG, "onFailure   realConnect()");
                        callbackListener.onFailure();
                    }
                }
            });
        }
        // Each attempt gets a fresh callback object. connectGatt is called with autoConnect false
        // over the LE transport, which asks Android for a direct connection attempt.
        mGattCallback = new BleGattCallback();

        bluetoothGatt = mDevices.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);

        // Always returns true; failures surface later through onConnectionStateChange.
        return true;
    }

    /**
     * Unpair a device from the bluetooth adapter.
     *
     * @param device the device to unpair
     */
    public void unpairDevice(BluetoothDevice device) {
        // Calls the hidden BluetoothDevice.removeBond through reflection. Any failure, including a
        // missing method or a null device, is logged and ignored.
        try {
            @SuppressLint("Blocked") Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
            Log.d(TAG, "Removed bond for device: " + device.getAddress());
        } catch (Exception e) {
            Log.e(TAG, "removeBond failed", e);
        }
    }

    /**
     * close port
     */
    @Override
    public synchronized boolean closePort() {
        Log.e(TAG, "closePort BLE");
        // Clearing the address first means setAutoConnect(false) below finds mAddress empty, so it
        // queues no reconnect.
        mAddress = "";
        mPrinterDevices = null;
        writeCharacteristic = null;
        isRetBleConnect = -1;
        if (bluetoothGatt != null) {
            // The flag is set before disconnect so that the resulting disconnect callback closes
            // that gatt. mConnectState then receives -1.
            isManualDisconnect = true;
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        setAutoConnect(false);
        bluetoothGatt = null;
        if (mConnectState != null) {
            mConnectState.state(isRetBleConnect);
        }
        return true;
    }

    /**
     * re-connect
     */
    @SuppressLint({"NewApi", "MissingPermission"})
    @Override
    public boolean reConnectToDevice() {
        LogUtils.v(TAG, "reConnectToDevice() " + mAutoConnect);
        // Does nothing unless auto-connect is on. Otherwise it marks the attempt as a reconnect,
        // so discovery reports 100, and runs the full openPort sequence.
        if (!mAutoConnect) {
            return false;
        }
        isAutoReConnectFlag = true;
        return openPort();
    }

    /**
     * get connect state
     */
    @Override
    public boolean getConnectStatus() {
        return isRetBleConnect == 0;
    }

    /**
     * ble data callback
     */
    public class BleGattCallback extends BluetoothGattCallback {

        /**
         * Only this class creates instances, one for each realConnect call.
         */
        private BleGattCallback() {
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status and newState handling runs on the UI thread, and only when
            // callbackListener is set. The disconnect check further down runs on the callback
            // thread in either case.
            LogUtils.v(TAG, "onServicesDiscovered()  status : " + status + "     newState : " + newState);
            if (callbackListener != null) {
                UIThreadManager.onUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (newState == BluetoothGatt.STATE_CONNECTED) {
                                // Discovery is started on the field bluetoothGatt, which holds the
                                // gatt from the latest connectGatt call.
                                bluetoothGatt.discoverServices();
                            } else if (newState == BluetoothGatt.STATE_CONNECTING) {
                                callbackListener.onConnecting();
                            }
                        } else {
                            // Any status other than success marks the port disconnected and
                            // reports -1 before deciding whether to retry.
                            isRetBleConnect = -1;
                            if (mConnectState != null) {
                                mConnectState.state(isRetBleConnect);
                            }
                            String errorMsg = "Cannot connect device with error status: " + status;
                            Log.e(TAG, errorMsg);
                            // status 133: generic GATT error, retry once
                            if (status == 133 && isReConnect) {
                                // The flag is cleared before the retry, so a second 133 goes to
                                // the failure branch. The retry reruns all of openPort, including
                                // the bond removal.
                                isReConnect = false;
                                gatt.close();
                                openPort();
                            } else {
                                // Final failure: the current gatt is torn down and onFailure is
                                // sent. When an address is known, a reconnect is queued, though
                                // addAutoPool acts only while auto-connect is on.
                                isRetBleConnect = -1;
                                writeCharacteristic = null;
                                if (bluetoothGatt != null) {
                                    bluetoothGatt.disconnect();
                                    bluetoothGatt.close();
                                }
                                LogUtils.v(TAG, "onFailure   status : " + status);
                                callbackListener.onFailure();
                                if (!TextUtils.isEmpty(mAddress)) {
                                    addAutoPool(mAddress);
                                }
                            }
                        }
                    }
                });
            }

            // On a disconnect caused by closePort, the gatt passed in is closed and the flag is
            // reset, so later disconnects are not treated as manual.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtils.v(TAG, "onServicesDiscovered()  isManualDisconnect : " + isManualDisconnect);
                if (isManualDisconnect) {
                    isManualDisconnect = false;
                    gatt.close();
                }
            }

        }

        @SuppressLint({"NewApi", "MissingPermission"})
        @GattApi
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LogUtils.v(TAG, "onServicesDiscovered()  status : " + status);
            // The service is looked up by SERVICES_UUID whatever the discovery status is.
            service = gatt.getService(UUID.fromString(SERVICES_UUID));

            if (service != null) {

                // The notify characteristic comes from its fixed UUID. Success below depends only
                // on this lookup, not on whether enableNotification2 manages to write its
                // descriptor.
                notifyCharacteristic = service.getCharacteristic(UUID.fromString(NOTIFY_UUID));

                enableNotification2(true, notifyCharacteristic);

                // A write characteristic that was found earlier is kept.
                if (writeCharacteristic == null) {
                    writeCharacteristic = service.getCharacteristic(UUID.fromString(WRITE_UUID));
                }

                LogUtils.e(TAG, "onServicesDiscovered  =================>   notifyCharacteristic == " + notifyCharacteristic);
            } else {
                LogUtils.v(TAG, "onServicesDiscovered()  service : " + service);
                // Missing service, first time: the cached service table is refreshed and
                // realConnect runs again, with nothing reported to listeners.
                notifyCharacteristic = null;
                if (isReConnect) {
                    isReConnect = false;
                    refreshGattCache(); // gatt  cache
                    gatt.disconnect();
                    gatt.close();
                    realConnect();
                    return;
                }
            }
            // The state becomes connected as soon as the notify characteristic exists. The success
            // callback is started from a new thread, which then posts it to the UI thread.
            if (notifyCharacteristic != null) {
                isRetBleConnect = 0;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (callbackListener != null) {
                            setSuccessListen();
                        }
                    }
                }).start();

            } else {
                // Example: the service is missing on a second discovery. isReConnect is already
                // false, so the earlier branch falls through with notifyCharacteristic null, and
                // this path reports onFailure. On a first failure the port is instead reopened
                // through openPort.
                if (isReConnect) {
                    isReConnect = false;
                    gatt.disconnect();
                    gatt.close();
                    openPort();
                    return;
                } else {
                    setFailureListen();
                }
            }

            // Only after a successful discovery status is mAddress restored for auto-reconnect.
            // mConnectState then receives 100 during reconnects, and isRetBleConnect (0 or -1)
            // otherwise.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mAddress = mPrinterDevices.getMacAddress();
                if (mConnectState != null) {
                    if (isAutoReConnectFlag) {
                        mConnectState.state(100);
                    } else {
                        mConnectState.state(isRetBleConnect);
                    }
                } else {
                    LogUtils.e(TAG, "mConnectState == null");
                }
                LogUtils.i(TAG, "Services discovered");
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Read results are not passed on; incoming data arrives only through
            // onCharacteristicChanged.
            characteristic.getValue();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Write results are logged only on failure; writeDataImmediately does not wait for
            // this callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristic.getValue();
            } else {
                Log.e(TAG, "Send data failed!");
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtils.v(TAG, "onCharacteristicChanged()   ");
            // Each payload is added to bytes and pkgs and passed unchanged to dataResListener on
            // the thread that delivered the callback, not the UI thread.
            byte[] result = characteristic.getValue();
            bytes = bytes + result.length;
            pkgs = pkgs + 1;
            if (dataResListener != null) {
                dataResListener.onReceive(result);
            } else {
                Log.e(TAG, "dataResListener == null");
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        /**
         * MTU changes are ignored; the packet size changes only through initDevice and setBlePack.
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        }
    }

    /**
     * Refresh the gatt of Bluetooth cache
     */
    private boolean refreshGattCache() {
        boolean result = false;
        if (null != bluetoothGatt) {
            // Calls the hidden BluetoothGatt.refresh through reflection to drop the cached service
            // table. The result stays false when there is no gatt or the call throws.
            try {
                @SuppressLint("Blocked") Method refresh = bluetoothGatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    result = (Boolean) refresh.invoke(bluetoothGatt);
                }
            } catch (Exception e) {
                Log.d(TAG, String.format("refreshGattCache()  Exception : %s", e.getMessage()));
            }
        }
        return result;
    }

    /**
     * Set the size of MTU
     */
    @Override
    public void setBlePack(int packSize) {
        // Overrides the packet size that initDevice took from PrinterDevices.getBle.
        synchronized (lock) {
            this.SINGLE_SIZE = packSize;
        }
    }

    /**
     * set auto connect
     */

    public int setAutoConnect(boolean autoConnect) {
        mAutoConnect = autoConnect;
        LogUtils.v(TAG, "setAutoConnect : " + mAutoConnect);

        // Returns 0 only when not connected and an address is known, and in that case queues a
        // reconnect if autoConnect is true; otherwise it returns -1. Example: after closePort,
        // mAddress is empty, so the call returns -1 and queues nothing.
        if (!getConnectStatus()) {//  get connect state
            LogUtils.v(TAG, "address : " + mAddress);
            if (!TextUtils.isEmpty(mAddress)) {
                addAutoPool(mAddress);//auto connect
                return 0;
            }
        }
        return -1;
    }


    @Override
    public PrinterDevices getPrinterDevices() {
        return mPrinterDevices;
    }

    @Override
    public int readData(byte[] result) throws IOException {
        // Defers to PortManager, which returns 0; data arrives through dataResListener instead.
        return super.readData(result);
    }

    @Override
    public void setConnectState(ConnectState listener) {

        this.mConnectState = listener;
    }


    @Override
    public void setDataListener(DataResListener dataListener) {
        this.dataResListener = dataListener;
    }

    /**
     * Bluetooth sends commands
     */
    @Override
    public boolean writeDataImmediately(byte[] data) {
        try{
            // While no write characteristic is known, every service the gatt reports is scanned
            // for one. An exception from this lookup or from the write, such as a missing gatt,
            // ends in false.
            if (writeCharacteristic == null) {
                List<BluetoothGattService> gattServices = getSupportedGattServices();
                for (int i = 0; i < gattServices.size(); i++) {
                    getFeasycomCharacteristic(gattServices.get(i));
                }
            }
            if (writeCharacteristic == null) return false;
            // The whole array goes out as a single characteristic value; it is not split by
            // SINGLE_SIZE here.
            writeCharacteristic.setValue(data);
            // true only means Android accepted the write request; the outcome arrives later in
            // onCharacteristicWrite.
            boolean flag = bluetoothGatt.writeCharacteristic(writeCharacteristic);
            if(null == writeCharacteristic) Log.e(TAG,"Interrupt transmission");
            return flag;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private void setFailureListen(){
        LogUtils.v(TAG, "onFailure   setFailureListen()");
       // Posts onFailure to the UI thread, only when a listener is set.
       if(callbackListener != null){
           UIThreadManager.onUIThread(new Runnable() {
               @Override
               public void run() {
                   callbackListener.onFailure();
               }
           });
       }
    }

    private void setSuccessListen(){
        // Posts onSuccess with the current mPrinterDevices to the UI thread.
        if(callbackListener != null){
            UIThreadManager.onUIThread(new Runnable() {
                @Override
                public void run() {
                    callbackListener.onSuccess(mPrinterDevices);
                }
            });
        }
    }
}
