/*
 * Opens SearchActivity for a result, passing type, status and review status from the chooser's own
 * intent. It adds a remembertype key chosen from those values. If the chooser was itself started
 * with a search_condition extra, the click just closes it instead.
 */
package com.renvorio.doforms.android.activities;

import android.content.Intent;
import android.view.View;

class SearchButtonClickListener implements View.OnClickListener {
    final AdvancedInstanceChooserList chooser;
    public SearchButtonClickListener(AdvancedInstanceChooserList chooser) {
        this.chooser = chooser;
    }
    @Override
    public void onClick(View v) {
        String search = chooser.getIntent().getStringExtra("search_condition");
        if (search == null) {
            Intent intent = new Intent(chooser.getApplicationContext(), SearchActivity.class);
            String status = chooser.getIntent().getStringExtra("status");
            String type = chooser.getIntent().getStringExtra("type");
            // type must be present in the chooser's intent, and status too unless type is backup.
            // A backup search sends only type and remembertype.
            if (type.equals("backup")) {
                intent.putExtra("type", type);
                intent.putExtra("remembertype", "rememberview_backup");
            } else {
                // Any status other than incomplete maps to rememberview_completed.
                if (status.equals("incomplete")) {
                    intent.putExtra("remembertype", "rememberview_incompleted");
                } else {
                    intent.putExtra("remembertype", "rememberview_completed");
                }
                intent.putExtra("status", status);
                intent.putExtra("type", type);
                intent.putExtra("review_status", chooser.reviewStatus);
            }
            // The result returns to the chooser's onActivityResult with request code 1.
            chooser.startActivityForResult(intent, 1);
        } else {
            chooser.finish();
        }
    }
}
