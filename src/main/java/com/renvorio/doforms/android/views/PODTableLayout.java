/*
 * Renders a form repeat group as an Android table. buildView walks the form model forward from the
 * group's index: each question not hidden on mobile becomes a cell of the current row, and each
 * repeat boundary closes that row. A header row is built from the first instance. In table type 1
 * each row also gets a status text cell, an optional over checkbox cell and an optional change
 * button cell, and status-bit tests decide which rows are added or hidden. addRow and
 * addRowForElement append rows for new instances through buildRow, deleteRow removes one, and
 * rowsByAutoId lets getRowByAutoId find rows by auto ID. Each walk moves the controller's current
 * index and puts it back afterwards.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShapeStateListDrawable;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.util.Hashtable;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.InvalidReferenceException;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.AnswerWidget;
import org.raltalor.collect.android.widgets.PODWidget;
import org.raltalor.collect.android.widgets.StringWidget;

/**
 * Table layout for proof-of-delivery repeat groups. Every repeat instance becomes
 * a table row; POD tables (table type 1) additionally get delivered status, over
 * and edit columns.
 */
public class PODTableLayout extends doFormsTableLayout {

	/**
	 * Table variant. Only the value 1 adds the status, over and edit columns, forces fitToWidth,
	 * disables question elements and switches the row filter in buildView. It is read while rows
	 * are built, so set it before buildView.
	 */
	public int tableType = 0;
	
	/**
	 * These column switches are read by both addDeliveredCells and addDeliveredHeaderCells, so
	 * header and data rows must see the same values or their cell counts differ.
	 * showRejectedColumn only hides __Rejected cells in type 1 tables.
	 */
	public boolean showEditColumn = false;
	public boolean showOverColumn = true;
	public boolean showRejectedColumn = true;
	/**
	 * Shared counter holder. buildView resets its value to 0 and raises it to the largest __AutoID
	 * seen, and getMaxAutoID increments it before returning. New rows therefore get one more than
	 * the highest existing ID. getMaxAutoID needs it to be set.
	 */
	public PODWidget.AutoID maxAutoId;
	/**
	 * Only "delivery" selects the delivered status text; any other value shows the picked-up text.
	 */
	public String kind = "delivery";
	
	/**
	 * Lazy cache mapping marker names to child positions in the repeat template. It is built by
	 * the first getColumnIndex call that finds it null.
	 */
	public Hashtable columnIndexes;
	/**
	 * Keys are auto IDs boxed to Integer and values are TableRows. Every put is guarded by
	 * containsKey, so the first row stored for an ID wins. In buildRow a row without an __AutoID
	 * value is stored under 0.
	 */
	public final Hashtable rowsByAutoId = new Hashtable();	
	/**
	 * Attached to each change button that addDeliveredCells creates. Set it before rows are built,
	 * since buttons already made keep the listener they got.
	 */
	public OnClickListener changeButtonListener = null;
	/**
	 * addDeliveredCells reads singleAllowRejected and singleAllowDamaged from it whenever a row's
	 * status passes isRejected. It must therefore be set before such type 1 rows are built.
	 */
	public PODWidget podWidget = null;
	
	public PODTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only cells whose element name contains __Actual, __Damaged, __Rejected or __Deliver are
	 * toggled; other question cells keep their state. Every QuestionView in the row must carry
	 * a TreeElement tag. Any other cell is searched for the edit button, which is disabled while
	 * the row is read-only.
	 */
	static public void setRowReadOnly(TableRow tableRow, boolean b) {
		for (int i = 0; i < tableRow.getChildCount(); i++) {
			View child = tableRow.getChildAt(i);
			if (child instanceof QuestionView) {				
				TreeElement treeElement = (TreeElement)child.getTag();									
				if (treeElement.getName().contains("__Actual") 
						|| treeElement.getName().contains("__Damaged") 
						|| treeElement.getName().contains("__Rejected")
						|| treeElement.getName().contains("__Deliver")) {
					Log.d("PODTableLayout", "setRowReadOnly: Column " + treeElement.getName() + " readOnly = " + b);
					 // The question view's widget class is cast to AnswerWidget, and its
					 // setReadOnly locks or unlocks that single cell.
					 AnswerWidget widget = (AnswerWidget)((QuestionView)child).getWidgetClass();
					 widget.setReadOnly(b);
				}			
			} else {
				// Status text and over checkbox cells have no view with the delivered id, so
				// findViewById returns null and they are skipped. The change button layout is the
				// cell that holds it.
				Button button = (Button) child.findViewById(R.id.delivered);
		        if (button != null) {
		        	button.setEnabled(!b);	        	
		        }
			}
		}	
	}	
	/**
	 * Child 0 is the header row, so child 1 is the first data row even if it is GONE. The tag of
	 * its first cell is returned as a TreeElement. Returns null when the table has at most one
	 * child.
	 */
	public TreeElement getFirstRowElm() {
		TreeElement result = null;		
		if (1<getChildCount()) {
			TableRow tableRow = (TableRow)getChildAt(1);		
			View view0 = tableRow.getChildAt(0);
			result = (TreeElement)view0.getTag();	
		}
		
		return result;
	}

	public String getKind() {
		return kind;
	}	
	
	/**
	 * Increments before returning, so each call reserves a fresh ID and changes shared state.
	 * Example: after buildView saw IDs 3 and 7 the value is 7, the next call returns 8, and the
	 * one after returns 9.
	 */
	public int getMaxAutoID() {
		maxAutoId.value++;
		Log.i("PODTableLayout", "getMaxAutoID: " + maxAutoId.value);
		
		return maxAutoId.value;
	}

	/**
	 * Creates a new repeat instance at the group's add-new index and returns its TreeElement
	 * without building a row for it. Any failure, including the wrapped InvalidReferenceException
	 * caught by the outer handler, is printed and null is returned.
	 */
	public TreeElement getNewRowTreeElement() {
		TreeElement tExisting = null;
		try {			
			FormIndex addNewFormIndex = getAddNewFormIndex();
			try {
				tExisting = formController.formDef.createNewRepeatN(addNewFormIndex);
			} catch (InvalidReferenceException e) {
				throw new RuntimeException("Invalid reference while copying itemset answer: " + e.getMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tExisting;
	}
	
	public PODWidget getPodWidget() {
		return podWidget;
	}

	public int getTableType() {
		return tableType;
	}

	/**
	 * Data rows get their Integer status as a tag before being added, so a row counts even with
	 * status 0. Rows with a null or empty-string tag are skipped. Example: three tagged rows, one
	 * of them GONE, give 2.
	 */
	public int getVisibleDataRowCount() {
		int result = 0;		
		for (int i = 0; i < getChildCount(); i++) {
			TableRow tableRow = (TableRow)getChildAt(i);
			if(tableRow.getVisibility() == View.VISIBLE && tableRow.getTag() != null && !tableRow.getTag().toString().equals("")) {
				result ++;
			}
		}
		return result;
	}

	/**
	 * Creates a repeat instance and stamps its __Status child with status, __ID with id and
	 * __AutoID with a fresh getMaxAutoID value. It then builds the instance's row through
	 * buildRow. Names are matched with contains in that order, so a child whose name holds both
	 * __Status and __ID only gets the status. Failures are printed and swallowed.
	 */
	public final void addRow(int status, String id) {			
		try {				
			TreeElement tExisting = null;		
			//insert new tree element in xform inistance
			try {
				FormIndex addNewFormIndex = getAddNewFormIndex();
				try {
					tExisting = formController.formDef.createNewRepeatN(addNewFormIndex);
				} catch (InvalidReferenceException e) {
					throw new RuntimeException("Invalid reference while copying itemset answer: " + e.getMessage());
				}
				if (tExisting != null) {						
					for (int i=0; i<tExisting.getNumChildren(); i++) {
						TreeElement child = tExisting.getChildAt(i);
						Log.d("PODTableLayout", "addRow child: " + child.getName());
						if (child.getName().contains("__Status")) {
							child.setValue(new LongData(status));
						} else if (child.getName().contains("__ID")) {
							child.setValue(new StringData(id));
						} else if (child.getName().contains("__AutoID")){
							child.setValue(new LongData(getMaxAutoID()));
						}								
					}
					// Values are set before buildRow runs so that it reads the new __AutoID and
					// files the row under it in rowsByAutoId.
					FormIndex formIndex = findFormIndexByTreeElement(tExisting);
					Log.d("PODTableLayout", "addRow new parent index: " + formIndex.getReference()); 
					buildRow(formIndex, status);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds and appends one data row for the instance at _formIndex. It steps forward adding a
	 * cell per question not hidden on mobile and stops at the next repeat or new-repeat event,
	 * which marks the end of this instance. Unlike buildView it applies no status filter, so the
	 * row is added visible whenever the walk reaches such a boundary.
	 */
	public final void buildRow(FormIndex _formIndex, int status) {
		boolean bAdded = false;
		// save current place in jr model
		FormIndex tiResume = formController.currentIndex;
		try {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			FormEntryPrompt prompt;
			View questionView;
			TreeElement currentRowTreeElement;
			int autoId = 0;
			
			formController.setQuestionIndex(_formIndex);		
			formController.getElementType(_formIndex);
			// current starts from the controller's index that was just set, and each loop pass
			// advances it with incrementIndex before examining it.
			FormIndex current = formController.currentIndex;
			int eventType;
				
			TableRow row = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null, true);
			setRowMinHeight(row);
			int columnId = 0;
			// Tagging the row with its status lets getVisibleDataRowCount count it.
			row.setTag(status);
			while (true) { 
				current = formController.formDef.incrementIndex(current);
				if (formController.getElementType(current) == FormEntryController.EVENT_QUESTION) {
					prompt = formController.getQuestionPrompt(current);
					Log.i("PODTableLayout", "buildRow: " + current.getReference());					
                    currentRowTreeElement = prompt.mTreeElement;
                    // Hidden questions get no cell, but the __AutoID check below still runs for
                    // them, so a hidden ID column still keys the row.
                    if (!prompt.isHideInMobile()) {
						questionView = createQuestionView(prompt);	
						// Follows the same visibility rules as buildView. __Deliver cells are
						// always GONE and __Rejected cells follow showRejectedColumn. Both are
						// still added, so column positions line up with the header.
						if (tableType == 1) {							
							if (currentRowTreeElement.getName().contains("__Deliver")) {
								questionView.setVisibility(View.GONE);
							} else if (currentRowTreeElement.getName().contains("__Rejected")) {
								if (!showRejectedColumn) {
									questionView.setVisibility(View.GONE);
								}
							} else if (currentRowTreeElement.getName().contains("__Damaged")) {
								//not used
							}
						}
						row.addView(questionView, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
								TableRow.LayoutParams.FILL_PARENT));
						columnId ++;
                    } else {
                    	Log.i("PODTableLayout", "buildRow hide in mobile: " + current.getReference());
                    }
					if (currentRowTreeElement.getName().contains("__AutoID") && currentRowTreeElement.getValue() != null) {
						// The __AutoID value must print as a plain integer. Otherwise parseInt
						// throws, the catch below logs it, and the row is never added.
						autoId = Integer.parseInt(currentRowTreeElement.getValue().getValue().toString());
					}
				} else {
					eventType = formController.getElementType(current);
							
					// event 16: repeat
					if (eventType == 16) {			
						// Reaching a repeat boundary means every question of this instance has
						// been seen. Delivered cells go after the question cells, and the row goes
						// to the end of the table.
						if (tableType == 1) {							
							addDeliveredCells(row, status, 0, columnId);
						}					
						addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
								TableLayout.LayoutParams.WRAP_CONTENT));
						// A duplicate ID keeps the earlier row, so getRowByAutoId keeps returning
						// that one.
						if (!rowsByAutoId.containsKey(autoId)) {
							rowsByAutoId.put(autoId, row);
						}
						Log.i("PODTableLayout", "buildRow: EVENT_REPEAT: " + current.getReference() + ", autoID:" + autoId);
						bAdded = true;
						break;
					} else if (formController.getElementType(current) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
						if (tableType == 1) {							
							addDeliveredCells(row, status, 0, columnId);
						}	
						addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
								TableLayout.LayoutParams.WRAP_CONTENT));		
						if (!rowsByAutoId.containsKey(autoId)) {
							rowsByAutoId.put(autoId, row);
						}
						Log.i("PODTableLayout", "buildRow: EVENT_PROMPT_NEW_REPEAT: " + current.getReference() + ", autoID:" + autoId);
						bAdded = true;
						break;
					}
				}
				
				// Ends the walk when the index leaves the form. An instance with no following
				// boundary then adds no row, and bAdded stays false.
				if (!current.isInForm()) {
					break;
				}
			}	
		} catch (OutOfMemoryError oom) {
			Log.i("PODTableLayout", "buildRow OutOfMemoryError");
		} catch (StackOverflowError soe) {
			soe.printStackTrace();
			Log.i("PODTableLayout", "buildRow StackOverflowError");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// return current pointer to the saved place
		formController.setQuestionIndex(tiResume);
		formController.getElementType(tiResume);
		// Borders are refreshed only when a row was appended. The type 1 override also recolors
		// the status and over cells.
		if (bAdded) {
			setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
		}
	}

	/**
	 * Builds a row for an instance the caller already created, such as one from
	 * getNewRowTreeElement. It uses the fixed status 1024 and leaves the instance's child values
	 * as they are. Failures are printed and no row is added.
	 */
	public final void addRowForElement(TreeElement newTree) {
		try {
			FormIndex formIndex = findFormIndexByTreeElement(newTree);
			Log.d("PODTableLayout", "addRow new parent index: " + formIndex.getReference()); 
			buildRow(formIndex, 1024);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	

	/**
	 * Builds the header and all data rows in one forward walk from formIndex. Hidden questions
	 * only feed the row status and the auto ID maximum. Each repeat or new-repeat event closes the
	 * current row, filters it by status and starts a fresh row. The walk ends at this group's own
	 * new-repeat prompt or when the index leaves the form. Later calls to other methods read the
	 * controller and index stored here.
	 */
	public final void buildView(FormEntryModel formController, FormIndex formIndex, 
			QuestionView.OnQuestionViewChangeListener listener, String path) {
		
		this.formController = formController;
		this.formIndex = formIndex;
		questionViewListener = listener;
		this.formPath = path;
		
		Log.i("PODTableLayout", "buildView: formIndex.ref: " + this.formIndex.getReference());
		TreeReference tRef = this.formController.getFormDef().getChildInstanceRef(this.formIndex);
		TreeElement tElmt = this.formController.getFormDef().getInstance().getTemplatePath(tRef);
		// These table settings come from the group's template element, so they apply to every
		// instance alike.
		shadedType = tElmt.getShadeKind();
		equallySpaceColumns = tElmt.bEquallySpaceColumns;
		columnWeights = tElmt.getColumnWeight();
		// Type 1 tables always fit the screen width, whatever the template says.
		if (tableType == 1) {
			fitToWidth = true;
		} else {
			fitToWidth = tElmt.isUtilizingFullScrWidth();
		}
		adjustWidth = tElmt.getAdjustWidth();
		
		// save current place in jr model
		FormIndex tiResume = this.formController.getCurrentIndex();
		
		try {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			FormEntryPrompt prompt;
			View questionView;
			View header;
			int event;
			
			this.formController.setQuestionIndex(this.formIndex);			
			this.formController.getElementType(this.formIndex);
				
			FormIndex current = this.formController.getCurrentIndex();
					
			// build table of column headers
			int numCells = 0;
			// rowId counts closed rows, and 0 means the header is still being filled. status holds
			// the latest __Status value read, and autoId holds the latest __AutoID value.
			int rowId = 0, status = 0,  autoId = 0;
					
			// Header and first data row are filled in parallel. The header is attached only when
			// the first row closes, so it becomes the table's first child when the table is empty.
			TableRow title = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_header, null, true);
			TableRow row = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null, true);
			setRowMinHeight(title);
			setRowMinHeight(row);
			
			// auto id management
			if (maxAutoId != null) {
				// Reset so that the maximum is recomputed from the instances met in this walk.
				maxAutoId.value = 0;
			}

			// for each rowId/row	
			while (true) { // beware. use events.
				current = this.formController.getFormDef().incrementIndex(current);

				if(this.formController.getElementType(current) == FormEntryController.EVENT_QUESTION) {														
					prompt = this.formController.getQuestionPrompt(current);
					Log.i("PODTableLayout", "buildView: " + current.getReference());					
					// __AutoID values are read only when maxAutoId is set. Example: instances with
					// IDs 4, 9 and 2 leave maxAutoId.value at 9 and autoId at 2 once the walk
					// ends.
					if (maxAutoId != null) {
						if (prompt.getTreeElement().getName().contains("__AutoID") && prompt.getTreeElement().getValue() != null) {
							autoId = Integer.parseInt(prompt.getTreeElement().getValue().getValue().toString());
							maxAutoId.value = Math.max(maxAutoId.value, autoId);
						}
					}
					
					if (prompt.isHideInMobile()) {
						Log.i("PODTableLayout", "buildView hide in mobile: " + current.getReference());
						// __Status is read only from hidden questions. Its value becomes both the
						// row's status and its tag.
						if (prompt.getTreeElement().getName().contains("__Status") && prompt.getTreeElement().getValue() != null) {
							status = Integer.parseInt(prompt.getTreeElement().getValue().getValue().toString());
							Log.i("", "buildView rowStatus: " + status + ", ref: " + prompt.getTreeElement().getRef());
							row.setTag(status);	
						}
					} else {
						header = null;
						// Header captions come from the first instance only, so later rows must
						// have the same visible questions for their columns to line up.
						if (rowId == 0) {
							header = createHeaderCell(rowId, numCells, prompt.getLongText());
							captionTexts.add(prompt.getLongText());
							title.addView(header, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
									TableRow.LayoutParams.FILL_PARENT));
						}	
						
						if (tableType == 1) {
							// The element is disabled before createQuestionView, so the view is
							// built from the disabled element.
							prompt.getTreeElement().setEnabled(false);
						}
						
						questionView = createQuestionView(prompt);

						// The matching header cell is hidden together with the question cell, but
						// only for the first instance, where header is non-null.
						if (tableType == 1) {							
							if (prompt.getTreeElement().getName().contains("__Deliver")) {
								questionView.setVisibility(View.GONE);
								if (header != null) {
									header.setVisibility(View.GONE);
								}
							} else if (prompt.getTreeElement().getName().contains("__Rejected") && !showRejectedColumn) {
								questionView.setVisibility(View.GONE);
								if (header != null) {
									header.setVisibility(View.GONE);
								}					
							}
						}						
						
						row.addView(questionView, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
								TableRow.LayoutParams.FILL_PARENT));
						numCells++;
					}
				}
				else {	
					event = this.formController.getElementType(current);
					
					// event 16: repeat
					if (event == 16) {								
						// The first boundary completes the header. Type 1 first appends the
						// delivered header cells, so columnWidths also covers the status, over and
						// edit columns.
						if (rowId == 0) {
							if (tableType == 1) {
								numCells = addDeliveredHeaderCells(title, rowId, numCells);	
							}
							addView(title, new TableLayout.LayoutParams(
									TableLayout.LayoutParams.WRAP_CONTENT,
									TableLayout.LayoutParams.WRAP_CONTENT));
							// set columnWidths array to correct number of columns
							// from header
							columnWidths = new int[numCells];
						}
						
						// POD (delivered) tables show only rows that carry none of the manifest
						// row states (not delivered, new row, completed, dummy, inter-form not
						// delivered). Other tables show only rows that carry at least one of them. Here status is cleared but rowsByAutoId
						// is not filled.
						if (tableType == 1) {							
							// Delivered cells are appended before the filter, even when the row is
							// then skipped. A skipped row is dropped when a new one is inflated
							// below.
							numCells = addDeliveredCells(row, status, rowId, numCells);	
							if (!PODWidget.isNotDelivered(status) && !PODWidget.isDeliveredCompleted(status) && !PODWidget.isDummyRow(status) && !PODWidget.isNotDeliveredInterForm(status)&& !PODWidget.isNewRow(status)) {
								row.setTag(status);
								addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
										TableLayout.LayoutParams.WRAP_CONTENT));
							}
							// Cleared for every type 1 row, so a row without a __Status value
							// starts from 0.
							status = 0;
						} else {
							Log.i("PODTableLayout", "buildView rowStatus =  " + status + ", 2 ref: " + current.getReference());
							// Completed, dummy and inter-form rows are still added but set to GONE,
							// so they keep their place among the children and are left out of
							// getVisibleDataRowCount and the shading count. Undelivered rows that
							// are also rejected are locked.
							if(PODWidget.isNotDelivered(status) || PODWidget.isDeliveredCompleted(status) || PODWidget.isDummyRow(status) || PODWidget.isNotDeliveredInterForm(status) || PODWidget.isNewRow(status)) {
								if (PODWidget.isDeliveredCompleted(status) || PODWidget.isDummyRow(status) || PODWidget.isNotDeliveredInterForm(status)) {
									row.setVisibility(View.GONE);
								} else {
									row.setVisibility(View.VISIBLE);
								}
								row.setTag(status);
								// The lock is applied after all cells are in the row, because
								// setRowReadOnly acts only on cells already present.
								if(PODWidget.isNotDelivered(status) && PODWidget.isRejected(status)) {
									PODTableLayout.setRowReadOnly(row, true);
								}
								addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
										TableLayout.LayoutParams.WRAP_CONTENT));		
								// The key is autoId as left by the last __AutoID value read during
								// the walk.
								if (!rowsByAutoId.containsKey(autoId)) {
									rowsByAutoId.put(autoId, row);
								}
								status = 0;
							}								
						}
						
						// Starts the next instance with a fresh row and zero cells. Because rowId
						// is no longer 0, later questions add no header cells.
						rowId++;
						row = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null, true);
						numCells = 0;
					} 
					else if (this.formController.getElementType(current) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
						if (rowId == 0) {
							if (tableType == 1) {
								numCells = addDeliveredHeaderCells(title, rowId, numCells);	
							}
							addView(title, new TableLayout.LayoutParams(
									TableLayout.LayoutParams.WRAP_CONTENT,
									TableLayout.LayoutParams.WRAP_CONTENT));
							// set columnWidths array to correct number of columns
							// from header
							columnWidths = new int[numCells];
						}
						
						if (tableType == 1) {							
							numCells = addDeliveredCells(row, status, rowId, numCells);	
							if (!PODWidget.isNotDelivered(status) && !PODWidget.isDeliveredCompleted(status) && !PODWidget.isDummyRow(status) && !PODWidget.isNotDeliveredInterForm(status) && !PODWidget.isNewRow(status)) {
								row.setTag(status);
								addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
										TableLayout.LayoutParams.WRAP_CONTENT));
							}
						} else {
							Log.i("PODTableLayout", "buildView rowStatus =  " + status);
							if(PODWidget.isNotDelivered(status) || PODWidget.isDeliveredCompleted(status) || PODWidget.isDummyRow(status) || PODWidget.isNotDeliveredInterForm(status) || PODWidget.isNewRow(status)) {
								if (PODWidget.isDeliveredCompleted(status) || PODWidget.isDummyRow(status) || PODWidget.isNotDeliveredInterForm(status)) {
									row.setVisibility(View.GONE);
								} else {
									row.setVisibility(View.VISIBLE);
								}
								row.setTag(status);
								if(PODWidget.isNotDelivered(status) && PODWidget.isRejected(status)) {
									PODTableLayout.setRowReadOnly(row, true);
								}
								addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
										TableLayout.LayoutParams.WRAP_CONTENT));		
								if (!rowsByAutoId.containsKey(autoId)) {
									rowsByAutoId.put(autoId, row);
								}
								status = 0;
							}								
						}
						
						// Only the last step of the generic references is compared, so any prompt
						// whose group has the same final name ends the walk.
						Log.i("PODTableLayout", "buildView: EVENT_PROMPT_NEW_REPEAT: " + current.getReference());
						// the new-repeat prompt of this table's own group ends the table
						if (current.getReference().genericize().getNameLast()
								.equals(this.formIndex.getReference().genericize().getNameLast())) {
							Log.i("PODTableLayout", "buildView end of group:" + current.getReference());
							break;
						}
					}
				}
				// Stops the walk if it runs past the end of the form.
				if (!current.isInForm()) {
					break;
				}
			}	
		} catch (OutOfMemoryError oom) {
			Log.i("PODTableLayout", "buildView OutOfMemoryError");
		} catch (StackOverflowError soe) {
			soe.printStackTrace();
			Log.i("PODTableLayout", "buildView StackOverflowError");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// return current pointer to the saved place
		this.formController.setQuestionIndex(tiResume);
		this.formController.getElementType(tiResume);
		// getChildCount includes the header, so widths and borders are applied once anything at
		// all was added.
		if (getChildCount()!=0) {
			setColumnWidths();	
			setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
		}
	}
	
	/**
	 * Appends the type 1 extra cells after the question cells and returns the new count. Other
	 * table types add nothing and get numCells back unchanged. Example: status 0x12, with the 2
	 * and 0x10 bits set and isRejected false, gives the delivered or picked-up text, a space, then
	 * the damaged text. Without the 2 bit the text starts with that space.
	 */
	public final int addDeliveredCells(TableRow row, int status, int rowId, int numCells) {
		if (tableType == 1) {	
			Context context = getContext();
			String kindName = getKind();
			Log.i("F", "getStatusText: status = " + status);
			String statusStr;
			if ((status & 2) == 2) {
				if ("delivery".equals(kindName)) {
					statusStr = context.getResources().getString(R.string.delivered_status_delivered);
				} else {
					statusStr = context.getResources().getString(R.string.delivered_status_picked_up);
				}
			} else {
				statusStr = "";
			}
			int damaged = status & 0x10;
			if (damaged == 16) {
				statusStr = statusStr + " " + context.getResources().getString(R.string.delivered_status_damaged);
			}
			// The rejected text replaces everything built so far. The combined damaged-rejected
			// text needs both the damaged bit and podWidget.singleAllowDamaged.
			if (PODWidget.isRejected(status) && podWidget.singleAllowRejected) {
				if (damaged == 16 && podWidget.singleAllowDamaged) {
					statusStr = context.getResources().getString(R.string.delivered_status_damaged) + "-"
							+ context.getResources().getString(R.string.rejected);
				} else {
					statusStr = context.getResources().getString(R.string.rejected);
				}
			}
			Log.i("F", "getStatusText: status = " + statusStr);
			TextView statusTv = createCellView(statusStr);
			// setTableBackgroundDrawable finds the status cell by this tag when it recolors text.
			statusTv.setTag("__DeliveredStatusCell");
			row.addView(statusTv, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.FILL_PARENT));	
			
			numCells++;
								
			if (showOverColumn) {
				CheckBox cb = new CheckBox(getContext());
				final int padding = (int) (getContext().getResources().getDimension(R.dimen.shading_padding));
				int halfPadding = (int) (getContext().getResources().getDimension(R.dimen.shading_half_padding));
		    	cb.setFocusable(false);
		    	// The checkbox only displays the over flag; it takes neither focus nor clicks.
		    	cb.setClickable(false);
		    	cb.setText(getContext().getString(R.string.yes));
		    	cb.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
		    	cb.setIncludeFontPadding(false);
		    	cb.setBackgroundDrawable(null);
		    	// A temporary TextView in the same style is measured so that the checkbox drawable
		    	// is sized to one line of cell text.
		    	TextView tmpText= new TextView(getContext());
		    	tmpText.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
		    	tmpText.setBackgroundDrawable(null);
		    	tmpText.setText("dp");
		    	tmpText.measure(0,0); 
		    	int newHeight = tmpText.getMeasuredHeight();
		    	Log.i("PODTableLayout", "createCheckboxCell newHeight :" + newHeight);		    	
		    	cb.setButtonDrawable(new SelectButtonDrawable(getContext(), cb, newHeight));		
		    	// The fixed id 1 lets the lookup below and setTableBackgroundDrawable find the
		    	// checkbox inside its wrapper. It only needs to be unique within this cell.
		    	cb.setId(1);
		    	final int buttonPadding = padding;
		    	
		    	LinearLayout innerCheckBoxLayout = new LinearLayout(getContext());
		    	innerCheckBoxLayout.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		    	innerCheckBoxLayout.addView(cb);
				LinearLayout layout = new LinearLayout(getContext());
				layout.addView(innerCheckBoxLayout);					
				// Tags the outer wrapper so setTableBackgroundDrawable can find over cells.
				layout.setTag("__DeliveredOverCell");
				row.addView(layout, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
						TableRow.LayoutParams.FILL_PARENT));
												
				cb = (CheckBox)layout.findViewById(1);
				// status bit 8: over
				cb.setChecked((status & 8) == 8);
				numCells++;
			}
		
			if (showEditColumn) {	
				
				String text = getResources().getString(R.string.change);						 
				final LayoutInflater inflater = (LayoutInflater)getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Each row inflates its own button layout. The button with the delivered id is the
				// one setRowReadOnly enables or disables.
				View layout = inflater.inflate(R.layout.pod_button, this,
						false);
				// The button text color comes from the group's prompt at formIndex, so every
				// change button is colored alike.
				FormEntryPrompt sPrompt = formController.getElement(formIndex).toEntryPrompt();
				
				
				Button button = (Button) layout.findViewById(R.id.delivered);
				button.setOnClickListener(changeButtonListener);

		        button.setTextColor(sPrompt.getShadedButtonTextColor(getContext()));		        
		        float margin = getContext().getResources().getDimension(R.dimen.table_image_button_margin) * 2;
		        // The margins go on the button's params inside its inflated layout, so that layout
		        // must give LinearLayout params or this cast fails.
		        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();  
			    lp.topMargin = (int)margin;
			    lp.leftMargin = (int)margin;
			    lp.rightMargin = (int)margin;
			    lp.bottomMargin = (int)margin;
			    lp.gravity = Gravity.CENTER;
			    row.addView(layout, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
			    		TableRow.LayoutParams.FILL_PARENT));
			    numCells++;
			}
	
		}
		
		return numCells;
	}

	/**
	 * Header counterpart of addDeliveredCells. It adds the same columns in the same order and
	 * records their captions, keeping header and row cell counts equal. Example: 4 question
	 * headers with both switches on give 7.
	 */
	public final int addDeliveredHeaderCells(TableRow title, int rowId, int numCells) {
		if (tableType == 1) {	
			TextView header = createHeaderCell(rowId, numCells, getResources().getString(R.string.delivered_status_column));
			captionTexts.add(getResources().getString(R.string.delivered_status_column));
			title.addView(header, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.FILL_PARENT));
			numCells++;
			if (showOverColumn) {
				header = createHeaderCell(rowId, numCells, getResources().getString(R.string.delivered_over_column));
				captionTexts.add(getResources().getString(R.string.delivered_over_column));
				title.addView(header, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
						TableRow.LayoutParams.FILL_PARENT));
				numCells++;
			}
			if (showEditColumn) {
				header = createHeaderCell(rowId, numCells, getResources().getString(R.string.delivered_edit_column));
				captionTexts.add(getResources().getString(R.string.delivered_edit_column));
				title.addView(header, new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
						TableRow.LayoutParams.FILL_PARENT));
				numCells++;
			}
		}
		return numCells;
	}

	/**
	 * Builds a plain text cell styled like question cells. It is inflated without attaching, its
	 * text passes through AppUtils.toDisplayText, and it gets its own state drawable background
	 * and table padding.
	 */
	public final TextView createCellView (String text) {
		final LayoutInflater inflater = (LayoutInflater)getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView cell = (TextView)inflater.inflate(R.layout.tablet_fixed_table_cell, this, false);
		cell.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
		cell.setText(AppUtils.toDisplayText(text));
		cell.setBackgroundDrawable(new ShapeStateListDrawable(getContext()));
		StringWidget.setTablePadding(getContext(), cell);        		
		
		return cell;
	}

	/**
	 * Finds the row whose first cell's element has deleteElm as its parent. It removes that view,
	 * drops its rowsByAutoId entry, deletes the repeat from the form and returns the index the
	 * form definition gives back. Rows whose first cell has no TreeElement tag are skipped. If no
	 * row matches, null is returned and nothing changes.
	 */
	public final FormIndex deleteRow(TreeElement deleteElm) {	
		Log.i("PODTableLayout", "deleteRow deleteElm:" + deleteElm.getRef());
		FormIndex result = null;
		
		TableRow tableRow;
		View view0;	
		TreeElement currentRowTreeElement;
		
		for (int i = 0; i < getChildCount(); i++) {
			tableRow = (TableRow)getChildAt(i);			
			view0 = tableRow.getChildAt(0);
			if(view0.getTag() instanceof TreeElement) {
				currentRowTreeElement = (TreeElement)view0.getTag();
				TreeElement parent = currentRowTreeElement.getParent();
				Log.i("PODTableLayout", "deleteRow parent:" + parent.getRef() + ", delete Pr:" + deleteElm.getRef());	
				// Matching is by identity, so deleteElm must be the same object the cells were
				// built from.
				if (parent == deleteElm) {
					FormIndex idx = findFormIndexByTreeElement(deleteElm);
					Log.i("PODTableLayout", "deleteRow " + idx.getReference());	
					removeView(tableRow);
					
					int autoId = 0;
					// Stays "0" when no __AutoID child has a value, so the entry under key 0 is
					// removed. The display text must be digits, or parseInt throws.
					String autoIdStr = "0";
					for (int j = 0; j < deleteElm.getNumChildren(); j++) {
						TreeElement childTE = deleteElm.getChildAt(j);
						if (childTE.getName().contains("__AutoID") 
								&& childTE.getValue() != null) {
							autoIdStr = childTE.getValue().getDisplayText();
							break;							
						}
					}
					autoId = Integer.parseInt(autoIdStr);
					rowsByAutoId.remove(autoId);									
	
					result = formController.formDef.deleteRepeat(idx);
					Log.i("PODTableLayout", "deleteRow newIdx:" + result.getReference());	
					
					// The indexes are compared by reference, so the group index moves to the
					// result only when it is the very object just looked up.
					if (this.formIndex == idx) {
						Log.i("PODTableLayout", "deleteRow change top index to:" + result.getReference());	
						this.formIndex = result;
					}
					break;
				}
			}
		}
		
		if (result != null) { 
			// Every remaining cell gets its index re-derived from its element, since the
			// instances' indexes can differ after the delete.
			refreshFormIndexes();
			setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
		}
		
		return result;
	}

	/**
	 * Returns the template child position stored for the marker name, or -1 when no child matched
	 * it. Names are tested with contains in a fixed order, and when several children match one
	 * marker the last one wins. Example: children Name, Qty__Qty and Row__AutoID give 1 for __Qty
	 * and 2 for __AutoID.
	 */
	public final int getColumnIndex(String tableColumnName) {
		
		if (columnIndexes == null) {
			columnIndexes = new Hashtable();
			int indexInForm = 0;
			TreeReference tRef = formController.formDef.getChildInstanceRef(formIndex);
			TreeElement tElmt = formController.formDef.getInstance().getTemplatePath(tRef);
			for(int i=0; i<tElmt.getNumChildren(); i++) {	
				TreeElement child = tElmt.getChildAt(i);
				if (child.getName().contains("__AutoID")) {
					indexInForm = i;	    	 
					columnIndexes.put("__AutoID", indexInForm); 
				} else if (child.getName().contains("__Status")) {
					indexInForm = i;	    	 
					columnIndexes.put("__Status", indexInForm); 
				} else if (child.getName().contains("__ID")) {
					indexInForm = i;	    	 
					columnIndexes.put("__ID", indexInForm); 
				} else if (child.getName().contains("__Damaged")) {
					indexInForm = i;	    	 
					columnIndexes.put("__Damaged", indexInForm); 
				} else if (child.getName().contains("__Rejected")) {
					indexInForm = i;	    	 
					columnIndexes.put("__Rejected", indexInForm); 
				} else if (child.getName().contains("__Deliver")) {
					indexInForm = i;	    	 
					columnIndexes.put("__Deliver", indexInForm); 
				} else if (child.getName().contains("__StopNo")) {
					indexInForm = i;	    	 
					columnIndexes.put("__StopNo", indexInForm); 
				} else if (child.getName().contains("__Actual")) {
					indexInForm = i;	    	 
					columnIndexes.put("__Actual", indexInForm); 
				} else if (child.getName().contains("__Qty")) {
					indexInForm = i;	    	 
					columnIndexes.put("__Qty", indexInForm); 
				}
			}
		}	
		if (columnIndexes.containsKey(tableColumnName)) {
			return ((Integer)columnIndexes.get(tableColumnName)).intValue();
		} 
		return -1;
	}
 
	/**
	 * Returns null when the ID was never mapped or its row was deleted. The int is boxed, so it
	 * matches the Integer keys stored when rows are built.
	 */
	public final TableRow getRowByAutoId(int autoId) {
		if (rowsByAutoId.containsKey(autoId)) {
			return (TableRow)rowsByAutoId.get(autoId);
		} 
		return null;
	}

	/**
	 * Rebinds every question cell to a fresh FormEntryPrompt built from its element's current form
	 * index, so the cell targets the right instance after the repeat list changes. ActionWidgets
	 * get the prompt as well.
	 */
	public final void refreshFormIndexes() {
		
		Log.i("PODTableLayout", "refreshFormIndex count:" + getChildCount());
		
		TableRow tableRow;
		View cell;
		TreeElement currentRowTreeElement;
		QuestionView qView;
		AnswerWidget widget;
		FormIndex formIndex;
		FormEntryPrompt prompt;
			
		for (int i = 0; i < getChildCount(); i++) {
			tableRow = (TableRow)getChildAt(i);
			for (int j = 0; j < tableRow.getChildCount(); j++) {
				cell = tableRow.getChildAt(j);
				if (cell instanceof QuestionView) {
					if (tableRow.getChildAt(j).getTag() != null && tableRow.getChildAt(j).getTag() instanceof TreeElement) {
						currentRowTreeElement = (TreeElement)tableRow.getChildAt(j).getTag();
						formIndex = findFormIndexByTreeElement(currentRowTreeElement);
						qView = (QuestionView)cell;
						widget = (AnswerWidget)qView.getWidgetClass();
						Log.i("PODTableLayout", "refreshFormIndex " + formIndex.getReference() + ", old: " + qView.getFormIndex().getReference() + ", " + currentRowTreeElement.getName());
						prompt = new FormEntryPrompt(formController.formDef, formIndex);
						if (widget instanceof ActionWidget) {
							((ActionWidget)widget).setFormEntryPrompt(prompt);
						}
						widget.getQuesionView().setFormEntryPrompt(prompt);
					}
				}
			}			
		}	
	}
	
	public void setChangeButonOnClickListener(OnClickListener changeButtonListener) {	
		this.changeButtonListener = changeButtonListener;	
	}
	
	public void setKind(String kind) {
		this.kind = kind;
	}
	
	/**
	 * The holder is stored by reference, so values buildView and getMaxAutoID write are shared
	 * with whoever passed it in.
	 */
	public void setMaxAutoID(PODWidget.AutoID maxAutoId) {
		this.maxAutoId = maxAutoId;		
	}

	public void setPodWidget(PODWidget podWidget) {
		this.podWidget = podWidget;
	}

	/**
	 * Applies setRowReadOnly to every row, the header included.
	 */
	public void setReadOnly(boolean b) {
		for (int i = 0; i < getChildCount(); i++) {
			TableRow tableRow = (TableRow)getChildAt(i);		
			setRowReadOnly(tableRow, b);		
		}
	}

	public void setShowEditColumn(boolean showEditColumn) {
		this.showEditColumn = showEditColumn;		
	}

	public void setShowOverColumn(boolean showOverColumn) {
		this.showOverColumn = showOverColumn;		
	}

	public void setShowRejectedColumn(boolean showRejectedColumn) {
		this.showRejectedColumn = showRejectedColumn;		
	}
	
	/**
	 * The superclass draws borders and shading first, then type 1 recolors the status and over
	 * cells. i counts visible rows only, header included, so colors follow what is on screen.
	 * Example: with the second child GONE, the third child is treated as visible row 1.
	 */
	@Override
	public void setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle borderStyle) {
		
		//delegate work down to father
		super.setTableBackgroundDrawable(borderStyle);
		
		if (tableType == 1) {
			//process its own matter
			TableRow tableRow;
	        
	        int i = -1;
			for (int rowId = 0; rowId < getChildCount(); rowId++) {
				tableRow = (TableRow) getChildAt(rowId);
				if (tableRow.getVisibility() == View.VISIBLE) {
					i++;
					for (int columnId = 0; columnId < tableRow.getChildCount(); columnId++) {

						ColorStateList colorStates;
						if (isShaded(i, columnId)) {
							colorStates = getShadedTextColor(i, columnId);
						} else {
							// Unshaded cells use the disabled text color when disabled and black
							// when enabled.
							int[][] states = new int[][] {
								    new int[] { -android.R.attr.state_enabled}, // disabled
								    new int[] { android.R.attr.state_enabled} // enabled
								};

								int[] colors = new int[] {
										getContext().getResources().getColor(R.color.shading_disable_text_color),
								        Color.BLACK // enabled
								};

								colorStates = new ColorStateList(states, colors);
						}
						View view = tableRow.getChildAt(columnId);
						if (view.getTag() != null && view.getTag().toString().equals("__DeliveredStatusCell")) {
							((TextView)view).setTextColor(colorStates);
						} else if (view.getTag() != null && view.getTag().toString().equals("__DeliveredOverCell")) {
							// The over checkbox is found by its fixed id 1 inside the tagged
							// wrapper.
							CheckBox cb = (CheckBox)view.findViewById(1);
							cb.setTextColor(colorStates);
						}
						
					}
				}
			}
		}
	}

	/**
	 * Affects only rows built after the call; rows already built keep their cells.
	 */
	public void setTableType(int type) {
		tableType = type;		
	}
}
