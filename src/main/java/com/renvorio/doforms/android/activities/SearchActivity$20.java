package com.renvorio.doforms.android.activities;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.renvorio.doforms.android.data.FormInstance2;
import org.raltalor.collect.android.database.FileDbAdapter;

import java.util.ArrayList;

/**
 * Loads form instances off the calling thread and always reports back through the handler.
 */
class SearchActivity$20 implements Runnable {
    final SearchActivity this$0;
    final Handler val$handler;

    public SearchActivity$20(SearchActivity activity, Handler handler) {
        this.this$0 = activity;
        this.val$handler = handler;
    }

    @Override
    public void run() {
        Message msg = new Message();
        Cursor c = null;
        FileDbAdapter fda = null;

        try {
            fda = new FileDbAdapter(this.this$0);
            fda.open();
            c = fda.queryFilesByTypeAndStatus("form", null, "createdate DESC");
            this.this$0.startManagingCursor(c);
            ArrayList instances = new ArrayList();
            // Walks the cursor until it is past the last row, one FormInstance2 per row.
            while(!c.isAfterLast()) {
                FormInstance2 instance = new FormInstance2();
                instance.loadFromCursor(c, new String[]{"form_name"}, false);
                // The value shown for each instance is its form name.
                instance.value = instance.formName;
                instances.add(instance);
                c.moveToNext();
            }

            this.this$0.stopManagingCursor(c);
            msg.obj = instances;
            msg.what = 1;
        } catch (OutOfMemoryError error) {
            msg.what = 2;
            error.printStackTrace();
        } catch (Exception e) {
            msg.what = 2;
            e.printStackTrace();
        } finally {
            // The nested finally makes sure fda.p() runs even if closing the cursor throws.
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } finally {
                if (fda != null) {
                    fda.close2();
                }
            }

        }

        // Sent on success and on every caught failure, so the receiver always gets exactly one
        // message.
        this.val$handler.sendMessage(msg);
    }
}
