package com.renvorio.doforms.android.tablet.activities;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.ModeArrayAdapter;
import com.renvorio.doforms.android.views.PaginationView;

import org.elrovex.core.model.FormIndex;
import org.raltalor.collect.android.activities.FormEntryActivity;

/**
 * Opens the page menu dialog listing the pagination items. If there are no page items, the
 * keyboard is still hidden but no dialog appears.
 */
class FormEntryTabletActivity$84 implements View.OnClickListener {
    final FormEntryTabletActivity activity;

    public FormEntryTabletActivity$84(FormEntryTabletActivity formEntryTabletActivity) {
        this.activity = formEntryTabletActivity;
    }

    @Override
    public void onClick(View view) {
        int page = FormEntryTabletActivity.DEFAULT_INDEX;
        Log.i("FormEntryTabletActivity", "Page menu dialog click");
        // The keyboard is hidden before the dialog opens. With a0 set, this happens only when B is
        // non-null; otherwise clearFocusAndHideKeyboard does it.
        if (this.activity.a0) {
            if (this.activity.B != null) {
                Log.i("FormEntryTabletActivity", "Page menu dialog click QV hide keyboard");
                ((InputMethodManager) this.activity.getSystemService("input_method")).hideSoftInputFromWindow(this.activity.B.getWindowToken(), 0);
            }
        } else {
            Log.i("FormEntryTabletActivity", "Page menu dialog click FV hide keyboard");
            this.activity.clearFocusAndHideKeyboard(false, true);
        }
        PaginationView paginationView = (PaginationView) this.activity.findViewById(R.id.paginationview);
        TextView[] pageItems = paginationView.getPageItems();
        if (pageItems.length > 0) {
            ModeArrayAdapter modeArrayAdapter = new ModeArrayAdapter(this.activity, android.R.layout.simple_list_item_1, pageItems, 2);
            Dialog dialog = new Dialog(this.activity, android.R.style.Theme_Dialog);
            dialog.setContentView(R.layout.custom_popup_menu_dialog);
            dialog.setTitle(this.activity.getString(R.string.page_menu));
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            dialog.setOnKeyListener(this.activity.x1);
            ListView listView = (ListView) dialog.findViewById(R.id.dialoglist);
            listView.setAdapter(modeArrayAdapter);
            if (this.activity.a0) {
                page = this.activity.B0;
                this.activity.d0(FormEntryActivity.P2);
                FormIndex formIndex = this.activity.x.b;
                int i = page;
                // Find the page whose index range contains the current form index
                for (page = 1; page < this.activity.C0.size(); page++) {
                    // Page p is chosen when C0[p-1] < formIndex <= C0[p]. With four entries in C0
                    // and an index between the second and third, i becomes 2. If formIndex is null
                    // or nothing matches, i keeps the B0 value.
                    if (formIndex != null && formIndex.compareTo(this.activity.C0.get(page - 1)) > 0 && formIndex.compareTo(this.activity.C0.get(page)) <= 0) {
                        i = page;
                        break;
                    }
                }
                // C0 is emptied once the page is found, so the search only ever uses what is in it
                // after the d0 call above.
                this.activity.C0.clear();
                Log.i("FormEntryTabletActivity", "getCurrentPageByCurrentIndex:" + i);
                paginationView.setSelectedIndex(i);
                // List positions start at 0 and page numbers at 1, hence the minus one. Page 2
                // selects row 1.
                listView.setSelection(i - 1);
            } else {
                listView.setSelection(this.activity.B0 - 1);
            }
            listView.setOnItemClickListener(new FormEntryTabletActivity$84$1(this, dialog, pageItems));
            page = FormEntryTabletActivity.DEFAULT_INDEX;
            Log.i("FormEntryTabletActivity", "Show Page menu dialog");
        }
    }
}
