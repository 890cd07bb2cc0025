/*
 * Wraps the platform android.device.DeviceManager so system setting properties can be read and
 * written without any call throwing. One shared instance is created lazily and builds the manager
 * once. If building it fails, as on a device without that class, the field stays null. From then
 * on both getters return "" and the setter returns false. Errors during a call are logged under
 * "PDA" and swallowed the same way.
 */
package com.obrovik.usdk.util;

import android.device.DeviceManager;
import android.util.Log;

public class DeviceManagerCustom {



    // 单例
    private static DeviceManagerCustom deviceManagerCustom;

    /**
     * Creates the instance on the first call and hands back the same object on every later call.
     */
    public static DeviceManagerCustom getInstance(){
        if (deviceManagerCustom == null){
            deviceManagerCustom =new DeviceManagerCustom();
        }
        return deviceManagerCustom;
    }

    // 控制类
    private android.device.DeviceManager mDeviceManager;

    /**
     * Throwable rather than Exception is caught, so a missing platform class (an Error) leaves
     * mDeviceManager null instead of crashing the caller.
     */
    public DeviceManagerCustom(){
        try {
            mDeviceManager = new android.device.DeviceManager();
        }catch (Throwable e){
            Log.e("PDA", "Exception:stub  no pda device  ");
        }
    }


    /**
     * Reads the "pwv.project" property, the model name OtgUtils matches to choose sysfs nodes; ""
     * when unavailable.
     */
    public  String  getProjectName(){
        String  projectName = "";
        if( mDeviceManager!=null){
            try{
                projectName =  mDeviceManager.getSettingProperty("pwv.project");
            }catch ( Throwable e){
                Log.e("PDA", "Throwable: " + e.getMessage());
            }
        }
        return  projectName;
    }



    // 获取属性
    public  String  getSettingProperty(String key){
        // Stays "" when the manager is absent or the lookup throws.
        String  value = "";
        if( mDeviceManager!=null){
            try{
                value = mDeviceManager.getSettingProperty(key);
            }catch ( Throwable e){
                Log.e("PDA", "Throwable: " + e.getMessage());
            }
        }
        return  value;
    }



    // 设置属性
    public  boolean  setSettingProperty(String key , String value){

        // Stays false when the manager is absent or the call throws.
        boolean  isResult = false;
        if( mDeviceManager!=null){
            try{
                isResult = mDeviceManager.setSettingProperty(key,value);
            }catch ( Throwable e){
                Log.e("PDA", "Throwable: " + e.getMessage());
            }
        }
        return  isResult;
    }

}
