package com.renvorio.doforms.android.tablet.activities;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.renvorio.doforms.android.R;

/**
 * Shows a short, centered toast with the processing_dialog layout from a worker thread that has
 * its own Looper.
 */
class FormEntryTabletActivity$77 implements Runnable
{
    final FormEntryTabletActivity owner;

    public FormEntryTabletActivity$77(FormEntryTabletActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            // An existing toast is reused: it is cancelled and then shown again.
            if (null != owner.toast) {
                owner.toast.cancel();
            } else {
                LayoutInflater inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View text = inflater.inflate(R.layout.processing_dialog, null);
                owner.toast=null;
                owner.toast = new Toast(owner);
                owner.toast.setView(text);
                owner.toast.setDuration(Toast.LENGTH_SHORT);
                owner.toast.setGravity(Gravity.CENTER, 0, 0);
                
            }
            owner.toast.show();
            Log.i("FormEntryTabletActivity", "showImmediatelyToast show Toast!");
            // loop() does not return until this looper is quit. Errors as well as exceptions are
            // only printed.
            Looper.loop();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        
    }
}
