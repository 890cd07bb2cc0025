package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.services.DispatchDataService;

import org.raltalor.collect.android.database.FileDbAdapter;

import java.util.Collection;
import java.util.Vector;

/**
 * Downloads the records of dispatch entries in the background, one files-table id at a time.
 * Ids added with addToQueue(id, true) (a single dispatch the user opened) go before the bulk ids
 * the task was created with.
 */
public final class DownloadDispatchEntriesTask extends AsyncTask<String, Void, Integer> {
    public final AppUtils utils;
    public final Vector<String> idQueue = new Vector<String>();
    public final Vector<String> singleIdQueue = new Vector<String>();

    public DownloadDispatchEntriesTask(AppUtils utils) {
        this.utils = utils;
    }

    public DownloadDispatchEntriesTask(AppUtils utils, Collection ids) {
        this.utils = utils;
        for (Object id : ids) {
            addToQueue(String.valueOf(id), false);
        }
    }

    public final synchronized void addToQueue(String id, boolean single) {
        if (single) {
            idQueue.remove(id);
            if (!singleIdQueue.contains(id)) {
                singleIdQueue.add(id);
            }
        } else if (!idQueue.contains(id) && !singleIdQueue.contains(id)) {
            idQueue.add(id);
        }
    }

    public final synchronized Vector<String> getSingleIdQueue() {
        return new Vector<String>(singleIdQueue);
    }

    private synchronized String nextId() {
        if (!singleIdQueue.isEmpty()) {
            return singleIdQueue.get(0);
        }
        return idQueue.isEmpty() ? null : idQueue.get(0);
    }

    private synchronized void done(String id) {
        singleIdQueue.remove(id);
        idQueue.remove(id);
    }

    @Override
    protected Integer doInBackground(String... params) {
        int downloaded = 0;
        Context context = utils.appContext;
        String source = AppUtils.getDataCenterUrl(context) + "/recordList2";
        String id;
        while (!isCancelled() && (id = nextId()) != null) {
            String[] entry = readEntry(context, id);
            // Only entries still in "Received" status have their record left to download.
            // downloadFile adds a record only while no dispatch row of it is there, so the
            // Received row steps aside and gives way to the downloaded one, or comes back.
            if (entry != null) {
                setType(context, id, "received");
                boolean got = false;
                try {
                    got = utils.downloadFile(entry, source, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (got) {
                    setType(context, id, null);
                    downloaded++;
                } else {
                    setType(context, id, "dispatch");
                    utils.broadcastDownloadEvent(0, id);
                }
            }
            done(id);
        }
        Log.i("CommonUtils", "DownloadDispatchEntriesTask downloaded: " + downloaded);
        return downloaded;
    }

    /** The screens reload the dispatch list when records came. */
    @Override
    protected void onPostExecute(Integer downloaded) {
        if (downloaded != null && downloaded > 0) {
            utils.appContext.sendBroadcast(new Intent(DispatchDataService.BROADCAST_ACTION)
                    .putExtra(DispatchDataService.KEY_COUNT, downloaded));
        }
    }

    /** Gives the files row that type, or deletes it for null. */
    private static void setType(Context context, String id, String type) {
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.open();
        try {
            if (type == null) {
                fda.deleteFile(Long.parseLong(id));
            } else {
                fda.updateFileType(id, type);
            }
        } finally {
            fda.close2();
        }
    }

    /** The downloadFile entry (url, project, form, keys, timezone, status) of a dispatch row. */
    private String[] readEntry(Context context, String id) {
        FileDbAdapter fda = new FileDbAdapter(context);
        fda.openReadOnly();
        Cursor c = null;
        try {
            c = fda.getFileRecordById(Long.parseLong(id));
            if (c == null || c.getCount() == 0
                    || !"Received".equals(c.getString(c.getColumnIndex("status")))) {
                return null;
            }
            String url = c.getString(c.getColumnIndex("path"));
            return new String[]{url,
                    c.getString(c.getColumnIndex("project_id")),
                    c.getString(c.getColumnIndex("project_name")),
                    c.getString(c.getColumnIndex("form_id")),
                    c.getString(c.getColumnIndex("form_name")),
                    c.getString(c.getColumnIndex("form_key")),
                    c.getString(c.getColumnIndex("sms_key")),
                    context.getSharedPreferences("RECORD_TIMEZONE", Context.MODE_PRIVATE).getString(url, ""),
                    AppUtils.getStatusOfRecord(context, url)};
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
            fda.release();
        }
    }
}
