package com.renvorio.doforms.android.activities;

import android.content.DialogInterface;
import android.content.Intent;

import com.renvorio.doforms.android.data.FormInstance2;
import com.renvorio.doforms.android.utilities.AppUtils;

/**
 * Dismisses the dialog, then opens form entry for the captured record with the same extras as
 * openRecordNew.
 */
class DispatchListActivity$12 implements DialogInterface.OnClickListener {
	final DispatchListActivity activity;
	final FormInstance2 item;

	public DispatchListActivity$12(DispatchListActivity activity, FormInstance2 item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		String formEntryAction = AppUtils.getFormEntryAction(activity);
		Intent intent = new Intent(formEntryAction);
		// The form path is derived from the instance path by toFormPath.
		intent.putExtra("formpath", DispatchListActivity.toFormPath(item.path));
		intent.putExtra("instancepath", item.path);
		intent.putExtra("project_id", item.projectId);
		intent.putExtra("project_name", item.projectName);
		intent.putExtra("form_id", item.formId);
		intent.putExtra("form_name", item.formName);
		intent.putExtra("form_key", item.formKey);
		intent.putExtra("_id", item.rowId);
		activity.startActivity(intent);
	}
}
