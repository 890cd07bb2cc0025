/*
 * Drives a search screen where the user picks a project, a form, up to two questions and an answer
 * condition, then starts a result list for the chosen mode. onCreate reads form rows from the
 * local file database into FormInstance2 items, and refreshSpinners turns them into the project
 * and form spinners. Choosing a form starts a FormLoaderTask; its onResult stores the static form
 * controller, and loadQuestionSpinners then uses collectQuestions to walk the form and fill the
 * question spinners and two label lookup tables. updateAnswerWidgets swaps in a text box, a
 * dropdown or equals/from/to widgets for each question slot, and getAnswerCondition reads them
 * back as "from$to" strings. The search button writes the choices to shared preferences named by
 * the "remembertype" intent extra, which also selects the mode, title and target activity
 * throughout.
 */
package com.renvorio.doforms.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;
import android.os.Handler;
import android.os.Message;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.DbLookupAdapter;
import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.data.FormInstance2;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.FormEncryption;
import com.renvorio.doforms.android.views.FormInstanceSpinner;

import java.io.File;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.DateTimeWidget;
import org.raltalor.collect.android.widgets.DecimalWidget;
import org.raltalor.collect.android.widgets.IntegerWidget;
import org.raltalor.collect.android.widgets.FormWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.TimeWidget;
import org.xmlpull.v1.XmlSerializer;

import app.upload.ResultCallback;
import app.holder.ContextHolder;
import com.renvorio.doforms.android.listeners.ItemChangeListener;
import paths.StoragePaths;

/**
 * Implements ResultCallback so the FormLoaderTask started in loadQuestion can hand its outcome to
 * onResult. Most state lives in two-element arrays indexed by question slot, 0 for the first
 * question and secondIndex for the second.
 */
public class SearchActivity extends DoFormsBaseActivity implements ResultCallback {
	/**
	 * Slot index of the second question in every two-element array; the first question always uses
	 * 0. Outside "rememberget" mode updateAnswerWidgets returns at once for this slot, so its
	 * widgets stay unbuilt.
	 */
	public final int								secondIndex							= 1;
	/**
	 * Set to true at the end of loadQuestionSpinners. While it is false, getFromToAnswers and
	 * loadQuestionSpinners pull the remembered question and answer from preferences; once true,
	 * later form reloads start from the blank entry instead.
	 */
	public boolean									questionsLoaded						= false;
	/**
	 * Static so the static isEncryptedQuestion can read it and so it outlives a configuration
	 * change. onResult clears it first and sets it only when the loader returns a controller, and
	 * loadQuestionSpinners returns early while it is null.
	 */
	public static org.elrovex.form.api.FormEntryController			formController;
	/**
	 * The one loader kept by the activity: loadQuestion cancels and detaches the previous one
	 * before replacing it, onRetainNonConfigurationInstance hands an unfinished one to the next
	 * instance, and onResume reattaches this activity as its listener.
	 */
	public FormLoaderTask							loadTask;
	// followings are the constractors of search criteria, they will be
	// displayed as spinners of forms, itemselection listener will be attached
	// to each spinner once they are initialled in oncreate function
	public FormInstanceSpinner		projectSpinner;
	public FormInstanceSpinner		formSpinner;
	/**
	 * Each per-slot array below has exactly two entries, reached only through index 0 and
	 * secondIndex.
	 */
	public final FormInstanceSpinner[]	questionSpinners					= new FormInstanceSpinner[2];
	public final RadioGroup[]				calculationTypeGroups				= new RadioGroup[2];
	public final CheckBox[]				fromCheckBoxes						= new CheckBox[2];
	public final CheckBox[]				equalsCheckBoxes					= new CheckBox[2];
	public final Button[]				selectEditButtons					= new Button[2];
	public FormInstanceSpinner		dateRangeSpinner;
	/**
	 * Raw FormInstance2 rows for the current mode; refreshSpinners calls size() on it, so it must
	 * be filled before that call. It is saved under "rememberprojectrecord" so get mode can skip
	 * the database query after recreation.
	 */
	public ArrayList				formInstances;
	/**
	 * One vector per slot holding the ids of the views exitRangeEdit hid, so enterRangeEdit shows
	 * only those again. onCreate adds both vectors before either select/edit button can be
	 * clicked.
	 */
	public final Vector<Vector> hiddenViewIds = new Vector<Vector>();
	/**
	 * Full option list built by loadQuestionSpinners; updateQuestionList filters a copy of it for
	 * the other slot, so it must be set before either question spinner fires its change listener.
	 */
	public ArrayList				questionItems;
	/**
	 * Picker widgets for the equals, from and to values of each slot. updateAnswerWidgets replaces
	 * all three together for picker answer types and sets them to null for other types, so code
	 * that casts them checks the type first.
	 */
	public final FormWidget[]				equalsWidgets						= new FormWidget[2];
	public final FormWidget[]				fromWidgets							= new FormWidget[2];
	public final FormWidget[]				toWidgets							= new FormWidget[2];
	public String[][]							questionNameMap						= {};
	/**
	 * The barcode button clicked last; onActivityResult compares its id to decide which answer
	 * text view receives the scanned value.
	 */
	public Button								barcodeButton						= null;
	/**
	 * Maps each question label shown in the spinners to its tree element name; collectQuestions
	 * clears and refills it, and getQuestionName and searchAdapterByQuestion read it.
	 */
	public final Hashtable							dataNameByLabel						= new Hashtable();
	/**
	 * Maps each question label to its FormIndex in the loaded form; getFormIndex reads it, so a
	 * label that is blank or belongs to a pseudo-question has no index.
	 */
	public final Hashtable							formIndexByName						= new Hashtable();
	public ProgressDialog loadingDialog;
	/**
	 * Last error text shown in the question loading panel; setQuestionLoading sets or clears it
	 * and onSaveInstanceState stores it so the message comes back after recreation.
	 */
	public String loadError = null;
	/**
	 * Filled lazily by updateAnswerWidgets with the text views of each slot; until then each entry
	 * is null, which is why hideKeyboards, onPause and clearAnswerView check for null.
	 */
	public final AutoCompleteTextView[]				answerViews							= new AutoCompleteTextView[2];

	/**
	 * True only when the extra equals "rememberget" exactly; a missing extra gives false because
	 * the literal is the receiver of equals.
	 */
	public final boolean isRememberGet(){
		return "rememberget".equals(getIntent().getStringExtra("remembertype"));
	}
	
	public final String getMappedQuestionName(int spinnerQuestionIndex){
		String name = questionSpinners[spinnerQuestionIndex].getSelectedItem().extraInfo;
		String realName = null;
		for (int i = 0; i < questionNameMap.length; i++) {
			if (questionNameMap[i][0].equals(name)) {
				realName = questionNameMap[i][1];
				break;
			}
		}
		return realName;
	}
	
	// if there's a keyboard displayed, hide it
	public final void hideKeyboards(int index) {
		InputMethodManager inputManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		// Each of the four views is checked on its own because the widgets stay null until a
		// picker answer type has been chosen for this slot.
		if (answerViews[index] != null) {
			IBinder answerWindowToken = answerViews[index].getWindowToken();
			inputManager.hideSoftInputFromWindow(answerWindowToken, 0);
		}
		if (equalsWidgets[index] != null) {
			IBinder equalsWindowToken = ((View) equalsWidgets[index]).getWindowToken();
			inputManager.hideSoftInputFromWindow(equalsWindowToken, 0);
		}
		if (fromWidgets[index] != null) {
			IBinder fromWindowToken = ((View) fromWidgets[index]).getWindowToken();
			inputManager.hideSoftInputFromWindow(fromWindowToken, 0);
		}
		if (toWidgets[index] != null) {
			IBinder toWindowToken = ((View) toWidgets[index]).getWindowToken();
			inputManager.hideSoftInputFromWindow(toWindowToken, 0);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		Log.i("SearchActivity", "onCreate");
		super.onCreate(savedInstanceState);
		AppUtils.setActivityContentView(SearchActivity.this, R.layout.search);
		// collect the form names by form key
		FileDbAdapter dbAdapter = new FileDbAdapter(this);
		dbAdapter.openReadOnly();
		Cursor c = null;
		try {
			c = dbAdapter.getFormFiles();
			startManagingCursor(c);
			while (!c.isAfterLast()) {
				String formKey = c.getString(c.getColumnIndex("form_key"));
				String formName = c.getString(c.getColumnIndex("form_name"));
				if (answerLabelMap.get(formKey) == null)
					answerLabelMap.put(formKey, formName);
				c.moveToNext();

			}
			// Managing is stopped before the finally block closes the cursor, and the finally
			// block runs even if a column lookup throws, so the cursor and adapter are not left
			// open.
			stopManagingCursor(c);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			dbAdapter.release();

		}

		// On recreation only the loading error and the cached form list are taken from the bundle
		// here; with a non-empty error the loading panel shows that message, and a restored list
		// lets get mode skip its database query below.
		if (savedInstanceState != null) {
			// recover states of spinners
			savedInstanceState.getInt("selected project");
			savedInstanceState.getInt("selected form");
			savedInstanceState.getInt("selected question");
			savedInstanceState.getString("selected answer");
			loadError = savedInstanceState.getString("loadingquestionerror");
			if (loadError != null && !loadError.equals("")) {
				setQuestionLoading(loadError, true);
			}
			formInstances = savedInstanceState.getParcelableArrayList("rememberprojectrecord");
		} else {
			// On a fresh start the form types are registered and the shared ContextHolder is
			// created before any form is loaded; refreshSpinners performs the same two steps again
			// when it has no bundle.
			new org.elrovex.model.xform.XFormModule().registerTypes();
			ContextHolder.shared = new ContextHolder(getApplicationContext(), 1);
		}
		// The extra must be present, since equals is called on it directly; an unknown value
		// leaves the title empty, and "contains" lets every review variant share one title.
		String rememberType = getIntent().getStringExtra("remembertype");
		// The question and answer rows stay hidden until onResult has a loaded form to show.
		setSearchViewsVisibility(View.GONE);
		String title = "";
		if (rememberType.equals("rememberget")){
			title = getString(R.string.get_data_title)+ " > "+ getString(R.string.search_title);
		}else if (rememberType.contains("rememberview")){
			title = getString(R.string.review_data) + " > "+ getString(R.string.search_title);
		}else if (rememberType.equals("rememberdispatch")){
			title = getString(R.string.dispatch_title)+ " > "+ getString(R.string.search_title);
		}
		AppUtils.setTitleText(SearchActivity.this,title);
		
		// A loader still running when the previous instance was torn down comes back here, so
		// onResume can reattach to it instead of starting a new load.
		Object retained = getLastNonConfigurationInstance();
		if (retained instanceof FormLoaderTask) {
			loadTask = (FormLoaderTask) retained;
		}
		Log.i("SearchActivity", "onCreate getRememberCalculationType FIRST_Q: " + getRememberCalculationType(0, rememberType));
		// The remembered value is a view id; when it does not resolve to a RadioButton in this
		// layout the number button is checked instead. Checking happens before the group listener
		// is attached, so restoring does not rebuild the answer widgets.
		View defaultCalculationType = findViewById(getRememberCalculationType(0, rememberType));
		if(!(defaultCalculationType instanceof RadioButton)){
			defaultCalculationType = findViewById(R.id.calculation_type_number);
		}
		((RadioButton) defaultCalculationType).setChecked(true);
		calculationTypeGroups[0] = (RadioGroup) findViewById(R.id.calculation_type_grp);
		// Switching the calculation type changes what getAnswerType reports for calculated
		// questions, so the answer widgets of the slot are rebuilt.
		calculationTypeGroups[0].setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				updateAnswerWidgets(0, null);
			}
		});
		
		defaultCalculationType = findViewById(getRememberCalculationType(secondIndex, rememberType));
		if(!(defaultCalculationType instanceof RadioButton)){
			defaultCalculationType = findViewById(R.id.calculation_type_number2);
		}
		((RadioButton) defaultCalculationType).setChecked(true);
		calculationTypeGroups[secondIndex] = (RadioGroup) findViewById(R.id.calculation_type_grp2);
		calculationTypeGroups[secondIndex].setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				updateAnswerWidgets(secondIndex, null);
			}
		});

		equalsCheckBoxes[0] = (CheckBox) findViewById(R.id.search_answer_equals_check);
		// Checking "equals" shows only the equals container and unchecks "from"; that setChecked
		// runs the from listener, which hides the from and to containers again. Both listeners
		// uncheck each other, and the chain stops because a CompoundButton notifies only on a real
		// state change.
		equalsCheckBoxes[0].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int qIndex = 0;
				if (isChecked) {
					findViewById(R.id.search_answer_from_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_to_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_from_container2).setVisibility(View.GONE);
					findViewById(R.id.search_answer_to_container2).setVisibility(View.GONE);
					findViewById(R.id.search_answer_equals_container).setVisibility(View.VISIBLE);
					// hide range fields if visible
					fromCheckBoxes[qIndex].setChecked(false);
				} else {
					// Unchecking shows the second from container, which the equals branch hid.
					findViewById(R.id.search_answer_equals_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_from_container2).setVisibility(View.VISIBLE);
				}
			}
		});
		equalsCheckBoxes[secondIndex] = (CheckBox) findViewById(R.id.search_answer_equals_check2);
		equalsCheckBoxes[secondIndex].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int qIndex = secondIndex;
				if (isChecked) {
					findViewById(R.id.search_answer_from_container21).setVisibility(View.GONE);
					findViewById(R.id.search_answer_to_container21).setVisibility(View.GONE);
					findViewById(R.id.search_answer_from_container22).setVisibility(View.GONE);
					findViewById(R.id.search_answer_to_container22).setVisibility(View.GONE);
					
					findViewById(R.id.search_answer_equals_container4).setVisibility(View.VISIBLE);
					// hide range fields if visible
					fromCheckBoxes[qIndex].setChecked(false);
				} else {
					findViewById(R.id.search_answer_equals_container4).setVisibility(View.GONE);
					findViewById(R.id.search_answer_from_container22).setVisibility(View.VISIBLE);
				}
			}
		});

		fromCheckBoxes[0] = (CheckBox) findViewById(R.id.search_answer_from_check);
		// Checking "from" unchecks "equals", whose own listener then hides the equals container
		// and shows the second from container before this branch shows the from and to containers.
		fromCheckBoxes[0].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int qIndex = 0;
				if (isChecked) {
					// hide equals field if visible
					equalsCheckBoxes[qIndex].setChecked(false);

					findViewById(R.id.search_answer_equals_container).setVisibility(View.GONE);
					// When the slot has no text view yet, the text and dropdown containers are
					// hidden so only the range container shows.
					if (answerViews[qIndex] == null) {
						findViewById(R.id.search_answer_text_container).setVisibility(View.GONE);
						findViewById(R.id.search_answer_dropdown_container).setVisibility(View.GONE);
						findViewById(R.id.search_answer_fromto_container).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.search_answer_fromto_container).setVisibility(View.VISIBLE);
					}
					findViewById(R.id.search_answer_from_container).setVisibility(View.VISIBLE);
					findViewById(R.id.search_answer_to_container).setVisibility(View.VISIBLE);
					findViewById(R.id.search_answer_to_container2).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.search_answer_from_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_to_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_to_container2).setVisibility(View.GONE);
				}
			}

		});

		fromCheckBoxes[secondIndex] = (CheckBox) findViewById(R.id.search_answer_from_check2);
		fromCheckBoxes[secondIndex].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int qIndex = secondIndex;
				if (isChecked) {
					// hide equals field if visible
					equalsCheckBoxes[qIndex].setChecked(false);

					findViewById(R.id.search_answer_equals_container4).setVisibility(View.GONE);
					if (answerViews[qIndex] == null) {
						findViewById(R.id.search_answer_text_container2).setVisibility(View.GONE);
						findViewById(R.id.search_answer_dropdown_container2).setVisibility(View.GONE);
						findViewById(R.id.search_answer_fromto_container2).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.search_answer_fromto_container2).setVisibility(View.VISIBLE);
					}
					findViewById(R.id.search_answer_from_container21).setVisibility(View.VISIBLE);
					findViewById(R.id.search_answer_to_container21).setVisibility(View.VISIBLE);
					findViewById(R.id.search_answer_to_container22).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.search_answer_from_container21).setVisibility(View.GONE);
					findViewById(R.id.search_answer_to_container21).setVisibility(View.GONE);
					findViewById(R.id.search_answer_to_container22).setVisibility(View.GONE);
					
				}
			}

		});

		// These buttons toggle a slot between editing its range fields and a one-line summary of
		// the chosen values.
		selectEditButtons[0] = (Button) findViewById(R.id.search_select_edit_btn);
		selectEditButtons[secondIndex] = (Button) findViewById(R.id.search_select_edit_btn2);
		// One vector per slot, in slot order, so hiddenViewIds.get(qIndex) works in enterRangeEdit
		// and exitRangeEdit.
		hiddenViewIds.add(new Vector());
		hiddenViewIds.add(new Vector());
		
		View.OnClickListener selectEditListener = new View.OnClickListener() {

			public void onClick(View selectBtn) {
				Button button = (Button) selectBtn;
				// The label tells the current state: a button showing the select text is in edit
				// mode, so a click collapses it through exitRangeEdit; any other label expands it
				// through enterRangeEdit.
				if (button.getText().equals(getResources().getString(R.string.retrieve_select))) {
					exitRangeEdit(button);
				} else {
					enterRangeEdit(button);
				}
			}
		};
		selectEditButtons[0].setOnClickListener(selectEditListener);
		selectEditButtons[secondIndex].setOnClickListener(selectEditListener);
		
		projectSpinner = (FormInstanceSpinner) findViewById(R.id.search_project);
		// Picking a project rebuilds the form list, and picking a form starts loading its
		// questions.
		projectSpinner.setOnItemSpinnerChangeListener(projectChangeListener);
		formSpinner = (FormInstanceSpinner) findViewById(R.id.search_form);
		formSpinner.setOnItemSpinnerChangeListener(formChangeListener);
		
		questionSpinners[0] = (FormInstanceSpinner) findViewById(R.id.search_question);
		questionSpinners[secondIndex] = (FormInstanceSpinner) findViewById(R.id.search_question2);
		Log.i("SearchActivity", "onCreate 2");
		// Get mode lists every form definition from the database, newest first, unless a bundle
		// already carries the list.
		if ("rememberget".equals(getIntent().getStringExtra("remembertype"))) {
			if (savedInstanceState != null && formInstances != null) {
				refreshSpinners(savedInstanceState);
			} else {
				FormInstance2 instance;
				dbAdapter = new FileDbAdapter(this);
				dbAdapter.openReadOnly();
				c = null;
				try {
					c = dbAdapter.queryFilesByTypeAndStatus("form", null, "createdate DESC");
					startManagingCursor(c);
					formInstances = new ArrayList();
					while (!c.isAfterLast()) {
						instance = new FormInstance2();
						// extraInfo is the text the spinner shows, so it starts as the form name.
						instance.loadFromCursor(c, new String[] { "form_name" }, false);
						instance.extraInfo = instance.formName;
						
						String form_key = c.getString(c.getColumnIndex("form_key"));
						// A per-form switch in the "AllowRetrievePref" file keyed by form key; a
						// missing key counts as allowed, and a form set to false is left out of
						// the list altogether.
						SharedPreferences allowRetrievePref =  getSharedPreferences("AllowRetrievePref",Context.MODE_PRIVATE);
						boolean isAllowRetrieve = true;
						if(allowRetrievePref.contains(form_key)){
							isAllowRetrieve = allowRetrievePref.getBoolean(form_key, true);
						}
						com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfo("isAllowRetrieve: key:", form_key, ":", isAllowRetrieve, "CommonUtils");
						if(isAllowRetrieve){
							formInstances.add(instance);
						}else
							Log.i("SearchActivity", "loadProject not Allow Retrieve name:" + instance.formName);
						c.moveToNext();
					}
					stopManagingCursor(c);
				} finally {
					if(c != null && !c.isClosed()){
						c.close();
					}
					dbAdapter.release();
				}
				// Runs after the list is built so the project and form spinners see the filtered
				// forms.
				refreshSpinners(savedInstanceState);
			}
			// Builds the action spinner: a read-only setting gives a single read-only choice,
			// otherwise "update" comes first and "new" second, and the remembered index is looked
			// up. Any exception here is swallowed so the rest of the screen still gets built.
			try {
				String actionRememberType = getIntent().getStringExtra("remembertype");
				ArrayList actionItems = new ArrayList();
				FormInstance2 actionItem = null;
				FormInstanceSpinner questionActionSpinner = (FormInstanceSpinner) findViewById(R.id.search_action);
				findViewById(R.id.reg_action_label).setVisibility(View.VISIBLE);
				questionActionSpinner.setVisibility(View.VISIBLE);
				int remember_action = 0;
				if(AppUtils.isMobileRetrieveReadOnly(this)){
					actionItem = new FormInstance2();
					actionItem.extraInfo = getString(R.string.retrieve_read_only_record);
					actionItems.add(actionItem);
				}else{
					actionItem = new FormInstance2();
					actionItem.extraInfo = getString(R.string.retrieve_update_record);
					actionItems.add(actionItem);
					
					actionItem = new FormInstance2();
					actionItem.extraInfo = getString(R.string.retrieve_new_record);
					actionItems.add(actionItem);
					remember_action = getRememberAction(actionRememberType);
				}

				FormInstanceAdapter actionAdapter = new FormInstanceAdapter(SearchActivity.this, 
						android.R.layout.simple_list_item_1, android.R.id.text1,
						actionItems);
				questionActionSpinner.setAdapter(getString(R.string.retrieve_action), actionAdapter);
				// The remembered action is applied only on a fresh start; after recreation the
				// spinner's index is left as set by the adapter.
				if (savedInstanceState == null )
					questionActionSpinner.setSelectedIndex(remember_action);
				
        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this);
        		// When the setting "assMobileSettingRetrieve" is the string "true", the action
        		// choice is locked.
        		if (preferences.contains("assMobileSettingRetrieve")
        				&& "true".equals(preferences.getString("assMobileSettingRetrieve", "false"))){
        			questionActionSpinner.setEnabled(false);
        		}
			} catch(Exception e){
				//do nothing
			}
			String dateRememberType = getIntent().getStringExtra("remembertype");
			ArrayList datefilterItems = new ArrayList();
			FormInstance2 datefilterItem = null;
			// The two arrays run in parallel: one holds the labels shown, the other the keys, and
			// the same index selects both.
			String[] dateRangeValuesArr = getResources().getStringArray(R.array.retrieve_date_range);
			String[] dateRangeKeysArr = getResources().getStringArray(R.array.retrieve_date_range_values);
			for (int i = 0; i < dateRangeValuesArr.length; i++) {
				datefilterItem = new FormInstance2();
				// For the "last_n_day" entry, the "%s" placeholder in its label is replaced with
				// the stored day count; for example a setting of "7" puts 7 in the label, and an
				// unset value leaves an empty string there.
				if("last_n_day".equals(dateRangeKeysArr[i])){
					 SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this);
					 String last_n_days = sharePrefs.getString("assRetrieveLastNDays", "");
					dateRangeValuesArr[i] = dateRangeValuesArr[i].replace("%s", last_n_days);
				}
				datefilterItem.extraInfo = dateRangeValuesArr[i];
				datefilterItems.add(datefilterItem);
			}
			
			FormInstanceAdapter dateRangeAdapter = new FormInstanceAdapter(SearchActivity.this, 
					android.R.layout.simple_list_item_1, android.R.id.text1,
					datefilterItems);
			findViewById(R.id.reg_daterange_primary_use_label).setVisibility(View.VISIBLE);
			findViewById(R.id.search_daterange_fromto_container).setVisibility(View.VISIBLE);
			dateRangeSpinner = (FormInstanceSpinner) findViewById(R.id.search_daterange);
			dateRangeSpinner.setVisibility(View.VISIBLE);
			dateRangeSpinner.setAdapter(getString(R.string.retrieve_date_range), dateRangeAdapter);
			// The initial date range is chosen only on a fresh start. In get mode a global
			// "assRetrieveCreateDate" key, when present, is turned into its position in the key
			// array; otherwise the per-mode remembered index is used.
			if (savedInstanceState == null ) {
				int remember_daterange = 0;
				FormInstanceSpinner questionDateRangeSpinner = dateRangeSpinner;
				if (dateRememberType.equals("rememberget")){
		    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this);
		    		String[] dateRangeArray = getResources().getStringArray(R.array.retrieve_date_range_values);
	    			if(preferences.contains("assRetrieveCreateDate")){
		    			String key = preferences.getString("assRetrieveCreateDate", dateRangeArray[0]);
		    			remember_daterange = Arrays.asList(dateRangeArray).indexOf(key);
	    			}else{
	    				remember_daterange = getSharedPreferences(dateRememberType,Context.MODE_PRIVATE).getInt("rememberdaterange",0);
	    			}
				}else{
					remember_daterange = getSharedPreferences(dateRememberType,Context.MODE_PRIVATE).getInt("rememberdaterange",0);
				}
				Log.i("SearchActivity", "getRememberDateRange "+dateRememberType+" ret: "+remember_daterange);
				questionDateRangeSpinner.setSelectedIndex(remember_daterange);
			}

			// Attached after the initial selection so setting the remembered index does not run
			// the listener.
			dateRangeSpinner.setOnItemSpinnerChangeListener(dateRangeChangeListener);
			
			// ISO date strings written by the search button; putString with null removes the key,
			// so an unset value reads back as null here.
			String rememberDateRangeEquals = getSharedPreferences(dateRememberType,Context.MODE_PRIVATE).getString("rememberdaterangeequals", null);
			String rememberDateRangeFrom = getSharedPreferences(dateRememberType,Context.MODE_PRIVATE).getString("rememberdaterangefrom", null);
			String rememberDateRangeTo = getSharedPreferences(dateRememberType,Context.MODE_PRIVATE).getString("rememberdaterangeto", null);
			
			CheckBox fromToCheckBox_Equals = (CheckBox) findViewById(R.id.search_daterange_equals_check);
			CheckBox fromToCheckBox_From = (CheckBox) findViewById(R.id.search_daterange_from_check);
			CheckBox fromToCheckBox_To = (CheckBox) findViewById(R.id.search_daterange_to_check);
			Calendar.getInstance();
			DatePicker dateranger_equals_datepicker = (DatePicker) findViewById(R.id.search_daterange_equals_datepicker);
			DatePicker dateranger_from_datepicker = (DatePicker) findViewById(R.id.search_daterange_from_datepicker);
			DatePicker dateranger_to_datepicker = (DatePicker) findViewById(R.id.search_daterange_to_datepicker);
			// Date.getYear counts years from 1900, so baseYear is added to give the calendar year
			// DatePicker expects; months are zero-based in both APIs and pass through unchanged.
			Date nowDate = new Date();
			dateranger_equals_datepicker.init(nowDate.getYear()+baseYear, nowDate.getMonth(), nowDate.getDate(), null);
			dateranger_from_datepicker.init(nowDate.getYear()+baseYear, nowDate.getMonth(), nowDate.getDate(), null);
			dateranger_to_datepicker.init(nowDate.getYear()+baseYear, nowDate.getMonth(), nowDate.getDate(), null);
			
			// An equals date wins over a range: the from and to dates are restored only when no
			// equals date was saved.
			if (rememberDateRangeEquals!=null){
				fromToCheckBox_Equals.setChecked(true);
				Date parsedDate = DateUtils.parseDateTime(rememberDateRangeEquals);
				dateranger_equals_datepicker.init(parsedDate.getYear()+baseYear, parsedDate.getMonth(), parsedDate.getDate(), null);
			}else {
				fromToCheckBox_Equals.setChecked(false);
				if (rememberDateRangeFrom!=null){
					fromToCheckBox_From.setChecked(true);
					Date parsedDate = DateUtils.parseDateTime(rememberDateRangeFrom);
					dateranger_from_datepicker.init(parsedDate.getYear()+baseYear, parsedDate.getMonth(), parsedDate.getDate(), null);
				}else {
					fromToCheckBox_From.setChecked(false);
				}
				if (rememberDateRangeTo!=null){
					fromToCheckBox_To.setChecked(true);
					Date parsedDate = DateUtils.parseDateTime(rememberDateRangeTo);
					dateranger_to_datepicker.init(parsedDate.getYear()+baseYear, parsedDate.getMonth(), parsedDate.getDate(), null);
				}else {
					fromToCheckBox_To.setChecked(false);
				}
			}
			// Visibility is applied before the listeners below are attached, so the restored
			// checkbox states do not trigger extra updates.
			updateDateRangeFields();
			
			// One listener serves all three date checkboxes, since each change only needs the
			// picker visibility recomputed.
			CompoundButton.OnCheckedChangeListener fromtoChangedListener = new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateDateRangeFields();
				}
			};
			
			fromToCheckBox_Equals.setOnCheckedChangeListener(fromtoChangedListener);
			fromToCheckBox_From.setOnCheckedChangeListener(fromtoChangedListener);
			fromToCheckBox_To.setOnCheckedChangeListener(fromtoChangedListener);
			
			// Small and normal screens, plus one model name, get the phone layout's select button;
			// other screens get the tablet button. Both buttons share one listener.
			int screenSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
			Button selectBtn = (Button) findViewById(R.id.select_btn);
			Button selectSmartPBtn = (Button) findViewById(R.id.select_smartp_btn);
			if(screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL
					|| screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL
					|| Build.MODEL.contains("GT-P1000")){
				/* Handle smart phone */
				selectBtn.setVisibility(View.GONE);
				selectSmartPBtn.setVisibility(View.VISIBLE);
				
			}else{
				/* Handle tablet */
				selectBtn.setVisibility(View.VISIBLE);
				selectSmartPBtn.setVisibility(View.GONE);
			}
			View.OnClickListener selectBtnClickListener = new View.OnClickListener() {
				public void onClick(final View v) {
					updateDateRangeText();
				}
			};
			
			selectBtn.setOnClickListener(selectBtnClickListener);
			selectSmartPBtn.setOnClickListener(selectBtnClickListener);
			
			// Writes the summary text into the date range spinner once at start so the remembered
			// range shows before the user clicks select.
			updateDateRangeText();
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this);
    		if (preferences.contains("assMobileSettingRetrieve")
    				&& "true".equals(preferences.getString("assMobileSettingRetrieve", "false"))){
    			dateRangeSpinner.setEnabled(false);
    		}
			// Get mode adds two pseudo-questions that are not form fields; their mapped names
			// start with "@" so getMappedQuestionName can tell them from form questions.
			String[][] questionNameMapNew = {
					{ getResources().getString(R.string.retrieve_nickname), "@nickname" },
					{ getResources().getString(R.string.retrieve_mobile), "@mobilenumber" } };
			questionNameMap = questionNameMapNew;
		} else if ("rememberdispatch".equals(getIntent().getStringExtra("remembertype"))) {
			findViewById(R.id.search_daterange_fromto_container).setVisibility(View.GONE);
			loadFormInstances();
			Log.i("SearchActivity", "onCreate 3");
			refreshSpinners(savedInstanceState);
			Log.i("SearchActivity", "onCreate 4");
		} else {
			findViewById(R.id.search_daterange_fromto_container).setVisibility(View.GONE);
			loadFormInstances();
			Log.i("SearchActivity", "onCreate 5A");
			refreshSpinners(savedInstanceState);
			Log.i("SearchActivity", "onCreate 5");
		}
		// Remembers which slot's button was pressed so onActivityResult can put the scanned value
		// into the matching text view.
		View.OnClickListener barcodeClicker = new View.OnClickListener() {
			public void onClick(View v) {
				// capture barcode
				barcodeButton = (Button)v;
				captureBarcode();
			}
		};
		((Button) findViewById(R.id.search_barcode_btn)).setOnClickListener(barcodeClicker);
		((Button) findViewById(R.id.search_barcode_btn2)).setOnClickListener(barcodeClicker);

		((CheckBox) findViewById(R.id.search_remember)).setChecked(getSharedPreferences(rememberType,Context.MODE_PRIVATE).getBoolean("remembercheck", false));
		((Button) findViewById(R.id.search_btn)).setOnClickListener(searchClickListener);
		
		CustomLayoutUtils.applyWallPaper(this);
	}

	/**
	 * Rebuilds the form list for the chosen project and gives both question spinners a list built
	 * from the selected form's answer keys. The loading panel and the question rows are hidden
	 * until a form is chosen and its questions load.
	 */
	public final ItemChangeListener projectChangeListener = new ItemChangeListener() {
		@Override
		public void OnChange(Object item) {
			FormInstanceAdapter formAdapter = new FormInstanceAdapter(SearchActivity.this, android.R.layout.simple_list_item_1,
					android.R.id.text1, filterFormInstances(
							projectSpinner.getSelectedItem().projectId, formInstances));
			formAdapter.sort(null);
			formSpinner.setAdapter(
					getString(R.string.search_condition_select_form), formAdapter);
			FormInstance2 formInstance = formSpinner.getSelectedItem();

			FormInstanceAdapter questionAdapter = new FormInstanceAdapter(SearchActivity.this, android.R.layout.simple_list_item_1,
					android.R.id.text1, toSpinnerItems(SearchActivity.this, formInstance.getAnswerKeys()));
			questionSpinners[0].setAdapter(
					getString(R.string.search_condition_select_form), questionAdapter);
			questionSpinners[secondIndex].setAdapter(
					getString(R.string.search_condition_select_form), questionAdapter);
			setQuestionLoading(null, false);
			updateAnswerWidgets(0,null);
			updateAnswerWidgets(secondIndex,null);
			setSearchViewsVisibility(View.GONE);
		}
	};

	/**
	 * Resets both question spinners to their first entry and rebuilds the answer widgets, then
	 * loads the form's questions when the selected entry has a file path; a blank entry hides the
	 * loading panel and the question rows.
	 */
	public final ItemChangeListener formChangeListener = new ItemChangeListener() {
		@Override
		public void OnChange(Object item) {
			FormInstance2 formInstance = formSpinner.getSelectedItem();

			FormInstanceAdapter questionAdapter = new FormInstanceAdapter(SearchActivity.this, android.R.layout.simple_list_item_1,
					android.R.id.text1, toSpinnerItems(SearchActivity.this, formInstance.getAnswerKeys()));
			questionSpinners[0].setAdapter(
					getString(R.string.search_condition_select_form), questionAdapter);
			questionSpinners[0].setSelectedIndex(0);
			updateAnswerWidgets(0,null);
			
			questionSpinners[secondIndex].setAdapter(
					getString(R.string.search_condition_select_form), questionAdapter);
			questionSpinners[secondIndex].setSelectedIndex(0);
			updateAnswerWidgets(secondIndex,null);
			if (formInstance.path != null && !formInstance.path.equals("")) {
				loadQuestion(formInstance.path);
			} else {
				setQuestionLoading(null, false);
				setSearchViewsVisibility(View.GONE);
			}
		}
	};

	/**
	 * The spinner's summary text and the custom-range pickers both depend on the selected range,
	 * so both are refreshed on every change.
	 */
	public final ItemChangeListener dateRangeChangeListener = new ItemChangeListener() {
		@Override
		public void OnChange(Object item) {
			updateDateRangeText();
			updateDateRangeFields();
		}
	};
	
	/**
	 * Does nothing until the date range spinner has an adapter, which only get mode sets. For the
	 * "custom" key it shows the range panel with the equals picker alone when equals is checked,
	 * otherwise each from and to picker per its checkbox; any other key hides the panel and clears
	 * all three checkboxes.
	 */
	public final void updateDateRangeFields(){
		if(dateRangeSpinner.getApdater()!=null) {
			
			String[] dateRangeTypes = getResources().getStringArray(R.array.retrieve_date_range_values);
			
			RelativeLayout fromToContainer = (RelativeLayout) findViewById(R.id.search_daterange_fromto_container);
			LinearLayout equalsContainer = (LinearLayout) findViewById(R.id.search_daterange_equals_container);
			LinearLayout fromContainer = (LinearLayout) findViewById(R.id.search_daterange_from_container);
			LinearLayout toContainer = (LinearLayout) findViewById(R.id.search_daterange_to_container);
			
			CheckBox fromToCheckBox_Equals = (CheckBox) findViewById(R.id.search_daterange_equals_check);
			CheckBox fromToCheckBox_From = (CheckBox) findViewById(R.id.search_daterange_from_check);
			CheckBox fromToCheckBox_To = (CheckBox) findViewById(R.id.search_daterange_to_check);
			// The selected index is looked up in the key array, so the order of the two date range
			// arrays must match the spinner's items.
			if(dateRangeTypes[dateRangeSpinner.getSelectedIndex()].equals("custom")){
				fromToContainer.setVisibility(View.VISIBLE);
				DatePicker dateranger_equals_datepicker = (DatePicker) findViewById(R.id.search_daterange_equals_datepicker);
				DatePicker dateranger_from_datepicker = (DatePicker) findViewById(R.id.search_daterange_from_datepicker);
				DatePicker dateranger_to_datepicker = (DatePicker) findViewById(R.id.search_daterange_to_datepicker);
				
				if(fromToCheckBox_Equals.isChecked()){
					fromContainer.setVisibility(View.GONE);
					toContainer.setVisibility(View.GONE);
					dateranger_equals_datepicker.setVisibility(View.VISIBLE);
					dateranger_from_datepicker.setVisibility(View.GONE);
					dateranger_to_datepicker.setVisibility(View.GONE);
					
				}else{
					equalsContainer.setVisibility(View.VISIBLE);
					dateranger_equals_datepicker.setVisibility(View.GONE);
					fromContainer.setVisibility(View.VISIBLE);
					toContainer.setVisibility(View.VISIBLE);
					if(fromToCheckBox_From.isChecked())
						dateranger_from_datepicker.setVisibility(View.VISIBLE);
					else
						dateranger_from_datepicker.setVisibility(View.GONE);
					
					if(fromToCheckBox_To.isChecked()) {
						dateranger_to_datepicker.setVisibility(View.VISIBLE);
						// This label travels with the to picker and appears only when the to date
						// is in use.
						findViewById(R.id.textView10).setVisibility(View.VISIBLE);
					} else {
						dateranger_to_datepicker.setVisibility(View.GONE);
						findViewById(R.id.textView10).setVisibility(View.GONE);
					}
				}
			} else {
				fromToContainer.setVisibility(View.GONE);
				// Clearing the checkboxes runs their listeners, which call back into this method;
				// the nested call changes nothing further, so no further notifications follow.
				fromToCheckBox_Equals.setChecked(false);
				fromToCheckBox_From.setChecked(false);
				fromToCheckBox_To.setChecked(false);
			}
		}
	}
	
	/**
	 * Collapses the custom-range panel and, for the "custom" key, writes the label plus the chosen
	 * dates into the spinner's text, shaped like "label - MM/dd/yy" for an equals date. Other keys
	 * leave the spinner's text alone.
	 */
	public final void updateDateRangeText() {
		findViewById(R.id.search_daterange_fromto_container).setVisibility(View.GONE);
		String[] dateRangeTypes = getResources().getStringArray(R.array.retrieve_date_range_values);
		String[] dateRange = getResources().getStringArray(R.array.retrieve_date_range);
		if(dateRangeTypes[dateRangeSpinner.getSelectedIndex()].equals("custom")){
			StringBuilder fromtoBuilder = new StringBuilder();
			String textDate = "";
			fromtoBuilder.append(dateRange[dateRangeSpinner.getSelectedIndex()]);
			CheckBox fromToCheckBox_Equals = (CheckBox) findViewById(R.id.search_daterange_equals_check);
			CheckBox fromToCheckBox_From = (CheckBox) findViewById(R.id.search_daterange_from_check);
			CheckBox fromToCheckBox_To = (CheckBox) findViewById(R.id.search_daterange_to_check);
			Date nowDateAgain = new Date();
			if(fromToCheckBox_Equals.isChecked()){
				DatePicker dateranger_equals_datepicker = (DatePicker) findViewById(R.id.search_daterange_equals_datepicker);
				// The deprecated Date(year, month, day) constructor wants years since 1900, so
				// baseYear is subtracted from the picker's year.
				Date fromDatePickerAgain = new Date(dateranger_equals_datepicker.getYear()-baseYear,
							dateranger_equals_datepicker.getMonth(),dateranger_equals_datepicker.getDayOfMonth());
				textDate = DateUtils.formatDate(fromDatePickerAgain,"MM/dd/yy");
			} else {
				if(fromToCheckBox_From.isChecked()){
					DatePicker fromDatePicker = (DatePicker) findViewById(R.id.search_daterange_from_datepicker);
					Date fromDatePickerAgain = new Date(fromDatePicker.getYear()-baseYear,
							fromDatePicker.getMonth(),fromDatePicker.getDayOfMonth());
					textDate = DateUtils.formatDate(fromDatePickerAgain,"MM/dd/yy");
				}
				
				if(fromToCheckBox_To.isChecked()){
					DatePicker toDatePicker = (DatePicker) findViewById(R.id.search_daterange_to_datepicker);
					Date toDatePickerAgain = new Date(toDatePicker.getYear()-baseYear,
							toDatePicker.getMonth(),toDatePicker.getDayOfMonth());
					// The to date is added after whatever from text exists, so a from-only range
					// shows one date and a to-only range starts with the separator.
					textDate = android.device.StringHelpers.newBuilder(textDate, "-").append(DateUtils.formatDate(toDatePickerAgain,"MM/dd/yy")).toString();
				}
			}

			// With no date checked only the label is shown, without a trailing " - ".
			if (!textDate.equals("") ) {
				fromtoBuilder.append(" - ".concat(textDate));
			}
			dateRangeSpinner.setText(fromtoBuilder.toString());
		}
	}
	
	// refresh all spinners
	public final void refreshSpinners(Bundle savedInstanceState) {
		FormInstance2 formInstance;
		String rememberType;
		int projectIndex;
		int formIndex;
		if (savedInstanceState != null) {
			// recover states of spinners
			projectIndex = savedInstanceState.getInt("selected project");
			formIndex = savedInstanceState.getInt("selected form");
			savedInstanceState.getInt("selected question");
			savedInstanceState.getString("selected answer");
			loadError = savedInstanceState.getString("loadingquestionerror");
			if (loadError != null && !loadError.equals("")) {
				setQuestionLoading(loadError, true);
			}
			// The preference file name is only read when there is no bundle, so this empty value
			// is never used to open a file.
			rememberType = "";
		} else {
			new org.elrovex.model.xform.XFormModule().registerTypes();
			ContextHolder.shared = new ContextHolder(getApplicationContext(), 1);
			rememberType = getIntent().getStringExtra("remembertype");
			projectIndex = 0;
			formIndex = 0;
		}
		Log.i("SearchActivity", "refreshSpinners arrFormInstance.size:" + formInstances.size());
		if (formInstances.size() > 0) {
			ArrayList items = formInstances;

			// one entry per project
			ArrayList dropItems = new ArrayList();
			Hashtable addedKeys = new Hashtable();
			// Keeps one entry per project id, taking the first row seen and relabelling it with
			// the project name.
			for (int i = 0; i < items.size(); i++) {
				if (!addedKeys.containsKey(((FormInstance2) items.get(i)).projectId)) {
					formInstance = ((FormInstance2) items.get(i)).clone();
					formInstance.extraInfo = formInstance.projectName;
					formInstance.summary = formInstance.extraInfo.toLowerCase();
					addedKeys.put(formInstance.projectId, formInstance);
				}
			}
			// An "all" entry is added only when there is more than one project;
			// filterFormInstances treats an empty project id as no filter.
			if (addedKeys.size() > 1) {
				FormInstance2 allItem = new FormInstance2();
				allItem.extraInfo = getString(R.string.search_condition_all);
				dropItems.add(allItem);
			}
			// Hashtable key order is unspecified, which is why the adapter is sorted just after.
			Vector keys = new Vector(addedKeys.keySet());

			for (int i = 0; i < keys.size(); i++) {
				dropItems.add(addedKeys.get(keys.get(i)));
			}

			FormInstanceAdapter projectAdapter = new FormInstanceAdapter(SearchActivity.this, 
					android.R.layout.simple_list_item_1, android.R.id.text1,dropItems);
			projectAdapter.sort(null);
			projectSpinner.setAdapter(getString(R.string.search_condition_select_project), projectAdapter);
			if (savedInstanceState == null) {
				SharedPreferences sharedPref = getSharedPreferences(rememberType,Context.MODE_PRIVATE);
				String rememberProjectId = sharedPref.getString("rememberproject", "");
				// Linear search for the remembered project id; when nothing matches the loop ends
				// at getCount(), which is mapped back to the first entry, so with three entries
				// and no match the index goes from 3 to 0.
				for (projectIndex = 0; projectIndex < projectAdapter.getCount(); projectIndex++) {
					if(rememberProjectId.equals(((FormInstance2) projectAdapter.getItem(projectIndex)).projectId)){
						break;
					}
				}
				if (projectIndex == projectAdapter.getCount())
					projectIndex = 0;
			}
			projectSpinner.setSelectedIndex(projectIndex);

			items = formInstances;
			ArrayList listItems = filterFormInstances(projectSpinner.getSelectedItem().projectId, items);

			FormInstanceAdapter formAdapter = new FormInstanceAdapter(SearchActivity.this, android.R.layout.simple_list_item_1,
					android.R.id.text1, listItems);
			formAdapter.sort(null);
			formSpinner.setAdapter(getString(R.string.search_condition_select_form), formAdapter);
			if (savedInstanceState == null) {
				SharedPreferences sharedPref = getSharedPreferences(rememberType,Context.MODE_PRIVATE);
				String rememberFormKey = sharedPref.getString("rememberform", "");
				// Same search for the remembered form key, with the same fallback to the first
				// entry when the key is missing.
				for (formIndex = 0; formIndex < formAdapter.getCount(); formIndex++) {
					if(rememberFormKey.equals(((FormInstance2) formAdapter.getItem(formIndex)).formKey)){
						break;
					}
				}
				if (formIndex == formAdapter.getCount()){
					formIndex = 0;
				}
			}
			formSpinner.setSelectedIndex(formIndex);

			if (savedInstanceState == null) {
				FormInstance2 formInstance2 = formSpinner.getSelectedItem();
				// A fresh start loads the selected form's questions when it has a path; after
				// recreation the static form controller is still set, so loadQuestionSpinners
				// rebuilds the question lists from it.
				if (formInstance2.path != null && !formInstance2.path.equals("")) {
					loadQuestion(formInstance2.path);
				} else {
					setQuestionLoading(null, false);
				}
			} else {
				loadQuestionSpinners(savedInstanceState);
			}
		} else {
			// With no forms at all there is nothing to load, so the loading panel is hidden.
			setQuestionLoading(null, false);
		}
	}

	/**
	 * In get mode a global "assRetrieveAction" key, when present, is converted to its index in the
	 * action value array; otherwise, and in the other modes, the mode's own remembered index is
	 * read, defaulting to the first action.
	 */
	public final int getRememberAction(String rememberType){
		
		int remember_action = 0;
		if (rememberType.equals("rememberget")){
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this);
    		String[] actionArray = getResources().getStringArray(R.array.retrieve_action_values);
			if(preferences.contains("assRetrieveAction")){
    			String key = preferences.getString("assRetrieveAction", actionArray[0]);
    			remember_action = Arrays.asList(actionArray).indexOf(key);
			}else{
				remember_action = getSharedPreferences(rememberType,Context.MODE_PRIVATE).getInt("rememberaction",0);
			}
		}else{
			remember_action = getSharedPreferences(rememberType,Context.MODE_PRIVATE).getInt("rememberaction",0);
		}
		Log.i("SearchActivity", "getRememberAction "+rememberType+" ret: "+remember_action);
		return remember_action;
	}
	
	/**
	 * Returns a radio button view id, not an index; the default is the number button of that slot,
	 * which onCreate also uses when the stored id no longer resolves to a radio button.
	 */
	public final int getRememberCalculationType(int qIndex, String rememberType){
		
		int calculationType = 0;

		if(qIndex == 0 ){
			calculationType = getSharedPreferences(rememberType,Context.MODE_PRIVATE).getInt("remembercalculationtype",R.id.calculation_type_number);
		}
		else {
			calculationType = getSharedPreferences(rememberType,Context.MODE_PRIVATE).getInt("remembercalculationtype2",R.id.calculation_type_number2);
		}
		return calculationType;
	}

	/**
	 * Returns the stored condition of a slot, in the "from$to" form written by getAnswerCondition,
	 * or an empty string when none is stored.
	 */
	public final String getRememberAnswer(int qIndex,String rememberType) {

		String strRemember = "";

		if(qIndex == 0 ){
			strRemember = getSharedPreferences(rememberType,Context.MODE_PRIVATE).getString("rememberanswer","");
		}
		else {
			strRemember = getSharedPreferences(rememberType,Context.MODE_PRIVATE).getString("rememberanswer2","");
		}
		return strRemember;
	}

	// find a spinner adapter's associated question index by a question's name
	public final int searchAdapterByQuestion(String formName, FormInstanceAdapter adapter) {
		// A pseudo-question in row j maps to spinner index j + 1 because buildQuestionOptions puts
		// the blank entry first and the pseudo labels right after it; for example "@mobilenumber"
		// in row 1 gives index 2. Form questions are matched by data name through dataNameByLabel,
		// and an unknown name gives 0, the blank entry.
		int questionIndex = 0;
		boolean found = false;

		for (int j = 0; j < questionNameMap.length; j++) {
			if (questionNameMap[j][1].equals(formName)) {
				found = true;
				questionIndex = j + 1;
				break;
			}
		}
		if (!found) {
			for (int i = 0; i < adapter.getCount(); i++) {
				FormInstance2 dropItem = (FormInstance2) adapter.getItem(i);
				String itemName = (String) dataNameByLabel.get(dropItem.extraInfo);
				if (formName.equals(itemName)) {
					questionIndex = i;
					break;
				}
			}
		}
		Log.i("SearchActivity", "searchApdapterByQuestion " + formName + ", ret:" + questionIndex);
		return questionIndex;
	}

	/**
	 * Returns an empty string when the slot has no adapter or the blank entry is selected.
	 * Otherwise the answer type picks the reader: text answers return the typed text, dropdown
	 * answers return the selected item's value, and picker answers are formatted and joined into a
	 * "from$to" string.
	 */
	public final String getAnswerCondition(int qIndex){
		
		String answerCondition = "";
		if(questionSpinners[qIndex].getApdater()!=null && !questionSpinners[qIndex].getSelectedItem().extraInfo.equals("")){

			int answerType = getAnswerType(qIndex);
			// The same answer type to view type mapping is used in updateAnswerWidgets; both
			// switches must change together or the condition is read from a view that is hidden.
			int answerViewType; // 1 - input, 2 - dropdown, 3 - picker
			switch (answerType) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 21:
				answerViewType = 3;
				break;
			case 7:
			case 8:
			case 10:
			case 12:
				answerViewType = 2;
				break;
			default:
				answerViewType = 1;
				break;
			}
			
			if (answerViewType == 1) {
				answerCondition = answerViews[qIndex].getText().toString();
			} else if (answerViewType == 2) {
				FormInstanceSpinner answerDropSpinner = (FormInstanceSpinner) (qIndex == 0 ? findViewById(R.id.search_answer_dropdown) : findViewById(R.id.search_answer_dropdown2));
				// Returns the item's value, not its label, so fixed entries yield markers such as
				// "(All)" or "(Blank)".
				answerCondition = (String) answerDropSpinner.getSelectedItem().value;
			} else if (answerViewType == 3) {
				int pickerType = getAnswerType(qIndex);
				FormWidget equalsAnswerWidget = equalsWidgets[qIndex];
				FormWidget fromAnswerWidget = fromWidgets[qIndex];
				FormWidget toAnswerWidget = toWidgets[qIndex];
				String equalsValue = "";
				String fromValue = "";
				String toValue = "";
				// Date-time, date and time answers are written as ISO 8601 text; number types use
				// the answer's display text. An answer of another data class leaves that value
				// empty.
				if (pickerType == 6) {
					if (equalsAnswerWidget.getAnswer() instanceof DateTimeData) {
						equalsValue = DateUtils.formatDateTime((Date) ((DateTimeData) equalsAnswerWidget.getAnswer()).getValue(),DateUtils.FORMAT_ISO8601);
					}
					if (fromAnswerWidget.getAnswer() instanceof DateTimeData) {
						fromValue = DateUtils.formatDateTime((Date) ((DateTimeData) fromAnswerWidget.getAnswer()).getValue(),DateUtils.FORMAT_ISO8601);
					}
					if (toAnswerWidget.getAnswer() instanceof DateTimeData) {
						toValue = DateUtils.formatDateTime((Date) ((DateTimeData) toAnswerWidget.getAnswer()).getValue(),DateUtils.FORMAT_ISO8601);
					}
				} else if (pickerType == 4) {
					if (equalsAnswerWidget.getAnswer() instanceof DateData) {
						equalsValue = DateUtils.formatDate((Date) ((DateData) equalsAnswerWidget.getAnswer()).getValue(),DateUtils.FORMAT_ISO8601);
					}
					if (fromAnswerWidget.getAnswer() instanceof DateData) {
						fromValue = DateUtils.formatDate((Date) ((DateData) fromAnswerWidget.getAnswer()).getValue(),DateUtils.FORMAT_ISO8601);
					}
					if (toAnswerWidget.getAnswer() instanceof DateData) {
						toValue = DateUtils.formatDate((Date) ((DateData) toAnswerWidget.getAnswer()).getValue(),DateUtils.FORMAT_ISO8601);
					}
				} else if (pickerType == 5) {
					if (equalsAnswerWidget.getAnswer() instanceof TimeData) {
						equalsValue = DateUtils.formatTime((Date) ((TimeData) equalsAnswerWidget.getAnswer()).getValue(),DateUtils.FORMAT_ISO8601);
					}
					if (fromAnswerWidget.getAnswer() instanceof TimeData) {
						fromValue = DateUtils.formatTime((Date) ((TimeData) fromAnswerWidget.getAnswer()).getValue(),DateUtils.FORMAT_ISO8601);
					}
					if (toAnswerWidget.getAnswer() instanceof TimeData) {
						toValue = DateUtils.formatTime((Date) ((TimeData) toAnswerWidget.getAnswer()).getValue(),DateUtils.FORMAT_ISO8601);
					}
				} else if (pickerType == 2 || pickerType == 21 || pickerType == 3) {
					if (equalsAnswerWidget.getAnswer() != null) {
						equalsValue = equalsAnswerWidget.getAnswer().getDisplayText();
					}
					if (fromAnswerWidget.getAnswer() != null) {
						fromValue = fromAnswerWidget.getAnswer().getDisplayText();
					}
					if (toAnswerWidget.getAnswer() != null) {
						toValue = toAnswerWidget.getAnswer().getDisplayText();
					}
				}
				// With equals checked, the one value is written on both sides of the "$", which
				// downstream code reads as a range from the value to itself.
				if (equalsCheckBoxes[qIndex].isChecked()) {
					if (!equalsValue.equals("") || !equalsValue.equals("")) {
						answerCondition = android.device.StringHelpers.joined(equalsValue, "$", equalsValue);
					}
				} else {
					// When "from" is unchecked both sides stay empty, so only the separator is
					// produced; when it is checked, the from value leads and the to value follows.
					if (!fromCheckBoxes[qIndex].isChecked()) {
						toValue = "";
					} else {
						answerCondition = fromValue;
					}
					answerCondition = android.device.StringHelpers.joined(answerCondition, "$", toValue);
				}
			}
		}
		android.device.StringHelpers.logDebug("getAnswerCondition : ", answerCondition, "SearchActivity");
		return answerCondition;
	}

	/**
	 * Builds the form entries for a project. A non-empty id keeps the first row per form key in
	 * that project; an empty id takes every row, where a later row with the same key replaces an
	 * earlier one. Labels come from answerLabelMap, falling back to the row's form name, and a
	 * blank placeholder always comes first.
	 */
	public final ArrayList filterFormInstances(String projectId, List instances) {
		ArrayList items = new ArrayList();
		FormInstance2 nonExist = null;
		Hashtable addedKeys = new Hashtable();
		for (int i = 0; i < instances.size(); i++) {
			if (!projectId.equals("")) {
				if (!addedKeys.containsKey(((FormInstance2) instances.get(i)).formKey)
						&& projectId.equals(((FormInstance2) instances.get(i)).projectId)) {
					FormInstance2 formInstance = ((FormInstance2) instances.get(i)).clone();
					String deniedKey = formInstance.formKey;
					// A missing or empty label in the map falls back to the form name stored on
					// the row.
					String deniedLabel = answerLabelMap.get(deniedKey) != null ? (String) answerLabelMap.get(deniedKey)
						:"";
					if (!deniedLabel.equals("")){
						formInstance.extraInfo = deniedLabel;
					} else {
						formInstance.extraInfo = formInstance.formName;
					}
					// summary keeps a lower-case copy of the shown label, as refreshSpinners does
					// for project entries.
					formInstance.summary = formInstance.extraInfo.toLowerCase();
					addedKeys.put(formInstance.formKey, formInstance);
				}
			} else {
				FormInstance2 formInstance = ((FormInstance2) instances.get(i)).clone();
				String deniedKey = formInstance.formKey;
				String deniedLabel = answerLabelMap.get(deniedKey) != null ? (String) answerLabelMap.get(deniedKey)
						:"";
				if (!deniedLabel.equals("")){
					formInstance.extraInfo = deniedLabel;
				} else {
					formInstance.extraInfo = formInstance.formName;
				}
				formInstance.summary = formInstance.extraInfo.toLowerCase();
				addedKeys.put(formInstance.formKey, formInstance);
			}
		}
		// The placeholder is added even when forms match; only when nothing matched is its label
		// set explicitly to an empty string.
		nonExist = new FormInstance2();
		if(addedKeys.size() <=0)
			nonExist.extraInfo = "";
		items.add(nonExist);
		// Hashtable key order is unspecified, so callers sort the adapter after building it.
		Vector keys = new Vector(addedKeys.keySet());
		
		for (int i = 0; i < keys.size(); i++) {
		  	items.add(addedKeys.get(keys.get(i)));
        }
		return items;
	}

	// update a list of valid questions
	public final void updateQuestionList(int qIndex, int targetIndex) {

		String questionName = questionSpinners[qIndex].getSelectedItem().extraInfo;
		Log.i("SearchActivity", "updateQuestionListByName questionName: " + questionName);
		ArrayList list = new ArrayList();

		for (int j = 0; j < questionNameMap.length; j++) {
			list.add(questionNameMap[j][0]);
		}

		// re-initial the spinner's items, exclude this question
		ArrayList items = new ArrayList();
		for (int i = 0; i < questionItems.size(); i++) {
			FormInstance2 dropItem = (FormInstance2) questionItems.get(i);
			if( list.contains(questionName) ) {
				if( !questionName.equals(dropItem.extraInfo) )
					items.add(dropItem);
			} else {
				items.add(dropItem);
			}
		}

		// The target's current choice is captured before setAdapter replaces its items, then found
		// again by name, because dropping an entry can shift the indexes.
		FormInstance2 targetFormInstance = questionSpinners[targetIndex].getSelectedItem();
		FormInstanceAdapter questionAdapter = new FormInstanceAdapter(SearchActivity.this, android.R.layout.simple_list_item_1,
				android.R.id.text1, items);
		questionSpinners[targetIndex].setAdapter(getString(R.string.search_condition_select_question), questionAdapter);
		questionSpinners[targetIndex].getApdater().notifyDataSetChanged();
		// Form questions resolve through dataNameByLabel; pseudo-questions are not in that map, so
		// the second lookup through questionNameMap finds their mapped names.
		String dataName = (String) dataNameByLabel.get(targetFormInstance.extraInfo);
		if (dataName == null) {
			for (int j = 0; j < questionNameMap.length; j++) {
				if (questionNameMap[j][0].equals(targetFormInstance.extraInfo)) {
					dataName = questionNameMap[j][1];
					break;
				}
			}
		}
		if (dataName != null) {
			int questionIndex = searchAdapterByQuestion(dataName,(FormInstanceAdapter) questionSpinners[targetIndex].getApdater());
			questionSpinners[targetIndex].setSelectedIndex(questionIndex);
		}

	}

	// update search widgets with a question's type
	public final void updateAnswerWidgets(final int qIndex, Bundle savedInstanceState) {
		// Outside get mode the second slot has no widgets to build.
		if(!isRememberGet() && qIndex==secondIndex){
			return;
		}
		if(questionSpinners[qIndex].getApdater() != null){
			FormInstance2 formInstance = questionSpinners[qIndex].getSelectedItem();
			// The blank first entry has an empty label, which means no question is chosen.
			boolean questionIsSelected = !formInstance.extraInfo.equals("");
			if (qIndex == 0) {
				answerViews[qIndex] = (AutoCompleteTextView) findViewById(R.id.search_answer);
			} else {
				answerViews[qIndex] = (AutoCompleteTextView) findViewById(R.id.search_answer2);
			}


			// With no question chosen, every answer container of the slot is hidden, the empty
			// placeholder is shown and the keyboard is dismissed.
			if (!questionIsSelected) {
				if (qIndex == 0) {
					findViewById(R.id.search_answer_text_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_dropdown_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_fromto_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_empty).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.search_answer_text_container2).setVisibility(View.GONE);
					findViewById(R.id.search_answer_dropdown_container2).setVisibility(View.GONE);
					findViewById(R.id.search_answer_fromto_container2).setVisibility(View.GONE);
					findViewById(R.id.search_answer_empty2).setVisibility(View.VISIBLE);
				}
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(answerViews[qIndex].getWindowToken(), 0);
				return;
			}
			if (qIndex == 0) {
				findViewById(R.id.search_answer_empty).setVisibility(View.GONE);
			} else {
				findViewById(R.id.search_answer_empty2).setVisibility(View.GONE);
			}
			int answerType = getAnswerType(qIndex);
			FormIndex questionFormIndex = getFormIndex(qIndex);
			// The control type is -1 for pseudo-questions, which have no form index; it is used
			// below only to choose the media entries for dropdowns.
			int controlType = questionFormIndex != null ? formController.getModel().getQuestionPrompt(questionFormIndex).getControlType() : -1;
			int answerViewType; // 1 - input, 2 - dropdown, 3 - picker
			switch (answerType) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 21:
				answerViewType = 3;
				break;
			case 7:
			case 8:
			case 10:
			case 12:
				answerViewType = 2;
				break;
			default:
				answerViewType = 1;
				break;
			}

			if (answerViewType == 1) {
				int barcodeButtonId = 0;
				if (qIndex == 0) {
					barcodeButtonId = R.id.search_barcode_btn;
					findViewById(R.id.search_answer_text_container).setVisibility(View.VISIBLE);
					findViewById(R.id.search_answer_dropdown_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_fromto_container).setVisibility(View.GONE);
				} else {
					barcodeButtonId = R.id.search_barcode_btn2;
					findViewById(R.id.search_answer_text_container2).setVisibility(View.VISIBLE);
					findViewById(R.id.search_answer_dropdown_container2).setVisibility(View.GONE);
					findViewById(R.id.search_answer_fromto_container2).setVisibility(View.GONE);
				}

				answerViews[qIndex].requestFocus();
				FormIndex index = getFormIndex(qIndex);
				if (index != null) {
					org.elrovex.form.api.FormEntryPrompt prompt = formController.getModel().getQuestionPrompt(index);
					// Number questions start with an empty field and accept digits with a sign but
					// no decimal point; other questions get sentence-capitalised text input.
					if (prompt.isNumberInput()) {
						answerViews[qIndex].setText("");
						answerViews[qIndex].setKeyListener(new DigitsKeyListener(true, false));
					} else
						answerViews[qIndex].setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
					// barcode button only for the barcode data type
					if (11 == prompt.mTreeElement.dataType)
						findViewById(barcodeButtonId).setVisibility(View.VISIBLE);
					else
						findViewById(barcodeButtonId).setVisibility(View.GONE);
				}else{
					// The mobile number pseudo-question is limited to 20 characters of numeric
					// input.
					if("@mobilenumber".equals(getMappedQuestionName(qIndex))){
						InputFilter lenghtFilter = new InputFilter.LengthFilter(20);
						InputFilter filters[] = {lenghtFilter};
						answerViews[qIndex].setFilters(filters);
						answerViews[qIndex].setInputType(InputType.TYPE_CLASS_NUMBER);
					}else{
						answerViews[qIndex].setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
					}
				}

				String answerCondition = null;
				int rememberQuestionType = 0;
				if (savedInstanceState != null) {
					answerCondition = savedInstanceState.getString("selected answer");
					rememberQuestionType =savedInstanceState.getInt("selected question type");
				} else {
					String rememberType = getIntent().getStringExtra("remembertype");
					answerCondition = getRememberAnswer(qIndex,rememberType);
					SharedPreferences sharedPref = getSharedPreferences(rememberType,Context.MODE_PRIVATE);
					rememberQuestionType = (qIndex == 0 ? sharedPref.getInt("rememberanswertype", 0) : sharedPref.getInt("rememberanswertype2", 0));
				}
				// The stored answer is restored only when it was saved for the same answer type,
				// so a value kept for another type does not land in this field.
				if(rememberQuestionType != getAnswerType(qIndex)){
					answerViews[qIndex].setText("");
				}else{
					answerViews[qIndex].setText(answerCondition);
				}

				// Closes the cursor of any earlier lookup adapter before a new one is attached
				// below.
				clearAnswerView(qIndex);
				index = getFormIndex(qIndex);
				if (index != null) {
					org.elrovex.form.api.FormEntryPrompt prompt = formController.getModel().getQuestionPrompt(index);
					TreeElement element = prompt.mTreeElement;
					if (prompt.isLookupAvailable()) {
						FileDbAdapter dbAdapter = new FileDbAdapter(this);
						dbAdapter.openReadOnly();
						try {
							String table = element.getLookup().lookupTable;
							// The first field of the comma-separated lookup field list is the
							// column shown and searched.
							String displayColumn = element.getLookup().lookupField.split(",")[0];
							if (dbAdapter.isTableExists(table)) {
								Cursor cursor = null;
								String filterString = answerViews[qIndex].getText().toString();
								// Existing text filters the lookup; empty text lists all rows.
								// Both queries pass a limit of "500" along with the element's sort
								// and wildcard settings.
								if(filterString != null && !filterString.equals("")) {
									cursor = dbAdapter.getLookupCursor(table, null, displayColumn,
											filterString, "500", 
											element.isSortLookupList(),element.isSearchWildCard(),element.getSortType());
								} else {
									cursor = dbAdapter.getLookupAllCursor(table, null, displayColumn,
											"500", element.isSortLookupList(),
											element.getSortType(), null);
								}
								DbLookupAdapter lookupAdapter = new DbLookupAdapter(this, cursor);
								boolean sortLookupList = element.isSortLookupList();
								boolean searchWildCard = element.isSearchWildCard();
								String sortType = element.getSortType();
								boolean chooseOneField = element.isChooseOneField();
								lookupAdapter.setLookUpInfo(table, null, displayColumn, sortLookupList,
										searchWildCard, sortType, chooseOneField);
								answerViews[qIndex].setAdapter(lookupAdapter);
								answerViews[qIndex].showDropDown();
								// A threshold of 1 makes the suggestions update from the first
								// typed character, and tapping the field shows the list again.
								answerViews[qIndex].setThreshold(1);
								answerViews[qIndex].setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										answerViews[qIndex].showDropDown();
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							dbAdapter.release();
						}
					}
				}
			
				
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
			}
			else if (answerViewType == 2) {
				if (qIndex == 0) {
					findViewById(R.id.search_answer_text_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_dropdown_container).setVisibility(View.VISIBLE);
					findViewById(R.id.search_answer_fromto_container).setVisibility(View.GONE);
				} else {
					findViewById(R.id.search_answer_text_container2).setVisibility(View.GONE);
					findViewById(R.id.search_answer_dropdown_container2).setVisibility(View.VISIBLE);
					findViewById(R.id.search_answer_fromto_container2).setVisibility(View.GONE);
				}
				// Every dropdown starts with the same three fixed entries, "(All)", "(Blank)" and
				// "-", whose values are what getAnswerCondition returns.
				ArrayList items = new ArrayList(); 
				FormInstance2 allItem = new FormInstance2();
				allItem.extraInfo = getString(R.string.search_condition_all);
				allItem.value = "(All)";
				items.add(allItem);
				allItem = new FormInstance2();
				allItem.extraInfo = getString(R.string.search_condition_blank);
				allItem.value = "(Blank)";
				items.add(allItem);
				allItem = new FormInstance2();
				allItem.extraInfo = "-";
				allItem.value = "-";
				items.add(allItem);
				// Built up front but added only for the first three media control types below;
				// drawing and signature controls do not get it.
				FormInstance2 deviceErrorItem = new FormInstance2();
				deviceErrorItem.extraInfo = getString(R.string.search_condition_device_error);
				deviceErrorItem.value = "media error";
				// Types 7 and 8 list the question's own select choices by caption, using each
				// choice's value as the condition.
				if (answerType == 7 || answerType == 8) {
					FormIndex idx = getFormIndex(qIndex);
					if (idx != null) { 
						Vector selectChoices = formController.getModel().getQuestionPrompt(idx).getSelectChoices();
						if (selectChoices != null) {
							for (int i = 0; i < selectChoices.size(); i++) {
								allItem = new FormInstance2();
								allItem.extraInfo = ((SelectChoice) selectChoices.get(i)).getCaption();
				    			allItem.value = ((SelectChoice) selectChoices.get(i)).getValue();
								items.add(allItem);
							}
						}
					}
				} else if (answerType == 10) {
					allItem = new FormInstance2();
					allItem.extraInfo = getString(R.string.search_condition_no_gps);
					allItem.value = AppConstants.unsetGeoPoint.getDisplayText();
					items.add(allItem);
				} else if (answerType == 12) {
					// media questions, by control type
					switch (controlType) {
					case 10:
						allItem = new FormInstance2();
						allItem.extraInfo = getString(R.string.search_condition_image);
						allItem.value = "Image";
						items.add(allItem);
						allItem = new FormInstance2();
						allItem.extraInfo = getString(R.string.search_condition_no_image);
						allItem.value = "no media";
						items.add(allItem);
						items.add(deviceErrorItem);
						break;
					case 12:
						allItem = new FormInstance2();
						allItem.extraInfo = getString(R.string.search_condition_audio);
						allItem.value = "Audio";
						items.add(allItem);
						allItem = new FormInstance2();
						allItem.extraInfo = getString(R.string.search_condition_no_audio);
						allItem.value = "no media";
						items.add(allItem);
						items.add(deviceErrorItem);
						break;
					case 13:
						allItem = new FormInstance2();
						allItem.extraInfo = getString(R.string.search_condition_video);
						allItem.value = "Video";
						items.add(allItem);
						allItem = new FormInstance2();
						allItem.extraInfo = getString(R.string.search_condition_no_video);
						allItem.value = "no media";
						items.add(allItem);
						items.add(deviceErrorItem);
						break;
					case 14:
						allItem = new FormInstance2();
						allItem.extraInfo = getString(R.string.search_condition_drawing);
						allItem.value = "Drawing";
						items.add(allItem);
						allItem = new FormInstance2();
						allItem.extraInfo = getString(R.string.search_condition_no_drawing);
						allItem.value = "no media";
						items.add(allItem);
						break;
					case 15:
						allItem = new FormInstance2();
						allItem.extraInfo = getString(R.string.search_condition_signature);
						allItem.value = "Signature";
						items.add(allItem);
						allItem = new FormInstance2();
						allItem.extraInfo = getString(R.string.search_condition_no_signature);
						allItem.value = "no media";
						items.add(allItem);
						break;
					default:
						break;
					}
				}
				
				if (items.size() > 0) {
					FormInstanceSpinner answerSpinner = (FormInstanceSpinner) (qIndex == secondIndex ? findViewById(R.id.search_answer_dropdown2)
							: findViewById(R.id.search_answer_dropdown));
					
					FormInstanceAdapter optionAdapter = new FormInstanceAdapter(SearchActivity.this, 
							R.layout.simple_list_item_with_separator, android.R.id.text1, items);
					answerSpinner.setAdapter(getString(R.string.search_condition_select_answer), optionAdapter);

					int answerIndex = 0;
					// The remembered or saved condition is matched against item values; a value
					// not in the list falls back to the first entry.
					String answerCondition = savedInstanceState == null ? getRememberAnswer(qIndex,getIntent().getStringExtra("remembertype"))
							: savedInstanceState.getString("selected answer");
					if (answerCondition != null){
						FormInstanceAdapter answerAdapter = (FormInstanceAdapter) answerSpinner.getApdater();
						for (answerIndex = 0; answerIndex < answerAdapter.getCount(); answerIndex++) {
							FormInstance2 dropItem = (FormInstance2) answerAdapter.getItem(answerIndex);
							if (answerCondition.equals((String) dropItem.value)){
								break;
							}
						}
						if (answerIndex == answerAdapter.getCount())
							answerIndex = 0;
					}
					answerSpinner.setSelectedIndex(answerIndex);

					// Picking a dropdown entry sends focus and keyboard handling through
					// focusAnswerInput.
					answerSpinner.setOnItemSpinnerChangeListener(new ItemChangeListener() {
						@Override
						public void OnChange(Object item) {
							focusAnswerInput(qIndex);
						}
					});
				}

				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(answerViews[qIndex].getWindowToken(), 0);
			} 
			else if (answerViewType == 3) {
				if (qIndex == 0) {
					findViewById(R.id.search_answer_text_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_dropdown_container).setVisibility(View.GONE);
				} else {
					findViewById(R.id.search_answer_text_container2).setVisibility(View.GONE);
					findViewById(R.id.search_answer_dropdown_container2).setVisibility(View.GONE);
				}
				// The calculation type group is shown only for calculated questions, since
				// getAnswerType reads it only for those.
				FormIndex calcIndex = getFormIndex(qIndex);
				if(calcIndex!=null){
					boolean hasCalculate = formController.getModel().getQuestionPrompt(calcIndex).mTreeElement.bCalculate;
					if(hasCalculate){
						calculationTypeGroups[qIndex].setVisibility(View.VISIBLE);
					}else{
						calculationTypeGroups[qIndex].setVisibility(View.GONE);
					}
				}
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The old widgets are still in the arrays here, so their keyboards are dismissed
				// before they are replaced.
				if (fromWidgets[qIndex] instanceof StringWidget) {
					inputManager.hideSoftInputFromWindow(((View) equalsWidgets[qIndex]).getWindowToken(), 0);
					inputManager.hideSoftInputFromWindow(((View) fromWidgets[qIndex]).getWindowToken(), 0);
					inputManager.hideSoftInputFromWindow(((View) toWidgets[qIndex]).getWindowToken(), 0);
				}
				inputManager.hideSoftInputFromWindow(answerViews[qIndex].getWindowToken(), 0);

				// Each picker type gets three widgets of one class: date-time for 6,
				// DateTimeWidget built with 0 for 4, time for 5, decimal for 3, integer for 2 and
				// 21; any other type leaves the slot without range widgets.
				int widgetType = getAnswerType(qIndex);
				switch (widgetType) {
				case 6:
					equalsWidgets[qIndex] = new DateTimeWidget(SearchActivity.this);
					fromWidgets[qIndex] = new DateTimeWidget(SearchActivity.this);
					toWidgets[qIndex] = new DateTimeWidget(SearchActivity.this);
					break;
		
				case 4:
					equalsWidgets[qIndex] = new DateTimeWidget(SearchActivity.this, 0);
					fromWidgets[qIndex] = new DateTimeWidget(SearchActivity.this, 0);
					toWidgets[qIndex] = new DateTimeWidget(SearchActivity.this, 0);
					break;
		
				case 5:
					equalsWidgets[qIndex] = new TimeWidget(SearchActivity.this);
					fromWidgets[qIndex] = new TimeWidget(SearchActivity.this);
					toWidgets[qIndex] = new TimeWidget(SearchActivity.this);
					break;
		
				case 3:
					equalsWidgets[qIndex] = new DecimalWidget(SearchActivity.this);
					fromWidgets[qIndex] = new DecimalWidget(SearchActivity.this);
					toWidgets[qIndex] = new DecimalWidget(SearchActivity.this);
					break;
		
				case 2:
				case 21:
					equalsWidgets[qIndex] = new IntegerWidget(SearchActivity.this);
					fromWidgets[qIndex] = new IntegerWidget(SearchActivity.this);
					toWidgets[qIndex] = new IntegerWidget(SearchActivity.this);
					break;
		
				default:
					equalsWidgets[qIndex] = null;
					fromWidgets[qIndex] = null;
					toWidgets[qIndex] = null;
				}
				
				if (fromWidgets[qIndex] != null && toWidgets[qIndex] != null) {
					FormIndex index = (FormIndex) formIndexByName.get(formInstance.extraInfo);
					LinearLayout equalsAnswerViewContainer = (LinearLayout) findViewById(R.id.search_answer_equals_container);
					LinearLayout fromAnswerViewContainer = (LinearLayout) findViewById(R.id.search_answer_from_container);
					LinearLayout toAnswerViewContainer = (LinearLayout) findViewById(R.id.search_answer_to_container);
					
					if (qIndex == secondIndex) {
						equalsAnswerViewContainer = (LinearLayout) findViewById(R.id.search_answer_equals_container4);
						fromAnswerViewContainer = (LinearLayout) findViewById(R.id.search_answer_from_container21);
						toAnswerViewContainer = (LinearLayout) findViewById(R.id.search_answer_to_container21);
					}
					
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// For a form question, its node is enabled and the question is answered with
					// the remembered value just before each widget receives the prompt, so each
					// widget is built against that value.
					if (index != null) {
						formController.getModel().getFormDef().getInstance().resolveReference(index.getReference()).setEnabled(true);
						IAnswerData[] ranges = (IAnswerData[]) getFromToAnswers(qIndex,savedInstanceState);
						equalsAnswerViewContainer.removeAllViews();
						formController.answerQuestion(getFormIndex(qIndex),ranges[0]);
						equalsWidgets[qIndex].setPrompt(formController.getModel().getQuestionPrompt(index));
						fromAnswerViewContainer.removeAllViews();
						formController.answerQuestion(getFormIndex(qIndex),ranges[0]);
						fromWidgets[qIndex].setPrompt(formController.getModel().getQuestionPrompt(index));
						toAnswerViewContainer.removeAllViews();
						formController.answerQuestion(getFormIndex(qIndex),ranges[1]);
						toWidgets[qIndex].setPrompt(formController.getModel().getQuestionPrompt(index));
					} else {
						// Without a form index the date widgets receive the remembered dates
						// directly; the equals widget shares the from date.
						IAnswerData[] ranges = (IAnswerData[]) getFromToAnswers(qIndex, savedInstanceState);
						if (equalsWidgets[qIndex] instanceof DateTimeWidget) {
							if (ranges[0] != null) {
								Date date = (Date) ranges[0].getValue();
								((DateTimeWidget) equalsWidgets[qIndex]).setAnswer(date);
								((DateTimeWidget) fromWidgets[qIndex]).setAnswer(date);
							}
							if (ranges[1] != null) {
								Date date = (Date) ranges[1].getValue();
								((DateTimeWidget) toWidgets[qIndex]).setAnswer(date);
							}
						}
						equalsAnswerViewContainer.removeAllViews();
						fromAnswerViewContainer.removeAllViews();
						toAnswerViewContainer.removeAllViews();
					}
					// Date and time widgets have their text button holder hidden in all three
					// positions.
					LinearLayout label = null;
					switch(widgetType){
						case 4:
						case 6:
							label = (LinearLayout) ((DateTimeWidget)fromWidgets[qIndex]).findViewById(R.id.text_button_holder);
							if (label != null) {
								label.setVisibility(View.GONE);
							}
							label = (LinearLayout) ((DateTimeWidget)toWidgets[qIndex]).findViewById(R.id.text_button_holder);
							if (label != null) {
								label.setVisibility(View.GONE);
							}
							label = (LinearLayout) ((DateTimeWidget)equalsWidgets[qIndex]).findViewById(R.id.text_button_holder);
							if (label != null) {
								label.setVisibility(View.GONE);
							}
							break;
						case 5:
							label = (LinearLayout) ((TimeWidget)fromWidgets[qIndex]).findViewById(R.id.text_button_holder);
							if (label != null) {
								label.setVisibility(View.GONE);
							}
							label = (LinearLayout) ((TimeWidget)toWidgets[qIndex]).findViewById(R.id.text_button_holder);
							if (label != null) {
								label.setVisibility(View.GONE);
							}
							label = (LinearLayout) ((TimeWidget)equalsWidgets[qIndex]).findViewById(R.id.text_button_holder);
							if (label != null) {
								label.setVisibility(View.GONE);
							}
							break;
						default:
							break;
					}

					if (equalsWidgets[qIndex] instanceof DateTimeWidget) {
						((DateTimeWidget) equalsWidgets[qIndex]).setTextValue(true);
						((DateTimeWidget) fromWidgets[qIndex]).setTextValue(true);
						((DateTimeWidget) toWidgets[qIndex]).setTextValue(true);
					}
					
					if (equalsWidgets[qIndex] instanceof TimeWidget) {
						((TimeWidget) equalsWidgets[qIndex]).setTextValue(true);
						((TimeWidget) fromWidgets[qIndex]).setTextValue(true);
						((TimeWidget) toWidgets[qIndex]).setTextValue(true);
					}
					
					// Integer and decimal widgets get the same bordered background as string
					// inputs.
					if(equalsWidgets[qIndex] instanceof IntegerWidget || equalsWidgets[qIndex] instanceof DecimalWidget){
						StringWidget.setBorderBackground(this, (TextView)equalsWidgets[qIndex]);
						StringWidget.setBorderBackground(this, (TextView)fromWidgets[qIndex]);
						StringWidget.setBorderBackground(this, (TextView)toWidgets[qIndex]);
					}
					equalsAnswerViewContainer.addView((View) equalsWidgets[qIndex], params);
					fromAnswerViewContainer.addView((View) fromWidgets[qIndex], params);
					toAnswerViewContainer.addView((View) toWidgets[qIndex], params);
				}
				

				// The range container is shown only when range widgets exist; otherwise it stays
				// hidden for this slot.
				if (fromWidgets[qIndex] != null && toWidgets[qIndex] != null) {
					if (qIndex == 0) {
						findViewById(R.id.search_answer_fromto_container).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.search_answer_fromto_container2).setVisibility(View.VISIBLE);
					}
					focusAnswerInput(qIndex);
				} else {
					if (qIndex == 0) {
						findViewById(R.id.search_answer_fromto_container).setVisibility(View.GONE);
					} else {
						findViewById(R.id.search_answer_fromto_container2).setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Only acts when the from widget is a StringWidget: it focuses the equals or from widget,
	 * whichever box is checked, and forces the keyboard up; with neither checked it dismisses the
	 * keyboard from all three widgets.
	 */
	public final void focusAnswerInput(int qIndex) {
		FormWidget fromAnswerWidget = fromWidgets[qIndex];
		if (fromAnswerWidget instanceof StringWidget) {
			if (equalsCheckBoxes[qIndex].isChecked()) {
				FormWidget equalsAnswerWidget = equalsWidgets[qIndex];
				((StringWidget) equalsAnswerWidget).setFocus(SearchActivity.this);
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
			} else if (fromCheckBoxes[qIndex].isChecked()) {
				((StringWidget) fromAnswerWidget).setFocus(SearchActivity.this);
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
			} else if (!(fromCheckBoxes[qIndex].isChecked()) && !equalsCheckBoxes[qIndex].isChecked()) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(((View) equalsWidgets[qIndex]).getWindowToken(), 0);
				inputManager.hideSoftInputFromWindow(((View) fromWidgets[qIndex]).getWindowToken(), 0);
				inputManager.hideSoftInputFromWindow(((View) toWidgets[qIndex]).getWindowToken(), 0);
			}

		}
	}

	// show or hide the question loading status
	public final void setQuestionLoading(String errorStr, boolean value) {
		// A null error with true shows the spinner and the loading text; a non-null error shows
		// that text, hides the bar and keeps the text in loadError for onSaveInstanceState; false
		// hides the panel and clears loadError.
		if (value) {
			findViewById(R.id.search_question_progress).setVisibility(View.VISIBLE);
			if (errorStr == null) {
				findViewById(R.id.search_question_progress_bar).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.search_question_progress_text)).setText(getResources().getString(R.string.search_condition_question_loading));
			}else{
				loadError = errorStr;
				((TextView) findViewById(R.id.search_question_progress_text)).setText(errorStr);
				findViewById(R.id.search_question_progress_bar).setVisibility(View.GONE);
			}
		} else {
			loadError = null;
			findViewById(R.id.search_question_progress).setVisibility(View.GONE);
		}
	}

	// show or hide the question and answer views
	public final void setSearchViewsVisibility(int visibility) {
		findViewById(R.id.reg_form_primary_use_label3).setVisibility(visibility);
		findViewById(R.id.search_question).setVisibility(visibility);
		findViewById(R.id.search_answer_textview1).setVisibility(visibility);
		findViewById(R.id.search_answer_empty).setVisibility(visibility);
		// Hiding always covers the second question row; showing it happens only in get mode, so
		// other modes never display it.
		if(visibility == View.GONE || isRememberGet()){
			findViewById(R.id.retrieve_and_text).setVisibility(visibility);
			findViewById(R.id.reg_form_primary_use_label4).setVisibility(visibility);
			findViewById(R.id.search_question2).setVisibility(visibility);
			findViewById(R.id.search_answer_textview2).setVisibility(visibility);
			findViewById(R.id.search_answer_empty2).setVisibility(visibility);
		}
	}

	/**
	 * Static so FormLoadHandler can call it with its activity. Loading swaps the project spinner
	 * for the progress panel; a message replaces the progress bar with that text.
	 */
	public static void setProjectLoading(SearchActivity activity, boolean loading, String message) {
		if (loading) {
			activity.findViewById(R.id.search_project_progress).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.search_project).setVisibility(View.GONE);
			if (message == null) {
				activity.findViewById(R.id.search_project_progress_bar).setVisibility(View.VISIBLE);
			} else {
				((TextView) activity.findViewById(R.id.search_project_progress_text)).setText(message);
				activity.findViewById(R.id.search_project_progress_bar).setVisibility(View.GONE);
			}
		} else {
			activity.findViewById(R.id.search_project_progress).setVisibility(View.GONE);
			activity.findViewById(R.id.search_project).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Form key to form name labels, filled in onCreate and read by filterFormInstances.
	 */
	public final Hashtable answerLabelMap = new Hashtable();
	/**
	 * Offset between Date's years-since-1900 count and calendar years, used in both directions
	 * around every DatePicker.
	 */
	public final int baseYear = 1900;
	
	/**
	 * Rebuilds both question spinners from the selected form's answer keys and loads the form when
	 * it has a path, otherwise resets the loading panel and both slots' answer widgets.
	 */
	private final ItemChangeListener formSpinnerChangeListener_Old = new ItemChangeListener() {
		@Override
		public void OnChange(Object item) {
			FormInstance2 formInstance = formSpinner.getSelectedItem();
			FormInstanceAdapter questionAdapter = new FormInstanceAdapter(SearchActivity.this, android.R.layout.simple_list_item_1,
					android.R.id.text1, toSpinnerItems(SearchActivity.this, formInstance.getAnswerKeys()));
			questionSpinners[0].setAdapter(getString(R.string.search_condition_select_form), questionAdapter);
			questionSpinners[secondIndex].setAdapter(getString(R.string.search_condition_select_form), questionAdapter);
			if (formInstance.path != null && !formInstance.path.equals("")) {
				loadQuestion(formInstance.path);
			} else {
				setQuestionLoading(null, false);
				updateAnswerWidgets(0, null);
				updateAnswerWidgets(secondIndex, null);
			}
		}
	};

	/**
	 * Puts a blank entry first and then one entry per name, so ["a", "b"] becomes three entries:
	 * "", "a", "b".
	 */
	public static ArrayList toSpinnerItems(SearchActivity activity, String[] names) {
		ArrayList items = new ArrayList();
		FormInstance2 item = new FormInstance2();
		item.extraInfo = "";
		items.add(item);
		for (int i = 0; i < names.length; i++) {
			item = new FormInstance2();
			item.extraInfo = names[i];
			items.add(item);
		}
		return items;
	}

	/**
	 * Order is blank entry, pseudo-question labels, then form labels; searchAdapterByQuestion's j
	 * + 1 offset depends on this order.
	 */
	public final ArrayList buildQuestionOptions(Vector list) {
		ArrayList items = new ArrayList();
		FormInstance2 item = null;
		item = new FormInstance2();
		item.extraInfo = "";
		items.add(item);
		for (int j = 0; j < questionNameMap.length; j++) {
			item = new FormInstance2();
			item.extraInfo = questionNameMap[j][0];
			items.add(item);
		}
		for (Enumeration e = list.elements(); e.hasMoreElements();) {
			Object o = e.nextElement();
			item = new FormInstance2();
			item.extraInfo = (String) o;
			items.add(item);
		}
		return items;
	}

	public final FormIndex getFormIndex(int qIndex) {
		FormIndex index = null;
		// Returns null when the spinner has no adapter, the blank entry is selected or the label
		// belongs to a pseudo-question.
		if(questionSpinners[qIndex].getApdater()!= null){
			String dataId = questionSpinners[qIndex].getSelectedItem().extraInfo;
			index = (FormIndex) formIndexByName.get(dataId);
		}
		return index;
	}
	// get current view's answer type
	public final int getAnswerType(int qIndex) {
		// Pseudo-questions report 1; form questions report their tree element's data type.
		// Calculated questions with calc type 1 or 2 report 3 when the slot's number button is
		// checked and 6 otherwise. Any exception, or a label with no form index, gives -1.
		int type = -1;

		try {
			String dataName = getMappedQuestionName(qIndex);
			if (dataName != null) {
				return 1;
			}

			FormIndex index = getFormIndex(qIndex);
			if (index != null) {
				org.elrovex.form.api.FormEntryPrompt p = formController.getModel().getQuestionPrompt(index);
				TreeElement q = p.mTreeElement;
				type = q.dataType;
				if(q.bCalculate && (q.getCalcType() == 1 
						|| q.getCalcType() == 2)) {
					int curId = qIndex == secondIndex ? R.id.calculation_type_number2 : R.id.calculation_type_number;
					RadioButton numButton = (RadioButton) findViewById(curId);
					type = numButton.isChecked() ? 3 : 6;
				}
			}
		} catch (Exception e) {
		}
		return type;
	}

	public final Object[] getFromToAnswers(int qIndex,Bundle savedInstanceState) {
		String answerCondition = "";
		String from = "";
		String to = "";
		int answerType = 0;
		boolean answerEquals = false;
		try {
			// The condition comes from the bundle on recreation, from the mode's preferences
			// before the first load, and otherwise stays empty, which yields no range values.
			if (savedInstanceState != null) {
				answerCondition = savedInstanceState.getString("selected answer");
				answerType = savedInstanceState.getInt("selected question type");
				answerEquals = savedInstanceState.getBoolean("selected answer equals");
			} else if(!questionsLoaded){
				String rememberType = getIntent().getStringExtra("remembertype");
				answerCondition = getRememberAnswer(qIndex, rememberType);
				SharedPreferences sharedPref = getSharedPreferences(rememberType,Context.MODE_PRIVATE);
				answerType = (qIndex == 0 ? sharedPref.getInt("rememberanswertype", 0) : sharedPref.getInt("rememberanswertype2", 0));
				answerEquals = (qIndex == 0 ? sharedPref.getBoolean("rememberanswerequals", false) : sharedPref.getBoolean("rememberanswerequals2", false));
			}
		
			Log.i("SearchActivity", "getFromToAnswerCondition : " + answerCondition);
			// String.split drops trailing empty parts, so "5$" gives only a from of "5", "$10"
			// gives an empty from and a to of "10", and "$" gives no parts at all.
			if (answerCondition != null && answerCondition.contains("$")) {
				String[] betweenRange = answerCondition.split("\\$");
				if (betweenRange.length > 0)
					from = betweenRange[0].trim();
				if (betweenRange.length > 1)
					to = betweenRange[1].trim();
			}
			// Setting these checkboxes runs their listeners as well; the explicit visibility calls
			// below then set each container for the restored state.
			equalsCheckBoxes[qIndex].setChecked(answerEquals);

			if (equalsCheckBoxes[qIndex].isChecked()) {
				if (qIndex == 0) {
					findViewById(R.id.search_answer_from_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_from_container2).setVisibility(View.GONE);
					findViewById(R.id.search_answer_equals_container).setVisibility(View.VISIBLE);
					findViewById(R.id.search_answer_to_container).setVisibility(View.GONE);
					findViewById(R.id.search_answer_to_container2).setVisibility(View.GONE);
				} else {
					findViewById(R.id.search_answer_from_container21).setVisibility(View.GONE);
					findViewById(R.id.search_answer_from_container22).setVisibility(View.GONE);
					findViewById(R.id.search_answer_equals_container4).setVisibility(View.VISIBLE);
					findViewById(R.id.search_answer_to_container21).setVisibility(View.GONE);
					findViewById(R.id.search_answer_to_container22).setVisibility(View.GONE);
				}
				fromCheckBoxes[qIndex].setChecked(false);
			} else {
				if (qIndex == 0 ) {
					findViewById(R.id.search_answer_equals_container).setVisibility(View.GONE);
				} else {
					findViewById(R.id.search_answer_equals_container4).setVisibility(View.GONE);
				}
				// In range mode the from box is checked only when a from value exists.
				fromCheckBoxes[qIndex].setChecked(!from.equals(""));

				if (qIndex == 0 ) {
					if (fromCheckBoxes[qIndex].isChecked()) {
						findViewById(R.id.search_answer_from_container).setVisibility(View.VISIBLE);
						findViewById(R.id.search_answer_to_container).setVisibility(View.VISIBLE);
						findViewById(R.id.search_answer_to_container2).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.search_answer_from_container).setVisibility(View.GONE);
						findViewById(R.id.search_answer_to_container).setVisibility(View.GONE);
						findViewById(R.id.search_answer_to_container2).setVisibility(View.GONE);
					}
				} else {
					if (fromCheckBoxes[qIndex].isChecked()) {
						findViewById(R.id.search_answer_from_container21).setVisibility(View.VISIBLE);
						findViewById(R.id.search_answer_to_container21).setVisibility(View.VISIBLE);
						findViewById(R.id.search_answer_to_container22).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.search_answer_from_container21).setVisibility(View.GONE);
						findViewById(R.id.search_answer_to_container21).setVisibility(View.GONE);
						findViewById(R.id.search_answer_to_container22).setVisibility(View.GONE);
					}
				}
			}
			// A value saved for another answer type is discarded rather than parsed.
			if (answerType != getAnswerType(qIndex)){
				return new IAnswerData[] { null, null };
			}
		    // Each type parses both sides into its data class; for type 2, "5$10" gives LongData 5
		    // and 10. A parse failure is caught below and yields two nulls.
		    if( answerType == 6){
		    	DateTimeData[] datas = new DateTimeData[] { null, null };
		        if (!from.equals("") )
		        	datas[0] = new DateTimeData(DateUtils.parseDateTime(from));
		        if (!to.equals("") )
		        	datas[1] = new DateTimeData(DateUtils.parseDateTime(to));
		        return datas;
		    } else if ( answerType == 4){
		    	DateData[] datas = new DateData[] { null, null };
		        if (!from.equals("") )
		        	datas[0] = new DateData(DateUtils.parseDate(from));
		        if (!to.equals("") )
		        	datas[1] = new DateData(DateUtils.parseDate(to));
		        return datas;
		    } else if ( answerType == 5){
		    	TimeData[] datas = new TimeData[] { null, null };
		        if (!from.equals("") )
		        	datas[0] = new TimeData(DateUtils.parseDateTime(from));
		        if (!to.equals("") )
		        	datas[1] = new TimeData(DateUtils.parseDateTime(to));
		        return datas;
		    }  else if ( answerType == 3){
		    	BigDecimalData[] datas = new BigDecimalData[] { null, null };
		        if (!from.equals("") )
		        	datas[0] = new BigDecimalData(new BigDecimal(from));
		        if (!to.equals("") )
		        	datas[1] = new BigDecimalData(new BigDecimal(to));
		        return datas;
		    } else if ( answerType == 2){
		    	LongData[] datas = new LongData[] { null, null };
		        if (!from.equals("") )
		        	datas[0] =  new LongData(Long.parseLong(from));
		        if (!to.equals("") )
		        	datas[1] = new LongData(Long.parseLong(to));
		        return datas;
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new IAnswerData[] { null, null };
	}

	// used to restore the answer views from a saved instanced state
	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (fromWidgets[0] instanceof TimeWidget ||
				fromWidgets[0] instanceof DateTimeWidget) {
			FormInstance2 formInstance2 = questionSpinners[0].getSelectedItem();
			FormIndex index = (FormIndex) formIndexByName.get(formInstance2.extraInfo);
			IAnswerData[] ranges = (IAnswerData[]) getFromToAnswers(0, savedInstanceState);
			formController.answerQuestion(getFormIndex(0),ranges[0]);
			fromWidgets[0].setPrompt(formController.getModel().getQuestionPrompt(index));
			formController.answerQuestion(getFormIndex(0),ranges[1]);
			toWidgets[0].setPrompt(formController.getModel().getQuestionPrompt(index));
		}
	}

	// used to save this activity's state
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		CheckBox equalsCheckBox = (CheckBox) findViewById(R.id.search_answer_equals_check);
		boolean answerEquals = equalsCheckBox.isChecked();
		outState.putInt("selected project", projectSpinner.getSelectedIndex());
		outState.putInt("selected form", formSpinner.getSelectedIndex());
		outState.putInt("selected question", questionSpinners[0].getSelectedIndex());
		outState.putInt("selected question type", getAnswerType(0));
		outState.putString("selected answer", getAnswerCondition(0));
		outState.putBoolean("selected answer equals", answerEquals);
		if (isRememberGet()) {
			outState.putInt("selected question2", questionSpinners[secondIndex].getSelectedIndex());
			outState.putInt("selected question type2", getAnswerType(secondIndex));
			outState.putString("selected answer2", getAnswerCondition(secondIndex));
			outState.putBoolean("selected answer equals2", equalsCheckBoxes[secondIndex].isChecked());
		}
		outState.putString("loadingquestionerror", loadError);
		outState.putParcelableArrayList("rememberprojectrecord", formInstances);
		// The bundle is marshalled into a temporary Parcel only to log its size in bytes; the
		// parcel is recycled right after.
		Parcel parcel = Parcel.obtain();
		parcel.writeValue(outState);
		byte[] bytes=parcel.marshall();
		parcel.recycle();
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(bytes.length, "SearchActivity", new StringBuilder("getBundleSizeInBytes "));
	}

	// start loading the questions of the selected form
	public final void loadQuestion(String path) {
		String instancePath;

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask.setFormLoaderListener(null);
		}

		loadTask = new FormLoaderTask();
		loadTask.setFormLoaderListener(this);

		// Record paths containing "xmlRecord" are resolved through the database by form key; when
		// no row exists an empty path is passed to the loader.
		if (path.contains("xmlRecord")) {
			FormInstance2 fi = formSpinner.getSelectedItem();
			String formkey = fi.formKey;
			FileDbAdapter dbAdapter = new FileDbAdapter(this);
			dbAdapter.openReadOnly();
			Cursor forms = null;
			try{
				forms = dbAdapter.getFormsByKey(formkey);
				if (forms.getCount() > 0) {
					instancePath = forms.getString(forms.getColumnIndex("path"));
				} else {
					instancePath = "";
				}
			} finally {
				if (forms != null){
					forms.close();
				}
				dbAdapter.release();
			}
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("loadQuestion instancePath:").append(instancePath)
					.append(", formkey:"), fi.formKey, "SearchActivity");
				
		} else {
			Log.i("SearchActivity", android.device.StringHelpers.newBuilder("loadQuestion instancePath:", path, ", ").append(getInstancePath(path)).toString());
			instancePath = getInstancePath(path);
		}
		// The loader's arguments are the form file path, a null second value and "true" as the
		// third.
		loadTask.execute(new String[] { instancePath, null, Boolean.TRUE.toString() });
		setQuestionLoading(null, true);
		setSearchViewsVisibility(View.GONE);
	}

	// find the file of the form to load for the given record path
	public final String getInstancePath(String path) {
		String rememberType = getIntent().getStringExtra("remembertype");
		if (rememberType.equals("rememberdispatch")) {
			return android.device.StringHelpers.suffixed(path.substring(0, path.lastIndexOf(".")), ".xmlorg");
		}
		if (rememberType.equals("rememberget")) {
			return path;
		}
		if (rememberType.contains("rememberview")) {
			String formName = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.substringAfterLast(1,
					Pattern.compile("\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$")
					.split(path)[0], "/");
			String xmlPath = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendToString(StoragePaths.formsDir, "/", formName, ".xml", new StringBuilder());
			File xmlFile = new File(xmlPath);
			String xhtmlPath = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendToString(StoragePaths.formsDir, "/", formName, ".xhtml", new StringBuilder());
			File xhtmlFile = new File(xhtmlPath);
			String orgPath = path.substring(0, path.lastIndexOf(".")) + ".xmlorg";
			File orgFile = new File(orgPath);
			if (xmlFile.exists()) {
				return xmlFile.getAbsolutePath();
			}
			if (orgFile.exists()) {
				return orgFile.getAbsolutePath();
			}
			if (xhtmlFile.exists()) {
				return xhtmlFile.getAbsolutePath();
			}
		}
		return null;
	}

	@Override
	public final void onDestroy() {
		Log.i("SearchActivity", "onDestroy");
		// The listener is detached so a loader that finishes after destruction does not call into
		// this activity.
		if (loadTask != null) {
			loadTask.setFormLoaderListener(null);
		}
		hideKeyboards(0);
		// Closes the lookup cursors of both slots along with hiding their keyboards.
		clearAnswerView(0);
		hideKeyboards(secondIndex);
		clearAnswerView(secondIndex);
		super.onDestroy();
	}
	
	@Override
	public final void onPause() {
		if(answerViews[0] != null){
			InputMethodManager inputManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
			inputManager.hideSoftInputFromWindow(answerViews[0].getWindowToken(), 0);
		}

		if(answerViews[secondIndex] != null){
			InputMethodManager inputManager2 = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
			inputManager2.hideSoftInputFromWindow(answerViews[secondIndex].getWindowToken(), 0);
		}
		super.onPause();
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean permissionGranted;
		// The camera permission's current state is checked instead of grantResults, so any request
		// code leads to a capture once the permission is held.
		if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
			permissionGranted = true;
		} else {
			permissionGranted = false;
		}
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueLast("onRequestPermissionsResult bPermGranted:", "SearchActivity", permissionGranted);
		if (permissionGranted) {
			captureBarcode();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		try {
			// The listener is reattached to a retained loader; its status decides whether the
			// loading panel is shown.
			if(loadTask != null){
				loadTask.setFormLoaderListener(SearchActivity.this);
				if (loadTask.getStatus() == AsyncTask.Status.FINISHED) {
					setQuestionLoading(null, false);
				} else {
					setQuestionLoading(null, true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		Log.i("SearchActivity", "onRetainNonConfigurationInstance");
		// if a form is loading, pass the loader task
		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
			return loadTask;
		else
			return null;
	}

	@Override
	public final Dialog onCreateDialog(int id) {
		Log.i("SearchActivity", "onCreateDialog");
		// Only dialog id 1 is built; it cannot be dismissed with back, and its cancel button
		// cancels the running loader.
		if (id != 1) {
			return null;
		}
		loadingDialog = new ProgressDialog(this);
		DialogInterface.OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (loadTask != null) {
					loadTask.cancel(true);
				}
			}
		};
		loadingDialog.setTitle(getString(R.string.loading_form));
		loadingDialog.setMessage(getString(R.string.please_wait));
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(false);
		loadingDialog.setButton(getString(R.string.cancel), loadingButtonListener);
		return loadingDialog;
	}

	// the callback method after the loading task ends
	@Override
	public final void onResult(Object formResult) {
		// Cleared first so a failed load leaves no controller behind for loadQuestionSpinners or
		// the static helpers.
		formController = null;
			
		// An Integer result drops the loader and shows a complexity message; Error and Exception
		// results show numbered error messages; a controller shows the question rows and builds
		// the spinners before hiding the panel.
		if (formResult instanceof Integer) {
			loadTask = null;
			setQuestionLoading("Form too complicated", true);
		} else if (formResult instanceof Error) {
			setQuestionLoading("Loading question error (1)", true);
		} else if (formResult instanceof Exception) {
			setQuestionLoading("Loading question error (2)", true);
		} else if (formResult instanceof org.elrovex.form.api.FormEntryController){
			formController = (org.elrovex.form.api.FormEntryController) formResult;
			if (formController == null) {
				setQuestionLoading("Loading question error (3)", true);
				return;
			}
			setSearchViewsVisibility(View.VISIBLE);
			loadQuestionSpinners(null);
			setQuestionLoading(null, false);
		}
	}

	public final void captureBarcode() {
      Log.d("SearchActivity", "captureBarcode");
	  Intent intent = AppUtils.getBarcodeCaptureIntent(getApplicationContext());
	  try {
		  // Scanner intents whose component class name contains "Pdf417ScanActivity" use request
		  // code 14, all others 2; onActivityResult reads each with its own decoder.
		  if (intent.getComponent().getClassName().contains("Pdf417ScanActivity")) {
			  startActivityForResult(intent, 14);
		  }else {
			  startActivityForResult(intent, 2);
		  }
	  } catch (ActivityNotFoundException anf) {
		  // With no scanner activity installed the helper handles the missing scanner.
		  AppUtils.instance.checkBarcodeScanner(this);
	  }
    }
	
	// when the third view like CaptureActivity is closed, this method will be
	// called
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		DoFormsBaseActivity.syncLanguageWithSystem(SearchActivity.this);
		super.onActivityResult(requestCode, resultCode, intent);
		// Scanner results turn off the parent tab host's auto-select even when the scan was
		// cancelled.
		if(requestCode == 14 || requestCode == 2){
			if(getParent() instanceof NavBarStyleMainActivity){
				((NavBarStyleMainActivity)getParent()).autoSelectEnabled =false;
			}
		}
		
		if (resultCode == RESULT_CANCELED) {
		    return;
		}
		switch (requestCode) {
		// Codes 1, 3 and 4 are the list activities started by the search button; their OK result
		// is passed up and this screen finishes.
		case 1:
		case 3:
        case 4:
			setResult(RESULT_OK, intent);
			finish();
			break;
		case 14:
		case 2:
			String contents;
			if( requestCode == 14){
				contents = AppUtils.getPdf417Data(intent);
			}else
				contents = intent.getStringExtra("SCAN_RESULT");

			FormIndex index = null;
			AutoCompleteTextView answerView = null;
			// The clicked barcode button decides which slot's text view receives the scan.
			if (barcodeButton.getId() == R.id.search_barcode_btn) {
				index = getFormIndex(0);
				answerView = (AutoCompleteTextView) findViewById(R.id.search_answer);
			} else {
				index = getFormIndex(secondIndex);
				answerView = (AutoCompleteTextView) findViewById(R.id.search_answer2);
			}

			if (index != null) {
				org.elrovex.form.api.FormEntryCaption caption = formController.getModel().getQuestionPrompt(index);
				// For a number-input question, a scan whose format check is non-zero is rejected
				// with a toast instead of being written to the field.
				if(AppUtils.checkBarcodeFormat(contents) != 0 && formController.getModel().getQuestionPrompt(index).isNumberInput()){
					AppUtils.showToastWithView(this,new Toast(this), caption.getLongText()+":"+this.getResources().getString(R.string.barcode_constraint_number_only));
				}else{
					answerView.setText(contents);
					answerView.requestFocus();
				}
			}else {
				answerView.setText(contents);
				answerView.requestFocus();
			}
			break;
		}
	}
	
	/**
	 * Builds both question spinners from the loaded form, restores each slot's selection from the
	 * bundle, from the remembered names before the first load, or from the blank entry, then
	 * builds the answer widgets and collapses the range editors. Each collectQuestions call resets
	 * the controller's position and refills both label maps.
	 */
	public final void loadQuestionSpinners(Bundle savedInstanceState) {
		if(formController == null)
			return;
		questionItems = buildQuestionOptions(collectQuestions(formController));

		int questionIndex = 0;
		ArrayList firstQuestionItems = buildQuestionOptions(collectQuestions(formController));
		FormInstanceAdapter questionAdapter = new FormInstanceAdapter(SearchActivity.this, android.R.layout.simple_list_item_1,
				android.R.id.text1, firstQuestionItems);
		questionSpinners[0].setAdapter(getString(R.string.search_condition_select_question), questionAdapter);

		// Changing the first question rebuilds its widgets and, in get mode, filters the second
		// slot's list so a pseudo-question is not offered twice.
		questionSpinners[0].setOnItemSpinnerChangeListener(new ItemChangeListener() {
			@Override
			public void OnChange(Object item) {
				updateAnswerWidgets(0, null);
				if (isRememberGet()) {
					updateQuestionList(0, secondIndex);
				}
			}
		});

		if (savedInstanceState != null) {
			questionIndex = savedInstanceState.getInt("selected question");
		}else if(!questionsLoaded){
			String rememberType = getIntent().getStringExtra("remembertype");
			String rememberQuestion = getSharedPreferences(rememberType,Context.MODE_PRIVATE).getString("rememberquestion", "");
			questionIndex = searchAdapterByQuestion(rememberQuestion,(FormInstanceAdapter) questionSpinners[0].getApdater());
		} else {
			questionIndex = 0;
		}
		questionSpinners[0].setSelectedIndex(questionIndex);
		updateAnswerWidgets(0, savedInstanceState);
		exitRangeEdit(selectEditButtons[0]);
		if (isRememberGet()) {
			Vector questions = collectQuestions(formController);
			ArrayList secondQuestionItems = buildQuestionOptions(questions);
			FormInstanceAdapter secondQuestionAdapter = new FormInstanceAdapter(SearchActivity.this, android.R.layout.simple_list_item_1,
					android.R.id.text1, secondQuestionItems);
			questionSpinners[secondIndex].setAdapter(getString(R.string.search_condition_select_question), secondQuestionAdapter);

			questionSpinners[secondIndex].setOnItemSpinnerChangeListener(new ItemChangeListener() {
				@Override
				public void OnChange(Object item) {
					updateAnswerWidgets(secondIndex, null);
					updateQuestionList(secondIndex, 0);
				}
			});

			// The second slot's saved values are repacked under the first slot's key names so
			// updateAnswerWidgets and getFromToAnswers can read them without knowing the slot.
			Bundle secondState = null;
			if (savedInstanceState != null) {
				questionIndex = savedInstanceState.getInt("selected question2");
				secondState = new Bundle();
				secondState.putInt("selected question", questionIndex);
				secondState.putInt("selected question type", savedInstanceState.getInt("selected question type2"));
				secondState.putString("selected answer", savedInstanceState.getString("selected answer2"));
				secondState.putBoolean("selected answer equals", savedInstanceState.getBoolean("selected answer equals2"));
			} else if(!questionsLoaded){
				String rememberType = getIntent().getStringExtra("remembertype");
				SharedPreferences sharedPref = getSharedPreferences(rememberType, Context.MODE_PRIVATE);
				// With secondIndex fixed at 1 this always reads "rememberquestion2".
				String rememberQuestion = secondIndex == 0 ? sharedPref.getString("rememberquestion", "")
						: sharedPref.getString("rememberquestion2", "");
				questionIndex = searchAdapterByQuestion(rememberQuestion,(FormInstanceAdapter) questionSpinners[secondIndex].getApdater());
			} else {
				questionIndex = 0;
			}
			questionSpinners[secondIndex].setSelectedIndex(questionIndex);
			updateAnswerWidgets(secondIndex, secondState);
			exitRangeEdit(selectEditButtons[secondIndex]);
			// Both slots are cross-filtered once after both selections are restored.
			updateQuestionList(secondIndex, 0);
			updateQuestionList(0, secondIndex);
		}
		// From here on, reloads of a form no longer use the remembered preferences.
		questionsLoaded = true;
	}
	
	/**
	 * Walks the form from its beginning, one index at a time until the index leaves the form, and
	 * returns question labels in form order while filling dataNameByLabel and formIndexByName with
	 * the same labels.
	 */
	public final Vector collectQuestions(org.elrovex.form.api.FormEntryController formController) {
		dataNameByLabel.clear();
		formIndexByName.clear();
		formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		Vector arr = new Vector();
		org.elrovex.form.api.FormEntryModel model = formController.getModel();
		
		FormIndex index = model.getCurrentIndex();
		do {
			FormDef form = model.getFormDef();
			index = form.incrementIndex(index);
			org.elrovex.form.api.FormEntryCaption fec = model.getElement(index);
			
			int type = model.getElementType(index);
			// An empty repeat gets one instance so the questions inside it become reachable by the
			// walk.
			if (type == 2) {
				// a repeat prompt: add one instance of an empty repeat
				FormIndex repeatIndex = fec.index;
				if (repeatIndex.getElementMultiplicity() == 0) {
					Log.i("SearchActivity", "getQuestionList getMultiplicity: " + repeatIndex.getElementMultiplicity());
					formController.newRepeat(index);
				}
			} else if (type == 4) {
				org.elrovex.form.api.FormEntryPrompt prompt = model.getQuestionPrompt(index);
				String name = fec.getLongText();
				// A continue inside the do-while jumps to the loop test, so skipped questions
				// still advance the walk and the loop still ends.
				if (name == null) continue;

				TreeElement q = prompt.mTreeElement;
				int dataType = q.dataType;
				// Data types 15, 16, 17, 19, 22 and -1 and score summary controls are left out of
				// the list.
				if (dataType == 15 || dataType == 16 || dataType == 17 || q.isScoreSummaryControl()) continue;
				int dataType1 = q.dataType;
				if (dataType1 == 19 || dataType1 == 22 || dataType1 == -1) continue;

				TreeReference reference = form.getChildInstanceRef(index);
				TreeElement treeElement = form.getInstance().getTemplatePath(reference);
				// A question with an empty caption is listed under its tree element name.
				if (name.equals("")) {
					name = treeElement.getName();
				}
				// Encrypted questions are listed only when viewing encrypted fields is allowed for
				// the account and multi-factor authentication is enabled.
				if(treeElement.isEncrypt()){
					if(!FormEncryption.isViewEncryptedFields(this,AppUtils.getAccountName(this)) 
							|| !FormEncryption.isMfaEnabled(this)) {
						android.device.StringHelpers.logDebug("getQuestionList not add encrypt question: ", name, "SearchActivity");
						continue;
					}
				}

				// Score tables are listed under their comment text when that text is not empty.
				if(prompt.isScoreTable()){
					String tableName = QuestionView.getScoreCardCommentText(this, model, index);
					if(!tableName.equals("")){
						name = tableName;
					}
				}
				
				// Markup in captions is stripped so the label matches what the user sees.
				name = AppUtils.toSpanned(name).toString();
 				// A repeated label from a later repeat instance is skipped; otherwise it gets the
 				// data name appended, so a second "Name" with data name b is listed as "Name (b)".
 				// Both maps are keyed by the final label.
 				if (!dataNameByLabel.containsKey(name)) {
					arr.add(name);
				} else {
					if (index.getInstanceIndex() > 0) {
						android.device.StringHelpers.logDebug("getQuestionList questionName: continue due to existed", name, "SearchActivity");
						continue;
					}
					name = android.device.StringHelpers.newBuilder(name, " (").append(prompt.getDataName()).append(")").toString();
					arr.add(name);
					android.device.StringHelpers.logDebug("getQuestionList questionName: add dataname due to duplicated: ",
							name, "SearchActivity");
				}
				dataNameByLabel.put(name, treeElement.getName());
				formIndexByName.put(name, index);
			}
		} while (index.isInForm());
		return arr;
	}
	
	/**
	 * The cast holds because only DbLookupAdapter instances are set on these views in this class;
	 * the cursor is closed and an empty adapter replaces it so the closed cursor is not read
	 * again.
	 */
	public final void clearAnswerView(int qIndex) {
		if(answerViews[qIndex] != null){
			DbLookupAdapter answerDbAdapter = (DbLookupAdapter) answerViews[qIndex].getAdapter();
			if (answerDbAdapter != null && answerDbAdapter.getCursor() != null) {
				answerDbAdapter.getCursor().close();
				answerViews[qIndex].setAdapter(new DbLookupAdapter(this, null));
			}
		}
	}

	// leaves the select mode: shows the range fields again
	public final void enterRangeEdit(Button selectBtn) {
		String selectString = getResources().getString(R.string.retrieve_select);
		String editString = getResources().getString(R.string.retrieve_edit);
		Vector hiddenViewIdsCurrent = null;
		int qIndex = 0;
		if (selectBtn.getText().equals( editString)) {
			selectBtn.setText(selectString);
			TextView betweenValues = null;
			if (selectBtn == selectEditButtons[0]) {
				qIndex = 0;
				betweenValues = (TextView) findViewById(R.id.search_between_values);
			} else {
				qIndex = secondIndex;
				betweenValues = (TextView) findViewById(R.id.search_between_values2);
			}
			betweenValues.setVisibility(View.GONE);
			hiddenViewIdsCurrent = hiddenViewIds.get(qIndex);
			for (Integer hiddenViewId : (Vector<Integer>)hiddenViewIdsCurrent) {
				findViewById(hiddenViewId).setVisibility(View.VISIBLE);
			}
			hiddenViewIdsCurrent.clear();
		}
	}

	// hides the range fields and shows the selected values instead
	public final void exitRangeEdit(Button selectBtn) {
		String selectString = getResources().getString(R.string.retrieve_select);
		String editString = getResources().getString(R.string.retrieve_edit);
		if (selectBtn.getText().equals(selectString)) {
			selectBtn.setText(editString);
			// hide all fields under the select button
			int[] viewIds = null;
			TextView betweenValues = null;
			int qIndex;
			if (selectBtn == selectEditButtons[0]) {
				viewIds = new int[] { R.id.calculation_type_grp, R.id.search_answer_equals_container2,
						R.id.search_answer_equals_container, R.id.search_answer_from_container2, R.id.search_answer_from_container,
						R.id.search_answer_to_container2, R.id.search_answer_to_container };
				betweenValues = (TextView) findViewById(R.id.search_between_values);
				qIndex = 0;
			} else {
				viewIds = new int[] { R.id.calculation_type_grp2, R.id.search_answer_equals_container3,
						R.id.search_answer_equals_container4, R.id.search_answer_from_container22, R.id.search_answer_from_container21,
						R.id.search_answer_to_container22, R.id.search_answer_to_container21 };
				betweenValues = (TextView) findViewById(R.id.search_between_values2);
				qIndex = secondIndex;
			}
			// display between values
			String[] betweenRange = getAnswerCondition(qIndex).split("\\$");
			String from="";
			String to="";
			if (betweenRange.length > 0)
				from = betweenRange[0].trim();
			if (betweenRange.length > 1)
				to = betweenRange[1].trim();
			
			int answerType = getAnswerType(qIndex);
			// Date-time, date and time conditions are stored as ISO text and are shown here in the
			// short MM/dd/yy and HH:mm:ss forms.
			if( answerType == 6){
    			if(!from.equals(""))
    				from = DateUtils.formatDate(DateUtils.parseDateTime(from),"MM/dd/yy HH:mm:ss");
    			if(!to.equals(""))
    				to = DateUtils.formatDate(DateUtils.parseDateTime(to),"MM/dd/yy HH:mm:ss");
    		} else if ( answerType == 4){
    			if(!from.equals(""))
    				from = DateUtils.formatDate(DateUtils.parseDateTime(from),"MM/dd/yy");
    			if(!to.equals(""))
    				to = DateUtils.formatDate(DateUtils.parseDateTime(to),"MM/dd/yy");
    		} else if ( answerType == 5){
    			if(!from.equals(""))
    				from = DateUtils.formatDate(DateUtils.parseDateTime(from),"HH:mm:ss");
    			if(!to.equals(""))
    				to = DateUtils.formatDate(DateUtils.parseDateTime(to),"HH:mm:ss");
    		}
			
			// An equals condition carries the same value on both sides, so only the from side is
			// shown.
			if (equalsCheckBoxes[qIndex].isChecked()) {
				if(!from.equals(""))
					betweenValues.setText(from);
			} else {
				betweenValues.setText(from + " - " + to);
			}
			betweenValues.setVisibility(View.VISIBLE);
			Vector hiddenViewIdsCurrent = hiddenViewIds.get(qIndex);
			hiddenViewIdsCurrent.clear();
			for (int i = 0; i < viewIds.length; i++) {
				View view = findViewById(viewIds[i]);
				// Only views that are visible are hidden and recorded, so enterRangeEdit does not
				// reveal views that were already hidden.
				if (view.getVisibility() == View.VISIBLE) {
					view.setVisibility(View.GONE);
					hiddenViewIdsCurrent.add(Integer.valueOf(viewIds[i]));
				}
			}
		}
	}

	/**
	 * Validates the date range, saves the choices to the mode's preference file, then opens the
	 * list activity for the mode with the search conditions.
	 */
	public final View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			
			String rememberType = getIntent().getStringExtra("remembertype");
			if (rememberType.equals("rememberget")){
				CheckBox fromtoCheckBox_From = (CheckBox) findViewById(R.id.search_daterange_from_check);
				CheckBox fromtoCheckBox_To = (CheckBox) findViewById(R.id.search_daterange_to_check);
				// In get mode, with both from and to dates set, a to date later than one year
				// after the from date is rejected with a toast and nothing is saved or launched.
				if(fromtoCheckBox_From.isChecked() && fromtoCheckBox_To.isChecked()){
					DatePicker dateranger_from_datepicker = (DatePicker) findViewById(R.id.search_daterange_from_datepicker);
					Date fromDatePickerAgain = new Date(dateranger_from_datepicker.getYear()-baseYear,
							dateranger_from_datepicker.getMonth(),dateranger_from_datepicker.getDayOfMonth());
					Date nextYearDateAgain = new Date(dateranger_from_datepicker.getYear()+1-baseYear,
							dateranger_from_datepicker.getMonth(),dateranger_from_datepicker.getDayOfMonth());
					DatePicker dateranger_to_datepicker = (DatePicker) findViewById(R.id.search_daterange_to_datepicker);
					Date toDatePickerAgain = new Date(dateranger_to_datepicker.getYear()-baseYear,
							dateranger_to_datepicker.getMonth(),dateranger_to_datepicker.getDayOfMonth());
					if(toDatePickerAgain.getTime() > nextYearDateAgain.getTime()) {
						AppUtils.showToastWithView(SearchActivity.this, new Toast(SearchActivity.this), 
							SearchActivity.this.getResources().getString(R.string.retrieve_date_range_limit));
						return;
					}
				}
			}

        	if(getParent() instanceof NavBarStyleMainActivity){
        		((NavBarStyleMainActivity)getParent()).autoSelectEnabled = false;
        	}
			
			String rememberPrefsType = getIntent().getStringExtra("remembertype");
			boolean isChecked = ((CheckBox) findViewById(R.id.search_remember)).isChecked();
			SharedPreferences.Editor editor = getSharedPreferences(rememberPrefsType, Context.MODE_PRIVATE).edit();
			editor.putBoolean("remembercheck", isChecked);
			// With remember checked every slot's question, condition, answer type, equals state
			// and calculation type is stored; unchecked, each key is reset to its default.
			if (isChecked) {
				editor.putString("rememberproject", getProjectId());
				editor.putString("rememberform", getFormKey());
				
				editor.putString("rememberquestion", getQuestionName(0));
				editor.putString("rememberanswer", getAnswerCondition(0));
				editor.putInt("rememberanswertype", getAnswerType(0));
				editor.putBoolean("rememberanswerequals", equalsCheckBoxes[0].isChecked());
				editor.putInt("remembercalculationtype", calculationTypeGroups[0].getCheckedRadioButtonId());
				
				editor.putString("rememberquestion2", getQuestionName(secondIndex));
				editor.putString("rememberanswer2", getAnswerCondition(secondIndex));
				editor.putInt("rememberanswertype2", getAnswerType(secondIndex));
				editor.putBoolean("rememberanswerequals2", equalsCheckBoxes[secondIndex].isChecked());
				editor.putInt("remembercalculationtype2", calculationTypeGroups[secondIndex].getCheckedRadioButtonId());
				
				editor.putInt("rememberaction", getActionIndex());
			} else {
				editor.putString("rememberproject", "");
				editor.putString("rememberform", "");
				
				editor.putString("rememberquestion", "");
				editor.putString("rememberanswer", "");
				editor.putInt("rememberanswertype", 0);
				editor.putBoolean("rememberanswerequals", false);
				editor.putInt("remembercalculationtype", R.id.calculation_type_number);
				
				editor.putString("rememberquestion2", "");
				editor.putString("rememberanswer2", "");
				editor.putInt("rememberanswertype2", 0);
				editor.putBoolean("rememberanswerequals2", false);
				editor.putInt("remembercalculationtype2", R.id.calculation_type_number2);
				
				editor.putInt("rememberaction", 0);
			}
			
			// In get mode the global action preference follows the chosen action when remembering,
			// and otherwise is restored from its "Bak" copy.
			if (rememberPrefsType.equals("rememberget")) {
				SharedPreferences _sharePrefs = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this);
				SharedPreferences.Editor _prefEditor = _sharePrefs.edit();
				String[] arr1 = getResources().getStringArray(R.array.retrieve_action_values);
				List list1 = Arrays.asList(arr1);
				if (isChecked) {
					Log.i("SearchActivity", "rememberConditions action:" + (String)list1.get(getActionIndex()));
					_prefEditor.putString("assRetrieveAction", (String)list1.get(getActionIndex()));
				}else {
					String retrieveAction = _sharePrefs.getString("assRetrieveActionBak", arr1[0]);
					android.device.StringHelpers.logDebug("rememberConditions action:", retrieveAction, "SearchActivity");
					_prefEditor.putString("assRetrieveAction", retrieveAction);
				}
				_prefEditor.commit();
			}
			// Date range keys are written only when the date range spinner exists, which happens
			// only in get mode.
			if( dateRangeSpinner != null && dateRangeSpinner.getApdater()!=null ) {
				if (isChecked) {
					editor.putInt("rememberdaterange", dateRangeSpinner.getSelectedIndex());
					String[] dateRangeTypes = getResources().getStringArray(R.array.retrieve_date_range_values);
					String selectedDateKey1=dateRangeTypes[dateRangeSpinner.getSelectedIndex()];
					
					// putString with null removes a key, so the three dates are cleared first and
					// only the ones in use are written back.
					editor.putString("rememberdaterangeequals", null);
					editor.putString("rememberdaterangefrom", null);
					editor.putString("rememberdaterangeto", null);
					if(selectedDateKey1.equals("custom")){
						CheckBox fromtoCheckBox_Equals = (CheckBox) findViewById(R.id.search_daterange_equals_check);
						CheckBox fromtoCheckBox_From = (CheckBox) findViewById(R.id.search_daterange_from_check);
						CheckBox fromtoCheckBox_To = (CheckBox) findViewById(R.id.search_daterange_to_check);
						if(fromtoCheckBox_Equals.isChecked()){
							DatePicker dateranger_equals_datepicker = (DatePicker) findViewById(R.id.search_daterange_equals_datepicker);
							Date nowDate = new Date(dateranger_equals_datepicker.getYear()-baseYear,
									dateranger_equals_datepicker.getMonth(),dateranger_equals_datepicker.getDayOfMonth());
							
							editor.putString("rememberdaterangeequals", DateUtils.formatDateTime(nowDate,DateUtils.FORMAT_ISO8601));
						}else{
							if(fromtoCheckBox_From.isChecked()){
								DatePicker dateranger_from_datepicker = (DatePicker) findViewById(R.id.search_daterange_from_datepicker);
								Date fromDatePickerAgain = new Date(dateranger_from_datepicker.getYear()-baseYear,
										dateranger_from_datepicker.getMonth(),dateranger_from_datepicker.getDayOfMonth());
								editor.putString("rememberdaterangefrom", DateUtils.formatDateTime(fromDatePickerAgain,DateUtils.FORMAT_ISO8601));
							}
							if(fromtoCheckBox_To.isChecked()){
								DatePicker dateranger_to_datepicker = (DatePicker) findViewById(R.id.search_daterange_to_datepicker);
								Date toDatePickerAgain = new Date(dateranger_to_datepicker.getYear()-baseYear,
										dateranger_to_datepicker.getMonth(),dateranger_to_datepicker.getDayOfMonth());
								editor.putString("rememberdaterangeto", DateUtils.formatDateTime(toDatePickerAgain,DateUtils.FORMAT_ISO8601));
							}
						}
					}
				}else {
					editor.putInt("rememberdaterange", 0);
					editor.putString("rememberdaterangeequals", null);
					editor.putString("rememberdaterangefrom", null);
					editor.putString("rememberdaterangeto", null);
				}
				
				// The global create-date preference follows the chosen range when remembering, and
				// otherwise is restored from its "Bak" copy.
				if (getIntent().getStringExtra("remembertype").equals("rememberget")) {
					SharedPreferences _sharePrefs = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this);
					SharedPreferences.Editor _prefEditor = _sharePrefs.edit();
					
					String[] list = getResources().getStringArray(R.array.retrieve_date_range_values);
					
					List list2 = Arrays.asList(list);
					if (isChecked) {
						com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("rememberDateRange date range:"),
								(String)list2.get(dateRangeSpinner.getSelectedIndex()), "SearchActivity");
						_prefEditor.putString("assRetrieveCreateDate", (String)list2.get(dateRangeSpinner.getSelectedIndex()));
					}else {
						String creatdDate = _sharePrefs.getString("assRetrieveCreateDateBak", list[0]);
						android.device.StringHelpers.logDebug("rememberDateRange date range:", creatdDate, "SearchActivity");
						_prefEditor.putString("assRetrieveCreateDate", creatdDate);
					}
					_prefEditor.commit();
				}
			}
			// Stored whether or not remember is checked; isActionConditionSet reads it.
			editor.putInt("actioncondition", getActionIndex());
			editor.commit();

			// depending on the mode from which we're popping up the searchview, pass it on to the right recipient
			if (rememberType.equals("rememberdispatch")) {
				Intent intent = new Intent(SearchActivity.this, DispatchListActivity.class);
				intent.putExtra("search_condition", buildFilterXml(SearchActivity.this, getProjectId(), getFormKey(), 
						getQuestionName(0),getAnswerType(0), 
						getAnswerCondition(0), isEncryptedQuestion(SearchActivity.this)
						));
				startActivityForResult(intent, 4);
			} else if (rememberType.contains("rememberview")) {
				Intent intent = new Intent(SearchActivity.this, AdvancedInstanceChooserList.class);
				intent.putExtra("search_condition", buildFilterXml(SearchActivity.this, getProjectId(), getFormKey(), 
						getQuestionName(0),
						getAnswerType(0),
						getAnswerCondition(0),
						isEncryptedQuestion(SearchActivity.this)
						));
				intent.putExtra("status", getIntent().getStringExtra("status"));
				intent.putExtra("type", getIntent().getStringExtra("type"));
				String reviewStatus = getIntent().getStringExtra("review_status");
				if(reviewStatus != null && !reviewStatus.equals("")){
					intent.putExtra("review_status", reviewStatus);
				}
				startActivityForResult(intent, 3);
				
			} else if (rememberType.equals("rememberget")) {
				// make sure it's not null or ''
				if (getFormKey().equals("")){
					AppUtils.showToastWithView(SearchActivity.this,new Toast(SearchActivity.this), getResources().getString(R.string.search_form_required));
				}else{
					Intent intent = new Intent(SearchActivity.this, GetDataListActivity.class);
					// The condition array is, in order: project id, form key, first question and
					// condition, second question and condition, then a date range key and a
					// "from$to" date string.
					ArrayList arr = new ArrayList();
					arr.add(getProjectId());// project
					arr.add(getFormKey());// form
					arr.add(getQuestionName(0));// question
					arr.add(getAnswerCondition(0));// answer
					arr.add(getQuestionName(secondIndex));// question
					arr.add(getAnswerCondition(secondIndex));// answer
					if( dateRangeSpinner.getApdater()!=null ){
						String[] dateRangeTypes = getResources().getStringArray(R.array.retrieve_date_range_values);
						String selectedDateKey1=dateRangeTypes[dateRangeSpinner.getSelectedIndex()];
						
						if(selectedDateKey1.equals("custom")){
							arr.add(selectedDateKey1);
							CheckBox fromtoCheckBox_Equals = (CheckBox) findViewById(R.id.search_daterange_equals_check);
							CheckBox fromtoCheckBox_From = (CheckBox) findViewById(R.id.search_daterange_from_check);
							CheckBox fromtoCheckBox_To = (CheckBox) findViewById(R.id.search_daterange_to_check);
							if(fromtoCheckBox_Equals.isChecked()){
								DatePicker dateranger_equals_datepicker = (DatePicker) findViewById(R.id.search_daterange_equals_datepicker);
								Date nowDate = new Date(dateranger_equals_datepicker.getYear()-baseYear,
										dateranger_equals_datepicker.getMonth(),dateranger_equals_datepicker.getDayOfMonth());
								String equalsDate = DateUtils.formatDate(nowDate,DateUtils.FORMAT_ISO8601);
								// An equals date is sent as the same date on both sides of the
								// "$".
								arr.add(equalsDate + "$" + equalsDate);
							}else{
								String fromDate = "";
								if(fromtoCheckBox_From.isChecked()){
									DatePicker dateranger_from_datepicker = (DatePicker) findViewById(R.id.search_daterange_from_datepicker);
									Date fromDatePickerAgain = new Date(dateranger_from_datepicker.getYear()-baseYear,
											dateranger_from_datepicker.getMonth(),dateranger_from_datepicker.getDayOfMonth());
									fromDate = DateUtils.formatDate(fromDatePickerAgain,DateUtils.FORMAT_ISO8601);
								}
								String toDate = "";
								if(fromtoCheckBox_To.isChecked()){
									DatePicker dateranger_to_datepicker = (DatePicker) findViewById(R.id.search_daterange_to_datepicker);
									Date toDatePickerAgain = new Date(dateranger_to_datepicker.getYear()-baseYear,
											dateranger_to_datepicker.getMonth(),dateranger_to_datepicker.getDayOfMonth());
									toDate = DateUtils.formatDate(toDatePickerAgain,DateUtils.FORMAT_ISO8601);
								}
								arr.add(fromDate +"$" +toDate);
							}
						} else if ("last_n_day".equals(selectedDateKey1)){
							arr.add("custom");
							SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this);
							String last_n_days = sharePrefs.getString("assRetrieveLastNDays", "");
							Date now_date = new Date();
							Date old_date = new Date();
							if(!"".equals(last_n_days)){
								try{
									Calendar calendar = Calendar.getInstance();
									calendar.setTime(now_date);
									calendar.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(last_n_days));
									old_date= calendar.getTime();
								}catch(NumberFormatException ne){
									ne.printStackTrace();
								}
							}
							arr.add(DateUtils.formatDate(old_date,DateUtils.FORMAT_ISO8601)+"$"+DateUtils.formatDate(now_date,DateUtils.FORMAT_ISO8601));
						} else {
							// Other date range keys are sent as is with an empty date string.
							arr.add(selectedDateKey1);
							arr.add("");
						}
					}
					Log.i("SearchActivity", "getDateRangeCondition: " + arr.toArray());
					// Request code 1 matches the pass-through branch in onActivityResult.
					intent.putExtra("key conditions", (String[]) arr.toArray(new String[arr.size()]));
					intent.putExtra("retrieve type", "menu tab");
					startActivityForResult(intent, 1);
				}
				
			}
		}
	};
	
	/**
	 * Returns the action spinner's index, or 0 when it has no adapter.
	 */
	public final int getActionIndex(){
		FormInstanceSpinner answerDropSpinner = (FormInstanceSpinner) findViewById(R.id.search_action);
		if(answerDropSpinner.getApdater() != null){
			return answerDropSpinner.getSelectedIndex();
		}
		return 0;
	}
	
	/**
	 * Reads the get mode file directly; index 1 is the second action, which exists only when
	 * read-only retrieval is off.
	 */
	public static boolean isActionConditionSet(Context context) {
		return context.getSharedPreferences("rememberget",Context.MODE_PRIVATE).getInt("actioncondition",0) == 1;
	}
	
	/**
	 * Static so it can be passed into buildFilterXml; it reads the static form controller, and a
	 * missing index or any exception reports false.
	 */
	public static boolean isEncryptedQuestion(SearchActivity activity){
		boolean isSearchEncrypted = false;
		try	{
			FormIndex index = activity.getFormIndex(0);
			if (index != null) {
				isSearchEncrypted = formController.getModel().getQuestionPrompt(index).mTreeElement.isEncrypt();
			} 
		} catch(Exception e){
			e.printStackTrace();
		}
		return isSearchEncrypted;
	}


	/**
	 * Returns an empty string until the spinner has an adapter.
	 */
	public final String getProjectId() {
		String projectId = "";
		if (projectSpinner.getApdater()!=null) {
    		projectId = projectSpinner.getSelectedItem().projectId;
		}
		return projectId;
	}

	public final String getFormKey() {
		String formKey = "";
		if (formSpinner.getApdater()!=null) {
    		formKey = formSpinner.getSelectedItem().formKey;
		}
		return formKey;
	}

	/**
	 * Pseudo-questions return their mapped name and form questions their data name; the blank
	 * entry is in neither map, so that case yields null, which buildFilterXml turns into an empty
	 * attribute.
	 */
	public final String getQuestionName(int qIndex) {
		String questionName = "";
		if (questionSpinners[qIndex].getApdater()!=null) {
			questionName = getMappedQuestionName(qIndex);
			if(questionName == null){
				questionName = (String) dataNameByLabel.get(questionSpinners[qIndex].getSelectedItem().extraInfo);
			}
		}
		return questionName;
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Inside the tab host, menu shows the host's menu and falls through to super, while back
		// moves to the previous tab and is consumed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
        	if(getParent() instanceof NavBarStyleMainActivity){
        		((NavBarStyleMainActivity)getParent()).showMenu();
        	}
			break;
		case KeyEvent.KEYCODE_BACK:
			if(getParent() instanceof NavBarStyleMainActivity){
        		((NavBarStyleMainActivity)getParent()).backToPreviousTab();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Writes one empty "filter" element whose attributes carry the project id, form key, question,
	 * answer type, condition and encrypted flag; a null question becomes an empty attribute.
	 * Serializer failures are rethrown unchecked.
	 */
	public static String buildFilterXml(SearchActivity activity, String strProjectId, String strFormKey, String questionName, int nAnswerType, String strAnswer, boolean encryptedQuestion) {
		
		XmlSerializer xmlSerializer=Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", Boolean.TRUE);
			xmlSerializer.startTag("", "filter");
			xmlSerializer.attribute("", "project_id", strProjectId);
			xmlSerializer.attribute("", "form_id", strFormKey);
			xmlSerializer.attribute("", "question", questionName == null ? "" :questionName);
			xmlSerializer.attribute("", "questiontype", String.valueOf(nAnswerType));
			xmlSerializer.attribute("", "answer", strAnswer);
			xmlSerializer.attribute("", "encrypted", String.valueOf(encryptedQuestion));
			xmlSerializer.endTag("", "filter");
			xmlSerializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Fills formInstances from the file database for the intent's type, status and review status,
	 * sorted by form name and then creation date; one specific package name uses a different
	 * query.
	 */
	public final void loadFormInstances() {
		Intent intent = getIntent();
		String type = 	intent.getStringExtra("type");
		String status = intent.getStringExtra("status");
		FormInstance2 instance;
		FileDbAdapter dbAdapter = null;
		Cursor c = null;
		try {
			dbAdapter = new FileDbAdapter(this);
			dbAdapter.openReadOnly();
			if(getPackageName().equals("com.example.partner.android"))
				c = dbAdapter.queryFilesByProjectForm("form_name ASC, createdate ASC", null, null, null);
			else
				c = dbAdapter.queryFiles(type, status, intent.getStringExtra("review_status"),
					"form_name ASC, createdate ASC", "form_id, project_id");

			startManagingCursor(c);
			formInstances = new ArrayList();
			while (!c.isAfterLast()) {
				instance = new FormInstance2();
				instance.loadFromCursor(c, new String[] { "form_name", "createdate" }, false);
				instance.extraInfo = instance.formName;
				// value starts as false on each entry loaded here.
				instance.value = new Boolean(false);
				formInstances.add(instance);
				c.moveToNext();
			}
			Log.i("SearchActivity", "loadArrFormInstance arrFormInstance.size: " + formInstances.size());
			stopManagingCursor(c);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (dbAdapter != null) {
				dbAdapter.release();
			}
		}
	}

    /**
     * Rebuilds the first slot's answer widgets when its calculation type changes.
     */
    static class FirstCalculationTypeListener implements RadioGroup.OnCheckedChangeListener {
        final SearchActivity activity;

        public FirstCalculationTypeListener(SearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(checkedId, "onCheckedChanged checkedId:", "SearchActivity");
            this.activity.updateAnswerWidgets(0, null);
        }
    }

    /**
     * Rebuilds the second slot's answer widgets when its calculation type changes.
     */
    static class SecondCalculationTypeListener implements RadioGroup.OnCheckedChangeListener {
        final SearchActivity activity;

        public SecondCalculationTypeListener(SearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(checkedId, "onCheckedChanged SECOND_Q checkedId:", "SearchActivity");
            this.activity.updateAnswerWidgets(this.activity.secondIndex, null);
        }
    }

    /**
     * Checked shows only the equals container; unchecked shows the second from container and, when
     * "from" is checked, the from and to rows, then focus follows the new state.
     */
    static class FirstEqualsCheckListener implements CompoundButton.OnCheckedChangeListener {
        final SearchActivity activity;

        public FirstEqualsCheckListener(SearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked shows only the equals container and hides
            // all range containers.
            if (isChecked) {
                this.activity.findViewById(R.id.search_answer_equals_container).setVisibility(View.VISIBLE);
                this.activity.findViewById(R.id.search_answer_from_container).setVisibility(View.GONE);
                this.activity.findViewById(R.id.search_answer_from_container2).setVisibility(View.GONE);
                this.activity.findViewById(R.id.search_answer_to_container).setVisibility(View.GONE);
                this.activity.findViewById(R.id.search_answer_to_container2).setVisibility(View.GONE);
            } else {
                this.activity.findViewById(R.id.search_answer_equals_container).setVisibility(View.GONE);
                this.activity.findViewById(R.id.search_answer_from_container2).setVisibility(View.VISIBLE);
                if (this.activity.fromCheckBoxes[0].isChecked()) {
                    this.activity.findViewById(R.id.search_answer_from_container).setVisibility(View.VISIBLE);
                    this.activity.findViewById(R.id.search_answer_to_container).setVisibility(View.VISIBLE);
                    this.activity.findViewById(R.id.search_answer_to_container2).setVisibility(View.VISIBLE);
                }
            }

            this.activity.focusAnswerInput(0);
        }
    }

    /**
     * Mirrors FirstEqualsCheckListener for the second slot's containers.
     */
    static class SecondEqualsCheckListener implements CompoundButton.OnCheckedChangeListener {
        final SearchActivity activity;

        public SecondEqualsCheckListener(SearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // Checked shows only equals_container4 and hides every second-question range container.
                this.activity.findViewById(R.id.search_answer_equals_container4).setVisibility(View.VISIBLE);
                this.activity.findViewById(R.id.search_answer_from_container21).setVisibility(View.GONE);
                this.activity.findViewById(R.id.search_answer_from_container22).setVisibility(View.GONE);
                this.activity.findViewById(R.id.search_answer_to_container21).setVisibility(View.GONE);
                this.activity.findViewById(R.id.search_answer_to_container22).setVisibility(View.GONE);
            } else {
                this.activity.findViewById(R.id.search_answer_equals_container4).setVisibility(View.GONE);
                this.activity.findViewById(R.id.search_answer_from_container22).setVisibility(View.VISIBLE);
                if (this.activity.fromCheckBoxes[this.activity.secondIndex].isChecked()) {
                    this.activity.findViewById(R.id.search_answer_from_container21).setVisibility(View.VISIBLE);
                    this.activity.findViewById(R.id.search_answer_to_container21).setVisibility(View.VISIBLE);
                    this.activity.findViewById(R.id.search_answer_to_container22).setVisibility(View.VISIBLE);
                }
            }

            this.activity.focusAnswerInput(this.activity.secondIndex);
        }
    }

    /**
     * The from and to rows appear only when "from" is checked and "equals" is not; in every other
     * case they are hidden.
     */
    static class FirstFromCheckListener implements CompoundButton.OnCheckedChangeListener {
        final SearchActivity activity;

        public FirstFromCheckListener(SearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (!this.activity.equalsCheckBoxes[0].isChecked()) {
                    this.activity.findViewById(R.id.search_answer_from_container).setVisibility(View.VISIBLE);
                    this.activity.findViewById(R.id.search_answer_to_container).setVisibility(View.VISIBLE);
                    this.activity.findViewById(R.id.search_answer_to_container2).setVisibility(View.VISIBLE);
                } else {
                    this.activity.findViewById(R.id.search_answer_from_container).setVisibility(View.GONE);
                    this.activity.findViewById(R.id.search_answer_to_container).setVisibility(View.GONE);
                    this.activity.findViewById(R.id.search_answer_to_container2).setVisibility(View.GONE);
                }
            } else {
                this.activity.findViewById(R.id.search_answer_from_container).setVisibility(View.GONE);
                this.activity.findViewById(R.id.search_answer_to_container).setVisibility(View.GONE);
                this.activity.findViewById(R.id.search_answer_to_container2).setVisibility(View.GONE);
            }

            this.activity.focusAnswerInput(0);
        }
    }

    /**
     * Mirrors FirstFromCheckListener for the second slot.
     */
    static class SecondFromCheckListener implements CompoundButton.OnCheckedChangeListener {
        final SearchActivity activity;

        public SecondFromCheckListener(SearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked && !this.activity.equalsCheckBoxes[this.activity.secondIndex].isChecked()) {
                this.activity.findViewById(R.id.search_answer_from_container21).setVisibility(View.VISIBLE);
                this.activity.findViewById(R.id.search_answer_to_container21).setVisibility(View.VISIBLE);
                this.activity.findViewById(R.id.search_answer_to_container22).setVisibility(View.VISIBLE);
            } else {
                this.activity.findViewById(R.id.search_answer_from_container21).setVisibility(View.GONE);
                this.activity.findViewById(R.id.search_answer_to_container21).setVisibility(View.GONE);
                this.activity.findViewById(R.id.search_answer_to_container22).setVisibility(View.GONE);
            }

            this.activity.focusAnswerInput(this.activity.secondIndex);
        }
    }

    /**
     * Dispatches by label: the select text goes to enterRangeEdit, any other text to
     * exitRangeEdit, and each of those acts only when the button shows the label it expects.
     */
    static class SelectEditClickListener implements View.OnClickListener {
        final SearchActivity activity;

        public SelectEditClickListener(SearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            Button button = (Button)view;
            String SELECT_EDIT_TEXT = this.activity.getResources().getString(R.string.retrieve_select);
            if (button.getText().equals(SELECT_EDIT_TEXT)) {
                this.activity.enterRangeEdit(button);
            } else {
                this.activity.exitRangeEdit(button);
            }

        }
    }

    /**
     * Captures at once when the camera permission is held; otherwise it asks for it with request
     * code 27, through the tab host when this activity sits inside one.
     */
    static class BarcodeClickListener implements View.OnClickListener {
        final SearchActivity activity;

        public BarcodeClickListener(SearchActivity activity) {
            this.activity = activity;
        }

        @Override
        @SuppressLint("NewApi")
        public void onClick(View v) {
            this.activity.barcodeButton = (Button)v;
            boolean bPermGranted = ContextCompat.checkSelfPermission(this.activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueLast("onClick bPermGranted:", "SearchActivity", bPermGranted);
            if(!bPermGranted) {
                Activity act = this.activity;
                if(act.getParent() instanceof NavBarStyleMainActivity) {
                    act = this.activity.getParent();
                }
                act.requestPermissions(new String[]{"android.permission.CAMERA"}, 27);
            } else {
                this.activity.captureBarcode();
            }

        }
    }

    /**
     * Shows the suggestion list of the answer text view of the given slot.
     */
    static class AnswerSlotClickListener implements View.OnClickListener {
        final SearchActivity activity;
        final int pos;

        public AnswerSlotClickListener(SearchActivity activity, int pos) {
            this.activity = activity;
            this.pos = pos;
        }

        @Override
        public void onClick(View view) {
            this.activity.answerViews[this.pos].showDropDown();
        }
    }

    /**
     * Collapses the first slot's range editor before rebuilding its widgets, and in get mode
     * filters the second slot's list.
     */
    static class FirstQuestionChangeListener implements ItemChangeListener {
        final SearchActivity activity;

        public FirstQuestionChangeListener(SearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void OnChange(Object item) {
            this.activity.exitRangeEdit(this.activity.selectEditButtons[0]);
            this.activity.updateAnswerWidgets(0, null);
            if (this.activity.isRememberGet()) {
                this.activity.updateQuestionList(0, this.activity.secondIndex);
            }

        }
    }

    /**
     * Collapses and rebuilds the second slot, then filters the first slot's list.
     */
    static class SecondQuestionChangeListener implements ItemChangeListener {
        final SearchActivity activity;

        public SecondQuestionChangeListener(SearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void OnChange(Object item) {
            this.activity.exitRangeEdit(this.activity.selectEditButtons[this.activity.secondIndex]);
            this.activity.updateAnswerWidgets(this.activity.secondIndex, null);
            this.activity.updateQuestionList(this.activity.secondIndex, 0);
        }
    }

    /**
     * Expects loadTask to be set when the dialog button is pressed.
     */
    static class CancelLoadingListener implements DialogInterface.OnClickListener {
        final SearchActivity activity;

        public CancelLoadingListener(SearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Order is dismiss, drop the task's listener (which ends its work), cancel the task
            // (interrupting it if it is running), then finish.
            dialog.dismiss();
            this.activity.loadTask.setFormLoaderListener(null);
            this.activity.loadTask.cancel(true);
            this.activity.finish();
        }
    }

    /**
     * Keeps the sign and decimal rules given to the constructor but reports a fixed input type.
     */
    static class FixedTypeDigitsKeyListener extends DigitsKeyListener {
        final SearchActivity activity;

        public FixedTypeDigitsKeyListener(SearchActivity activity, boolean sign, boolean decimal) {
            super(sign, decimal);
            this.activity = activity;
        }

        @Override
        public int getInputType() {
            return 4098;
        }
    }

    /**
     * Selecting the "-" entry sends the dropdown of the given slot back to its first entry.
     */
    static class DashEntrySkipListener implements ItemChangeListener {
        final SearchActivity activity;
        final int pos;

        public DashEntrySkipListener(SearchActivity activity, int pos) {
            this.activity = activity;
            this.pos = pos;
        }

        @Override
        public void OnChange(Object item) {
            FormInstanceSpinner dropdown = (FormInstanceSpinner)this.activity.findViewById(R.id.search_answer_dropdown);
            if (this.pos == this.activity.secondIndex) {
                dropdown = (FormInstanceSpinner)this.activity.findViewById(R.id.search_answer_dropdown2);
            }

            if (dropdown.getSelectedItem().value.equals("-")) {
                dropdown.setSelectedIndex(0);
            }

        }
    }

    /**
     * Runs on the thread that created it: a what of 1 stores the loaded list and refreshes the
     * spinners, any other value shows a loading error in the project panel.
     */
    static class FormLoadHandler extends Handler {
        final SearchActivity activity;
        final Bundle savedInstanceState;
        final Intent intent;

        public FormLoadHandler(SearchActivity activity, Bundle savedInstanceState, Intent intent) {
            super();
            this.activity = activity;
            this.savedInstanceState = savedInstanceState;
            this.intent = intent;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                SearchActivity.setProjectLoading(this.activity, false, null);
                this.activity.formInstances = (ArrayList)msg.obj;
                this.activity.refreshSpinners(this.savedInstanceState);
            } else {
                SearchActivity.setProjectLoading(this.activity, true, "Project loading error");
            }

        }
    }

    /**
     * Queries form definitions newest first and posts the list with what 1, or posts what 2 on any
     * exception or OutOfMemoryError; the message is sent in every case.
     */
    static class FormInstancesLoader implements Runnable {
        final SearchActivity activity;
        final Handler handler;

        public FormInstancesLoader(SearchActivity activity, Handler handler) {
            this.activity = activity;
            this.handler = handler;
        }

        @Override
        public void run() {
            Message msg = new Message();
            Cursor c = null;
            FileDbAdapter fda = null;

            try {
                fda = new FileDbAdapter(this.activity);
                fda.open();
                c = fda.queryFilesByTypeAndStatus("form", null, "createdate DESC");
                this.activity.startManagingCursor(c);
                ArrayList instances = new ArrayList();
                while(!c.isAfterLast()) {
                    FormInstance2 instance = new FormInstance2();
                    instance.loadFromCursor(c, new String[]{"form_name"}, false);
                    // Here the form name goes into value rather than extraInfo.
                    instance.value = instance.formName;
                    instances.add(instance);
                    c.moveToNext();
                }

                this.activity.stopManagingCursor(c);
                msg.obj = instances;
                msg.what = 1;
            } catch (OutOfMemoryError error) {
                msg.what = 2;
                error.printStackTrace();
            } catch (Exception e) {
                msg.what = 2;
                e.printStackTrace();
            } finally {
                // The nested finally closes the adapter even if closing the cursor throws.
                try {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                } finally {
                    if (fda != null) {
                        fda.close2();
                    }
                }

            }

            this.handler.sendMessage(msg);
        }
    }

    /**
     * Checking "equals" clears both range boxes, while "from" and "to" copy each other's state;
     * the setChecked calls only notify on a real change, so the mirroring stops after one round.
     */
    static class DateRangeCheckListener implements CompoundButton.OnCheckedChangeListener {
        final SearchActivity activity;

        public DateRangeCheckListener(SearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CheckBox equalsCheckBox = (CheckBox)this.activity.findViewById(R.id.search_daterange_equals_check);
            CheckBox fromCheckBox = (CheckBox)this.activity.findViewById(R.id.search_daterange_from_check);
            CheckBox toCheckBox = (CheckBox)this.activity.findViewById(R.id.search_daterange_to_check);
            if (buttonView == equalsCheckBox && isChecked) {
                fromCheckBox.setChecked(false);
                toCheckBox.setChecked(false);
            } else if (buttonView == fromCheckBox) {
                toCheckBox.setChecked(isChecked);
            } else if (buttonView == toCheckBox) {
                fromCheckBox.setChecked(isChecked);
            }

            this.activity.updateDateRangeFields();
        }
    }

    /**
     * Refreshes the date range spinner's summary text when clicked.
     */
    static class DateRangeTextClickListener implements View.OnClickListener {
        final SearchActivity activity;

        public DateRangeTextClickListener(SearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            this.activity.updateDateRangeText();
        }
    }
}
