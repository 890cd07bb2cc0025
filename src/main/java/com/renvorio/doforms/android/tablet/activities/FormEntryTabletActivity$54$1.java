package com.renvorio.doforms.android.tablet.activities;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.views.CompoundGroup;

import java.util.Date;
import java.util.Iterator;

/**
 * Background wait that starts the PDF print only after every deferredActions item has its pending
 * flag set.
 */
class FormEntryTabletActivity$54$1 extends AsyncTask<String, Void, Boolean> {
    final FormEntryTabletActivity$54 parent;

    public FormEntryTabletActivity$54$1(FormEntryTabletActivity$54 parent) {
        this.parent = parent;
    }

    @Override // android.os.AsyncTask
    public Boolean doInBackground(String... param) {
        int countComplete;
        LinearLayout mWidgetCon = (LinearLayout) this.parent.activity.findViewById(R.id.full_widget_container);
        Log.i("FormEntryTabletActivity", "doInBackground page:" + this.parent.activity.printCopies + ", status:" + this.parent.activity.printStatus + ", mSinglePrintPage:" + this.parent.activity.singlePrintPage + ", child count:" + mWidgetCon.getChildCount());
        // With no child views, the task returns false, so onPostExecute does not print.
        if (mWidgetCon.getChildCount() == 0) {
            Log.i("FormEntryTabletActivity", "doInBackground return to wait for view generated");
            return false;
        }
        Date beginTime = new Date();
        // Wait until every pending item is complete, giving up after 10 seconds
        do {
            Log.i("FormEntryTabletActivity", "doInBackground item wait size:" + this.parent.activity.deferredActions.size());
            int countComplete2 = 0;
            Iterator it = this.parent.activity.deferredActions.iterator();
            while (it.hasNext()) {
                CompoundGroup item = (CompoundGroup) it.next();
                if (item.pending) {
                    countComplete2++;
                }
            }
            Log.i("FormEntryTabletActivity", "doInBackground item wait countComplete:" + countComplete2);
            // After 10000 ms (10 s) the wait gives up. At that point the count may still be below
            // the list size, so the result is false and nothing is printed.
            if (new Date().getTime() - beginTime.getTime() > 10000L) {
                com.obvovan.ptouch.sdk.printdemo.a.n(countComplete2, "doInBackground TIME OUT countComplete:", "FormEntryTabletActivity");
                countComplete = countComplete2;
                break;
            } else {
                try {
                    // Polls once per second. An interrupt only ends the current sleep early.
                    Thread.sleep(1000L);
                    countComplete = countComplete2;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    countComplete = countComplete2;
                }
            }
        } while (this.parent.activity.deferredActions.size() != countComplete);
        // An empty list ends the first pass with 0 == 0, which returns true.
        boolean ret = this.parent.activity.deferredActions.size() == countComplete;
        return ret;
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(Boolean result) {
        Log.i("FormEntryTabletActivity", "onPostExecute result:" + result);
        if (result.booleanValue()) {
            // The list is cleared before printing so the next print run starts empty.
            this.parent.activity.deferredActions.clear();
            this.parent.activity.printPDF();
        }
    }
}
