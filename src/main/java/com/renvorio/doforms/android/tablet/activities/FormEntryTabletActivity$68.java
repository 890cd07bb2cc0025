package com.renvorio.doforms.android.tablet.activities;

import com.obvovan.ptouch.sdk.printdemo.a;

class FormEntryTabletActivity$68 implements Runnable {
    final /* synthetic */ FormEntryTabletActivity this$0;
    
    public FormEntryTabletActivity$68(final FormEntryTabletActivity this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        final int default_INDEX = FormEntryTabletActivity.DEFAULT_INDEX;
        final StringBuilder sb = new StringBuilder("refreshVariableRepeatCountTables refresh FV NOT DELETE AND RE-CREATE , mbSingleWidget:");
        sb.append(this.this$0.singleWidget);
        sb.append(", bSaving:");
        a.C(sb, this.this$0.saving, "FormEntryTabletActivity");
        // Unlike the full refresh, nothing is cleared or removed before redrawing. Nothing happens
        // in single-widget mode or while saving.
        if (!this.this$0.singleWidget && !this.this$0.saving) {
            this.this$0.showQuestionsInFullWidget();
        }
    }
}
