package com.renvorio.doforms.android.tasks;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import com.renvorio.doforms.android.utilities.AppUtils;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.raltalor.collect.android.utilities.FileUtils;
import storage.AppPaths;
import com.renvorio.doforms.android.tasks.SyncCallback;
import sync.SyncListener;

public final class FormSynchronizerTask  extends AsyncTask implements SyncCallback {

    public static final int RESULT_CODE = 0;
    public  Context context;

    public int failedCount=0;

    public  boolean finished =false;

    public final void sendDeviceCancelUpdate(){
        AppUtils.traceMethod("sendAcmeDeviceCancelUpdate");
        //clear cancel update flag
        AppUtils.instance.removePreference(context, "Cancel In Update");
        AppUtils.instance.putPreference(context, "Cancelled Update", "");

        //send sendDeviceCancelUpdate message while isNetworkAvailable
        if (AppUtils.isNetworkAvailable(context)) {
            Log.d("FormSynchronizerTask", "sendAcmeDeviceCancelUpdate");
            try {

                FileUtils.createFolder(AppPaths.storageDir);

                String destPath =  AppPaths.storageDir + "sendDeviceCancelUpdate.xml";
                File fileResult = new File(destPath);
                if (fileResult.exists()) {
                    fileResult.delete();
                }
                String caregiverID = AppUtils.getCaregiverId(context);

                String imei = AppUtils.getImei(context);
                String imeiOrMac="-1";
                if (imei!=null &&!imei.equals("")) {
                    imeiOrMac=AppUtils.toImeiOrMac(imei);
                }

                java.text.DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                java.util.Date dateNow = new java.util.Date();
                String time = sdf.format(dateNow);

                Log.d("FormSynchronizerTask", "sendAcmeDeviceCancelUpdate"
                        + "  caregiverID:" + caregiverID
                        + ", ImeiOrMac:" + imeiOrMac
                        + ", timeDate:" + time);

                String url = "http://sync-service.example/api/DeviceSettingApi/DeviceCancelUpdate/"
                        + imeiOrMac + "/"
                        + caregiverID + "/"
                        + time;

                Log.i("FormSynchronizerTask", "sendAcmeDeviceCancelUpdate url:" + url);

                int ret =  AppUtils.instance.downloadToFile(url, destPath,null, 60 * 1000);

                Log.i("FormSynchronizerTask", "sendAcmeDeviceCancelUpdate ret:" + ret);

            } catch (Exception ex) {
                Log.e("FormSynchronizerTask", "sendAcmeDeviceCancelUpdate error :" );
                ex.printStackTrace();
            }

        }
    }


    public SyncListener listener;

    public final void setListener(SyncListener listener) {
        synchronized(this) {
            this.listener = listener;
        }
    }

    /**
     * Extract Zip Data to a target file
     *
     *
     * return int:
     *  200 when done, also when extracting or writing fails
     *  2001 when the downloaded lookup header is wrong
     *
     */
    public final int unzipAndSaveData(byte[] data, String targetFile,String lookupTable, boolean isPODLookup){
        int error_code = 0;
        try {
            error_code = 200;
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            GZIPInputStream gis = new GZIPInputStream(bis);

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = gis.read(buf)) > 0) {
                bo.write(buf, 0, len);
            }
            gis.close();
            bo.close();

            buf =bo.toByteArray();
            String data_response = new String(buf);
            JSONArray jsonArray = new JSONArray(data_response);

            if(jsonArray.length() == 0) {
                Log.e("FormSynchronizerTask", "unzipAndSaveDataToFile - jsonArray is empty");
                return error_code;
            }
            Log.i("FormSynchronizerTask", "unzipAndSaveDataToFile - data:" + ( (data!=null) ? data.length:"null" ) );

            String column_name;
            JSONObject jsonObject = jsonArray.getJSONObject(0);

            int column_count = 0;

            Hashtable<String, String> col_table = new Hashtable<String, String>();

            boolean isSUBMITTED_TIME=false;
            Iterator iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                column_name = iterator.next().toString();
                if (column_name.contains("Column_")) {
                    String[] parts = column_name.split("_");
                    if (parts.length > 1) {
                        String idx_str = parts[1];
                        column_count = Integer.parseInt(idx_str) + 1;

                        String col_name = "col" + (column_count);
                        col_table.put(col_name, column_name);
                    }
                } else {
                    if(column_name.equals("SUBMITTED_TIME")){
                        isSUBMITTED_TIME=true;
                    }
               }
            }

            if(isSUBMITTED_TIME){
                col_table.put("Date_Created", "SUBMITTED_TIME");
            }

            column_count =col_table.size();
            Log.i("FormSynchronizerTask", "unzipAndSaveDataToFile - Number of columns: " + column_count);

            //Declare the FileWriter
            FileWriter fw = new FileWriter(targetFile, true);
            BufferedWriter out = new BufferedWriter(fw);

            StringBuilder strbuf = new StringBuilder();
            int j;
            String separator = "";
            String col_name="";

            for (j = 1; j < column_count; j++) {
                col_name= "col" + (j);
                if(col_table.containsKey(col_name)) {
                    strbuf.append(separator).append("\"").append(col_name).append("\"");
                    separator = ",";
                }
            }
            //store SUBMITTED_TIME
            if(isSUBMITTED_TIME){
                strbuf.append(separator).append("\"").append("Date_Created").append("\"");
            }


            strbuf.append(System.lineSeparator());
            if (strbuf.indexOf("col1")!=1 && !isPODLookup) {
                error_code = 2001;
                Log.e("FormSynchronizerTask", "unzipAndSaveDataToFile: download lookup File break due to wrong header: " + strbuf);
                throw new Exception("unzipAndSaveDataToFile: download lookup File break due to wrong header");
            }

            //create POD lookup first header
            if(isPODLookup){
                Log.i("FormSynchronizerTask", "unzipAndSaveDataToFile: download lookup File csv header:" + strbuf);
                String[] column_names =strbuf.toString().split(",");

                strbuf = new StringBuilder();
                int index=0;
                StringBuilder strbufPOD =  new StringBuilder("_id");
                for(String name: column_names ){
                    name = name.trim();
                    strbufPOD.append(",").append(name);
                    strbuf.append(index>0 ? ",": "").append("col"+index);
                    index++;
                }

                //store header to shared pref
                String prefKey = "__" + lookupTable;
                String podHeader = strbufPOD.toString();
                Log.i("LookupUtils", "setPODColumnHeader:" + prefKey + "," + podHeader);
                SharedPreferences.Editor editor = context.getSharedPreferences("POD_PREFS_COLUMN_HEADER", 0).edit();
                editor.putString(prefKey, podHeader);
                editor.commit();

                Log.i("FormSynchronizerTask", "unzipAndSaveDataToFile db header:" + strbuf);
                Log.i("FormSynchronizerTask", "unzipAndSaveDataToFile POD header:" + strbufPOD);
            }



            long fileSize = new File(targetFile).length();
            if (fileSize == 0) {
                Log.i("FormSynchronizerTask", "unzipAndSaveDataToFile - write headers: " + strbuf + ", row count: " + jsonArray.length() + ", filePath:" + targetFile);
                out.write(strbuf.toString());
            }
            else {
                Log.i("FormSynchronizerTask", "unzipAndSaveDataToFile - row count: " + jsonArray.length() + ", fileSize:" + fileSize);
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);

                strbuf = new StringBuilder();
                separator = "";
                for (j = 1; j < column_count+1; j++) {
                    col_name= "col" + (j);
                    if(col_table.containsKey(col_name)) {
                        column_name=col_table.get(col_name);

                        strbuf.append(separator).append("\"").append(jsonObject.get(column_name)).append("\"");
                        separator = ",";
                    }
                }
                //store SUBMITTED_TIME
                if(col_table.containsKey("Date_Created")) {
                    column_name=col_table.get("Date_Created");
                    strbuf.append(separator).append("\"").append(jsonObject.get(column_name)).append("\"");
                }
                strbuf.append(System.lineSeparator());
                out.write(strbuf.toString());

            }
            out.flush();
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i("FormSynchronizerTask", "unzipAndSaveDataToFile"
                    + " - ERROR" + ex.getStackTrace());

        }
        return error_code;
    }
}
