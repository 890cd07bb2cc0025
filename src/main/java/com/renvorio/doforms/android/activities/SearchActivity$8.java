package com.renvorio.doforms.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

/**
 * Starts barcode capture, asking for camera permission first if needed.
 */
class SearchActivity$8 implements View.OnClickListener {
    final SearchActivity this$0;

    public SearchActivity$8(SearchActivity activity) {
        this.this$0 = activity;
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {
        this.this$0.barcodeButton = (Button)v;
        // 0 is PackageManager.PERMISSION_GRANTED.
        boolean bPermGranted = ContextCompat.checkSelfPermission(this.this$0, "android.permission.CAMERA") == 0;
        com.obvovan.ptouch.sdk.printdemo.a.x("onClick bPermGranted:", "SearchActivity", bPermGranted);
        if(!bPermGranted) {
            Activity act = this.this$0;
            // Inside NavBarStyleMainActivity the request is made on the parent, so the result with
            // request code 27 is delivered to the parent's onRequestPermissionsResult.
            if(act.getParent() instanceof NavBarStyleMainActivity) {
                act = this.this$0.getParent();
            }
            act.requestPermissions(new String[]{"android.permission.CAMERA"}, 27);
        } else {
            // Capture only starts here when permission is already held. After a request, this
            // click does nothing further.
            this.this$0.captureBarcode();
        }

    }
}
