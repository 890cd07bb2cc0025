package com.renvorio.doforms.android.listeners;

import android.view.View;

import com.renvorio.doforms.android.data.FormInstance2;

/** A tap on a record row (or on its check box) in the record lists. */
public interface ItemClickListener {
    void onItemClick(View view, FormInstance2 item);
}
