package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;

import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.d_2;

class FormEntryTabletActivity$7 implements Runnable {
    final /* synthetic */ FormEntryTabletActivity this$0;
    
    public FormEntryTabletActivity$7(final FormEntryTabletActivity this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        // Any exception is printed and no jump happens.
        try {
            final FormIndex currentFormIndex = this.this$0.formEntryModel.b;
            // A question flagged to hide the keyboard gets the last jump flag false. Any other
            // question gets true.
            if (new d_2(this.this$0.formEntryModel.a, currentFormIndex).e.isHideKeyboard()) {
                Log.i("FormEntryTabletActivity", "onResume request focus and HIDE keyboard");
                this.this$0.jumpToIndexWithFlag(currentFormIndex, 1000, false);
            }
            else {
                this.this$0.jumpToIndexWithFlag(currentFormIndex, 1000, true);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
