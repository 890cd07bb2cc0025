/*
 * Picks bundled firmware images from the app assets by module type and version generation, then
 * runs a two-stage upgrade through FirmwareManager on background threads. startUpgrade first tries
 * the Ex10 chip image. Only if that attempt returns a nonzero code without starting does it try
 * the reader image, and a nonzero code from that step goes to the caller's callback.
 * isUpgradeFlag, set by the chip callback on results 0, 11 or 13, makes later startUpgrade calls
 * on the same instance return without doing anything. mAssetsName and modeName are filled by the
 * version setters and read when the reader thread is created.
 */
package com.obrovik.usdk.rfid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obrovik.uevent.observer.UEventListener;
import com.obrovik.uevent.observer.UEventManager;
import com.obrovik.usdk.listener.FWUpdateCallback;
import com.obrovik.usdk.util.AssetsUtils;
import com.obrovik.usdk.util.DevType;
import com.obrovik.usdk.util.DeviceManagerCustom;
import com.obrovik.usdk.util.LogUtils;

/**
 * * UHF固件升级工具类
 */
public class FirmwareUpgradeUtils {

    private final String TAG = "FirmwareUpgradeUtils";

    private static volatile FirmwareUpgradeUtils mInstance = null;

    public static FirmwareUpgradeUtils getInstance() {
        if (mInstance == null) {
            synchronized (FirmwareUpgradeUtils.class) {
                mInstance = new FirmwareUpgradeUtils();
            }
        }
        return mInstance;
    }

    private boolean mIsNewDevice = false;
    private int gripState = 1; //1  分离，0 合上
    /**
     * Once true it stays true for the life of the instance, because nothing in this class sets it
     * back to false.
     */
    private boolean isUpgradeFlag = false;

    /**
     * Asset file and module name chosen for the current reader upgrade; both are overwritten on
     * every checkReaderBinFileValid call.
     */
    private String mAssetsName = "";
    private String modeName = "";

    private void event610() {
        UEventManager mUeventManager = new UEventManager();
        mUeventManager.addModuleListener(new UEventListener() {
            @Override
            public void listener(int event) {
                gripState = event;

                LogUtils.v("UHF", "listener()   event == " + event + "  " + (event == -1 ? "设备不支持" : event == 0 ? "手柄合上" : event == 1 ? "手柄分离" : ""));
            }
        });
    }

    private FirmwareUpgradeUtils() {
        getProjectName();
    }

    private String getProjectName() {
        String ModuleName = null;
        try {
            ModuleName = DeviceManagerCustom.getInstance().getProjectName();
            if (ModuleName != null && ModuleName.equals("SQ610")) {
                mIsNewDevice = true;
                this.event610();
            }
        } catch (Throwable e) {
        }
        return ModuleName;
    }

    /**
     * 启动升级流程
     *
     * @param mContext       activity
     * @param isHightVersion 是否高版本固件升级
     * @param devMode        模组型号
     * @param readerVersion  当前模组读写器固件版本
     * @param exVersion      当前模组ex10芯片固件版本
     * @param updateCallback 回调监听
     */
    public void startUpgrade(Context mContext, boolean isHightVersion, final int devMode, double readerVersion, double exVersion, final FWUpdateCallback updateCallback) {
        // 检查当前状态，如果完成标志为 false，则进行升级
        if (!isUpgradeFlag) {
            // The chip step returns 0 as soon as its thread starts, so the reader step runs only
            // when the chip step refused to start (21, 22 or 20). A chip upgrade that started but
            // later failed never leads on to the reader.
            int state = checkExChipsBinFileValid(mContext, isHightVersion, devMode, exVersion, new FWUpdateCallback() {
                @Override
                public void updateProcess(int Percent) {
                    // 根据监听器回调更新升级进度
                    if (updateCallback != null) {
                        updateCallback.updateProcess(Percent);
                    }
                }

                @Override
                public void updateResult(int ResultCode) {
                    // 结果码为 0、11 或 13 时将标志位设置为 true
                    if (ResultCode == 0 || ResultCode == 11
                            || ResultCode == 13) {
                        isUpgradeFlag = true;
                    }
                    // 根据监听器回调更新升级结果
                    if (updateCallback != null) {
                        updateCallback.updateResult(ResultCode);
                    }
                }
            });
            // Example: for a module without an Ex10 the chip check returns 22, and the reader
            // check also returns 22, which is then sent to updateResult. The chip step's own
            // nonzero code is never reported.
            if (state != 0) {
                state = startUpgradeReader(mContext, isHightVersion, devMode, readerVersion, updateCallback);
                if (state != 0 && updateCallback != null) {
                    updateCallback.updateResult(state);
                }
            }
        }
    }

    /**
     * ex10芯片升级
     *
     * @param mContext       activity
     * @param isHightVersion 是否高版本固件升级
     * @param devMode        模组型号
     * @param currVersion    当前模组固件版本
     * @param updateCallback 回调监听
     */
    public int checkExChipsBinFileValid(Context mContext, boolean isHightVersion, final int devMode, double currVersion, final FWUpdateCallback updateCallback) {
        // Returns 21 when a high-version upgrade is asked for and currVersion is already at least
        // 2.01. It returns 22 when DevType says the module has no Ex10, 20 when the asset cannot
        // be read, and 0 once the update thread has started; the real outcome arrives only through
        // the callback. Example: isHightVersion true with currVersion 2.0 loads the V2 image,
        // while 2.01 returns 21.
        boolean isExMode = DevType.isExMode(devMode);
        if (isExMode) {
            //当前是高版本不需要升级
            if (isHightVersion && currVersion >= 2.01) {
                return 21;
            }

            String fileName = "";
            if (isHightVersion) {
                fileName = "ex10_appV2.01.02.bin";
            } else {
                fileName = "ex10_appV1.02.bin";
            }
            byte[] FileData = AssetsUtils.getFileAsBytesFromAssets(mContext, fileName);
            if (FileData == null) {
                Log.e(TAG, "updateReaderFirmwareByFile:  Error in reading the file");
                return 20;
            }
            realUpdateExChips(mContext, FileData, updateCallback);
        } else {
            Log.e(TAG, "no ex10 " + devMode);
            return 22;
        }
        return 0;
    }

    /**
     * Runs the update on a new thread, so the caller is not held up by the connection wait and the
     * 100 ms pause inside FirmwareManager.
     */
    private void realUpdateExChips(Context mContext, byte[] fileBuff, final FWUpdateCallback updateCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FirmwareManager.getInstance().updateEx10ChipFirmwareByByte(mContext, updateCallback, fileBuff);
            }
        }).start();
    }

    /**
     * 读写器固件升级
     *
     * @param mContext       activity
     * @param isHightVersion 是否高版本固件升级
     * @param devMode        模组型号
     * @param currVersion    当前模组固件版本
     * @param updateCallback 回调监听
     */
    private int startUpgradeReader(Context mContext, boolean isHightVersion, final int devMode, double currVersion, final FWUpdateCallback updateCallback) {
        // Wraps the caller's callback in a plain forwarder; unlike the chip wrapper, it never sets
        // isUpgradeFlag, so a reader upgrade alone does not block later calls.
        return checkReaderBinFileValid(mContext, isHightVersion, devMode, currVersion, new FWUpdateCallback() {
            @Override
            public void updateProcess(int Percent) {
                // 根据监听器回调更新升级进度
                if (updateCallback != null) {
                    updateCallback.updateProcess(Percent);
                }
            }

            @Override
            public void updateResult(int ResultCode) {
                // 根据监听器回调更新升级结果
                if (updateCallback != null) {
                    updateCallback.updateResult(ResultCode);
                }
            }
        });
    }

    /**
     * 读写器固件升级
     *
     * @param mContext       activity
     * @param isHightVersion 是否高版本固件升级
     * @param devMode        模组型号
     * @param currVersion    当前模组固件版本
     * @param updateCallback 回调监听
     */
    public int checkReaderBinFileValid(Context mContext, boolean isHightVersion, final int devMode, double currVersion, final FWUpdateCallback updateCallback) {
        // Cleared first, so a devMode not matched by the setters leaves mAssetsName empty and
        // yields 22 instead of reusing the previous call's file.
        mAssetsName = "";
        modeName = "";
        boolean isExMode = DevType.isExMode(devMode);
        if (isExMode) {
            //当前是高版本不需要升级
            if (isHightVersion && currVersion >= 2.1) {
                return 21;
            }

            if (isHightVersion) {
                setHightReaderVer(devMode);
            } else {
                setLowReaderVer(devMode);
            }

            // devMode 49, or any value the setter does not list, leaves the name empty and returns
            // 22 before any asset is read.
            if (TextUtils.isEmpty(mAssetsName)) {
                return 22;
            }

            byte[] FileData = AssetsUtils.getFileAsBytesFromAssets(mContext, mAssetsName);
            if (FileData == null) {
                Log.e(TAG, "updateReaderFirmwareByFile:  Error in reading the file");
                return 20;
            }
            realUpdateReader(mContext, FileData, updateCallback);
        } else {
            Log.e(TAG, "no ex10 " + devMode);
            return 22;
        }
        return 0;
    }

    /**
     * Copies modeName into a final local before starting the thread, so the name passed matches
     * the asset loaded for this call.
     */
    private void realUpdateReader(Context mContext, byte[] fileBuff, final FWUpdateCallback updateCallback) {
        final String readerModeName = modeName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // modeName is read when the thread is created, so a later
                // checkReaderBinFileValid call cannot change the name passed.
                FirmwareManager.getInstance().updateReaderFirmwareByByte(mContext, updateCallback, readerModeName, fileBuff);
            }
        }).start();
    }

    /**
     * Maps devMode to a high-version asset file and the module name later passed as binName. Two
     * devModes share one module name with different files, and unlisted values leave both fields
     * as checkReaderBinFileValid cleared them.
     */
    private void setHightReaderVer(int devMode) {
        if (devMode == 113) {
            mAssetsName = "RRU7180M_V2.10.bin";
            modeName = "RRU7180";
        } else if (devMode == 79) {
            mAssetsName = "RRU7180M_JP_V2.10.bin";
            modeName = "RRU7180";
        } else if (devMode == 49) {
            mAssetsName = "";
            modeName = "";
        } else if (devMode == 106) {
            mAssetsName = "RRU353M_V2.10.bin";
            modeName = "RRU353";
        } else if (devMode == 78) {
            mAssetsName = "RRU31515M_V2.10.bin";
            modeName = "RRU31515";
        } else if (devMode == 125) {
            mAssetsName = "RRU72828M_V2.10.bin";
            modeName = "RRU72828";
        } else if (devMode == 112) {
            mAssetsName = "RRU5180M_V2.10.bin";
            modeName = "RRU5180";
        }
    }

    /**
     * Same devMode table as the high-version setter, but naming the older image for each module;
     * unmatched values again leave both fields empty.
     */
    private void setLowReaderVer(int devMode) {
        if (devMode == 113) {
            mAssetsName = "RRU7180M_V1.40.bin";
            modeName = "RRU7180";
        } else if (devMode == 79) {
            mAssetsName = "RRU7180M_JP_xxxxxx.bin";
            modeName = "RRU7180";
        } else if (devMode == 49) {
            mAssetsName = "";
            modeName = "";
        } else if (devMode == 106) {
            mAssetsName = "RRU353M_xxxxxx.bin";
            modeName = "RRU353";
        } else if (devMode == 78) {
            mAssetsName = "RRU31515M_V1.40.bin";
            modeName = "RRU31515";
        } else if (devMode == 125) {
            mAssetsName = "RRU72828M_V1.43.bin";
            modeName = "RRU72828";
        } else if (devMode == 112) {
            mAssetsName = "RRU5180M_xxxxxx.bin";
            modeName = "RRU5180";
        }
    }
}
