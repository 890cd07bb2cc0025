/*
 * Lets the user pick a project and then one of its forms from two combo boxes backed by database
 * cursors, and returns the chosen form's path, ids, names and key as an activity result. onResume
 * loads both lists each time the screen comes up. It takes the initial selection from ids kept
 * across pause or saved state, or else from defaults. onPause and onSaveInstanceState record the
 * current choices into those ids. The start button stores the picked project and form as the next
 * defaults in the "FirstStartPress" preferences, which also decide whether the training form
 * serves as the default.
 */
package com.renvorio.doforms.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;

import com.renvorio.doforms.android.listeners.SelectedChangeListener;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.widgets.ComboBoxWidget;

public class ProjectFormChooserList extends DoFormsBaseActivity {
	/**
	 * Filled in onResume; the form list depends on the selected project.
	 */
	public ComboBoxWidget projectBox, formBox;
	/**
	 * The default ids come from preferences or the training form. projectId and formId hold the
	 * user's last picks and win over the defaults when non-empty.
	 */
	public String defaultProjectId = "", defaultFormId = "", projectId = "",
			formId = "";
	public Toast toast;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		Log.i("ProjectFormChooserList", "onCreate");
		super.onCreate(savedInstanceState);
		AppUtils.instance.setActivityContentView(ProjectFormChooserList.this, R.layout.project_form_chooser);
		AppUtils.instance.setTitleText(ProjectFormChooserList.this, getString(R.string.enter_data));
		// Restores picks saved by onSaveInstanceState so a recreated screen reselects them.
		if (savedInstanceState != null) {
			projectId = savedInstanceState.getString("project");
			formId = savedInstanceState.getString("form");
		}
		toast = new Toast(this);
	}

	@Override
	public final void onDestroy() {
		Log.i("ProjectFormChooserList", "onDestroy");
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		Log.i("ProjectFormChooserList", "onPause");
		// Captures the current selections before closing the combo boxes, so the next onResume can
		// reselect them.
		if(projectBox != null){
			projectId = projectBox.getSelectedItem().getString(projectBox.getSelectedItem().getColumnIndex("project_id"));
			projectBox.close3();
		}
		
		if(formBox != null){
			formId = formBox.getSelectedItem().getString(formBox.getSelectedItem().getColumnIndex("form_id"));
			formBox.close3();
		}
		super.onPause();
	}

	@Override
	public final void onResume() {
		Log.i("ProjectFormChooserList", "onResume");
		projectBox = ((ComboBoxWidget)findViewById(R.id.project));
		formBox = ((ComboBoxWidget)findViewById(R.id.form));
		FileDbAdapter dbAdapter = null;
		try {
			dbAdapter = new FileDbAdapter(ProjectFormChooserList.this);
			dbAdapter.open();
			final SharedPreferences sharedPrefs = getSharedPreferences("FirstStartPress", MODE_PRIVATE);
			
			// Until the start button has been used once, "firststart" is true and the training
			// form supplies the defaults when its query returns rows. After that, the last started
			// project and form do.
			if(sharedPrefs.getBoolean("firststart", true)){
				final Cursor trainingCursor = dbAdapter.fetchTrainingFormFiles();
				try{
					if (trainingCursor.getCount() > 0){
						defaultProjectId = trainingCursor.getString(trainingCursor.getColumnIndex("project_id"));
						defaultFormId = trainingCursor.getString(trainingCursor.getColumnIndex("form_id"));
					}
				} finally {
					trainingCursor.close();
				}
			} else {
				defaultProjectId = sharedPrefs.getString("defaultproject", "");
				defaultFormId = sharedPrefs.getString("defaultform", "");
			}			
			
			final Cursor cursor = dbAdapter.getAllProjectsByFile();
			projectBox.setupDialog(getString(R.string.project1), cursor, "project_id", 
					"project_name");
			
			// With exactly one project, the project selector and its label are hidden, leaving
			// only the form choice.
			if(cursor.getCount() == 1){
				findViewById(R.id.select_project).setVisibility(View.GONE);
				projectBox.setVisibility(View.GONE);
			}
			
			// A remembered pick beats the default; for example, projectId "P2" with default "P1"
			// reselects P2.
			if (!projectId.equals("")){
				projectBox.setSelectedId(projectId);
			} else {
				projectBox.setSelectedId(defaultProjectId);
			}					
				
			// Changing the project reloads the form list through a separate read-only adapter,
			// because the adapter opened in onResume is closed once onResume finishes.
			projectBox.setOnSelectedChangeListener(new SelectedChangeListener(){
				@Override
				public void OnChange(int newIndex) {
					final FileDbAdapter dbAdapter = new FileDbAdapter(ProjectFormChooserList.this);
					try {
						dbAdapter.openReadOnly();
						final Cursor cursor = projectBox.getSelectedItem();
						final Cursor forms = dbAdapter.fetchFormByProjectKey(cursor.getString(cursor.getColumnIndex("project_id")));
						formBox.setupDialog(getString(R.string.form1), forms, "form_id", "form_name");
					} finally {
						dbAdapter.release();
					}
				}
			});
			
			// Fills the form list for the project selected above; with no selected project the
			// form list is left unset.
			Cursor cursor1 = projectBox.getSelectedItem();
			if (cursor1 != null){
				final Cursor forms = dbAdapter.fetchFormByProjectKey(cursor1.getString(cursor1.getColumnIndex("project_id")));
				formBox.setupDialog(getString(R.string.form1), forms, "form_id", "form_name");
			}
			if (!formId.equals("")){
				formBox.setSelectedId(formId);
			} else {
				formBox.setSelectedId(defaultFormId);
			}
			
			final Button button = (Button) findViewById(R.id.start_btn);
			button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Starting requires mounted external storage with free space; either failure
					// shows a toast and leaves the screen open.
					if (!FileUtils.isExternalStorageMounted()){
						showToast(ProjectFormChooserList.this, getString(R.string.sd_card_is_not_available));
						return;
					}
					
					if (! FileUtils.isSdCardSpaceAvailable()){
						showToast(ProjectFormChooserList.this, getString(R.string.sdcard_full, 10));
						return;
					}
					
					// The form cursor's current row carries every returned value, including the
					// project columns, so no further query is needed.
					final Cursor selectedItem = formBox.getSelectedItem();
					@SuppressWarnings("unused")
					final String id = selectedItem.getString(selectedItem.getColumnIndex(BaseColumns._ID));
					final String filePath = selectedItem.getString(selectedItem.getColumnIndex("path"));
					final String projectId1 = selectedItem.getString(selectedItem.getColumnIndex("project_id"));
					final String projectName = selectedItem.getString(selectedItem.getColumnIndex("project_name"));
					
					final String formId1 = selectedItem.getString(selectedItem.getColumnIndex("form_id"));
					final String formName = selectedItem.getString(selectedItem.getColumnIndex("form_name"));
					final String formKey = selectedItem.getString(selectedItem.getColumnIndex("form_key"));
					final Intent intent = new Intent();
					intent.putExtra("formpath", filePath);
					intent.putExtra("project_id", projectId1);
					intent.putExtra("project_name", projectName);
					intent.putExtra("form_id", formId1);
					intent.putExtra("form_name", formName);
					intent.putExtra("form_key", formKey);
					
					final SharedPreferences sharedPrefs = getSharedPreferences("FirstStartPress", MODE_PRIVATE);
					final SharedPreferences.Editor editor = sharedPrefs.edit();
					
					// Clearing "firststart" switches later runs from the training-form default to
					// the saved defaults written just below. commit writes synchronously before
					// the result is returned.
					if(sharedPrefs.getBoolean("firststart", true)){						
						editor.putBoolean("firststart", false);						
					}	
					
					editor.putString("defaultproject", projectId1);
					editor.putString("defaultform", formId1);
					editor.commit();

					setResult(RESULT_OK, intent);
					finish();
				}
			});
		} finally {
			// The adapter is closed on every path, including when a query throws.
			if (dbAdapter != null) {
				dbAdapter.close2();
			}
		}

		super.onResume();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		Log.i("ProjectFormChooserList", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Falls back to the stored ids when a box has no selected row.
		final Cursor selectedProject = projectBox.getSelectedItem();
		final Cursor selectedForm = formBox.getSelectedItem();
		outState.putString("project", selectedProject != null ? selectedProject.getString(selectedProject.getColumnIndex("project_id")) : projectId);
		outState.putString("form", selectedForm != null ? selectedForm.getString(selectedForm.getColumnIndex("form_id")) : formId);
	}

	public static void  showToast(ProjectFormChooserList context, String message) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
		View layout = inflater.inflate(R.layout.toast_view, null);
		TextView mTextView = (TextView) layout.findViewById(R.id.message);
		mTextView.setText(message);

		// The same Toast object is reused: any message already shown is cancelled, then the new
		// layout is attached and shown centred for a short duration.
		if (context.toast != null)
			context.toast.cancel();

		context.toast.setView(layout);
		context.toast.setDuration(Toast.LENGTH_SHORT);
		context.toast.setGravity(Gravity.CENTER, 0, 0);
		context.toast.show();
	}
}
