package com.renvorio.doforms.android.tablet.activities;

import paths.StoragePaths;

import SyncContracts.FormEntryCallback;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.utilities.FormNode;
import com.renvorio.doforms.android.views.QuestionNavigation;
import com.renvorio.doforms.android.views.TabletRepeatQuestionView;
import com.renvorio.doforms.android.views.ZebraPrintTableView;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormElementStateListener;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, FormEntryCallback, LocationListener {
	
	public boolean ignoreSaveFailure;
	public Location lastLocation;
	public int currentState;
	public LocationManager locationManager;
	public DebouncedClickListener debouncedClickListener;
	public boolean locationRequested;
	public View currentView = null;
	public final Hashtable sectionViews = new Hashtable<>();
	public final Hashtable addNewSectionIndexes = new Hashtable<>();
	public PrintStatus printStatus;
	public boolean refreshPending;
	public final FormElementStateListener formElementStateListener;
	public final Vector<TreeReference> changedRepeatReferences;
	public boolean exportPending;
	public final HashSet<String> visitedIndexes;

	/**
	 * Measures from construction, or from the latest start(), up to end(). end() can be called
	 * more than once.
	 */
	public class ElapseTime {
		Date ellapedTime;
		String functionName;
		
		public ElapseTime(String functionName) {
			this.functionName = functionName;
			this.start();
		}
		public void start() {
			this.ellapedTime = new Date();
		}
		public void end(){
			long delta=com.obvovan.ptouch.sdk.printdemo.a.b()-ellapedTime.getTime();
			com.obvovan.ptouch.sdk.printdemo.a.l(delta, 1000f, new StringBuilder("ELAPSED TIME: ").append(functionName).append(": "), " second(s)", "ElapseTime");
		}
	}

	public enum PrintStatus {START, PRINTING, COMPLETED, NONE}

	@Override
	public final void savingComplete(int saveStatus) {
		com.obvovan.ptouch.sdk.printdemo.a.n(saveStatus, "savingComplete saveStatus: ", "FormEntryTabletActivity");
		
		// 500: save of a stripe finished, settle the queued pushes ("first|second")
		if (saveStatus == 500 && !visitedIndexes.isEmpty()) {
			FileDbAdapter dbHelper = new FileDbAdapter(this);
			try {
				dbHelper.open();
				for (String key : visitedIndexes) {
					// The key is split at the first '|', so "a|b|c" gives "a" and "b|c". A key
					// without '|' throws, which ends the loop for the keys not yet reached.
					int sep = key.indexOf('|');
					dbHelper.settleStripePush(key.substring(0, sep), key.substring(sep + 1));
				}
			} catch (Exception e) {
				Log.e("FormEntryTabletActivity", "settleStripePushes: " + e);
			} finally {
				dbHelper.close();
			}
			Log.i("FormEntryTabletActivity",
					"settleStripePushes " + visitedIndexes.size());
			// The set is emptied even when settling stopped part-way, so those pushes are not
			// retried by a later save.
			visitedIndexes.clear();
		}

		// A backup save returns here. The superclass handler, the UI refresh, onSaveFinished and
		// mRunnableOnSavingComplete are all skipped. mRunnableOnBackupSaved is not cleared, so it
		// runs again on later backup saves.
		if (saveInBackup && saveStatus == 500) {
			isSaving = false;
			saveInBackup = false;
			removeDialog(2);
			if (currentDialog!=null && currentDialog.isShowing()){
				removeDialog(11);
			}
			Log.i("FormEntryTabletActivity", "savingComplete saveStatus: " + saveStatus + " EXIT due to bSaveInBackup");
			if (mRunnableOnBackupSaved!=null){
				mRunnableOnBackupSaved.run();
			}
			return;
		}
		
		// Cleared before the superclass call, so the check further down only acts on a label set
		// during that call and not on one left from an earlier save.
		repeatGroupLabelToCurrentForm = null;
		super.savingComplete(saveStatus);
		levelForCurrentIndexForPrevNextWithLoop = null;

		if (!closingForm && !silentSave) {
			// Redrawing the full widget is held back while a print is in progress.
			if(printStatus != PrintStatus.PRINTING){
				showQuestionsInFullWidget();
			}
			// 504: saved for question pagination
			if (saveStatus == 504) {
				setSelectedIntactByFormIndex();
			}
			if (repeatGroupLabelToCurrentForm != null && !repeatGroupLabelToCurrentForm.equals("")) {
				super.jumpToGroupAfterSave(repeatGroupLabelToCurrentForm);
				repeatGroupLabelToCurrentForm = null;
			}
			pendingSaveRequest = null;
		}
		// silentSave covers one save only.
		silentSave=false;
		
		onSaveFinished();
		
		// One-shot: cleared after running, so it fires only for the next completed non-backup
		// save.
		if (mRunnableOnSavingComplete!=null){
			mRunnableOnSavingComplete.run();
			mRunnableOnSavingComplete=null;
		}

	}

	/**
	 * Called after the form is loaded.
	 */
	@Override
	public final void loadingComplete(Object result) {
		com.obvovan.ptouch.sdk.printdemo.a.B(new StringBuilder("loadingComplete START mKeyId:"), keyId, "FormEntryTabletActivity");

		findViewById(R.id.bottom_menu_controlling_button_next).setVisibility(View.VISIBLE);
		findViewById(R.id.bottom_menu_controlling_container).setVisibility(View.VISIBLE);
		findViewById(R.id.bottom_menu_controlling_container2).setVisibility(View.VISIBLE);
		
		// ignoreSaveFailure stays true when the result is not a controller; it goes back to false
		// only on a successful load.
		if (keyId == null) {
			ignoreSaveFailure = true;
		}

		super.loadingComplete(result);

		if (!(result instanceof FormEntryController)) {
			Log.i("FormEntryTabletActivity", "loadingComplete exit due to:" + result);
			showError(getString(R.string.load_error, formName));
			return;
		}
		ignoreSaveFailure = false;
		int event;

		if (!fullViewMode) {
			if (AppConstants.DEBUG) {
				Log.i("CommonUtils", "isNeedToShowMenuBarPopup alway FALSE");
			}
			triggerAutoStampOnFirstDisplay();
		}
		
		if (fullViewMode){
			Log.i("FormEntryTabletActivity", "unLockAdjustResize");
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// step forward until a question (4) or the end of the form (1)
			do {
				event = stepQuestionView(true, true);
			} while (event!=4 && event!=1);
			
			com.obvovan.ptouch.sdk.printdemo.a.n(event, "loadingComplete step next due to page-break event:","FormEntryTabletActivity");
			toggleSingleOrFullWidget(true, true);
			refreshHeaderPrompt();
			
			QuestionNavigation questionNavigation=(QuestionNavigation)findViewById(R.id.question_navigation);
			if (questionNavigation != null) {
				boolean showFloatingBtn=showFloatingButton;
				com.obvovan.ptouch.sdk.printdemo.a.x("refreshFVButton: Show = "  , "QuestionNavigation", showFloatingBtn);
				if (showFloatingBtn)
					questionNavigation.findViewById(R.id.close_button).setVisibility(View.VISIBLE);
				else
					questionNavigation.findViewById(R.id.close_button).setVisibility(View.GONE);
			}
		}
		
		// ============================================================
		// Restore Stack FormIndex
		// ============================================================
		String restoringFormIndex = getIntent().getStringExtra("STACKED_FORM_INDEX");
		FormIndex stackedIdx=null;
        try{
			// looking for the idx until the end of the form
			FormEntryActivity.mFormEntryController.e(FormIndex.createBeginningOfFormIndex());
			stackedIdx = FormEntryActivity.mFormEntryController.a.b;
			do {
				stackedIdx = FormEntryActivity.mFormEntryController.a.a.incrementIndex(stackedIdx);
				// Indexes are compared by their string form. When the intent has no
				// STACKED_FORM_INDEX, nothing matches and the scan runs to the end of the form.
				// Errors are only logged, and loading continues.
				if (stackedIdx.toString().equals(restoringFormIndex)){
					FormEntryActivity.mFormEntryController.e(stackedIdx);
					if (!isFormIndexInCurrentPage(formModel.b)) {
						ensureCurrentPage();
					} else {
						jumpToIndexWithFlag(formModel.b, 10, true);
					}
					break;
				}
			} while (stackedIdx.isInForm());
        }catch(OutOfMemoryError e){
        	Log.i("FormEntryTabletActivity", "restoreStackFormIndex OutOfMemoryError");
        }catch(StackOverflowError e){
        	e.printStackTrace();
        	Log.i("FormEntryTabletActivity", "restoreStackFormIndex StackOverflowError");
        }catch(Exception e){
        	e.printStackTrace();
        }
		Log.i("FormEntryTabletActivity", android.device.a.q("restoreStackFormIndex idx:", restoringFormIndex, ", res:")
				.append(stackedIdx!=null ? (Object) stackedIdx.getReference() : "null")
				.toString());
	        
		// ============================================================
		// Trigger Jump TO Question
		// ============================================================
		ElapseTime elapseTime=new ElapseTime("triggerJumpToAtStartup");
		
		FormEntryController fec = FormEntryActivity.mFormEntryController;
		
		// Read after the restore step, so this holds whatever index that step left in place.
		FormIndex savingIdx = fec.a.b;
		
		// walk back from the end of the form looking for a jump-to question
		fec.e(FormIndex.createEndOfFormIndex());
		boolean hasNavigated = false;
		FormIndex idx = fec.a.b;
		
        try{
			do {
				// Non-question candidates are always accepted. Questions are passed over while
				// they are not relevant.
				idx = fec.a.a.decrementIndexByCondition(idx, candidate -> {
					// questions only count while they are relevant
					if (fec.a.e(candidate)==4){
						return fec.a.p(candidate);
					}
					return true;
				});
				// 4: question event
				if (fec.a.e(idx)==4){
					FormEntryPrompt fep = FormEntryActivity.mFormEntryController.a.l(idx);
					if (FormEntryActivity.mFormEntryController.a.p(idx) && fep.Y0()){
						FormEntryActivity.mFormEntryController.e(idx);
						
						// The flag is raised before processSkipAction, and hasNavigated is set
						// only if it is still raised afterwards; the flag is lowered either way.
						// Because the loop breaks here, only the relevant question nearest the end
						// of the form for which Y0() holds is tried.
						jumpTriggered=true;
						processSkipAction(fep);
						if (jumpTriggered){
							hasNavigated=true;
						}
						jumpTriggered=false;
						break;
					}
				}
			} while (idx.isInForm());
        }catch(OutOfMemoryError e){
        	Log.i("FormEntryTabletActivity", "triggerJumpToAtStartup OutOfMemoryError");
        }catch(StackOverflowError e){
        	e.printStackTrace();
        	Log.i("FormEntryTabletActivity", "triggerJumpToAtStartup StackOverflowError");
        }catch(Exception e){
        	e.printStackTrace();
        }
		
		if (!hasNavigated){
			// go back to the saved index as usual
			FormEntryActivity.mFormEntryController.e(savingIdx);
			if (!isFormIndexInCurrentPage(fec.a.b)) {
				ensureCurrentPage();
			} else {
				jumpToIndexWithFlag(fec.a.b, 10, true);
			}
		}
		
		StringBuilder builder = new StringBuilder("triggerJumpToAtStartup end at:");
		com.obvovan.ptouch.sdk.printdemo.a.D(FormEntryActivity.mFormEntryController.a.b, builder, "FormEntryTabletActivity");
		elapseTime.end();

		if (pendingIndexes!=null) pendingIndexes.clear();
		
		FormEntryTabletActivity.clearRememberFlags(formModel.a.getInstance().getRoot());
		Log.i("FormEntryTabletActivity", "loadingComplete END");
	}

	@Override
	public final int stepQuestionView(boolean stepForward, boolean stepOverThisThread) {
		Log.i("FormEntryTabletActivity", "stepEventForQuestionView");
		
		FormEntryModel fem = FormEntryActivity.mFormEntryController.a;
		FormIndex searchIndex;
		FormIndex startIndex = searchIndex = fem.b;
		boolean skipWidget;
		try{
		// The walk keeps going past indexes that are in the form but not relevant, and past
		// questions for which H0() holds or whose data type is 17. An error stops the walk, and
		// searchIndex keeps the last value it reached.
		do {
			skipWidget=false;
			if (stepForward){
				// 0: beginning of the form
				if (FormEntryActivity.mFormEntryController.a.e(FormEntryActivity.mFormEntryController.a.b) == 0) {
					FormEntryActivity.mFormEntryController.j(true);
				}
				searchIndex = FormEntryActivity.mFormEntryController.a.a.incrementIndex(searchIndex);
			}else{
				// 1: end of the form
				if (FormEntryActivity.mFormEntryController.a.e(FormEntryActivity.mFormEntryController.a.b) == 1) {
					FormEntryActivity.mFormEntryController.j(false);
				}
				searchIndex = FormEntryActivity.mFormEntryController.a.a.decrementIndex(searchIndex);
			}
			
			// 4: question event; data type 17 is never shown as a widget
			if (fem.e(searchIndex)==4){
				FormEntryPrompt fep = fem.l(searchIndex);
				skipWidget = fep.H0() || fep.e.dataType==17;
			}
			
		} while ( (searchIndex.isInForm() 
				&& !FormEntryActivity.mFormEntryController.a.p(searchIndex))
				|| skipWidget==true);
		}catch(OutOfMemoryError e){
			Log.i("FormEntryTabletActivity", "stepEventForQuestionView OutOfMemoryError");
		}catch(StackOverflowError e){
			e.printStackTrace();
			Log.i("FormEntryTabletActivity", "stepEventForQuestionView StackOverflowError");
		}catch(Exception e){
			e.printStackTrace();
		}
		// With stepOverThisThread false, startIndex is passed back to the controller and only the
		// event type at the found index is returned.
		if (!stepOverThisThread){
			FormEntryActivity.mFormEntryController.e(startIndex);
			return fem.e(searchIndex);
		}
		return FormEntryActivity.mFormEntryController.e(searchIndex);
	}

	public final boolean[] computeRepeatCountChanges(){
		Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B START");
		
		// Slot 0 is set when a changed repeat has more instances than its variable count. Slot 1
		// is set when it has fewer, or when its template deletes on variable change.
		boolean[] checkedIfRepeatCountChanges = new boolean[]{false,false};
		
		FormEntryModel fem = FormEntryActivity.mFormEntryController.a;
		FormIndex startFormIndex = fem.b;
		FormDef fd = fem.a;
		FormIndex idx=FormIndex.createEndOfFormIndex();
		FormEntryActivity.mFormEntryController.e(idx);
		
		boolean hasChanged = false;
		// Any error ends the scan early. startFormIndex is still passed to the controller after
		// the loop, wherever the scan stopped.
		do {
			try{
				idx = fd.decrementIndex(idx);
				FormEntryCaption fc = fem.c(idx);
				int event = fem.e(idx);
				
				FormIndex fi = fc.b;
				
				// 16: repeat event
				if (event== 16){
					int deletedRepeatCAount = AppUtils.getVariableRepeatCount(fi,fem);
					
					Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B:   ref:" + idx.getReference()
							+ ", fc.getMultiplicity(): " + fi.getElementMultiplicity()
							+ ", variableCount:" + deletedRepeatCAount);
					// Instances match by exact reference here, while the prompt branch below
					// matches any instance by generic reference.
					if (changedRepeatReferences.contains(idx.getReference())){
						if (fc.a_2.getInstance().getTemplatePath(fc.b.getReference()).isDeleteWhenVarChange()){
							idx = FormEntryActivity.mFormEntryController.c(idx);
							idx = fd.decrementIndex(idx);
							Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B [isClearWhenVarChange] DELETE REPEAT: ref:" + idx.getReference());
						} else if (fi.getElementMultiplicity() >= deletedRepeatCAount){
							Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B DELETE REPEAT: ref:" + idx.getReference());
							idx = FormEntryActivity.mFormEntryController.c(idx);
							idx = fd.decrementIndex(idx);
						} else if (fi.getElementMultiplicity() < deletedRepeatCAount) {
							Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B EVENT_REPEAT count increase: ref:" + idx.getReference().genericize());
							checkedIfRepeatCountChanges[1] = true;
						}
					}
					
				// 2: prompt for a new repeat
				} else if (fem.e(idx)==2){
					int deletedRepeatCAount = AppUtils.getVariableRepeatCount(fi, fem);
					Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B: EVENT_PROMPT_NEW_REPEAT  ref:"
							+ idx.getReference()
							+ ", fc.getMultiplicity(): " + fi.getElementMultiplicity()
							+ ", variableCount:" + deletedRepeatCAount);
					// Reset for every prompt, so a match for one repeat does not carry over to the
					// next.
					hasChanged = false;
					for (Iterator<TreeReference> tf = changedRepeatReferences.iterator(); tf.hasNext();){
						if (tf.next().genericize().equals(idx.getReference().genericize())){
							hasChanged = true;
							break;
						}
					}
					if (hasChanged){
						if (fc.a_2.getInstance().getTemplatePath(fc.b.getReference()).isDeleteWhenVarChange()){
							Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B [isClearWhenVarChange] count decrease: ref:" + idx.getReference().genericize());
							checkedIfRepeatCountChanges[1] = true;
						} else if (fi.getElementMultiplicity() > deletedRepeatCAount){
							Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B count decrease: ref:" + idx.getReference().genericize());
							checkedIfRepeatCountChanges[0] = true;
						} else if (fi.getElementMultiplicity() < deletedRepeatCAount) {
							Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B count increase: ref:" + idx.getReference().genericize());
							checkedIfRepeatCountChanges[1] = true;
						}
					}
				}
			}catch(OutOfMemoryError e){
				Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B OutOfMemoryError");
				break;
			}catch(StackOverflowError e){
				e.printStackTrace();
				Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B StackOverflowError");
				break;
			}catch(Exception e){
				e.printStackTrace();
				break;
			}
		} while (idx.isInForm());
		
		FormEntryActivity.mFormEntryController.e(startFormIndex);
		com.obvovan.ptouch.sdk.printdemo.a.C(
				new StringBuilder("deleteVariableRepeatCountTablesE2B END deleted: ")
				.append(checkedIfRepeatCountChanges[0])
				.append(", new: "), 
				checkedIfRepeatCountChanges[1], "FormEntryTabletActivity");
				
		return checkedIfRepeatCountChanges;
	}
	
	public final void updatePageIndex() {
		updatePageGroups(FormEntryActivity.mFormEntryController);

		FormIndex currentIndex = formModel.b;
		// Page i covers indexes after entry i-1 up to and including entry i. For example, with
		// entries at 0, 5 and 9, an index at 7 gives page 2. If no range matches, pageGroupIndex
		// keeps its value. A list of fewer than two entries never matches.
		for (int i = 1; i < pageGroupIndexList.size(); i++) {
			if (currentIndex != null
					&& currentIndex.compareTo(pageGroupIndexList.get(i - 1)) > 0
					&& currentIndex.compareTo(pageGroupIndexList.get(i)) <= 0) {
				if (i != pageGroupIndex) {
					pageGroupIndex = i;
				}
				break;
			}
		}
		// The beginning of the form falls in no range, so it is pinned to page 1.
		if (currentIndex.isBeginningOfFormIndex() && pageGroupIndex != 1) {
			pageGroupIndex = 1;
		}
	}
	
	/**
	 * Draws the bitmap (and, if asked, the view) into a JPEG file and returns
	 * the path to that file as a string
	 * 
	 * @param container
	 * @param caption
	 * @param bmp
	 * @param showControl
	 */
	public final String exportBitmapToFile(View container, String caption,
			Bitmap bmp, boolean showControl) {
		String formName;
		String barcodeFolderPath = StoragePaths.printImageFolder;

		if (this.formPath != null) {
			// Takes the text between the last '/' and the last '.', e.g. "/forms/Survey.xml" gives
			// "Survey".
			formName = this.formPath.substring(this.formPath.lastIndexOf("/")+1, this.formPath.lastIndexOf("."));
		} else {
			formName = "print";
		}
		
		Date date = new Date();
		// 17 digits, down to the millisecond.
		String dateTime = new SimpleDateFormat("yyyyMMddHHmmssSSS")
				.format(Long.valueOf(date.getTime()));

		FileUtils.createFolder(barcodeFolderPath);
		// Create a path where we will place our image in the file
		// system.
		StringBuilder builder = new StringBuilder();
		String barcodePath = com.obvovan.ptouch.sdk.printdemo.a.i(barcodeFolderPath, formName, dateTime, ".jpg", builder);
		try {
			int width;
			Context context = container.getContext();
			// The output is at least as wide as the screen, except for a ZebraPrintTableView,
			// which keeps the bitmap width. Any extra width stays white to the right of the image.
			width = AppUtils.getScreenWidth(context);
			if (container instanceof ZebraPrintTableView) {
				width = bmp.getWidth();
			}
			Bitmap newbmp;
			if (width > bmp.getWidth()) {
				newbmp = Bitmap.createBitmap(width, bmp.getHeight(), bmp.getConfig());
				Log.i("FormEntryTabletActivity", "exportBitmapToFile " + caption + ", expand width:" + width);
			} else {
				newbmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
			}
			Canvas cvs = new Canvas(newbmp);
			cvs.drawColor(Color.WHITE);
			cvs.drawBitmap(bmp, 0, 0, null);
			if (showControl){
				// The view is drawn over the bitmap from the same origin, not beside it.
				container.draw(cvs);
			}
			Log.i("FormEntryTabletActivity", "exportBitmapToFile " + caption + ", bmp:" + bmp.getWidth()
					+ " x " + bmp.getHeight() + ", bitmapPath:" + barcodePath);
			FileOutputStream out = new FileOutputStream(barcodePath);
			// JPEG at quality 100.
			newbmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			
			newbmp.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The path is returned even when writing failed, so the file may not exist.
		return barcodePath;
	}
	
	public final void refreshDeleteSectionControls(FormNode node, TabletRepeatQuestionView tf){
		try{
			
			// An index recorded for this node takes precedence over the view's own delete index.
			FormIndex indexOfThis = (FormIndex) addNewSectionIndexes.get(node);
			
			if (indexOfThis==null){
				indexOfThis = tf.getDeleteIndex();
			}
			
			Log.i("FormEntryTabletActivity", new StringBuilder("refreshDeleteSectionControls index ")
					.append(indexOfThis!=null ? (Object) indexOfThis.getReference() : "null")
					.append(tf.getDeleteIndex())
					.toString());
			
			FormEntryCaption fc = formModel.c(indexOfThis);
			
			// Deleting is offered only when more than one section exists and either the template
			// allows deletion or the section is empty. Otherwise the listener is cleared.
			if (indexOfThis != null 
					&& !containsOnlyOneSection(indexOfThis)
					&& (fc.a_2.getInstance().getTemplatePath(fc.b.getReference()).isAllowDelete() || !isSectionNotEmpty(indexOfThis))){
				final FormIndex deleteIndex = indexOfThis;
				tf.setDeleteSectionOnClickListener(v -> {
					// remove this repeat section and redraw the questions
					FormEntryActivity.mFormEntryController.c(deleteIndex);
					showQuestionsInFullWidget();
				});
			} else {
				tf.setDeleteSectionOnClickListener(null);
			}
		}catch(Exception e){
			Log.e("FormEntryTabletActivity", "refreshDeleteSectionControls Error");
			e.printStackTrace();
		}

	}

	@Override
	public final void jumpToIndex(FormIndex index) {
		FormEntryActivity.mFormEntryController.e(index);
		// Same pattern as after loading: an index off the current page goes through
		// ensureCurrentPage; otherwise jumpToIndexWithFlag is called with flag 10.
		if (!isFormIndexInCurrentPage(formModel.b)) {
			ensureCurrentPage();
		} else {
			jumpToIndexWithFlag(formModel.b, 10, true);
		}
	}

}
