/*
 * Shows a text field whose dropdown suggests rows from a local lookup table, with optional barcode
 * and NFC buttons whose scan results arrive back through onValueChanged. setPrompt reads the
 * question's flags, and setPopulateCSVData then builds the lookup filters and the dropdown
 * adapter, so setPrompt has to run first. When the text is committed, setPopulateData finds the
 * matching table row and populateN copies its columns into destination answers, converting each by
 * data type, clearing dependent lookups and re-running form triggers. Several helpers walk the
 * whole form through the shared static FormEntryActivity.mFormEntryController and jump back to the
 * saved index in a finally block, so the controller's current index moves during those calls.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NFCActivity;
import com.renvorio.doforms.android.adapters.DbLookupAdapter;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;

/**
 * AutoCompleteWithBarcodeWidget is a type of text input which supports "Live search".
 */
public class AutoCompleteWithBarcodeWidget extends LinearLayout implements ValueListener, FormWidget, WidgetMarker
{
	private static final String TAG = "AutoCompleteWithBarcodeWidget";
	List<TreeElement> populateTreeElement = new ArrayList<TreeElement>();
	/**
	 * Maps each destination tree element to the table column that fills it. It is null until
	 * setPopulateCSVData stores it, and populate, populateN and triggerDestinationQuestions all
	 * read it.
	 */
	Hashtable<TreeElement,String> populateTreeElement2 = null;
	
	/**
	 * Column-to-value filters that narrow every lookup query. parseLookupFields rebuilds this
	 * table on each setPopulateCSVData call.
	 */
	Hashtable<String, String> mDatasourceFilters;	
	Hashtable<String, String> mFieldList;
    /**
     * The first entry of the comma-separated lookup field list. It names the column that is
     * searched and shown in the dropdown.
     */
    String mLookupField;
    String mTableName;
	
    public String selectedValue = "";
	/**
	 * The _id of the row last picked from the dropdown, or 0 before any pick. The exact lookups
	 * try this row first and then fall back to matching by value alone.
	 */
	int cursorId = 0;
	/**
	 * Except for bSortLookupList, which is read in setPopulateCSVData, these flags are copied from
	 * the prompt in setPrompt and read when the answer is committed.
	 */
	boolean bRequired = false, bIsSearchUndValue = true, bNoFillDestination = false,
			bUseDispOnly = false, bLimitToList =  false, bSortLookupList = true;
	boolean bDisplayBarcodeButton = true;
	boolean bDisplayNFCButton = true;
	boolean bIsReadOnly = false;
	boolean bWrapText = false;
	String textSize;
    /**
     * Set by clearAnswer. From then on isValueChanged reports true whatever the text is.
     */
    private boolean bForcedClear = false;
	/**
	 * The answer text as it stood in setPopulateData or setPrompt. isValueChanged compares the
	 * current text against it to decide whether to look up the row again.
	 */
	private String mOriginalValue = "";
	private FormEntryPrompt entryPrompt = null;
	/**
	 * Set by the text watcher from the numeric-aware constructor and reset in setPrompt. Here it
	 * is only written to the log in setPopulateData.
	 */
	boolean bTextChanged = false;
	
	Button mBarcodeButton, mNFCButton;	
	doFormsAutoCompleteTextView mAutoTextView;
	
	private Context context ;
	
	public AutoCompleteWithBarcodeWidget(Context context) 
	{
		super(context, null);
		
		this.context = context;
	
		LayoutInflater inflater = 
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this widget as root and attaching it puts the text view and both buttons
		// inside this LinearLayout, so the findViewById calls below can find them.
		inflater.inflate(R.layout.auto_complete, this, true);
		
		mAutoTextView = (doFormsAutoCompleteTextView) findViewById(R.id.auto_complete_text);
		mBarcodeButton = (Button) findViewById(R.id.auto_complete_barcode_btn);
		mNFCButton = (Button) findViewById(R.id.auto_complete_nfc_btn);
	}
	
	 /**
	  * Only records the context. The child views are looked up only by the one-argument
	  * constructor.
	  */
	 public AutoCompleteWithBarcodeWidget(Context context, AttributeSet attrs) {

	        super(context, attrs);

	        this.context = context;

	    }

	/**
	 * Whitespace-only text counts as not blank here, while getAnswer trims and treats it as no
	 * answer.
	 */
	public boolean isBlank()
	{
		String value = mAutoTextView.getText().toString();
		if (value != null && !value.equals(""))
			return false;
		
		return true; 
	}
	
	public List<TreeElement> getPopulateTreeElement()
	{
		return populateTreeElement;
	}

	/**
	 * Closes the cursor behind the dropdown adapter. Any failure is logged and ignored, so this is
	 * harmless when no adapter was ever set.
	 */
	public void cleanUp()
	{
		DbLookupAdapter adapter = (DbLookupAdapter) mAutoTextView.getAdapter();

		if (adapter != null && adapter.getCursor() != null)
		{
            try {
                adapter.getCursor().close();
            } catch (Exception e) {
				Log.i(TAG, "cleanUp exception: ");
				e.printStackTrace();
            }
		}
	}

	/**
	 * Stores the table, field list and destination map, and builds the filters from the lookup
	 * field list. It then opens the database read-only to create the dropdown adapter and wire the
	 * click handlers. If the table does not exist, no adapter is set and the dropdown layout block
	 * at the end is skipped. An exception inside the try also skips the listener setup, but the
	 * database is still released.
	 */
	public void setPopulateCSVData(String tableName, String lookupField, Hashtable<String, String> fieldList, Hashtable<TreeElement,String> populateTreeElement)
	{
		populateTreeElement2 = populateTreeElement;
		mTableName = tableName;
		mFieldList = fieldList;
		parseLookupFields(lookupField);
		
		FileDbAdapter db = new FileDbAdapter(getContext());
		db.openReadOnly();

		Cursor cursor;
		try {
			if ( db.isTableExists(mTableName) ) {

                String findStr = mAutoTextView.getText().toString();

                // The row cap is passed to the query as a string. At most 500 suggestions are
                // loaded.
                String MAX_ITEMS_TO_DISPLAY = "500";

                // With no text yet, every row that passes the filters is listed. Otherwise only
                // rows matching the typed text are, with wildcard search and sort order taken from
                // the prompt.
                if (findStr == null || findStr.equals(""))
                {
                    cursor = db.getLookupAllCursor(mTableName, mDatasourceFilters, mLookupField, MAX_ITEMS_TO_DISPLAY, bSortLookupList, entryPrompt.getSortType(), null);
                } else {
                    cursor = db.getLookupCursor(mTableName, mDatasourceFilters, mLookupField, findStr, MAX_ITEMS_TO_DISPLAY, bSortLookupList, entryPrompt.isSearchWildCard(), entryPrompt.getSortType());
                }

                DbLookupAdapter adapter = new DbLookupAdapter(getContext(), cursor);
                // The adapter keeps the same query settings, so it can repeat the search as the
                // user types.
                adapter.setLookUpInfo(mTableName, mDatasourceFilters, mLookupField, bSortLookupList, entryPrompt.isSearchWildCard(), entryPrompt.getSortType(), entryPrompt.isChooseOneField());
			mAutoTextView.setAdapter(adapter);
		}
		
		// A threshold of 1 makes the dropdown open after the first typed character.
		mAutoTextView.setThreshold(1);
		
		if (!bIsReadOnly){
			mAutoTextView.setOnClickListener( new View.OnClickListener() 
		    {
		        public void onClick(View view) {
		            showDropDown();
		        }
		    });
		}
		
		// The AutoCompleteTextView has already replaced the text with the picked item when this
		// runs. selectedValue therefore holds the chosen entry, and cursorId keeps that row's _id
		// for the exact lookup in setPopulateData.
		mAutoTextView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Cursor selectedCursor = (Cursor)parent.getItemAtPosition(position);
				selectedValue = mAutoTextView.getText().toString();
				cursorId = selectedCursor.getInt(selectedCursor.getColumnIndex("_id"));
				
				// Moves the caret to the start so the beginning of a long selected value stays
				// visible.
				mAutoTextView.setSelection(0);
				
				Log.i(TAG, "onItemClick, selected item: " + parent.getItemAtPosition(position));
			}
		});
		
		}catch(Exception e) {
		    e.printStackTrace();
		}
		
		db.release();
		
		// Done after the database is released. The adapter can be null here when the table was
		// missing.
		DbLookupAdapter adapter = (DbLookupAdapter) mAutoTextView.getAdapter();
		
		if (adapter != null){
			if (bWrapText){
				adapter.setDropDrowResId(R.layout.lookup_multiline_dropdown_item);								
			}else{
				adapter.setDropDrowResId(R.layout.lookup_dropdown_item);
			}
			
			adapter.setDropDownTextSize(textSize);
		}
	}
	
	/**
	 * Exceptions from showing the dropdown, for example while the view is not attached, are logged
	 * by class name and swallowed.
	 */
	public void showDropDown()
	{
		try{
			mAutoTextView.showDropDown();
			
		} catch (Exception e) {
			Log.e(TAG, "showDropDown Exception: " + e.getClass().getName());
		}
		
	}
	
	/**
	 * Numeric fields accept a sign but no decimal point, because DigitsKeyListener(true, false)
	 * allows the sign only. Other fields capitalize sentences without auto-correct.
	 */
	public AutoCompleteWithBarcodeWidget(Context context, boolean isDataNumeric)
	{
		this(context);
		// Only allow signed integer input if it is a numeric field
		if (isDataNumeric)
		{
			mAutoTextView.setKeyListener(new DigitsKeyListener(true, false)
			{
				@Override
				public int getInputType()
				{
					return InputType.TYPE_NUMBER_FLAG_SIGNED
					        | InputType.TYPE_CLASS_NUMBER;
				}
			});
		}
		else
		{
			mAutoTextView.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
		}
		
		
		
		mAutoTextView.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				Log.i(TAG, "onTextChanged " + s);
				bTextChanged = true;
			}
		});
		
		
	}

	/**
	 * Clears the other lookup questions under the current question's parent, and their
	 * destinations, when they depend on this question. Then it empties the field. Setting
	 * bForcedClear makes the next setPopulateData treat the value as changed even if the same text
	 * is typed again.
	 */
	@Override
	public void clearAnswer() 
	{
		FormEntryModel mFormEntryModel = FormEntryActivity.mFormEntryController.getModel();
		TreeElement element = mFormEntryModel.getFormDef().getInstance().resolveReference(mFormEntryModel.getCurrentIndex().getReference()).getParent();
		
		Log.i(TAG, "clearAnswer. " + element.getName());
		
		FormEntryPrompt fep = mFormEntryModel.getCurrentQuestionPrompt();
		// Passing this question's own data name as the change source keeps its own value intact,
		// but forcedClear still clears the destinations it filled.
		processWhenDataChanged(null, element, fep.getDataName(), fep.getDataName(), true);
		mAutoTextView.setText(null);
		mOriginalValue = null;
        bForcedClear = true;
	}

	@Override
	public IAnswerData getAnswer() 
	{
		// Text that is empty after trimming gives no answer. Otherwise the untrimmed text is
		// stored.
		String value = mAutoTextView.getText().toString();
		if (value != null && !value.trim().equals(""))
			return new StringData(value);

		else
			return null;
	}

	public boolean isTextFocusable()
	{
		return mAutoTextView.isFocusable();
	}

	/**
	 * Reads the display, barcode, NFC and lookup flags from the prompt and loads any existing
	 * answer. When the prompt has no answer text, the field keeps whatever it already shows.
	 */
	@Override
	public void setPrompt(FormEntryPrompt fep) 
	{
		entryPrompt = fep;
		
		mAutoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		
		// The search icon is shown only for editable questions that use neither a check list nor
		// dispatch-only display.
		if (!fep.isUseCheckList() && !fep.isUseDispOnly() && !fep.isReadOnly())
			mAutoTextView.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ico_search, 0);
		
		mAutoTextView.setHorizontallyScrolling(false);
		mAutoTextView.setSingleLine(false);
		
		Log.e("dev","is prompt null here? " + (fep == null));
		
		String value = fep.getAnswerText();
		
		if (value != null)
		{
			mAutoTextView.setText(value);
			this.selectedValue = value;
		}
		
		bTextChanged = false;

		// Recording the loaded answer means setPopulateData does not repeat the lookup when the
		// user leaves the text as it was.
		mOriginalValue = value;

		// if readonly set, disable all buttons and make it non-focusable
		if (fep.isReadOnly()){
			setBackgroundDrawable(null);		
			setFocusable(false);
			setClickable(false);	
			mAutoTextView.setFocusable(false);
			mAutoTextView.setClickable(false);
			mAutoTextView.setBackgroundDrawable(null);
			mNFCButton.setEnabled(false);
			mBarcodeButton.setEnabled(false);
		}
		
		bIsReadOnly = fep.isReadOnly();
		
		if (fep.isDisplayMobile()){
			bDisplayBarcodeButton = true;
			
		    // set button actions
		    mBarcodeButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent i = AppUtils.getInstance().getBarcodeCaptureIntent(getContext());

					try {
						// Intents that target a component whose class name contains
						// Pdf417ScanActivity use request code 14. Every other scanner uses
						// BARCODE_CAPTURE, so FormEntryActivity can tell the two results apart.
						if (i.getComponent().getClassName().contains("Pdf417ScanActivity")){
							((Activity) getContext()).startActivityForResult(i, 14);
						}else{
							((Activity) getContext()).startActivityForResult(i, FormEntryActivity.BARCODE_CAPTURE);
						}
						
					} catch (ActivityNotFoundException e) {
						// no barcode scanner available, tell the user
						AppUtils.getInstance().checkBarcodeScanner(getContext());
					}	            		           	
				}
				
			});
		}else{
			mBarcodeButton.setVisibility(View.GONE);
			bDisplayBarcodeButton = false;
		}
		
		if (fep.isDispNFCBtn()){			
			bDisplayNFCButton = true;
			
			try{
			    // check nfc support
				if(NfcAdapter.getDefaultAdapter(getContext()) != null) {
					mNFCButton.setEnabled(!fep.isReadOnly());
					
					// set button actions
				    mNFCButton.setOnClickListener(new OnClickListener() 
				    {
				        public void onClick(View v) {
				        	
				        	Intent i = new Intent(getContext(), NFCActivity.class);
				        	
				        	//tell NFC activity the result send for AutoCompleteWithBarcodeWidget
				        	i.putExtra("IS_AUTO_COMPLETE_NFC_SCAN", "SEND_FROM_AUTO_COMPLETE_NFC_SCAN"); 
				    		
				    		try {
				    			((Activity) getContext()).startActivityForResult(i, FormEntryActivity.NFC_CAPTURE);
				    		} catch (ActivityNotFoundException e) {
				    			Toast.makeText(getContext(), getContext().getString(R.string.error_nfc_scan), Toast.LENGTH_SHORT).show();
				    		}
				        }
				    });
					
				}else{
					mNFCButton.setEnabled(false);
				}
				
			}catch(Error e){
				mNFCButton.setEnabled(false);
				e.printStackTrace();
				Log.i(TAG, e.toString());
			}catch(Exception e){
				mNFCButton.setEnabled(false);
				e.printStackTrace();
				Log.i(TAG, e.toString());
			}
		    
		}else{
			mNFCButton.setVisibility(View.GONE);
			bDisplayNFCButton = false;
		}
		
		bRequired = fep.isRequired();
		bIsSearchUndValue = fep.isSearchUndValue();
		bNoFillDestination = fep.isNoFillDestination();	
		
		// The no-fill-destination container is hidden whatever the prompt's flags are.
		findViewById(R.id.no_fill_destination_cont).setVisibility(View.GONE);
		
		bUseDispOnly = fep.isUseDispOnly();
		bLimitToList = fep.isLimitToList();
		bSortLookupList = fep.isSortLookupList();
		
		Log.d(TAG, "isSortLookupList: " + bSortLookupList);
		bWrapText = fep.isWrapText();		
		textSize = fep.getTextSize();
		
		mAutoTextView.setSelection(0);
	}

	/**
	 * Opens the soft keyboard only when the field can take focus and the prompt asks for a
	 * keyboard in the current orientation. Otherwise it hides the keyboard.
	 */
	@Override
	public void setFocus(Context context)
	{
		mAutoTextView.requestFocus();
		if (mAutoTextView.isFocusable() && isNeededSoftkey()){
			//show soft keyboard
			InputMethodManager inputMethodManager = 
					(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);	
			inputMethodManager.showSoftInput(mAutoTextView, 0); 
		}else{
			InputMethodManager inputMethodManager = 
		    	   (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);   		    
	    	inputMethodManager.hideSoftInputFromWindow(
	    			mAutoTextView.getWindowToken(), 0);  
		}
		
	}
	
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// isNeededSoftkey depends on orientation, so after a rotation the keyboard is shown or
		// hidden again by the flag that now applies.
		if (mAutoTextView.isFocusable() && isNeededSoftkey()){
			//show soft keyboard
			InputMethodManager inputMethodManager = 
					(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);	
			inputMethodManager.showSoftInput(mAutoTextView, 0); 
		}else{
			InputMethodManager inputMethodManager = 
		    	   (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);   		    
	    	inputMethodManager.hideSoftInputFromWindow(
	    			mAutoTextView.getWindowToken(), 0);  
		}
		
	}
	
	
	/**
	 * An exception from the default key handling is printed and the key is reported as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		try{
			return super.onKeyDown(keyCode, event);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
		return true;
		
	}
	
	/**
	 * Copies the columns of the row under c into the mapped destination elements. A value is
	 * written only when its element lies under the current question's parent and isValidAnswer
	 * accepts it. Values then get type-specific conversion, and type 2 goes through BigDecimal, so
	 * "12.9" becomes 12. A failure for one destination is logged and the loop moves on to the
	 * next.
	 */
	public void populate(Cursor c) {
		
		Enumeration<TreeElement> treeKeys = populateTreeElement2.keys();
    	
    	FormEntryController mFormEntryController = FormEntryActivity.mFormEntryController;
		FormEntryModel mFormEntryModel = mFormEntryController.getModel();
		TreeElement element = mFormEntryModel.getFormDef().getInstance().resolveReference(mFormEntryModel.getCurrentIndex().getReference()).getParent();
		
		FileDbAdapter db = new FileDbAdapter(getContext());
		db.openReadOnly();
		
		Cursor cursor = null;
		String valueToSet;
		try {
		    String Id =c.getString(c.getColumnIndex("_id"));
	    	// The field-list values are copied into this array but the array is not read
	    	// afterwards.
	    	String[]fields = new String[mFieldList.values().size()];
	    	mFieldList.values().toArray(fields);
		
		    // Re-reads the full row by its _id, so every mapped column is available, not just the
		    // ones the dropdown cursor holds.
		    cursor = db.getLookupData(mTableName, "_id", Id, false, null);
			
			try {
				while (treeKeys.hasMoreElements())
				{
					try
					{
						TreeElement keyTmp = treeKeys.nextElement();
						
						String keyName = populateTreeElement2.get(keyTmp);
						
						if (cursor != null && cursor.getCount() > 0){
							String populateValue = cursor.getString(cursor.getColumnIndex(keyName));
							
							Log.i(TAG, "populate GET name: " + keyName + ", populateValue: " + populateValue);
							
							IAnswerData newValue = XFormAnswerDataParser.getAnswerData(populateValue, keyTmp.dataType);
								            
							// For types 8 and 7, br tags become spaces and both "-" and "/" become
							// "_" before parsing, matching the way populateN prepares the same
							// types.
							if (keyTmp != null && (keyTmp.dataType == 8 || keyTmp.dataType == 7)){
								newValue = XFormAnswerDataParser.getAnswerData(replaceBRTag(populateValue).replace("-", "_").replace("/", "_"), keyTmp.dataType);
							}
							
							if ( (keyTmp != null && hasParent(element, keyTmp) && isValidAnswer(keyTmp, newValue, populateValue)) ){
								
								// Type 13 values use "<br><br>" between entries, which becomes
								// "$$". A leading "- " and any "$$- " are then removed, so "-
								// a<br><br>- b" turns into "a$$b".
								if (keyTmp.dataType == 13){
									if (populateValue != null){
										populateValue = populateValue.replace("<br><br>", "$$");
										if (populateValue.indexOf("- ") == 0)
											populateValue = populateValue.substring(2);
										if (populateValue.indexOf("$$- ") != 0)
											populateValue = populateValue.replace("$$- ", "$$");
										
										newValue = XFormAnswerDataParser.getAnswerData(populateValue, keyTmp.dataType);
									}
								}
								
								if (keyTmp.dataType == 10){
									if (populateValue != null)
										newValue = XFormAnswerDataParser.getAnswerData(populateValue.trim(), keyTmp.dataType);										
								}
								
								if (keyTmp.dataType == 4){
									if (populateValue != null){
										newValue = new DateData(parseDateTime(populateValue.trim()));
									}
								}
								
								if (keyTmp.dataType == 6){
									if (populateValue != null){
										newValue = new DateTimeData(parseDateTime(populateValue.trim()));
									}
								}
								
								if (keyTmp.dataType == 5){
									if (populateValue != null){
										newValue = new TimeData(parseDateTime(populateValue.trim()));
									}
								}
								
								if (keyTmp.dataType == 2){
									if (populateValue != null){
										Long longer = null;
										try{
											BigDecimal bd = new BigDecimal(populateValue);
											longer = Long.valueOf(bd.longValue());

											newValue = new LongData(longer);
										}catch(NumberFormatException ex){
											newValue = null;
										}
									}
								}
								
								valueToSet = populateValue;
								
							    Log.i(TAG, "populate SET name: " + keyName + ", value: " + valueToSet);
							    
							    keyTmp.setValue(newValue);
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "populate error :" );
						e.printStackTrace();
					}
				}
			} finally {
				cursor.close();
			}
			
		} finally {
			db.release();
		}
		
    }
	
	/**
	 * Finds the prompt of the question whose instance element is the same object as treeElement,
	 * by stepping through the form from its start. It returns null when no question matches or the
	 * walk fails. The finally block puts the controller back on the question it started from, even
	 * on an early break or an error.
	 */
	private FormEntryPrompt getFormEntryPrompt(TreeElement treeElement)
	{
		FormEntryController mFormEntryController = FormEntryActivity.mFormEntryController;
		FormEntryModel mFormEntryModel = mFormEntryController.getModel();
		FormIndex currentIndex = mFormEntryModel.getCurrentIndex();
		FormEntryPrompt fep = null;
		
		try
		{
			mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			FormIndex index = mFormEntryModel.getCurrentIndex();
			do
			{
				index = mFormEntryModel.getFormDef().incrementIndex(index);
								
				if (mFormEntryModel.getElementType(index) == FormEntryController.EVENT_QUESTION){					
					TreeElement element = mFormEntryModel.getFormDef().getInstance().resolveReference(index.getReference());
					if (element == treeElement){	
						fep = mFormEntryModel.getQuestionPrompt(index);
						break;
					}
				}
				
				// The form-end check comes after the match test, so the walk ends on the first
				// index outside the form.
				if (!index.isInForm()) {break;}
				
			}while(true);
			
		}
		catch(OutOfMemoryError e){
			Log.i(TAG, "getFormEntryPrompt OutOfMemoryError");
		} catch (StackOverflowError e) {
			Log.i(TAG, "getFormEntryPrompt StackOverflowError");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			mFormEntryController.jumpToIndex(currentIndex);			
		}
		
		return fep;
	}
	
	/**
	 * The main path for copying a picked lookup row into its destinations. It re-reads the row by
	 * _id and converts each mapped column by the destination's data type, and a value that cannot
	 * be converted is stored as null, not rejected. After all destinations, dependent lookups are
	 * cleared when holdDisplayString is null, and triggers run for every destination. Query
	 * failures are rethrown to the caller.
	 */
	public void populateN(Cursor c, Vector holdDisplayString) throws Exception
	{
		Enumeration<TreeElement> treeKeys = populateTreeElement2.keys();
    	
    	FormEntryController mFormEntryController = FormEntryActivity.mFormEntryController;
		FormEntryModel mFormEntryModel = mFormEntryController.getModel();
		TreeElement element = mFormEntryModel.getFormDef().getInstance().resolveReference(mFormEntryModel.getCurrentIndex().getReference()).getParent();
		
		FileDbAdapter db = new FileDbAdapter(getContext());
		db.openReadOnly();
		
		Cursor cursor = null;
		
		try {
			String Id =c.getString(c.getColumnIndex("_id"));
			String[]fields = new String[mFieldList.values().size()];
	    	mFieldList.values().toArray(fields);
	    	
	    	try{
			    cursor = db.getLookupData(mTableName, "_id", Id, false, null);
			}catch(Exception ex) {
				Log.e(TAG, "Column(s) not exist!");
				throw ex;
			}
			
			if (cursor != null && cursor.getCount() > 0 ){
				// loop for TreeElement
				while (treeKeys.hasMoreElements())
				{
					try
					{

						TreeElement keyTmp = treeKeys.nextElement();
						if (keyTmp == null)
							continue;
						
						// Only destinations inside the current question's parent are filled. This
						// keeps a lookup in one repeat instance from writing into another.
						if ( ! hasParent(element, keyTmp)){						
							continue;
						}
						
						// Each destination needs its own walk through the form to find its prompt,
						// so the cost grows with the number of destinations times the size of the
						// form.
						FormEntryPrompt fep = getFormEntryPrompt(keyTmp);
						
						String keyName = populateTreeElement2.get(keyTmp);
						Log.i(TAG, "populateN Question " + keyTmp.getName() + " by column " + keyName);
						
						String populateValue = cursor.getString(cursor.getColumnIndex(keyName));
						
						// A null or empty column clears the destination with setAnswer and skips
						// the conversion below.
						if ( populateValue == null || (populateValue != null && 
								  populateValue.equals("")) ) 
						{
							keyTmp.setAnswer(null);
							Log.i(TAG, "populateN SET null due to null/empty");
							continue;
						}
						
						IAnswerData newValue = null;
						
						Log.i(TAG, "populateN populateValue: " + populateValue);
						// Same normalization as in populate. For example, "- a<br><br>- b" becomes
						// "a$$b" before parsing.
						if (keyTmp.dataType == 13){
							populateValue = populateValue.replace("<br><br>", "$$");
							if (populateValue.indexOf("- ") == 0)
								populateValue = populateValue.substring(2);
							if (populateValue.indexOf("$$- ") != 0)
								populateValue = populateValue.replace("$$- ", "$$");
							
							newValue = XFormAnswerDataParser.getAnswerData(populateValue, keyTmp.dataType);
							
						}
						else if (keyTmp.dataType == 10){
							newValue = null;
							
							// expects four space separated numbers
							String[] ss = populateValue.trim().split(" ");
							
							try{
								if (ss.length == 4){
									Double.parseDouble(ss[0]);
									Double.parseDouble(ss[1]);
									Double.parseDouble(ss[2]);
									Double.parseDouble(ss[3]);
									
									newValue = XFormAnswerDataParser.getAnswerData(populateValue.trim(), keyTmp.dataType);
								} else {
									newValue = null;
								}
							}catch(Exception e){
								e.printStackTrace();
								newValue = null;
							}
							
						}
						else if (keyTmp.dataType == 4){
							if (populateValue.contains("/") && parseDateTime(populateValue.trim()) != null)
								newValue = new DateData(parseDateTime(populateValue.trim()));
							else
								newValue = null;
						}
						else if (keyTmp.dataType == 6){
							if (populateValue.contains("/") && parseDateTime(populateValue.trim()) != null)
								newValue = new DateTimeData(parseDateTime(populateValue.trim()));
							else
								newValue = null;
						}
						else if (keyTmp.dataType == 5){
							if (populateValue.contains(":") && parseDateTime(populateValue.trim()) != null)
							{
								newValue = new TimeData(parseDateTime(populateValue.trim()));
							}	
							else
								newValue = null;
						}
						else if (keyTmp.dataType == 2 || keyTmp.dataType == 21){
							try {
								newValue = new LongData(Long.parseLong(populateValue));
							} catch (NumberFormatException e) {
								newValue = null;
							}
						}
						else if (keyTmp.dataType == 8){
							populateValue = replaceBRTag(populateValue).replace("-", "_").replace("/", "_"); // might need to replace back after select value
							newValue = XFormAnswerDataParser.getAnswerData(populateValue, keyTmp.dataType);
							
							Vector<SelectChoice> vc = fep.getSelectChoices();
							Vector selections = new Vector();
							if (newValue != null){
								selections = (Vector) newValue.getValue();
							}
							
							ArrayList<Selection> removedValues = new ArrayList<Selection>();
							
							for (int i=0; i<selections.size(); i++)
							{
								boolean bFound = false;
								for (int iChoice =0; iChoice < vc.size(); iChoice ++)
								{
									String v = vc.get(iChoice).getValue();
									
									if (v.equals(((Selection) selections.elementAt(i)).getValue()))
									{
										bFound = true;
										break;
									}
									else if (vc.get(iChoice).getValue().toLowerCase().equals(((Selection) selections.elementAt(i)).getValue().toLowerCase()))
									{	
										selections.setElementAt(new Selection(vc.get(iChoice).getValue()), i);
										bFound = true;
										break;
									}
								}
								
								if (!bFound){
									Selection s = (Selection) selections.elementAt(i);
									removedValues.add( s );
								}
							}
							
							// remove not exist values
							for (Selection s : removedValues){
								populateValue = populateValue.replace(s.getValue(), "");
								Log.i(TAG, "populateN remove item: " + s.getValue());
								selections.remove(s);
							}
							
							newValue.setValue(selections);
							
						}
						else if (keyTmp.dataType == 7){
						
							populateValue = replaceBRTag(populateValue).replace("-", "_").replace("/", "_"); // might need to replace back after select value
							
							String captionText = "" , underlyingValue = "";	
							String[] captionArray;
							captionArray = populateValue.split("\\$\\$");
							if(captionArray.length >= 2)
							{
								captionText = captionArray[1];
								underlyingValue = captionArray[0];
							}
							else
								captionText = underlyingValue = populateValue;
							
							Log.i(TAG, "populateN captionText: " + captionText + ", underlyingValue: " + underlyingValue);
							
							if (bIsSearchUndValue){
								newValue = XFormAnswerDataParser.getAnswerData(underlyingValue, keyTmp.dataType);
							}else{
								SelectOneData od = new SelectOneData();
								
								newValue = XFormAnswerDataParser.getAnswerData(captionText, keyTmp.dataType);
							}
								
							Vector<SelectChoice> vc = fep.getSelectChoices();
							
							// an answer not matching any choice is dropped
							boolean bMatched = false;
							if (newValue != null){								
								for (int i=0; i<vc.size(); i++)
								{
									if (!bIsSearchUndValue){
										captionText = captionText.trim();
											
										if (vc.get(i).getCaption().equals(captionText))
										{
											newValue.setValue(new Selection(vc.get(i).getValue()));
											bMatched = true;
											break;
										}
										else if (vc.get(i).getCaption().toLowerCase().equals(captionText.toLowerCase()))
										{
											newValue.setValue(new Selection(vc.get(i).getValue()));
											bMatched = true;
											break;
										}
										
									}else{
										captionText = underlyingValue.trim();
										
										// An exact match already holds the right value, so only
										// the case-insensitive branch rewrites the answer.
										if (vc.get(i).getValue().equals(captionText))
										{
											bMatched = true;
											break;
											
										}
										else if (vc.get(i).getValue().toLowerCase().equals(captionText.toLowerCase()))
										{
											newValue.setValue(new Selection(vc.get(i).getValue()));
											bMatched = true;
											break;
										}
										
									}
								}
							}
							
							if (!bMatched)
								newValue = null;
						}
						else if (keyTmp.dataType == 11 && "int".equals(keyTmp.inputType)){
							Long longer = null;
							try{
								BigDecimal bd = new BigDecimal(populateValue);
								longer = Long.valueOf(bd.longValue());
								newValue = new LongData(longer);
							}catch(NumberFormatException ex){
								newValue = null;
							}
						}
						else if (keyTmp.dataType == 1){
							// value is "underlying$$caption"; values containing '@' are kept whole
							String captionText, underlyingValue;
							String[] captionArray = populateValue.split("\\$\\$");
							// For example, "42$$Main St" gives caption "Main St" and underlying
							// value "42". Values without "$$" use the whole text for both.
							if(captionArray.length >= 2)
							{
								captionText = captionArray[1];
								underlyingValue = captionArray[0];
							}
							else
								captionText = underlyingValue = populateValue;
							
							if (!underlyingValue.contains("@")){
								Log.i(TAG, "populateN plain answers: " + populateValue + ", bIsSearchUndValue:  " + bIsSearchUndValue);
								if (!bIsSearchUndValue)
									underlyingValue = captionText;
							}else{
								underlyingValue = populateValue;
							}
							
							// Here br tags become line breaks, not spaces, so multi-line text
							// keeps its lines.
							newValue = XFormAnswerDataParser.getAnswerData(replaceBRTagWithOther(underlyingValue, "\n"), keyTmp.dataType);
						}
						else{							
							newValue = XFormAnswerDataParser.getAnswerData(populateValue, keyTmp.dataType);
						}
						
						if (newValue != null){
							Log.i(TAG, "populateN SET value: " + populateValue);
						}else{
							Log.i(TAG, "populateN NOT SET due to null/empty/invalid value !");
						}
						
						keyTmp.setValue(newValue);
					} catch (Exception e) {
						Log.e(TAG, "populateN error :" );
						e.printStackTrace();
					}
				}
				
				// A null holdDisplayString means the caller wants dependent lookups cleared. With
				// forcedClear false, this question's own value is kept.
				if (holdDisplayString == null){
					FormEntryPrompt fep = mFormEntryModel.getCurrentQuestionPrompt();
					processWhenDataChanged(null, element, fep.getDataName(), fep.getDataName(), false);
				}

				// trigger all destination questions to compute
				triggerDestinationQuestions(FormEntryActivity.mFormEntryController);
				
			}else{
				Log.i(TAG, "populateN no lookup record!");
			}
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.release();
		}
    }
	
	/**
	 * Walks every event from the start of the form. For each one whose instance element is a key
	 * of populateTreeElement2, it fires the triggerables for its reference so calculations that
	 * depend on the new values run. The current index is restored in the finally block.
	 */
	private void triggerDestinationQuestions(FormEntryController mFormEntryController)
	{
		Log.i(TAG, "triggerDestinationQuestions");
		
		FormEntryModel mFormEntryModel = mFormEntryController.getModel();
		FormIndex index = mFormEntryModel.getCurrentIndex();
		
		TreeElement treeElement;
		
		try{
			mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			mFormEntryController.stepToNextEvent();
			
			while(mFormEntryModel.getCurrentElementType() != FormEntryController.EVENT_END_OF_FORM)
			{
				TreeReference ref = mFormEntryModel.getFormDef().getChildInstanceRef(mFormEntryModel.getCurrentIndex());
				treeElement = mFormEntryModel.getFormDef().getInstance().resolveReference(ref);	
				
				if (treeElement != null && populateTreeElement2.get(treeElement) != null){
					Log.i(TAG, "triggerDestinationQuestions " + treeElement.getName());					
					mFormEntryModel.getFormDef().triggerTriggerables(mFormEntryModel.getCurrentIndex().getReference());
				}
				
				mFormEntryController.stepToNextEvent();
			}
			
		}
		catch(OutOfMemoryError e){
			Log.i(TAG, "triggerDestinationQuestions OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(TAG, "triggerDestinationQuestions StackOverflowError");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			
			mFormEntryController.jumpToIndex(index);			
		}

	}
	
	/**
	 * Turns each br tag spelling, raw or escaped, into a space.
	 */
	private String replaceBRTag(String value)
	{
		return replaceBRTagWithOther(value, " ");
	}

	private String replaceBRTagWithOther(String value, String re)
	{
		// Escaped tags are first turned back into real tags, and then all four tag spellings are
		// replaced. For example, "a&lt;br&gt;b" becomes "a b".
		String valueNew = value
						.replace("&lt;br&gt;", "<br>")
						.replace("&lt;BR&gt;", "<BR>")
						.replace("&lt;br/&gt;", "<br/>")
						.replace("&lt;BR/&gt;", "<BR/>")
						.replace("<br/>", re)
						.replace("<br>", re)
						.replace("<BR/>", re)
						.replace("<BR>", re);
		
		return valueNew;
	}
	
	/**
	 * Checks whether the converted value fits the destination's question, and for types 8 and 7
	 * rewrites ansData in place to the choices' exact values. It returns false when dates or times
	 * do not parse, a number is not numeric, a type 10 value is not four numbers, no type 8
	 * selection matches a choice, or a type 7 value matches no choice. A question that is never
	 * found still gives true. An exception gives false, and the finally block restores the form
	 * index on every return path.
	 */
	private boolean isValidAnswer(TreeElement treeElement, IAnswerData ansData, String populateValue)
	{
		FormEntryController mFormEntryController = FormEntryActivity.mFormEntryController;
		FormEntryModel mFormEntryModel = mFormEntryController.getModel();
		FormIndex currentIndex = mFormEntryModel.getCurrentIndex();
		boolean ret = false;
		
		try{
			mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			FormIndex index = mFormEntryModel.getCurrentIndex();
			TreeElement element = null;
			FormEntryPrompt fep;
			
			outerloop:
			do
			{
				index = mFormEntryModel.getFormDef().incrementIndex(index);
						
				if (mFormEntryModel.getElementType(index) == FormEntryController.EVENT_QUESTION
						&& (element = mFormEntryModel.getFormDef().getInstance().resolveReference(index.getReference())) == treeElement){
					
					fep = mFormEntryModel.getQuestionPrompt(index);
					
						switch(element.dataType){
						case 4:
						case 6:
							// Both types need a "/" and a date that parseDateTime accepts, so
							// "2020-01-01" fails here.
							if (populateValue != null && !(populateValue.contains("/") && parseDateTime(populateValue.trim()) != null))
								return false;
							break;						
						case 2:
							if (populateValue != null){
								Long longer = null;
								try{
									BigDecimal bd = new BigDecimal(populateValue);
									longer = Long.valueOf(bd.longValue());
								}catch(NumberFormatException ex){
									return false;
								}
							}
							break;
						case 10:
							if (populateValue != null){
								String[] ss = populateValue.trim().split(" ");
								
								if (ss.length == 4){
									try{
										Double.parseDouble(ss[0]);
										Double.parseDouble(ss[1]);
										Double.parseDouble(ss[2]);
										Double.parseDouble(ss[3]);
										// This break leaves the switch only when all four tokens
										// parse. Anything else falls through to return false.
										break;
									}catch(Exception e){
										e.printStackTrace();
									}
								}
								return false;
							}
							
							break;
						case 5:
							if (populateValue != null && !( populateValue.contains(":") && parseDateTime(populateValue.trim()) != null))
								return false;
							break;
						// check choice and multiple choice only							
						case 8:
							Vector<SelectChoice> vcl = fep.getSelectChoices();
							Vector selections = new Vector();
							if (ansData != null){
								selections = (Vector) ansData.getValue();
							}
							
							ArrayList<Selection> removedValues = new ArrayList<Selection>();
							
							for (int i=0; i<selections.size(); i++)
							{
								boolean bFound = false;
								for (int iChoice =0; iChoice < vcl.size(); iChoice ++)
								{
									String v = vcl.get(iChoice).getValue();
									
									if (v.equals(((Selection) selections.elementAt(i)).getValue()))
									{
										bFound = true;
										break;
									}
									else if (vcl.get(iChoice).getValue().toLowerCase().equals(((Selection) selections.elementAt(i)).getValue().toLowerCase()))
									{	
										selections.setElementAt(new Selection(vcl.get(iChoice).getValue()), i);
										bFound = true;
										break;
									}
								}
								
								if (!bFound){
									Selection s = (Selection) selections.elementAt(i);
									removedValues.add( s );
								}
							}
							
							// remove not exist values
							for (Selection s : removedValues){
								Log.i(TAG, "isValidAnswer remove item: " + s.getValue());
								selections.remove(s);
							}
							
							// Writing the filtered selections back means the caller stores only
							// the values that match choices.
							ansData.setValue(selections);
							
							if (selections.size() == 0)
								return false;
							
							break;
						case 7:
						{
							Vector<SelectChoice> vc = fep.getSelectChoices();
							
							String itemValue = null;
							if (ansData != null)
							{
								itemValue =((Selection)ansData.getValue()).getValue();
							}
								
							for (int i=0; i<vc.size(); i++)
							{
								if (!bIsSearchUndValue){
									itemValue = populateValue.trim();
									if (vc.get(i).getCaption().equals(itemValue))
									{
										ansData.setValue(new Selection(vc.get(i).getValue()));
										// Leaving outerloop on a match skips the return false
										// below and reaches ret = true.
										break outerloop;
									}
									else if (vc.get(i).getCaption().toLowerCase().equals(itemValue.toLowerCase()))
									{
										ansData.setValue(new Selection(vc.get(i).getValue()));
										break outerloop;
									}
								}else{
									if (vc.get(i).getValue().equals(itemValue))
									{
										break outerloop;
										
									}
									else if (vc.get(i).getValue().toLowerCase().equals(itemValue.toLowerCase()))
									{
										ansData.setValue(new Selection(vc.get(i).getValue()));
										break outerloop;
									}										
								}
							}
							
							return false;
						}
						default:
							break;
					}
					
					// the question was found and checked
					break;
				}
				
				if (!index.isInForm()) {break;}
				
			}while(true);
			
			// Reached by a break out of the loop, either after a question is found and checked or
			// when the walk leaves the form without finding it.
			ret = true; // all loop, no problem
			
		}
		catch(OutOfMemoryError e){
			Log.i(TAG, "isValidAnswer OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(TAG, "isValidAnswer StackOverflowError");
		}
		catch( Exception e) {
			e.printStackTrace();
		}
		finally
		{
			mFormEntryController.jumpToIndex(currentIndex);			
			Log.i(TAG, "isValidAnswer ret: " + ret);			
		}
		
		return ret;		
	}
	
	/**
	 * Walks up from child's parent and returns true if it reaches parent by identity. The walk
	 * stops with false at the root, or at any ancestor whose multiplicity is the repeat template
	 * index, so template copies are never counted as inside parent.
	 */
	private boolean hasParent(TreeElement parent, TreeElement child)
	{
		if (child.getParent() != null && child.getParent().getMult() != TreeReference.INDEX_TEMPLATE )
			if (child.getParent() == parent)
				return true;
			else
				return hasParent(parent, child.getParent());
		else
			return false;
	}
	
	// return Date() or null
public Date parseDateTime(String text)
{
	// Values that name UTC or GMT are parsed with SimpleDateFormat, date and time first and then
	// time only. Other values are split at the first space into a month/day/year date and a time.
	// A value with no space is read as a time on today's date when it has a ":", and as a date
	// otherwise. Any part that fails to parse gives null.
	if (text == null )
		return null;
	
	if (text.contains("UTC") || text.contains("GMT")){
		// Replacing UTC with GMT+00 gives the zone a form that the "zzzz" pattern accepts.
		String gmt = text.replace("UTC", "GMT+00");
		
		Date date = null;
		try {
			date = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss zzzz").parse(gmt);
		} catch (Exception e) {
		}
		
		if (date == null)
			try {
				date = new SimpleDateFormat("HH:mm:ss zzzz").parse(gmt);
			} catch (Exception e) {
			}
		
		return date;
	}
	
    DateUtils.DateFields df = new DateUtils.DateFields();
    
    int index = text.indexOf(" ");
    
    if(index == -1) {
    	
        // try just time, on today's date
        if(text.indexOf(":") != -1) {
            df = DateUtils.getFields(new Date());
        	if(!parseTime(text, df))
        		return null;
        }
        // otherwise try just date
        else {
        	if(!parseDate(text, df))
        		return null;
        }
    } 
    else {
        
        //Attempt to Read a Date
        if(!parseDate(text.substring(0, index), df)) {
            return null;
        }

        // Skips past the space so the time part starts at its first digit.
        index++;
        
         //Attempt to Read a Time
        if(!parseTime(text.substring(index), df)) {
            return null;
        }
    }
    Date returnvalue =  DateUtils.getDate(df);
    
    return returnvalue;
}

/**
 * Reads month/day/year split on "/". Exactly three numeric parts are required and years before
 * 1970 are rejected, and then DateFields.check validates the combined fields.
 */
private static boolean parseDate(String in, DateUtils.DateFields holder) {
    Vector parts = DateUtils.split(in, "/",false);
    
    if(parts.size() != 3) {
        return false;
    }

    try {
        // Then the date
        holder.year = Integer.parseInt((String)parts.elementAt(2));
        if(holder.year < 1970){return false;}
        
        holder.month = Integer.parseInt((String)parts.elementAt(0));
        holder.day = Integer.parseInt((String)parts.elementAt(1));

    } 
    catch(NumberFormatException nfe) {
        return false;
    }
    
    if(! holder.check()) {
        return false;
    }
    
    return true;
}

/**
 * Takes "HH:mm" or "HH:mm:ss". For seconds, only the leading digits and dots are read, so
 * "14:05:30.25Z" gives second 30 and secTicks 250. A seconds part with no leading digit cannot be
 * parsed and gives false.
 */
private static boolean parseTime(String in, DateUtils.DateFields holder) {
    Vector parts = DateUtils.split(in, ":",false);
    
    if(parts.size() != 2 && parts.size() != 3) {
        return false;
    }
    try {
        holder.hour = Integer.parseInt((String)parts.elementAt(0));
        holder.minute = Integer.parseInt((String)parts.elementAt(1));
        
        if(parts.size() == 3) {
            String lastpart = (String)parts.elementAt(2);
            double second;
            //Need to Loop Over all of the remaining digits
            int i = 0;
            for(; i < lastpart.length() ; i++){
                char c = lastpart.charAt(i);
                if(!Character.isDigit(c) && c != '.'){
                    break;
                }
            }
            
            second = Double.parseDouble(lastpart.substring(0,i));
            
            holder.second = (int)second;
            holder.secTicks = (int)((second - holder.second) * 1000);
        }
    } 
    catch(NumberFormatException nfe) {
        return false;
    }
    
    if(! holder.check()) {
        return false;
    }
    return true;
}

	/**
	 * Receives a barcode or NFC scan result as a string and shows it in the field. A null result
	 * leaves the text unchanged. Clearing focus ends editing, so the scanned value is not typed
	 * over.
	 */
	@Override
	public void onValueChanged(Object binaryuri, String instanceFolder)
	{
		
		String value = (String) binaryuri;
		Log.i(TAG, "setBinaryData: " + value);
		if (value != null){
			mAutoTextView.setText(value);
            mAutoTextView.clearFocus();
        }
		
	}
	
	
	/**
	 * Commits the typed value by finding its lookup row and filling the destinations. No-fill and
	 * dispatch-only questions skip this and return true. The lookup runs when the value changed,
	 * or every time for limit-to-list questions. It first needs exactly one row matching both the
	 * picked _id and the value, and then accepts any row matching the value alone. It returns
	 * false only when the lookup or population throws.
	 */
	public boolean setPopulateData(Vector holdDisplayString)
	{
		String value = mAutoTextView.getText().toString();
		
		Log.i(TAG, "setPopulateData: " + value + ", dirty: " + bTextChanged + " bLimitToList " + bLimitToList);

		if (bNoFillDestination){
			Log.i(TAG, "setPopulateData: NO FILL DESTINATION");
			return true;
		}else if(bUseDispOnly){
			Log.i(TAG, "setPopulateData: USE ON DISPATCH ONLY");
			return true;
		}
		
		boolean bRet = true;
		boolean bFound = false;
		boolean bValueChanged = isValueChanged();
			
		if ((bValueChanged || bLimitToList) && value != null && !value.trim().equals("")) // total text changed, not dirty
		{	
			
			value = value.trim();
			// Recording the value before the lookup means a second call with the same text finds
			// no change and does not repopulate.
			mOriginalValue = value;
							
			FileDbAdapter fda = new FileDbAdapter(getContext());
			fda.openReadOnly();
		
			Cursor ce = null;
		
			try
			{				
				ce = fda.getExactLookupCursorWithId(mTableName, cursorId, mDatasourceFilters, mLookupField, value,"500", bSortLookupList, entryPrompt.getSortType(), true);
				
			    if (ce != null && ce.getCount() == 1){
			    	populateN(ce, holdDisplayString);
					bFound = true;
			    }else{
			    	bFound = false;
			    }
				
				if(ce != null){
					ce.close();
				}
				
				// not found by the selected row, search by value only
				if (!bFound)
				{
					ce = fda.getExactLookupCursor(mTableName, mDatasourceFilters, mLookupField, value,"500", bSortLookupList, entryPrompt.getSortType(), false, true);	
					
					if (ce != null && ce.getCount() >= 1)						
					{
						populateN(ce, holdDisplayString);
						bFound = true;
					}
					
					// De-allocate memory of cursors
					if(ce != null){
						ce.close();
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
				bRet = false;
			}
			finally{
				if (ce != null && !ce.isClosed()) {ce.close();}
				fda.release();
			}
		}
		
		// refactor data clearing
		if (bValueChanged && !bFound){
							
			Log.d(TAG, "found: " + bFound);
			
			if (holdDisplayString == null){
				// Mark null recursively to lookup group destination, then trigger
				FormEntryController mFormEntryController = FormEntryActivity.mFormEntryController;
				FormEntryModel mFormEntryModel = mFormEntryController.getModel();
				TreeElement element = mFormEntryModel.getFormDef().getInstance().resolveReference(mFormEntryModel.getCurrentIndex().getReference()).getParent();
				
				FormEntryPrompt fep = mFormEntryModel.getCurrentQuestionPrompt();
				processWhenDataChanged(null, element, fep.getDataName(), fep.getDataName(), true);
				triggerDestinationQuestions(mFormEntryController);
			}
			
		}
		
		return bRet;
	}
	
	/**
	 * The first comma-separated entry is the lookup column. With a lookup condition, filters come
	 * straight from the prompt. Otherwise the remaining entries are question references reduced to
	 * their last path segment, so "/data/region" becomes "region", and createFiltersHash turns
	 * those questions' answers into filters.
	 */
	private void parseLookupFields(String fields) {
        mDatasourceFilters = new Hashtable<String, String>();
        mLookupField = "";
        
        Log.i(TAG, "parseLookupFields:lookupFields = " + fields);
        
        FormEntryController fem = FormEntryActivity.mFormEntryController;
		FormEntryPrompt fep = fem.getModel().getCurrentQuestionPrompt();
        
		if (fep.getLookup().lookupCond != null){        
		       Log.i(TAG, "parseLookupFields:lookupCond != null ");
		       
		    	String[] fields1 = fields.split(",");
		    	if(  fields1 != null && fields1.length  > 0){
					mLookupField = fields1[0];
				}
		    	mDatasourceFilters = fep.getLookupCondQueryString();
		       Log.i(TAG, "parseLookupFields: mDatasourceFilters " + mDatasourceFilters);
        	
        }else{
        	
        	 Log.i(TAG, "parseLookupFields:lookupCond == null ");
             String[] fields1 = fields.split(",");
             List<String> refList = new ArrayList<String>();
				if(  fields1 != null && fields1.length  > 0){
					mLookupField = fields1[0];
					Log.i("parseLookupFields", "mLookupField: " + mLookupField);
					
					for (int i=1; i< fields1.length; i++){
						String refName = fields1[i];
						Log.i("parseLookupFields", "lookupFields: " + i + " = " + refName);
						
						// keep only the last path segment
						refName = refName.substring(refName.lastIndexOf("/") + 1);
						Log.i("parseLookupFields", "recordName: " + i + " = " + refName);
						
						refList.add(refName);							
					}
							
					createFiltersHash(refList);
				}
			}
        	
		}
    
	/**
	 * Steps through questions from the start of the form. For each lookup question named in
	 * refList, it adds that question's answer as a filter on the first column of its own
	 * lookupField. A question counts only when it sits in the same repeat instance as the current
	 * question or is not nested. Empty answers add no filter.
	 */
	private void createFiltersHash(List<String> refList)
	{
		FormEntryController fem = FormEntryActivity.mFormEntryController;
		FormEntryModel model = fem.getModel();
		FormEntryPrompt fep;		
	
		//Store the current question index so we can return to it.
		
		int event;
		FormIndex currentIndex = model.getCurrentIndex();
		int currentInstanceIndex = currentIndex.getInstanceIndex();
		try {
			fem.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			fem.stepToNextEvent();

			while(model.getCurrentElementType() != FormEntryController.EVENT_END_OF_FORM) {
				event = model.getCurrentElementType();
				
				if (event == FormEntryController.EVENT_QUESTION) {
					fep = model.getCurrentQuestionPrompt();
					FormIndex formIndex = model.getCurrentIndex();
					
					int InstanceIndex = formIndex.getInstanceIndex();
					
					Log.d(TAG, "currentInstanceIndex = " + currentInstanceIndex + " .InstanceIndex = " + InstanceIndex + " getNextLevel = " + formIndex.getNextLevel());
					
					if (fep.isLookupAvailable() && refList.contains(fep.getDataName()) &&
							(currentInstanceIndex == InstanceIndex || formIndex.getNextLevel() == null)) 
					{
						String vct[] = fep.getLookup().lookupField.split(",");
						
						if (vct != null && vct.length > 0 )
						{
							String value = fep.getAnswerText();
							
							Log.i("createFiltersHash", vct[0] + " = " + value);		
							
							if (value != null && !value.equals(""))
								mDatasourceFilters.put(vct[0], value);
						}
					}
					
					// stop once past the current question
					if (formIndex.compareTo(currentIndex) >= 1) {
						Log.d(TAG, "BREAK; fep.getDataName() = " + fep.getDataName());
						break;
					}
				}
				fem.stepToNextEvent();
			}
		}
		catch(OutOfMemoryError e){
			Log.i(TAG, "getValue OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(TAG, "getValue StackOverflowError");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			
			fem.jumpToIndex(currentIndex);			
		}

		if (mDatasourceFilters != null) {
			Log.d(TAG, mDatasourceFilters.toString());
        }
		
    }
	
	/**
	 * Recursively walks tElement's children. It clears each lookup child that depends on
	 * dataChanged or on a lookup already cleared, together with that child's destinations. Names
	 * are added to refList as they are found, so a chain follows: when A changes, a later lookup B
	 * whose field list names A is cleared, and then anything naming B. The child named by
	 * changeSource keeps its own value, but with forcedClear its destinations are cleared too.
	 */
	private void processWhenDataChanged(Hashtable<String, TreeElement> refList, TreeElement tElement, String dataChanged, String changeSource, 
			boolean forcedClear)
	{
		Log.d(TAG, "processWhenDataChanged: " + dataChanged + " forcedClear " + forcedClear);		
		TreeElement child;
		
		if (refList == null)			
			refList = new Hashtable<String, TreeElement>();
		
		for (int i=0; i<tElement.getNumChildren(); i++){			
			child = tElement.getChildAt(i);
			Log.d(TAG, "child: " + child.getName());
	
			if (LookupUtils.isLookup(child) && isDependent(child, refList, dataChanged)){				
				if (forcedClear){
					if (!changeSource.equalsIgnoreCase(child.getName()))
						child.setValue(null);
					
					clearDestinations(child);
				}else if (!changeSource.equalsIgnoreCase(child.getName())){
					child.setValue(null);
					clearDestinations(child);
				}
				
				refList.put(child.getName(), child);
				processWhenDataChanged(refList, child, child.getName(), changeSource, forcedClear);
			}else{
				// Leaves and repeat templates end the walk. Other groups are searched for nested
				// lookups.
				if (child.isLeaf() || child.getMult() == TreeReference.INDEX_TEMPLATE)
					Log.d(TAG, "isLeaf: " + child.getName());
				else
					processWhenDataChanged(refList, child, child.getName(), changeSource, forcedClear);					
			}			
		}		
	}
	
	/**
	 * Looks up every destination element named in this lookup's field list and clears only those
	 * under the lookup's parent, so other repeat instances keep their values.
	 */
	private void clearDestinations(TreeElement lookupElement)
	{	
		String fs = "";

		if (LookupUtils.isLookup(lookupElement)){
			fs = lookupElement.getLookup().getFieldList();
		}

		Hashtable<String, String> hs = LookupUtils.getFieldListHash(fs);	
		Hashtable<TreeElement,String> peTreeElements = LookupUtils.getPopulateTreeElements(hs);
		Enumeration<TreeElement> peE = peTreeElements.keys();
		
		while(peE.hasMoreElements()){
			try{
				TreeElement elm = peE.nextElement();				
				Log.d(TAG, "elm "+ elm.getName());				
				if (elm != null && hasParent(lookupElement.getParent(), elm)){
					Log.d(TAG, "Cleared: " + elm.getName());					
					elm.setValue(null);
				}
			}
			catch(Exception e){
				Log.e(TAG, "ClearDestinations :" + e);
				e.printStackTrace();
			}
				
		}
						
	}

	/**
	 * An element depends on refName when it has the same name ignoring case, or when it is a
	 * lookup whose referenced fields, after the first entry and reduced to their last path
	 * segment, name a lookup already in refList. The refList key check is case-sensitive.
	 */
	private boolean isDependent(TreeElement element, Hashtable<String, TreeElement> refList, String refName)
	{
		if (refName.equalsIgnoreCase(element.getName())){
			Log.i(TAG, "isDependent: TRUE");
			return true;
		}
		
		if (LookupUtils.isLookup(element)){
			Log.d(TAG, "refList: " + refList);
			String[] fields1; 
			fields1 = element.getLookup().lookupField.split(",");				
			Log.d(TAG, "LookupField: " + element.getLookup().lookupField);
			
			if (fields1 != null && fields1.length > 0){
				for (int i=1; i< fields1.length; i++){
					String refName2 = fields1[i];
						
					// keep only the last path segment
					refName2 = refName2.substring(refName2.lastIndexOf("/") + 1);
					
					if (refList != null){
						if (refList.containsKey(refName2)){
							Log.i(TAG, "isDependent: TRUE");
							return true;
						}							
					}
						
				}
			}
		}
		
		Log.i(TAG, "isDependent: FALSE");
		return false;
	}
	
	/**
	 * Uses the same two-step exact match as setPopulateData, but only reports whether the current
	 * text matches a row. Blank text counts as on the list. An exception returns whatever was
	 * found before it.
	 */
	public boolean isSelectedOnList()
	{
		String value = mAutoTextView.getText().toString();
		Log.i(TAG, "isSelectedOnList: " + value);		
		boolean ret = true;
		if (value != null && !value.trim().equals("")){
			FileDbAdapter fda = new FileDbAdapter(getContext());
			fda.openReadOnly();
			Cursor ce = null;
			boolean bFound = false;
			
			try {
				ce = fda.getExactLookupCursorWithId(mTableName, cursorId, mDatasourceFilters, mLookupField, value, "500", bSortLookupList, entryPrompt.getSortType(), true);
				
				if (ce != null && ce.getCount() == 1){
					bFound = true;
				}else{
					bFound = false;
				}
				
				if (ce != null) {ce.close(); ce = null;}

				if (!bFound)							
			    {
					ce = fda.getExactLookupCursor(mTableName, mDatasourceFilters, mLookupField, value, "500", bSortLookupList, entryPrompt.getSortType(), false, true);
					
					if (ce != null && ce.getCount() >= 1){
						bFound = true;
					}
					
					if (ce != null) {ce.close(); ce = null;}
			    }
				
				if (bFound){
					ret = true;
				}else{
					ret = false;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				ret = bFound;
			}finally{
				if (ce != null){
					ce.close();
					ce = null;
				}
				
				fda.release();
			}
		}
		
		return ret;
	}
	
	/**
	 * Compares trimmed text on both sides, with a null original treated as empty. For example,
	 * original "abc" and current " abc " count as unchanged.
	 */
	public boolean isValueChanged()
	{
		String value = mAutoTextView.getText().toString().trim();
		
		Log.i(TAG, "isValueChanged: Original: " + mOriginalValue + " Current: " + value);		
		
        // return true if it's force value!
		if (bForcedClear)
			return true;
		
		if (mOriginalValue == null)
			mOriginalValue = "";
		
		if (value.equals(mOriginalValue.trim())) {
			Log.i(TAG, "isValueChanged: FALSE");
			return false;

		} else {
			Log.i(TAG, "isValueChanged: TRUE");
			return true;
		}
	}

	public boolean isDisplayBarcodeButton() {
		return bDisplayBarcodeButton;
	}
	
	public boolean isDisplayNFCButton() {
		return bDisplayNFCButton;
	}

	public boolean isReadOnly(){
		return bIsReadOnly;
	}

	/**
	 * The prompt's landscape or portrait keyboard flag decides, based on the current orientation.
	 * Before setPrompt has run there is no prompt, so no keyboard is requested.
	 */
	public boolean isNeededSoftkey()
	{
		if (entryPrompt != null){
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){							
				return entryPrompt.isDispKBLandscape();					
			}else{
				return 	entryPrompt.isDispKBPortrait();	
			}
        }
		
		return false;
	}

}
