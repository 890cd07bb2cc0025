package com.renvorio.doforms.android.tablet.activities;

import android.os.Build;
import android.widget.ScrollView;

import com.renvorio.doforms.android.R;

/**
 * Scrolls the full widget view to the captured offset, then logs the SDK level and the target
 * position.
 */
class FormEntryTabletActivity$52$1 implements Runnable {
    final FormEntryTabletActivity$52 parent;
    final int scrollX;
    final int scrollY;

    public FormEntryTabletActivity$52$1(FormEntryTabletActivity$52 parent, int scrollX, int scrollY) {
        this.parent = parent;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    @Override // java.lang.Runnable
    public void run() {
        ScrollView vScroll = (ScrollView) this.parent.activity.findViewById(R.id.widget_full_view);
        vScroll.scrollTo(this.scrollX, this.scrollY);
        StringBuilder builder = new StringBuilder("OnQuestionViewChangeListener onCheckedChanged ").append(Build.VERSION.SDK).append(" scrollTo ").append(this.scrollX).append(",");
        com.obvovan.ptouch.sdk.printdemo.a.o(this.scrollY, "FormEntryTabletActivity", builder);
    }
}
