/*
 * Opens, writes to and closes a single serial device through an ApplicationPort, keeping the
 * opened port and its two streams in fields shared by the open, send, close and getter methods. A
 * caller sets the device path and baud rate, either in the constructor or by passing a candidate
 * list, and calls one of the open methods before sending. The send methods write to the output
 * stream stored by a successful open. Results come back as numeric codes or message strings
 * instead of exceptions. When no path is set, the open methods probe fixed device nodes for one
 * the process can read and write.
 */
package com.obrovik.serial.utils;

import android.text.TextUtils;

import com.android.hw.SerialPort;
import com.obrovik.hwserial.ApplicationPort;
import com.obrovik.utils.LogHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.List;

/**
 *
 * 串口工具类
 */
public class SerialPortUtils {

    private final String TAG = "SerialPortUtils";
    /**
     * @Fields mSerialPort 串口
     */
    protected SerialPort mSerialPort;
    /**
     * @Fields mOutputStream 输出流
     */
    protected OutputStream mOutputStream;
    /**
     * @Fields mInputStream 输入流
     */
    private InputStream mInputStream;

    /**
     * Created in both constructors; every port is obtained through its getSerialPort and released
     * through its closeSerialPort.
     */
    protected ApplicationPort mApplication;
    /**
     * @Fields mPathName 路径名
     */
    protected String mPathName = null;
    /**
     * @Fields mSpeed 波特率
     */
    protected int mSpeed = 9600;

    private boolean isClose = false;

    /**
     * Leaves mPathName null, so a later open probes device nodes, with the default 9600 baud.
     */
    public SerialPortUtils(){
        mApplication = new ApplicationPort();
    }

    /**
     * Stores the values as given; a speed below 1 is only replaced with 9600 when an open method
     * runs.
     */
    public SerialPortUtils(String path, int speed){
        mApplication = new ApplicationPort();
        this.mPathName = path;
        this.mSpeed = speed;
    }

    /**
     * 打开串口
     *
     * @Title: openSerialPort
     * @param
     * @return int
     * @throws
     * 0 成功，1 无效的串口参数 2 无串口读写权限 3 IO异常 4 串口参数不正确
     */
    public int openSerialPort() {
        int result = -1;
        try {
            // A speed of 0 or -5, for example, becomes 9600, and getCurrentSpeed then reports
            // 9600.
            if (mSpeed < 1) {
                mSpeed = 9600;
            }
            // Probing runs only when the path is null or empty, checking /dev/ttyUSB0 through
            // /dev/ttyUSB8 in order and keeping the first node that is both readable and writable.
            if(TextUtils.isEmpty(mPathName)){
                for (int i = 0; i < 9; i++) {
                        File file = new File("/dev/ttyUSB" + i);
                        if (file.canRead() && file.canWrite()) {
                            mPathName = "/dev/ttyUSB" + i;
                            LogHelper.e("SerialPort", "3 canRead() and  canWrite()   mPathName == " + mPathName);
                            break;
                        }
                }

                // The two /dev/ttyHSL nodes are tried only if no ttyUSB node qualified.
                if(TextUtils.isEmpty(mPathName)){
                    for (int i = 0; i < 2; i++) {
                        File file = new File("/dev/ttyHSL" + i);
                        if (file.canRead() && file.canWrite()) {
                            mPathName = "/dev/ttyHSL" + i;
                            LogHelper.e("SerialPort", "4 canRead() and  canWrite()   mPathName == " + mPathName);
                            break;
                        }
                    }
                }
            }

            // The path is passed on unchanged even if probing found nothing; any exception is
            // turned into a code by the catches below.
            mSerialPort = mApplication.getSerialPort(mPathName, mSpeed);

            // The streams are assigned only after getSerialPort returns, so a failed open leaves
            // the stream fields from an earlier open in place.
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            result = 0;
        } catch (InvalidParameterException invalidParameterException) {
            invalidParameterException.printStackTrace();
            result = 1;
        } catch (SecurityException securityException) {
            securityException.printStackTrace();
            result = 2;
        }  catch (IOException ioException) {
            ioException.printStackTrace();
            result = 3;
        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.printStackTrace();
            // Reached only by IllegalArgumentException that is not an InvalidParameterException,
            // because that subclass is caught first and yields 1.
            result = 4;
        } catch (Exception exception) {
            exception.printStackTrace();
            // Any other exception gives -1, the same value as the initial result.
            result = -1;
        }
        return result;
    }

    /**
     * 打开串口
     *
     * @Title: openSerialPort
     * @param possiblePaths
     * @return int
     * @throws
     * 0 成功，1 无效的串口参数 2 无串口读写权限 3 IO异常 4 串口参数不正确 7 路径列表为空
     */
    public int openSerialPort(List<String> possiblePaths,int speed) {
        int result = -1;
        try {

            // Clearing the path means a path from the constructor or an earlier open is ignored,
            // and only the list decides.
            mPathName = "";
            mSpeed = speed;
            if (mSpeed < 1) {
                mSpeed = 9600;
            }
            // Returns 7 before any file checks, but mSpeed has already been updated.
            if(possiblePaths == null || possiblePaths.size() == 0){
                return 7;
            }

            // Entries are checked in list order and the first readable and writable one wins. For
            // example, with ["/dev/ttyS1", "/dev/ttyUSB0"] where only the second is accessible,
            // mPathName becomes "/dev/ttyUSB0".
            for(int j =0; j < possiblePaths.size();j++){
                String path = possiblePaths.get(j);
                LogHelper.e(TAG, "item "+ j +":" +  path);
                // The try is per entry, so an exception on one entry is logged and scanning moves
                // on to the next. A null entry, for instance, makes new File throw
                // NullPointerException.
                try{
                    File file = new File(path);
                    if (file.canRead() && file.canWrite()) {
                        mPathName = possiblePaths.get(j);
                        LogHelper.e("SerialPort", "3 canRead() and  canWrite()   mPathName == " + mPathName);
                        break;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }


            }

            // No accessible entry returns 2, the same code used for a SecurityException while
            // opening.
            if(TextUtils.isEmpty(mPathName)){
                return 2;
            }

            mSerialPort = mApplication.getSerialPort(mPathName, mSpeed);

            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            result = 0;
        } catch (InvalidParameterException invalidParameterException) {
            invalidParameterException.printStackTrace();
            result = 1;
        } catch (SecurityException securityException) {
            securityException.printStackTrace();
            result = 2;
        }  catch (IOException ioException) {
            ioException.printStackTrace();
            result = 3;
        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.printStackTrace();
            result = 4;
        } catch (Exception exception) {
            exception.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * 关闭串口
     *
     * @Title: close
     * @return int 0 成功，-1 异常
     * @throws
     */
    public int close() {
        LogHelper.e("close", "close start");
        try {
            // Releases the port through mApplication and drops mSerialPort. mOutputStream and
            // mInputStream are not cleared here, so the stream getters keep returning the earlier
            // objects.
            isClose = true;

            LogHelper.e("close", "closeSerialPort start");
            if (mApplication != null) {
                mApplication.closeSerialPort();
            }
            LogHelper.e("close", "closeSerialPort end");
            mSerialPort = null;
            LogHelper.e("close", "close end");
            return 0;
        } catch (Exception e){
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * 关闭串口
     *
     * @Title: closeSerial
     * @return int 0 成功，-1 异常
     * @throws
     */
    public int closeSerial() {
        LogHelper.e("close", "closeSerial start");
        try {
            // Same steps and return codes as close.
            isClose = true;

            LogHelper.e("close", "closeSerialPort start");
            if (mApplication != null) {
                mApplication.closeSerialPort();
            }
            LogHelper.e("close", "closeSerialPort end");
            mSerialPort = null;
            LogHelper.e("close", "close end");
            return 0;
        } catch (Exception e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * @Description: 发送串口数据
     * @param buffer 需要发送的数据缓冲区
     * @return int 0 成功，5 串口未打开，6 发送失败
     * @throws
     */
    public int sendBuffData(byte[] buffer, int length) {
        // Copies exactly the first length bytes into a new array and writes that. With a 10-byte
        // buffer and a length of 4, only bytes 0 to 3 are sent. A length larger than the buffer
        // makes arraycopy throw IndexOutOfBoundsException, and a negative length throws
        // NegativeArraySizeException. Neither is caught here, because only IOException maps to 6.
        if (mOutputStream != null) {
            byte[] sendBuffer = new byte[length];
            System.arraycopy(buffer, 0, sendBuffer, 0, length);
            try {
                mOutputStream.write(sendBuffer);
                mOutputStream.flush();
                return 0;
            } catch (IOException e) {
                e.printStackTrace();
                LogHelper.e(TAG, "sendBuffData ee:"+ e.toString());
                return 6;
            }
        }else{
            return 5;
        }
    }

    /**
     * @Description: 发送串口数据
     * @param buffer 需要发送的数据缓冲区
     * @return int 0 成功，5 串口未打开，6 发送失败
     * @throws
     */
    public int sendBuffData(byte[] buffer, int length, int format) {
        // The body matches the two-argument sendBuffData, including the copy, the flush and the 0,
        // 5 and 6 codes.
        if (mOutputStream != null) {
            byte[] sendBuffer = new byte[length];
            System.arraycopy(buffer, 0, sendBuffer, 0, length);
            try {
                mOutputStream.write(sendBuffer);
                mOutputStream.flush();
                return 0;
            } catch (IOException e) {
                e.printStackTrace();
                LogHelper.e(TAG, "sendBuffData ee:"+ e.toString());
                return 6;
            }
        }else{
            return 5;
        }
    }

    /**
     * @return the mPathName
     */
    public String getPathName() {
        // After a probing or list-based open, this returns the chosen device path. It is empty or
        // null if nothing qualified.
        return mPathName;
    }

    /**
     * @return the mSpeed
     */
    public int getCurrentSpeed() {
        // Reflects the 9600 fallback only after an open method has run.
        return mSpeed;
    }

    /**
     * @return the mInputStream
     */
    public InputStream getInputStream() {
        // Null until an open succeeds.
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    /**
     * 打开串口
     * @return  null 成功，"无效的串口参数"  "无串口读写权限"  "IO异常"  "串口参数不正确" "异常"
     */
    public String open() {
        // Follows the same steps as the no-argument openSerialPort but probes /dev/ttyUSB0 through
        // /dev/ttyUSB9. It returns null on success and a fixed Chinese message for each exception
        // type, with the same catch order, so InvalidParameterException maps to the first message.
        String result = null;
        try {
            if (mSpeed<1) {
                mSpeed = 9600;
            }

            if(TextUtils.isEmpty(mPathName)){
                for (int i = 0; i < 10; i++) {
                    File file = new File("/dev/ttyUSB"+i);
                    if (file.canRead() && file.canWrite()) {
                        mPathName =  "/dev/ttyUSB"+i;
                        LogHelper.e("SerialPort", "3 canRead() and  canWrite()   mPathName == " + mPathName);
                        break;
                    }
                }

                if(TextUtils.isEmpty(mPathName)){
                    for (int i = 0; i < 2; i++) {
                        File file = new File("/dev/ttyHSL"+i);
                        if (file.canRead() && file.canWrite()) {
                            mPathName =  "/dev/ttyHSL"+i;
                            LogHelper.e("SerialPort", "4 canRead() and  canWrite()   mPathName == " + mPathName);
                            break;
                        }
                    }
                }
            }
            /*串口*/
            mSerialPort = mApplication.getSerialPort(mPathName,mSpeed);

            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            result = null;
        } catch (InvalidParameterException invalidParameterException) {
            invalidParameterException.printStackTrace();
            result = "无效的串口参数";
        } catch (SecurityException securityException) {
            securityException.printStackTrace();
            result = "无串口读写权限";
        }  catch (IOException ioException) {
            ioException.printStackTrace();
            result = "IO异常";
        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.printStackTrace();
            result = "串口参数不正确";
        } catch (Exception exception) {
            exception.printStackTrace();
            result = "异常";
        }
        return result;
    }

    /**
     * 发送数据
     * @param buffer  buffer
     * @param length  length
     * @return null 成功，"发送串口数据失败：...":异常，"请先打开串口":串口未打开
     */
    public String sendData(byte[] buffer, int length) {
        // The same length rules as sendBuffData apply. On an IOException, the returned message has
        // the exception's message appended, which may be the text "null".
        if (mOutputStream != null) {
            byte[] sendBuffer = new byte[length];
            System.arraycopy(buffer, 0, sendBuffer, 0, length);
            try {
                mOutputStream.write(sendBuffer);
                mOutputStream.flush();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return "发送串口数据失败："+e.getMessage();
            }
        }else{
            return "请先打开串口";
        }
    }
}
