/*
 * Keeps one BLE GATT connection to a peripheral. It turns a MAC into a device, opens GATT, finds
 * the service, turns on notifications for the receive characteristic, passes notified bytes to the
 * data listener, and writes commands to the write characteristic. Connection state is kept in
 * isRetBleConnect and reported to both BleGattListener and ConnectState. When auto-connect is on,
 * a disconnect queues the last saved address in ConnectQueue with a delay. init must supply the
 * context first, because connectGatt and every preference read or write use mContext.
 */
package com.obrovik.usdk.io;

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
import android.text.TextUtils;
import android.util.Log;

import com.obrovik.usdk.io.listener.BleGattListener;
import com.obrovik.usdk.io.listener.DataResListener;
import com.obrovik.usdk.io.queue.ConnectQueue;
import com.obrovik.usdk.io.queue.RequestTask;
import com.obrovik.usdk.io.rfid.ProtocolReaderManager;
import com.obrovik.usdk.util.LogUtils;
import com.obrovik.usdk.util.SPKey;
import com.obrovik.usdk.util.SharedPreferencesUtils;
import com.obrovik.usdk.util.UBXLog;

import java.lang.reflect.Method;
import java.util.UUID;

public class BleUtils {

    private final String TAG = "BleUtils";

    public static final long DEFAULT_CONNECT_DELAY = 2000L;

    /**
     * Running totals of payload bytes and notification packets. Only onCharacteristicChanged
     * changes them, and nothing in this class resets them.
     */
    public int bytes, pkgs;

    private static BleUtils mBleUtils;

    /**
     * -1 means disconnected or idle, -2 means autoConnectToDevice is connecting, and 0 means
     * services were found. isConnect is true only at 0.
     */
    private int isRetBleConnect = -1;
    private Context mContext;
    private ConnectState mConnectState;
    /**
     * reConnectToDevice sets this true and connectToDevice clears it. It decides whether
     * ConnectState gets 100 or 0 on success.
     */
    private boolean isAutoReConnectFlag;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice bluetoothDevice;
    private BluetoothGattService service;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattCharacteristic characteristicWrite;

    /**
     * The service, the notifying characteristic, the write characteristic, and the descriptor
     * written to turn notifications on.
     */
    private UUID serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private UUID characteristicUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private UUID characteristicWriteUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private UUID characteristicNotiyUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt bluetoothGatt;
    /**
     * Set by connectToDevice, and saved to preferences only after services are found.
     */
    private String mAddress = "";
    private BleGattListener mBleGattListener;
    /**
     * One-shot retry flag, rearmed by connectToDevice. The first status-133 failure or missing
     * service uses it up to refresh the cache and reconnect once.
     */
    private boolean isReConnect = true;
    private DataResListener mBleCmdResListener;

    /**
     * Closes any earlier GATT before opening a new one, so the old client never lingers. A true
     * result only means connectGatt returned an object; the real outcome arrives later in the
     * callbacks.
     */
    @SuppressLint("NewApi")
    private boolean connGatt() {
        if (bluetoothDevice != null) {
            try {
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }
                bluetoothGatt = bluetoothDevice.connectGatt(mContext, true, gattCallback, 2);// 返回结果的结果回调类
                LogUtils.v(TAG, "connGatt: " + bluetoothGatt);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            isRetBleConnect = -1;
        }
        return bluetoothGatt != null;
    }

    @SuppressLint("NewApi")
    final private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtils.v(TAG, "onServicesDiscovered()  status : " + status);
            UBXLog.print("onServicesDiscovered()  status : " + status);
            // For a status other than success, nothing is saved and no listener is told.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    // The address is stored only after discovery succeeds, so later
                    // auto-reconnects go to the last device that fully connected.
                    SharedPreferencesUtils.putString(mContext, SPKey.KEY_ADDRESS, mAddress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                service = (gatt.getService(serviceUuid));//获取主服务
                if (service != null) {

                    characteristic = service.getCharacteristic(characteristicUuid);//获取主特征
                    // Turning on notifications takes two steps: the local flag here, then the
                    // descriptor write to the peripheral.
                    bluetoothGatt.setCharacteristicNotification(characteristic, true);
                    //必须要，否则centeral收不到数据
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(characteristicNotiyUuid);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bluetoothGatt.writeDescriptor(descriptor);
                    LogUtils.e(TAG, "onServicesDiscovered  =================>   characteristic == " + String.valueOf(characteristic));
                } else {
                    // If the service is missing on the first attempt, the stale cache is refreshed
                    // and the connection is opened again. On the second miss the link is dropped
                    // instead.
                    if (isReConnect) {
                        isReConnect = false;
                        refreshGattCache();
                        connGatt();
                        return;
                    }
                    LogUtils.e(TAG, "onServicesDiscovered  =================>   service == null ");
                    gatt.disconnect();
                    return;
                }
                //连接成功
                isRetBleConnect = 0;
                if (mBleGattListener != null) {
                    mBleGattListener.status(isRetBleConnect, mAddress);
                }
                if (mConnectState != null) {
                    // A connection opened by reConnectToDevice reports 100 to ConnectState, while
                    // BleGattListener still gets 0.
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
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] values = characteristic.getValue();
            // Counted before delivery, so packets are counted even when no listener is set.
            bytes += values.length;
            pkgs++;

            if (mBleCmdResListener != null) {
                mBleCmdResListener.onReceive(values);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtils.e(TAG, "onCharacteristicRead()  status : " + status);
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e(TAG, "onConnectionStateChange()  status : " + status + "    newState : " + newState);
            UBXLog.print("onConnectionStateChange()  status : " + status + "    newState : " + newState);
            // Only starts discovery here; onServicesDiscovered does the rest.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (status == 133 && isReConnect) {
                isReConnect = false;
                refreshGattCache();
                connGatt();
            } else {
                UBXLog.print("onConnectionStateChange()   disconnect    status : " + status + "    newState : " + newState);
                //断开连接
                isRetBleConnect = -1;
                if (mBleGattListener != null) {
                    mBleGattListener.status(isRetBleConnect, "ble disconnnect");
                }
                if (mConnectState != null) {
                    mConnectState.state(isRetBleConnect);
                }

                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                }
                bluetoothDevice = null;

                String address = SharedPreferencesUtils.getString(mContext, SPKey.KEY_ADDRESS, "");
                if (!TextUtils.isEmpty(address)) {
                    addAutoPool(address);
                } else {
                    Log.e(TAG, "onConnectionStateChange()   SharedPref   address == null   ");
                }
            }
        }
    };

    /**
     * Made on the first call and shared after that.
     */
    public static BleUtils getInstance() {
        if (mBleUtils == null) {
            mBleUtils = new BleUtils();
        }
        return mBleUtils;
    }

    private boolean mAutoConnect = false;

    /**
     * Returns 0 only when not connected and an address is saved, otherwise -1. For example,
     * setAutoConnect(false) while disconnected with a saved address returns 0, but addAutoPool
     * queues nothing because mAutoConnect is now false.
     */
    public int setAutoConnect(boolean autoConnect) {
        this.mAutoConnect = autoConnect;
        LogUtils.v(TAG, "setAutoConnect:   mAutoConnect : " + mAutoConnect);
        if (!isConnect()) {
            String address = SharedPreferencesUtils.getString(mContext, SPKey.KEY_ADDRESS, "");
            LogUtils.v(TAG, "address : " + address);
            if (!TextUtils.isEmpty(address)) {
                addAutoPool(address);
                return 0;
            }
        }
        return -1;
    }

    /**
     * Queues a RequestTask for the address with a 2000 ms delay, but only while auto-connect is
     * on.
     */
    private void addAutoPool(String address) {
        if (mAutoConnect) {
            LogUtils.v(TAG, "addAutoPool: Add automatic connection device to the connection pool");
            RequestTask task = new RequestTask.Builder().address(address).delay(DEFAULT_CONNECT_DELAY).build();
            ConnectQueue.getInstance().put(task);
        } else {
            LogUtils.v(TAG, "addAutoPool:   mAutoConnect  " + mAutoConnect);
        }
    }

    /**
     * Acts only in state -1, then moves to -2 so repeat calls are ignored until a callback or
     * failure sets -1 again. An empty address resets the state at once.
     */
    @SuppressLint("MissingPermission")
    public void autoConnectToDevice(String address) {
        if (isRetBleConnect == -1) {
            isRetBleConnect = -2;
            if (!TextUtils.isEmpty(address)) {
                toMACDevice(address);
                connGatt();
            } else {
                isRetBleConnect = -1;
            }
        }
    }

    /**
     * Calls the hidden refresh method by reflection. Returns false when there is no GATT or the
     * call throws.
     */
    private boolean refreshGattCache() {
        boolean ret = false;
        if (bluetoothGatt != null) {
            try {
                Method refresh = bluetoothGatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    ret = (boolean) refresh.invoke(bluetoothGatt);
                }
            } catch (Exception e) {
                Log.d(TAG, "refreshGattCache()  Exception : " + e.getMessage());
            }
        }
        return ret;
    }

    private void initBleAdapter() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Device does not support Bluetooth");
        }
    }

    /**
     * Gets the adapter again each time, because closeConnect sets it to null. An exception from
     * getRemoteDevice is caught and logged.
     */
    private void toMACDevice(String mac) {
        LogUtils.i(TAG, "toMACDevice()   mac : " + mac);
        initBleAdapter();
        try {
            if (bluetoothAdapter != null) {
                bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bluetoothDevice == null) {
            isRetBleConnect = -1;
        }
    }

    // 连接BLE
    @SuppressLint("NewApi")
    public boolean connectToDevice(String mac) {
        mAddress = mac;
        isReConnect = true;
        isAutoReConnectFlag = false;
        ProtocolReaderManager.getInstance().listenerConnectState();
        if (isConnect()) {
            closeConnect();
        }
        //开关关闭
        ProtocolReaderManager.getInstance().setOfflineMode(false);
        toMACDevice(mac);
        setAutoConnect(true);
        // 蓝牙GATT连接到设备
        return connGatt();
    }

    @SuppressLint("NewApi")
    public boolean reConnectToDevice(String mac) {
        LogUtils.v(TAG, "reConnectToDevice() ");
        if (!mAutoConnect) {
            return false;
        }
        toMACDevice(mac);
        isAutoReConnectFlag = true;
        return connGatt();
    }

    /**
     * Receives -1 on disconnect, and 0 or 100 on a successful connection.
     */
    public interface ConnectState {
        void state(int isRet);
    }



    /**
     * The saved address is cleared first, so the following setAutoConnect(false) and any later
     * disconnect callback have nothing to queue. The write characteristic is set to null so the
     * next write looks it up again.
     */
    @SuppressLint("NewApi")
    public void closeConnect() {
        UBXLog.print("closeConnect()");
        SharedPreferencesUtils.putString(mContext, SPKey.KEY_ADDRESS, "");
        setAutoConnect(false);
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bluetoothDevice = null;

        isRetBleConnect = -1;
        if (mBleGattListener != null) {
            mBleGattListener.status(isRetBleConnect, "ble disconnnect");
        }
        if (mConnectState != null) {
            mConnectState.state(isRetBleConnect);
        }

        bluetoothAdapter = null;
        bluetoothGatt = null;

        characteristicWrite = null;
    }

    /**
     * Returns false when there is no GATT or no service yet. Otherwise it returns what
     * writeCharacteristic reports, which says whether the write was started, not whether it was
     * delivered.
     */
    @SuppressLint("NewApi")
    public boolean writeDataToCharacteristic(byte[] bytes) {
        if (bluetoothGatt == null) {
            UBXLog.print(TAG + "  writeDataToCharacteristic()   bluetoothGatt == null  ");
            return false;
        }
        if (service == null) {
            UBXLog.print(TAG + "  writeDataToCharacteristic()   service == null  ");
            return false;
        }
        if (characteristicWrite == null) {
            characteristicWrite = service.getCharacteristic(characteristicWriteUuid);
        }
        characteristicWrite.setValue(bytes);
        return bluetoothGatt.writeCharacteristic(characteristicWrite);
    }

    public void setConnectState(ConnectState connectState) {
        this.mConnectState = connectState;
    }

    public void init(Context context) {
        this.mContext = context;
    }

    /**
     * Returns an empty string unless the state is 0 and a device is held.
     */
    public String getMacAddress() {
        if (bluetoothDevice != null && isConnect()) {
            return bluetoothDevice.getAddress();
        } else {
            return "";
        }
    }

    public boolean isConnect() {
        return isRetBleConnect == 0;
    }

    public boolean isAutoConnect() {
        return mAutoConnect;
    }

    public void setGattListener(BleGattListener bleGattListener) {
        this.mBleGattListener = bleGattListener;
    }

    public void setDataListener(DataResListener bleCmdResListener) {
        this.mBleCmdResListener = bleCmdResListener;
    }

}
