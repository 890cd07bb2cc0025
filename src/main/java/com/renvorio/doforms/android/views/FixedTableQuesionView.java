/*
 * Builds and maintains an Android table for a form group whose rows and cells come from a FormNode
 * tree. The constructor reads layout options from the group's template TreeElement, then builds
 * the body in one of several modes: score card, caption-based grid, plain grid, ignore-grid,
 * button grid, or a header row over answer rows. Column widths come from weights or measured
 * content and go into columnWidths; replaceColWidthByMaxWidth, initColumnVisibleList and
 * fitToWidth then adjust them in that order, and updateColumnsVisibility and
 * setTableBackgroundDrawable decide visibility, borders and shading. Widgets are kept in
 * hashtables keyed by FormIndex, so populateTable can later refresh answers and visibility,
 * rebuild cells whose read-only state changed and drop rows whose instance node is gone. Nested
 * listeners and shapes support Bluetooth LE scanning, row dragging, score card relayout and
 * caption clicks.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.bluetooth.BluetoothScanner;
import com.renvorio.doforms.android.drawable.ShapeStateListDrawable;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.FormNode;
import com.renvorio.doforms.android.utilities.LookupUtils;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.model.xform.XPathReference;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;
import org.raltalor.collect.android.widgets.AnswerWidget;
import org.raltalor.collect.android.widgets.IRepeatableSummaryTable;
import com.renvorio.doforms.android.utilities.TextUtils2;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.utils.DateUtils;
import org.raltalor.collect.android.widgets.TableLabelWidget;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import com.renvorio.doforms.android.drawable.ShadingShape.FillStyle;
import com.renvorio.doforms.android.drawable.ShadingShape2;
import java.util.EnumSet;
import android.os.Handler;
import android.os.Parcelable;
import android.util.SparseArray;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import java.util.Set;
import org.raltalor.collect.android.widgets.MinimumWidthProvider;
import java.util.Iterator;
import org.elrovex.core.model.data.IAnswerData;
import org.raltalor.collect.android.widgets.Resettable;
import com.renvorio.doforms.android.utilities.StringUtils;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.widgets.TableCounterWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;
import android.annotation.SuppressLint;
import android.graphics.drawable.StateListDrawable;
import com.renvorio.doforms.android.drawable.ShadingShape;
import org.raltalor.collect.android.widgets.AttachFormWidget;
import org.raltalor.collect.android.widgets.AttachmentWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.RetrieveWidget;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.ImageViewerWidget;
import org.raltalor.collect.android.widgets.ReadOnlyWidget;
import org.raltalor.collect.android.widgets.SimpleWidget;
import org.raltalor.collect.android.widgets.TabletStringWidget;
import org.raltalor.collect.android.widgets.TableEditTextWidget;
import org.raltalor.collect.android.widgets.TableImageWidget;
import org.raltalor.collect.android.widgets.TableLookupWidget2;
import org.raltalor.collect.android.widgets.TableStringWidget;

import org.raltalor.collect.android.widgets.ShadedWidget;
import org.raltalor.collect.android.widgets.TableSignatureWidget;
import org.raltalor.collect.android.activities.FormEntryActivity;
import android.graphics.Point;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

/**
 * Extends QuestionView and implements BorderedCell. Nearly all state lives in public fields that
 * the build, sizing and painting methods share, so what a method returns often depends on which of
 * the others ran before it.
 */
public final class FixedTableQuesionView extends QuestionView implements BorderedCell {
    private final static String LOG_TAG = "FixedTableQuesionView";

	public static final int NO_FLAG = 0;

	public View _selectedView;

  /**
   * Index of the rightmost shown column, recomputed by updateColumnsVisibility.
   * setTableBackgroundDrawable gives the cell at this index a right border, so the value must be
   * refreshed whenever columns are hidden or shown.
   */
  public int lastVisibleColumn;
	/**
	 * Text cells keyed by form index and searched by getTextViewForIndex. populateTable writes
	 * answer text into a cell found here, setSelectedCell prefers these cells, and resetTable
	 * clears the map.
	 */
	public final Hashtable<FormIndex, TableTextView> cellViews = new Hashtable<FormIndex, TableTextView>();
	/**
	 * Answer widgets keyed by prompt index, filled by buildQuestionView, buildCaptionBasedGrid and
	 * buildIgnoreGrid. findWidget reads it, populateTable drops the keys of rows whose node no
	 * longer resolves, and a rebuilt cell replaces its entry under the same key.
	 */
	public final Hashtable<FormIndex, AnswerWidget> questionViews = new Hashtable<FormIndex, AnswerWidget>();
	/**
	 * Set from the constructor argument. Besides allowing the scan button, it lets
	 * applyRowVisibility filter rows in tables that are not repeatable summaries.
	 */
	public boolean bluetoothEnabled = false;
	/**
	 * Overwritten by each prompt the build methods look at, so it holds the setting of the last
	 * cell processed rather than one table-wide value; replaceColWidthByMaxWidth, fitToWidth,
	 * invalidateScoreCard and the score card selection listener branch on it.
	 */
	public boolean equallySpaceColumns = true;
	public boolean _bRemovingSpaceAbove = false;
	public boolean _bRemovingSpaceBelow = false;
	/**
	 * Factor applied to getLayoutWidth before weights become pixels. For example, 0.8 on a 1000
	 * pixel layout leaves 800 pixels to share among weighted columns.
	 */
	public float adjustWidth = 1.0F;
	public int _currentIndex = 0;
	/**
	 * One flag per data column, set when a cell's widget supplies a minimum width or, in
	 * caption-based grids, needs a larger answer area. containsSpecialWidget reports whether any
	 * flag is set, and resetColumnWidths honours minimum widths only in flagged columns.
	 */
	public boolean[] columnFlags = null;
	public int currentCellWidth = 0;
	public FormIndex formIndex = null;
	/**
	 * Score card views and their comment edit texts keyed by form index, filled by buildScoreCard.
	 * getViewForIndex searches it when populateTable refreshes answers or setSelectedCell looks
	 * for a cell.
	 */
	public final Hashtable<FormIndex, View> cellIndexMap = new Hashtable<>();
	public ScoreCardView.OnScoreCardChangeListener changeListener3 = null;
	public FormEntryModel formController = null;
	/**
	 * Pixel width per data column, without the leading row count and sequence columns, so cell
	 * index j in a row maps to entry j - leadingColumnCount. Most sizing methods read and rewrite
	 * it, so it holds whatever the last of them stored.
	 */
	public int[] columnWidths = null;
	/**
	 * Parallel to columnWidths. fitToWidth counts and resizes only the columns marked true here,
	 * so initColumnVisibleList must run before the first fitToWidth.
	 */
	public boolean[] columnVisible = null;
	/**
	 * Weights per data column from the template element, with the leading-column weights stripped
	 * by the constructor. A null array or a missing entry makes hasFloatWidth false and
	 * getColumnWeight fall back to 100.
	 */
	public float[] columnWeights = null;
	/**
	 * Divisor for weights in getColumnWidthByWeight, getCountColWidth and getSequenceColWidth. It
	 * stays 100 unless the constructor sums the weights, in which case weights that do not add up
	 * to 100 are scaled against their own sum.
	 */
	public float totalWeight = 100.0F;
	public int paddingLeftPercent = 0;
	public int mPercentageForRightPadding = 0;
	/**
	 * Read by isCellShaded. The constructor overrides the template's choice for score cards,
	 * caption-based grids and button grids.
	 */
	public TreeElement.ShadedType shadedType = TreeElement.ShadedType.EVR_OTHER_ROW;
	public boolean _bIgnoreGrid = false;
	/**
	 * Grid column count from the template. In narrow ignore-grid cases the constructor forces it
	 * to 1 or 2, and the value is copied into columnCount2, which the grid builders divide by.
	 */
	public int _numOfColumn = 0;
	public CaptionBasedGridType gridType = CaptionBasedGridType.NONE;
	/**
	 * The node tree the table was built from. hasRepeatableSummaryChanged compares a new tree
	 * against it and resetTable rebuilds from it.
	 */
	public FormNode cachedElements = null;
	/**
	 * Backgrounds saved by setRowHoverColor in the order the cells are visited, for
	 * clearRowHoverColor to put back by child position.
	 */
	public final ArrayList rowList = new ArrayList<>();
	public View _currentView = null;
	public int layoutWidth = 0;
	public boolean _bJLLGrid = false;
	public boolean buttonGrid = false;
	public boolean _bScoreCard = false;
	public boolean _bUtilizingFullScreenWidth = false;
	public boolean rowCountDisplay = false;
	public boolean _bAddSumaryColumn = false;
	/**
	 * Number of cells before the first data cell in each body row: one for the row count column
	 * and one for the sequence column, so 0, 1 or 2.
	 */
	public int leadingColumnCount = 0;
	public int _rowSummaryColWidth = 0;
	public int countColWidth = 0;
	public boolean captionVertical = false;
	/**
	 * Number of text lines a vertical caption may take. The header loop in the constructor widens
	 * a sample text until it fits in this many lines.
	 */
	public int _height = 1;
	public boolean _bFirstLayout = true;
	public boolean _bFirstMeasure = true;
	public boolean _bFirstDraw = true;
	public final QuestionView.OnQuestionViewChangeListener changeListener2;
    public final Context context;
	public final Button actionButton;
	public final TextView itemsFoundText;
	/**
	 * Created only when scanning is offered for the first cell of the table; in other tables it
	 * stays null.
	 */
	public BluetoothScanner bluetoothManager;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param primeNode
	 *            primary node
	 * @param formController
	 * @param enableBluetooth
	 *            allow Bluetooth LE scanning for the table
	 */
	public FixedTableQuesionView(Context context, FormNode primeNode, FormEntryModel formController, boolean enableBluetooth, ScoreCardView.OnScoreCardChangeListener changeListener, QuestionView.OnQuestionViewChangeListener changeListener2, String promptClipboard) {
		super(context, promptClipboard);

		cachedElements = primeNode;
		bluetoothEnabled = enableBluetooth;
		changeListener3 = changeListener;
		this.formController = formController;
		formIndex = primeNode.formIndex;

		// The layout is inflated into this view itself, so findViewById on this view reaches the
		// caption, the table body, the scan button and the found-items text used below.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_fixed_table_question_view, this, true);
		TextView questionText = (TextView) findViewById(R.id.question_text);

		this.changeListener2 = changeListener2;
		this.context = context;
		actionButton = (Button) findViewById(R.id.bluetooth_scanning_button);
		itemsFoundText = (TextView) findViewById(R.id.items_found_text);
		// The first child of the prime node is the first row. Scanning is considered only when
		// that row is a group with at least one cell.
		FormNode questionNode = (primeNode.children.size() > 0) ? primeNode.getChild(0) : null;

		if (questionNode != null && !questionNode.isLeaf() && questionNode.children.size() > 0) {
			// Captured as final for the click listener, so a scan works on this group's instance
			// reference.
			final TreeReference groupRef = formController.formDef.getChildInstanceRef(primeNode.formIndex);
			FormIndex leafIndex = questionNode.getChild(0).formIndex;

			if (leafIndex != null) {
				FormEntryPrompt selectP = formController.getQuestionPrompt(leafIndex);

				// Scanning needs all three: the constructor flag, a lookup on the first cell's
				// prompt and the LE Bluetooth option on its template element.
				if (enableBluetooth && selectP.isLookupAvailable() && selectP.mTreeElement.isLEBluetooth()) {
					actionButton.setVisibility(View.VISIBLE);
					itemsFoundText.setVisibility(View.VISIBLE);
					// The found-items text starts at a count of zero.
					itemsFoundText.setText(context.getResources().getString(R.string.items_found, String.valueOf(0)));
					// Shaded buttons take their background drawable and text color from the first
					// cell's prompt.
					if (selectP.isShadedButton(getContext())) {
						actionButton.setBackground(selectP.getShadedButtonDrawable(getContext()));
						actionButton.setTextColor(selectP.getShadedButtonTextColor(getContext()));
					}
					bluetoothManager = new BluetoothScanner(context, selectP);
					// Disable scanning when Bluetooth LE is missing, switched off or has no scanner
					Context scannerContext = bluetoothManager.context;
					// Without the LE feature the button stays visible but is disabled and not
					// clickable, so a tap does nothing.
					if (!scannerContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
						Log.d("BluetoothScanner", "Bluetooth LE not supported.");
						actionButton.setEnabled(false);
						actionButton.setClickable(false);
					} else {
						// The adapter and later the scanner are stored on the BluetoothScanner for
						// its own use. An adapter that is null or switched off disables the
						// button.
						BluetoothAdapter adapter = ((BluetoothManager) scannerContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
						bluetoothManager.adapter = adapter;
						if (adapter != null && adapter.isEnabled()) {
							BluetoothLeScanner leScanner = bluetoothManager.adapter.getBluetoothLeScanner();
							bluetoothManager.scanner = leScanner;
							// With a scanner present, coarse location permission is requested from
							// the hosting Activity, which the cast requires the context to be; the
							// answer comes back to that Activity under request code 456.
							if (leScanner != null) {
								((Activity) scannerContext).requestPermissions(
										new String[] { "android.permission.ACCESS_COARSE_LOCATION" }, 456);
							} else {
								actionButton.setEnabled(false);
								actionButton.setClickable(false);
							}
						} else {
							Log.d("BluetoothScanner", "Please enable BlueTooth");
							actionButton.setEnabled(false);
							actionButton.setClickable(false);
						}
					}
					// The listener is attached even when the button was disabled above; Android
					// does not deliver clicks to a disabled view, so it fires only when scanning
					// is possible.
					actionButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Scanning starts for the group reference captured above, with the
							// form model passed through.
							bluetoothManager.scanLeDevice(true, formController, groupRef);
						}
					});
				}
			}
		}

		// The table's own caption comes from the prime node's element; a space is appended before
		// it is turned into styled text.
		org.elrovex.form.api.FormEntryCaption caption = formController.getElement(primeNode.formIndex);
		String labelStr = AppUtils.toDisplayText(caption.getLongText());
		questionText.setText(AppUtils.toSpanned(labelStr + " "));

		TableLayout tableBody = (TableLayout) findViewById(R.id.table_body);
		FormDef formDef = formController.formDef;

		// Layout options are read only when the prime node has rows; a table without rows keeps
		// the field defaults.
		if (primeNode.children.size() > 0) {

			TreeReference group = formDef.getChildInstanceRef(primeNode.formIndex);

			// Options come from the template element, so every instance of a repeated group shares
			// the same layout.
			TreeElement groupElement = formDef.getInstance().getTemplatePath(group);

			_bScoreCard = groupElement.isScoreTable();
			_bJLLGrid = groupElement.isJLLGridTable();

			// Chained assignments set the field and a local at once. With both options on,
			// leadingColumnCount becomes 2.
			boolean cnt = rowCountDisplay = groupElement.isRowCountDisplay();
			boolean summary = _bAddSumaryColumn = sequenceColumnDisplay = groupElement.isSequenceColumnDisplay();
			leadingColumnCount = (cnt ? 1 : 0) + (summary ? 1 : 0);

			// Screens narrower than the template's limit take getAdjustWidth when the limit is
			// switched on; other cases use getAdjustWidthNormal. The cast requires the context to
			// be an Activity.
			if (groupElement.isApplyForScreen()
					&& AppUtils.getScreenSize((Activity) getContext()) < groupElement.getApplyForScreenScreenSize()) {
				adjustWidth = groupElement.getAdjustWidth();
			} else {
				adjustWidth = groupElement.getAdjustWidthNormal();
			}
			// do not want to change the textView width on Printing mode
			if (AppUtils.isPrinting(getContext())
					&& ((FormEntryTabletActivity) getContext()).currentPrompt != null
					&& ((FormEntryTabletActivity) getContext()).currentPrompt.mTreeElement.getAction() != 31) {
				// While printing, the condition casts the context to FormEntryTabletActivity; a
				// current prompt whose action is 31 keeps the factor chosen above.
				adjustWidth = 1.0f;
				Log.i(LOG_TAG, "FixedTableQuesionView change mAdjustWidth to 1.0 for PRINTING");
			}
	
			_bUtilizingFullScreenWidth = groupElement.isUtilizingFullScrWidth();
			// Weights may be null when the template defines none; then hasFloatWidth(0) is false
			// and widths are measured from content instead.
			columnWeights = groupElement.getColumnWeight();
			
			// True as soon as the weights array has at least one entry.
			boolean bColumnWeightIsFloat = hasFloatWidth(0);
			if (bColumnWeightIsFloat) {

				// remove the weights of the leading row count / sequence columns
				if (cnt || summary) {
					// Example: weights {10, 20, 30, 40} with both leading columns shown give
					// leadingColumnCount 2 and newWeights {30, 40}.
					float[] newWeights = new float[columnWeights.length - leadingColumnCount];
					for (int i = leadingColumnCount; i < columnWeights.length; i++) {
						newWeights[i - leadingColumnCount] = columnWeights[i];
					}
					columnWeights = newWeights;
				}
				// Weighted columns switch off full-screen width and equal spacing, so widths
				// follow the weights instead of the widest column.
				_bUtilizingFullScreenWidth = false;
				equallySpaceColumns = false;
				// Grids and score cards keep totalWeight at 100; other tables divide by the sum of
				// their own weights.
				if (!_bJLLGrid && !_bScoreCard) {
					totalWeight = 0.0f;
					// The leading-column weights come from the unstripped array, so they still
					// count toward the sum even though they were removed from columnWeights.
					if (hasRowCountColumnWeight())
						totalWeight = totalWeight + groupElement.getColumnWeight()[getRowCountPos()];
					if (hasSequenceColumnWeight())
						totalWeight = totalWeight + groupElement.getColumnWeight()[getSequenceColumnPos()];
	
					// A repeatable summary adds every remaining weight to the total.
					if (groupElement.isRepeatableSummary()) {
						for (float w : columnWeights) {
							totalWeight = totalWeight + w;
						}
					} else {
						// Template child 0 has no column, so child i uses weight i - 1. Example:
						// four children with child 2 hidden on mobile and weights {30, 40, 30} add
						// 60 to the total, and the array shrinks to {30, 30}.
						int visibleColumns = groupElement.getNumChildren() - 1;
						for (int i = 1; i < groupElement.getNumChildren(); i++) {
	
							if (groupElement.getChildAt(i).hideInMobile == true) {
								columnWeights[i - 1] = -1f;
								visibleColumns--;
							} else {
								totalWeight += columnWeights[i - 1];
							}
						}
	
						// Hidden columns were marked -1, so this copy keeps only the entries of
						// zero or more, in their original order.
						if (visibleColumns < (groupElement.getNumChildren() - 1)) {
							float[] tmpArray = new float[visibleColumns];
							for (int i = 0, j = 0; i < columnWeights.length; i++) {
								if (columnWeights[i] >= 0) {
									tmpArray[j++] = columnWeights[i];
								}
							}
							columnWeights = tmpArray;
						}
					}
				}
			}
			// Score cards alternate row shading whatever the template says.
			if (_bScoreCard == true) {
				shadedType = TreeElement.ShadedType.EVR_OTHER_ROW;
			} else {
				shadedType = groupElement.getShadeKind();
			}

			View questionContainer = findViewById(R.id.question_container);

			_bRemovingSpaceAbove = groupElement.isRemovingSpaveAbove();
			_bRemovingSpaceBelow = groupElement.isRemovingSpaveBelow();
			// Removing space above zeroes the caption container's top padding; removing space
			// below zeroes its bottom padding.
			if (groupElement.isRemovingSpaveAbove()) {
			        questionContainer.setPadding(questionContainer.getPaddingLeft(), 0,
			        		questionContainer.getPaddingRight(), questionContainer.getPaddingBottom());
			    }
			if (groupElement.isRemovingSpaveBelow()) {
			        questionContainer.setPadding(questionContainer.getPaddingLeft(), questionContainer.getPaddingTop(),
			        		questionContainer.getPaddingRight(), 0);
			    }

			_numOfColumn = groupElement.getJLLGridTableColumns();
			paddingLeftPercent = groupElement.getTablePaddingLeft();
			mPercentageForRightPadding = groupElement.getTablePaddingRight();
			// Must follow the assignment of both percentages. getLayoutWidth later subtracts the
			// table padding set here, so widths computed before this call would differ.
			applyTablePadding();

			// In a caption-based grid shading follows the grid type: rows for ROW, columns for
			// COLUMN and none otherwise.
			if (_bJLLGrid == true) {
				gridType = groupElement.getGridType();
				if (gridType == CaptionBasedGridType.ROW) {
					shadedType = TreeElement.ShadedType.EVR_OTHER_ROW;
				} else if (gridType == CaptionBasedGridType.COLUMN) {
					shadedType = TreeElement.ShadedType.EVR_OTHER_COL;
				} else {
					shadedType = TreeElement.ShadedType.NONE;
				}
				
				int screenSz = AppUtils.getScreenSize((Activity) getContext());  
				
				// On screens narrower than the template's limit an explicit adjust width wins;
				// without one, the ignore-grid option, assigned inside the condition, changes the
				// column count instead.
				if (screenSz < groupElement.getScreenSize()) {
					
					if (groupElement.hasAdjustWidth()) {
						adjustWidth = groupElement.getAdjustWidth();
					} else if (_bIgnoreGrid = groupElement.isIgnoreGrid()) {
						// A ROW grid collapses to one column; a COLUMN grid keeps a caption and an
						// answer column, giving 2 whichever way the caption is placed.
						if (gridType == CaptionBasedGridType.ROW) {
							_numOfColumn = 1;
						} else if (gridType == CaptionBasedGridType.COLUMN) {
							if (groupElement.isCaptionOnTop()) {
								_numOfColumn = 2;
							} else {
								_numOfColumn = 2;
							}
						} else {
							// A grid without a type is not ignored but turned into one full-width
							// column; a zero first weight becomes 1 so that column still gets a
							// width.
							_bIgnoreGrid = false;
							_numOfColumn = 1;
							_bUtilizingFullScreenWidth = true;
							if ( columnWeights != null && columnWeights.length>0 && columnWeights[0] == 0) {
								columnWeights[0] = 1f;
								Log.i("FixedTableQuesionView", "FixedTableQuesionView [free form grid] set mColumnWeights[0] = 1");
							}
						}
					}
				}
			}
			
			// Button grids drop shading; setTableBackgroundDrawable spaces their cells with
			// padding instead of borders.
			if (groupElement.isButtonGrid()) {
				buttonGrid = true;
				shadedType = TreeElement.ShadedType.NONE;
			}

			if (groupElement.hasJustification()) {
				LinearLayout.LayoutParams captionLayout2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				// Justification codes 0, 1 and 2 put the table caption left, centered or right;
				// other codes leave its gravity unchanged.
				if (groupElement.getCaptionJustification() == 0) {
					captionLayout2.gravity = Gravity.LEFT;
					TextView questionText_ = (TextView) findViewById(R.id.question_text);
					questionText_.setGravity(Gravity.LEFT);
				} else {
					if (groupElement.getCaptionJustification() == 1) {
						captionLayout2.gravity = Gravity.CENTER_HORIZONTAL;
						TextView questionText_ = (TextView) findViewById(R.id.question_text);
						questionText_.setGravity(Gravity.CENTER_HORIZONTAL);
					} else {
						if (groupElement.getCaptionJustification() == 2) {
							captionLayout2.gravity = Gravity.RIGHT;
							TextView questionText_ = (TextView) findViewById(R.id.question_text);
							questionText_.setGravity(Gravity.RIGHT);
						}
					}
				}
			}

			// Vertical captions and their line count are read for the header loop of the plain
			// table mode.
			captionVertical = groupElement.isUseVerticalCaption();
			_height = groupElement.getCaptionHeight();
		}

		// Default cell width from a dimension resource; buildGrid starts each cell at this width
		// before a widget or weight changes it.
		currentCellWidth = (int) getResources().getDimension(R.dimen.normal_widget_min_width);
		
		StringBuilder sbInfo = new StringBuilder("FixedTableQuesionView ref:").append(formIndex.getReference())
				.append(", bScoreCard:").append(_bScoreCard).append(", bJLLGrid:").append(_bJLLGrid)
				.append(", bUtilizingFullScreenWidth:").append(_bUtilizingFullScreenWidth)
				.append(", bRowCountDisplay:").append(rowCountDisplay)
				.append(", bSequenceColumnDisplay:").append(_bAddSumaryColumn)
				.append(", Grid type:").append(gridType)
				.append(", mNumOfColumn:").append(_numOfColumn)
				.append(", sumColWidth:").append(totalWeight)
				.append(", mAdjustWidth:").append(adjustWidth)
				.append(", scr size:");
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedPair(_height, currentCellWidth, ", MIN_WIDTH_FOR_NO_SPEACIAL_WIDGET:", LOG_TAG,
				sbInfo.append(AppUtils.getScreenSize((Activity) getContext()))
				.append(", bRemovingSpaceAbove:").append(_bRemovingSpaceAbove)
				.append(", bRemovingSpaceBelow:").append(_bRemovingSpaceBelow)
				.append(", bUseVerticalCaption:").append(captionVertical)
				.append(", captionHeight:"));
		/*
		 * Populate the GRID, ScoreCard and Table View	
		 * */
		FormEntryPrompt parentSelect = formController.getElement(formIndex).toEntryPrompt();
		// The width is taken after applyTablePadding has set the body padding, and the caption is
		// given the same width.
		int tvWidth = getLayoutWidth();
		layoutWidth = tvWidth;
		
		questionText.setWidth(tvWidth);
		
		// Cleared when a cell carries a TableRowCount attribute and the LE Bluetooth option; the
		// body is then hidden at the end of the constructor.
		boolean bExistLeafNode = true;
		
		// The grid builders divide by columnCount2 and use it as an array length, so a grid needs
		// a positive column count here.
		columnCount2 = _numOfColumn;
		if (_bScoreCard == true) {
			buildScoreCard(primeNode, formController, changeListener2);
		} else if (_bJLLGrid) {
			// A first row that is a leaf means the grid has no cells, so nothing is built.
			if ( primeNode.getChild(0).isLeaf() ) {
				Log.i(LOG_TAG, "FixedTableQuesionView not create GRID due to empty grid");
			} else if (_bIgnoreGrid == true) {
				buildIgnoreGrid(primeNode, formController, changeListener2);
			} else {
				if ( gridType == CaptionBasedGridType.NONE ) {
					buildGrid(primeNode, formController, changeListener2);
				} else {
					buildCaptionBasedGrid(primeNode, formController, changeListener2);
				}

				// Order matters: equal spacing first, then a fresh all-visible list, then
				// fitToWidth, which only sums and resizes columns marked visible.
				replaceColWidthByMaxWidth();

				initColumnVisibleList();

				fitToWidth();
			}
		} else {
			
			if (buttonGrid == true) {
				if ( primeNode.getChild(0).isLeaf() ) {
					Log.i(LOG_TAG, "FixedTableQuesionView not create GRID due to empty grid");
				} else {
				// Button grids skip width fitting; a measure pass is posted instead.
				buildGrid(primeNode, formController, changeListener2);

				postLayoutUpdate();
				}

			} else {
				// Table mode starts from the cached layout width and takes off the row count and
				// sequence columns, leaving the width that header captions may use.
				tvWidth=layoutWidth;
				if (rowCountDisplay) {
					countColWidth = getCountColWidth(primeNode.children.size());
					tvWidth = tvWidth - countColWidth;
				}
								
				if (_bAddSumaryColumn) {
					_rowSummaryColWidth = getSequenceColWidth();
					tvWidth = tvWidth - _rowSummaryColWidth;
				}
				
				// one layout per column, sized by the header row
				TableRow.LayoutParams[] cellLayouts = null;
				// Leaf rows are skipped, but rowId still counts them, so the alternating row
				// layouts and row numbers follow the node position.
				for (int rowId = 0; rowId < primeNode.children.size(); rowId++) {
					TableRow aRow;
					TableRow bRow;
					
					FormNode rowNode = primeNode.getChild(rowId);
					if (rowNode.isLeaf()) continue;
					
					// A header row is inflated for each row, but only the one for rowId 0 receives
					// captions and is added to the table.
					aRow = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_header, null, true);// Header
					if (rowId % 2 == 0) {
						bRow = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null, true);
					} else {
						bRow = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_1, null, true);
					}
					setRowMinHeight(aRow);
					setRowMinHeight(bRow);

					int colCount = rowNode.children.size();

					// The arrays are sized from the first non-leaf row; later rows reuse the
					// layouts fixed while handling row 0.
					if (cellLayouts == null) {
						cellLayouts = new TableRow.LayoutParams[colCount];
						columnWidths = new int[colCount];
						columnFlags = new boolean[colCount];
					}

					StringBuffer sbDebug = new StringBuffer();
					sbDebug.append("row[" + rowId + "]: ");
					
					// Tallest vertical caption in the header row, used as that row's minimum
					// height.
					int maxHeight = 0;
					
					for (int colId = 0; colId < rowNode.children.size(); colId++) {
						FormNode cellNode = rowNode.getChild(colId);
						FormIndex cellPrompt = cellNode.formIndex;

						// Only leaf cells become views; nested groups inside a row are skipped.
						if (cellNode.isLeaf()) {
							FormEntryPrompt selectPrompt;
							String questionText2;
							// A cell without a form index has no instance yet, so its prompt is
							// built from the template path and its caption is taken from an
							// expanded instance.
							if (cellPrompt == null) {
								TreeReference dataRef_q = (TreeReference) (new XPathReference(cellNode.name)).getReference();
								TreeElement question = formDef.getInstance().getTemplatePath(dataRef_q);
								selectPrompt = new FormEntryPrompt(formDef, null, question);
								questionText2 = "";
								
								// caption comes from the first expanded node
								for (TreeReference subRef : formDef.getInstance().expandReference(dataRef_q)) {
									// Each pass with an empty caption tries the next expanded
									// reference; once a caption is found, the next pass logs it
									// and stops the loop.
									if (StringUtils.isNullOrEmpty(questionText2)) {
										questionText2 = formController.getElement(LookupUtils.findFormIndexByTreeElement(formDef.getInstance().resolveReference(subRef), formController)).toEntryPrompt().getLongText();
										continue;
									}
									android.device.StringHelpers.logDebug("FixedTableQuestionView caption:", questionText2, LOG_TAG);
									break;
								}
							} else {
								// For a real cell the caption is filled in later from the prompt's
								// long text, when this is the header row.
								selectPrompt = formController.getQuestionPrompt(cellPrompt);
								questionText2 = "";
							}

							TreeElement templateEl_ = selectPrompt.mTreeElement;

							String hasRowNumberTag = templateEl_.getAttributeValue(null, "TableRowCount");
							Log.i("", "TableRowCount: FixedTableQuestionView:" + templateEl_.getRef() 
								+ " ; AttributeValue: " + hasRowNumberTag);
							
							// A row-count cell on an LE Bluetooth question causes the whole body
							// to be hidden at the end of construction.
							if (hasRowNumberTag != null && templateEl_.isLEBluetooth()) {
								bExistLeafNode = false;
							}

							sbDebug.append(cellNode.name + ": " +  selectPrompt.getAnswerText()  + ", ");
							
							// parentSelect -- it's question prompt of Table question
							TreeElement ptemplateEl = parentSelect.mTreeElement;

							// Header captions are built from the first row only, so later rows are
							// expected to have the same columns in the same order.
							if (rowId == 0) {
								int width;
								TextView questionText_ = null;
								
								if (captionVertical) {
									questionText_ = (TextView) inflater.inflate(R.layout.tablet_fixed_table_cell_vertical_header, this, false);
								} else {
									questionText_ = (TextView) inflater.inflate(R.layout.tablet_fixed_table_cell_header, this, false);
								}
								questionText_.setTextAppearance(getContext(), R.style.TabletQuestionText);
								// Heading cells that isCellShaded marks use the heading text color
								// of the table prompt.
								if (isCellShaded(rowId, colId)) {
									questionText_.setTextColor(getHeadingTextColor());
								}

								// The row's index state is updated once per header row, on its
								// first cell.
								if (colId == 0) {
									AppUtils.updateIndexState(rowNode.formIndex, formController);
								}

								questionText_.setBackgroundDrawable(new ShapeStateListDrawable(getContext()));
								StringWidget.setTablePadding(getContext(), questionText_);
								String promptCaption = selectPrompt.getLongText();
								// Template cells keep the caption taken from the expanded
								// instance; real cells use their own prompt's text.
								if (cellPrompt != null) {
									questionText2 = promptCaption;
								}

								String capt = AppUtils.escapeHtml(questionText2);

								// A required question without a relevant condition always gets the
								// red star; otherwise the star appears only when the relevant
								// condition contains "and required". Example: relevance "x > 1 and
								// required" shows it, relevance "x > 1" does not.
								if (!templateEl_.required || templateEl_.isRelevantCondition()) {
									TreeElement questionTmp = selectPrompt.mTreeElement;
									if (questionTmp.isRelevantCondition()) {
										if (questionTmp.getRelevantCondition().contains("and required")) {
											capt = android.device.StringHelpers.suffixed(capt, "<font color=\"red\">*</font>");
										}
									}
								} else {
									capt = android.device.StringHelpers.suffixed(capt, "<font color=\"red\">*</font>");
								}

								questionText_.setText(AppUtils.toSpanned(capt));

								// Overwritten for each header cell, so the last column decides
								// equal spacing for the whole table.
								if (ptemplateEl.isRepeatableSummary()) {
									equallySpaceColumns = ptemplateEl.bEquallySpaceColumns;
								} else {
									equallySpaceColumns = selectPrompt.isEquallySpaceColumns();
								}
								// Apply fixed-width, if entry mode or combo box has equally space column in Table
								if (hasFloatWidth(colId)) {
									width = getColumnWidthByWeight(getColumnWeight(colId));
									com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("FixedTableQuesionView expectedWidth[", colId, width, "]:", LOG_TAG);

								} else {

									if (ptemplateEl.isRepeatableSummary()) {
										equallySpaceColumns = ptemplateEl.bEquallySpaceColumns;
									} else {
										equallySpaceColumns = selectPrompt.isEquallySpaceColumns();
									}
									questionText2 = selectPrompt.getLongText();

									// Vertical captions are drawn rotated, so the column needs the
									// text block's height rather than its text width.
									if (captionVertical) {
										float shadingPadding = getContext().getResources().getDimension(R.dimen.shading_padding);
										int captionHeight = _height;

										// widen a sample text until it fits in the caption's number of lines
										TextPaint paint = new TextPaint();
										paint.setTextSize(questionText_.getTextSize());
										// _height must be at least 1: a StaticLayout has at least
										// one line, and the loop ends only when the line count is
										// at most captionHeight.
										int sampleWidth = 10;
										int lineCount = 0;
										StaticLayout sampleLayout;
										// Example: with captionHeight 2 the width grows from 10
										// pixels until the eight W's wrap into two lines; that
										// layout's height plus two paddings becomes the column
										// width.
										do {
											sampleLayout = new StaticLayout("WWWWWWWW", paint, sampleWidth,
													Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
											sampleWidth++;
											if (sampleLayout.getLineCount() != lineCount) {
												lineCount = sampleLayout.getLineCount();
											}
										} while (sampleLayout.getLineCount() > captionHeight);
										Log.i("VerticalTextView",
												android.device.StringHelpers.newBuilderAround(captionHeight, "getApproxWidth verH:", " vs getLineCount:")
												.append(sampleLayout.getLineCount()).toString());

										width = (int) (shadingPadding * 2.0F + sampleLayout.getHeight());
										if(AppConstants.isOffline) {
											com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("FixedTableQuesionView vertical caption expectedWidth[", colId, width, "]:", LOG_TAG);
										}
									} else {
											// Horizontal captions take their measured width plus a
											// padding on each side, capped at the width left for
											// data columns. Example: bound width 180 and padding 8
											// give 196; with tvWidth 150 the column gets 150.
											float shadingPadding = getContext().getResources().getDimension(R.dimen.shading_padding);
											width = getBoundWidth(questionText_) + (int) (shadingPadding * 2.0F);
											if(AppConstants.isOffline) {
												com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(width, LOG_TAG,
														new StringBuilder("FixedTableQuesionView captionText: ").append(capt)
														.append(", expectedWidth: ").append(tvWidth)
														.append(", boundWidth: "));
											}
											if (width >= tvWidth) {
												width = tvWidth;
											}
											
											if(AppConstants.isOffline) {
												com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("FixedTableQuesionView expectedWidth[", colId, width, "]:", LOG_TAG);
											}
									}

								}

								// The header layouts fix each column's width; body cells in every
								// later row are added with these same objects.
								cellLayouts[colId] = new TableRow.LayoutParams(width, TableRow.LayoutParams.MATCH_PARENT);

								
								// Leading header cells are added before the first caption,
								// sequence first and row count second, matching
								// getSequenceColumnPos 0 and getRowCountPos 1 when both are shown.
								if (colId == 0) {
									if (_bAddSumaryColumn) {
										TextView cell = (TextView) inflater.inflate(R.layout.tablet_fixed_table_row_count, null, true);

										width = _rowSummaryColWidth;
										TableRow.LayoutParams summaryLayout = new TableRow.LayoutParams(width, TableRow.LayoutParams.MATCH_PARENT);
										aRow.addView(cell, summaryLayout);
									}

									if (rowCountDisplay) {
										TextView cell = (TextView) inflater.inflate(R.layout.tablet_fixed_table_row_count, null, true);
										aRow.addView(cell, new TableRow.LayoutParams(countColWidth, TableRow.LayoutParams.MATCH_PARENT));
									}
								}

								// Per-column justification: 0 puts the caption left, 1 centers it
								// both ways and 2 puts it right.
								if (templateEl_.hasJustification()) {

									if (templateEl_.getCaptionJustification() == 0) {
										questionText_.setGravity(Gravity.LEFT);
									} else {
										if (templateEl_.getCaptionJustification() == 1) {
											questionText_.setGravity(Gravity.CENTER);
										} else {
											if (templateEl_.getCaptionJustification() == 2) {
												questionText_.setGravity(Gravity.RIGHT);
											}
										}
									}
								}
								
								// The text moves to the VerticalTextView and is cleared from the
								// plain text so it is not drawn twice; the vertical header layout
								// must inflate a VerticalTextView for the cast to hold.
								if (captionVertical) {
									maxHeight = (int) Math.max(maxHeight,
											getContext().getResources().getDimension(R.dimen.shading_padding) * 2.0F
											+ VerticalTextView.getApproxWidth(questionText_, getBoundWidth(questionText_), this._height));
									
									((VerticalTextView)questionText_).setVerText(questionText_.getText());
									questionText_.setText(null);
								}
								
								aRow.addView(questionText_, cellLayouts[colId]);
							}

							View cell;

							// Template cells become empty header-style cells; real cells get a
							// QuestionView, which buildQuestionView also registers in
							// questionViews.
							if (cellPrompt == null) {
								cell = inflater.inflate(R.layout.tablet_fixed_table_cell_header, null, true);
							} else {
								cell = buildQuestionView(selectPrompt, changeListener2);
							}

							// Repeatable summaries add every cell; other tables skip cells that
							// are not relevant, so such a row has fewer cells and no leading cells
							// when its first cell is skipped.
							if (ptemplateEl.isRepeatableSummary() || formController.isIndexRelevant(selectPrompt.index)) {
								
								// Leading body cells are a drag indicator image for the sequence
								// column and the 1-based row number, at the widths measured for
								// the header.
								if (colId == 0) {
									if (_bAddSumaryColumn) {
										ImageView cell2 = new ImageView(getContext());
										cell2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
										cell2.setImageDrawable(getResources().getDrawable(R.drawable.drag_indicator));
										TableRow.LayoutParams summaryLayout = new TableRow.LayoutParams(_rowSummaryColWidth, TableRow.LayoutParams.MATCH_PARENT);
										bRow.addView(cell2, summaryLayout);
									}
									
									if (rowCountDisplay) {
										TextView cell2 = (TextView) inflater.inflate(R.layout.tablet_fixed_table_row_count, null, true);
										cell2.setText(String.valueOf(rowId + 1));
										bRow.addView(cell2, new TableRow.LayoutParams(countColWidth, TableRow.LayoutParams.MATCH_PARENT));
									}
								}
															
								// Minimum-width widening applies only when no weights are set;
								// weighted columns keep their weight width.
								if (!hasFloatWidth(0)) {
									replaceColWidthIfNeeded(cell, colId, cellLayouts[colId]);
								}

								// Rewritten for each body row, so it ends with the width of the
								// last row that reached this column.
								columnWidths[colId] = cellLayouts[colId].width;

								// Select widgets scale their radio or checkbox image to the column
								// width.
								if (cell instanceof QuestionView) {
									QuestionView qWidget = (QuestionView) cell;
									if (qWidget.getWidgetClass() instanceof SelectOneWidget) {
										((SelectOneWidget) qWidget.getWidgetClass()).setRadioBitmapWidth(columnWidths[colId]);
									} else if (qWidget.getWidgetClass() instanceof SelectMultiWidget) {
										((SelectMultiWidget) qWidget.getWidgetClass()).setCheckboxBitmapWidth(columnWidths[colId]);
									}
								}
								
								bRow.addView(cell, cellLayouts[colId]);
							}

						}
					}
					if (rowId == 0) {
						if (captionVertical) {
							aRow.setMinimumHeight(maxHeight);
						}
						tableBody.addView(aRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
								TableLayout.LayoutParams.WRAP_CONTENT));
					}
					// With a sequence column, rows are placed by their sequence attribute, made
					// draggable and renumbered; otherwise they are appended in node order.
					if (_bAddSumaryColumn) {
						addRowBySequence(tableBody, bRow);

						setDragDrop(bRow);
						
							refreshRowNumber();
					} else {
						tableBody.addView(bRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
								TableLayout.LayoutParams.WRAP_CONTENT));
					}
					
					if (AppConstants.isOffline) Log.i(LOG_TAG, sbDebug.toString());
				}

				// The width passes run only when at least one row was added.
				if ( tableBody.getChildCount() != 0 ) {
					replaceColWidthByMaxWidth();
	
					initColumnVisibleList();
	
					fitToWidth();
				}
			}
		}

		
		// Shared by all modes: hide empty columns, paint borders and shading, then replace cells
		// in zero-width columns with blank cells.
		updateColumnsVisibility();
		setTableBackgroundDrawable(BorderStyle.ALL);
		addDummyCells();
		
		// An empty table hides its body; a non-summary table also hides its caption and scroll
		// container, while a repeatable summary keeps its caption.
		if ( tableBody.getChildCount() == 0 || getVisibleRowCount() == 0 ) {
			// empty table
			if (!parentSelect.mTreeElement.isRepeatableSummary() ) {
				findViewById(R.id.question_text).setVisibility(android.view.View.GONE);
				if( findViewById(R.id.HorizontalScrollView01) != null )
					findViewById(R.id.HorizontalScrollView01).setVisibility(View.GONE);	
			}
			tableBody.setVisibility(View.GONE);
		} else if (caption.getLongText().equals("")) {
			// An empty caption is hidden and the table's top margin removed, so the body starts at
			// the top of the view.
			findViewById(R.id.question_text).setVisibility(View.GONE);	
			LinearLayout.LayoutParams marginLayout = (LinearLayout.LayoutParams) tableBody.getLayoutParams();
			marginLayout.setMargins(marginLayout.leftMargin, 0, marginLayout.rightMargin, marginLayout.bottomMargin);
		} else if (!_bScoreCard) {
			findViewById(R.id.question_text).setVisibility(View.VISIBLE);	
			// In ignore-grid mode the caption loses its bottom padding.
			if (_bIgnoreGrid ) {
				questionText.setPadding(questionText.getPaddingLeft(), questionText.getPaddingTop(), questionText.getPaddingRight(), 0);
			}
		}
		
		if (bExistLeafNode == false) {
			tableBody.setVisibility(View.GONE);
		}

	}

	/**
	 * Static helper: select-one and select-multiple cells get their image width set to the column
	 * width; other cells are left unchanged.
	 */
	public static void setWidgetBitmapWidth(int colWidth, View cell) {
		if (cell instanceof QuestionView) {
			QuestionView qView = (QuestionView) cell;
			if (qView.getWidgetClass() instanceof SelectOneWidget) {
				((SelectOneWidget) qView.getWidgetClass())
						.setRadioBitmapWidth(colWidth);
			} else if (qView.getWidgetClass() instanceof SelectMultiWidget) {
				((SelectMultiWidget) qView.getWidgetClass())
						.setCheckboxBitmapWidth(colWidth);
			}
		}
	}
	public ScoreCardView.OnScoreCardChangeListener scoreCardChangeListener;
    public int columnCount;

    public boolean enabled;

	/**
	 * Read by fitToWidth and invalidateScoreCard. While false, fitToWidth stretches only weighted
	 * tables and score cards keep their measured widths.
	 */
	public boolean fitToWidth;

    /**
     * Mirrors _bAddSumaryColumn, since the constructor assigns both in one statement; the sizing
     * and row-building methods test this one.
     */
    public boolean sequenceColumnDisplay;
	/**
	 * Sequence column width used by fitToWidth and getColumnWidthByWeight; resetColumnWidths
	 * recomputes it when the column has its own weight.
	 */
	public int sequenceColWidth;

	/**
	 * Widths for a weighted score card: index 0 is the caption column, then one per score column,
	 * and with a comment field the last index is the comment column. It needs at least two rows
	 * and a ViewGroup as the header row's second cell. Example: weights {40, 60}, three score
	 * columns, no comment, a 1000 pixel layout and totalWeight 100 give four entries {400, 200,
	 * 200, 200}, with the score columns sharing width(60) = 600.
	 */
	private int[] getScoreCardColumnWidthsByWeight() {
		TableLayout localTableView = (TableLayout) findViewById(R.id.table_body);

		// first row (header): its second cell groups the score columns
		TableRow topRow = (TableRow) localTableView.getChildAt(0);
		int[] scoreCardColumnWidths = null;
		// The header's second cell holds one child per score column, so the array needs one more
		// slot for the caption column.
		if (topRow.getChildCount() > 0) {
			View cell = topRow.getChildAt(1);
			if (cell instanceof ViewGroup) {
				scoreCardColumnWidths = new int[((ViewGroup) cell).getChildCount() + 1];
			}
		}

		// check comment column
		boolean existComment = false;
		// The second row tells whether score rows carry a comment field.
		TableRow secondRow = (TableRow) localTableView.getChildAt(1);
		if (secondRow.getChildCount() > 0) {
			View cell = secondRow.getChildAt(1);
			if (cell instanceof ScoreCardView
					&& ((ScoreCardView) cell).getCommentEditText() != null) {
				existComment = true;
			}
		}

		// Score columns exclude the caption column and, when present, the comment column.
		float scoreCardColumnCount = scoreCardColumnWidths.length - 1;
		if (existComment) {
			scoreCardColumnCount = scoreCardColumnWidths.length - 2;
		}

		float[] weights = columnWeights;
		int colWidth;

		// With fewer weights than entries, weights[1] covers all score columns together; otherwise
		// the score columns get 100 minus the caption weight and any comment weight.
		if (weights.length < scoreCardColumnWidths.length) {
			Log.i(LOG_TAG, "getScoreCardColumnWidthsByWeight mColumnWeights.length:"
					+ weights.length);
			colWidth = getColumnWidthByWeight(weights[1]);
		} else {
			colWidth = getColumnWidthByWeight(100.0F - weights[0]
					- (existComment ? weights[scoreCardColumnWidths.length - 1] : 0.0F));
		}

		int accumulateOfStaticWidth = 0;

		for (int i = 0; i < scoreCardColumnWidths.length; i++) {
			if (i == 0) {
				scoreCardColumnWidths[i] = getColumnWidthByWeight(weights[0]);
			} else if (existComment
					&& i == scoreCardColumnWidths.length - 1) {
				// With a short weights array the comment column takes weights[2]; otherwise it
				// takes the weight at its own index.
				if (weights.length < scoreCardColumnWidths.length) {
					scoreCardColumnWidths[i] = getColumnWidthByWeight(weights[2]);
				} else {
					scoreCardColumnWidths[i] = getColumnWidthByWeight(weights[i]);
				}
			} else if (i == scoreCardColumnCount) {
				// the last score column takes what the others left
				scoreCardColumnWidths[i] = colWidth - accumulateOfStaticWidth;
			} else {
				// Each score column but the last gets the rounded average, and the last takes what
				// is left. Example: 1000 pixels over three columns give 333, 333 and 334.
				int avgWidth = Math.round(colWidth / scoreCardColumnCount);
				scoreCardColumnWidths[i] = avgWidth;
				accumulateOfStaticWidth += avgWidth;
			}
		}

		String result = "";
		for (int i = 0; i < scoreCardColumnWidths.length; i++) {
			result = result + "[" + i + "]" + scoreCardColumnWidths[i] + " ";
		}

		Log.i(LOG_TAG, "getScoreCardColumnWidthsByWeight " + result);

		return scoreCardColumnWidths;
	}

	/**
	 * Weighted when the template has a weight for the sequence column; otherwise the drag
	 * indicator's intrinsic width plus a padding on each side.
	 */
	private int getSequenceColWidth() {
		int colWidth = 0;

		if (hasSequenceColumnWeight()) {
			FormEntryPrompt localFormEntryPrompt = formController.getElement(formIndex)
					.toEntryPrompt();

			float totalWidth = getLayoutWidth() * adjustWidth;
			float colWeight = localFormEntryPrompt.mTreeElement.getColumnWeight()[getSequenceColumnPos()];
			// Example: a 1000 pixel layout, adjustWidth 1, weight 5 and totalWeight 100 give 50
			// pixels.
			colWidth = (int) ((totalWidth * colWeight) / totalWeight);
			Log.i(LOG_TAG, "getSequenceColWidth ret:" + colWidth +
					", colWeight:" + colWeight);
		} else {
			Drawable d = getResources().getDrawable(
					R.drawable.drag_indicator);
			colWidth = (int) (getContext().getResources().getDimension(R.dimen.shading_padding) * 2) + d.getIntrinsicWidth();
		}

		Log.i(LOG_TAG, "getSequenceColWidth ret:" + colWidth);
		return colWidth;
	}

	/**
	 * Static helper. Caption and hint codes 0, 1 and 2 map to left, centered and right, and new
	 * WRAP_CONTENT layout params replace the views' existing ones.
	 */
	public static void applyJustification(FormEntryPrompt localFormEntryPrompt,
			TextView questionText, TextView helpText) {
		if (!localFormEntryPrompt.mTreeElement.hasJustification()) {
			return;
		}

		LinearLayout.LayoutParams qParams =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

		// set caption justification to the textview (0 left, 1 center, 2 right)
		if (localFormEntryPrompt.mTreeElement.getCaptionJustification() == 0) {
			qParams.gravity = Gravity.LEFT;
		} else if (localFormEntryPrompt.mTreeElement.getCaptionJustification() == 1) {
			qParams.gravity = Gravity.CENTER_HORIZONTAL;
		} else if (localFormEntryPrompt.mTreeElement.getCaptionJustification() == 2) {
			qParams.gravity = Gravity.RIGHT;
		}

		questionText.setGravity(qParams.gravity);
		questionText.setLayoutParams(qParams);

		// set hint justification to the textview
		LinearLayout.LayoutParams hintParams =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

		if (localFormEntryPrompt.mTreeElement.getHintJustification() == 0) {
			hintParams.gravity = Gravity.LEFT;
		} else if (localFormEntryPrompt.mTreeElement.getHintJustification() == 1) {
			hintParams.gravity = Gravity.CENTER_HORIZONTAL;
		} else if (localFormEntryPrompt.mTreeElement.getHintJustification() == 2) {
			hintParams.gravity = Gravity.RIGHT;
		}

		helpText.setGravity(hintParams.gravity);
		helpText.setLayoutParams(hintParams);
	}

	/**
	 * True when at least one column holds a widget that supplies a minimum width.
	 */
	public final boolean containsSpecialWidget() {
		boolean ret = false;

		if (null != columnFlags) {
			for (boolean b : columnFlags) {
				if (b) {
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Creates the cell for a prompt and registers its widget under the prompt index, replacing an
	 * older entry with the same key. The widget must be an AnswerWidget for the cast.
	 */
	public final QuestionView buildQuestionView(FormEntryPrompt prompt,
			OnQuestionViewChangeListener listener) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		FormEntryPrompt mPromptForCaption = formController.getElement(formIndex).toEntryPrompt();
		QuestionView questionView = new QuestionView(getContext(), prompt,
				formPath, listener, false,
				mPromptForCaption.mTreeElement.isRepeatableSummary());

		AnswerWidget widget = (AnswerWidget) questionView.getWidgetClass();
		this.questionViews.put( prompt.index, widget);

		setCenterVertical(questionView);

		// Repeatable summaries restyle widgets that support the summary style and remove the
		// cell's click listener.
		if (mPromptForCaption.mTreeElement.isRepeatableSummary()
				&& questionView.getWidgetClass() instanceof IRepeatableSummaryTable) {
			((IRepeatableSummaryTable) questionView.getWidgetClass()).applySummaryTableStyle();
			questionView.setOnClickListener(null);
		}

		return questionView;
	}

	/**
	 * Widens the visible columns to fill the layout width when the table is narrower and
	 * fitToWidth or weights are set; in other cases it writes the stored widths back. Leading
	 * columns are taken off the width first, scaled in proportion when they have weights. Example:
	 * visible widths {100, 200, 100} and 800 pixels available give orgTotal 400 and a factor of 2,
	 * so 200, 400 and the last column 800 - 600 = 200.
	 */
	public final void fitToWidth() {
		// the flag enables the verbose logging below while fitting
		AppConstants.isOffline = true;
		TextView questionText = (TextView) findViewById(R.id.question_text);
		int initialScreenWidth = (int) (getLayoutWidth() * adjustWidth);

		if (AppConstants.isOffline) {
			Log.i(LOG_TAG, "fitToWidth START ref:" +  formIndex.getReference() +
					", bEquallySpaceColumns:" + equallySpaceColumns +
					", containsSpecialWidget: " + containsSpecialWidget() +
					", isFitToWidth: " + fitToWidth + ", mColumnWidths.length: " +
					columnWidths.length + ", newWidth: " + initialScreenWidth);
		}

		int screenWidth = initialScreenWidth;

		// Format the table
		TableLayout tableBody = (TableLayout) findViewById(R.id.table_body);
		int orgTotal = 0;

		// Only visible columns count toward the original total.
		for (int i=0;i<columnWidths.length;i++) {
			if (columnVisible[i]) {
				orgTotal+=columnWidths[i];
				StringBuilder werks = new StringBuilder("fitToWidth visibled mColumnWidths[").append(i).append("]");
				Log.i(LOG_TAG, werks.append(columnWidths[i]).toString());
			}
		}

		int originalCountColWidth = countColWidth;
		int newCountColWidth = countColWidth;

		if (rowCountDisplay) {
			if (hasRowCountColumnWeight() && orgTotal > 0) {
				// Example: a 50 pixel count column, orgTotal 450 and 1000 pixels give 50 * 1000 /
				// 500 = 100 for the count column, leaving 900 for the data columns.
				newCountColWidth = originalCountColWidth * screenWidth / (originalCountColWidth + orgTotal);
				screenWidth = screenWidth - newCountColWidth;

				if (AppConstants.isOffline) {
					StringBuilder werks = new StringBuilder("fitToWidth bRowCountDisplay=true countColWidth:");
					werks.append(countColWidth);
					werks.append(", change newCountColWidth:").append(newCountColWidth);
					werks.append(", change newWidth:").append(screenWidth);
					Log.i(LOG_TAG, werks.toString());
				}
			} else {
				screenWidth = screenWidth - countColWidth;

				if (AppConstants.isOffline) {
					StringBuilder werks = new StringBuilder("fitToWidth bRowCountDisplay=true countColWidth:");
					werks.append(countColWidth);
					werks.append(", change newWidth:").append(screenWidth);
					Log.i(LOG_TAG, werks.toString());
				}
			}
		}

		int originalSequenceColWidth = sequenceColWidth;
		int newSequenceColWidth = sequenceColWidth;

		if (sequenceColumnDisplay) {
			if (hasSequenceColumnWeight() && orgTotal > 0) {
				newSequenceColWidth = originalSequenceColWidth * screenWidth / (originalSequenceColWidth + orgTotal);
				screenWidth = screenWidth - newSequenceColWidth;

				StringBuilder werks = new StringBuilder("fitToWidth bSequenceColumnDisplay=true sequenceColWidth:");
				werks.append(originalSequenceColWidth);
				werks.append(", change newSequenceColWidth:").append(newSequenceColWidth);
				werks.append(", change newWidth:").append(screenWidth);
				Log.i(LOG_TAG, werks.toString());
			} else {
				// Without its own weight the sequence column keeps its width and simply reduces
				// the space.
				screenWidth = screenWidth - sequenceColWidth;
			}
		}

		// Only a table narrower than the space is stretched; a wider table, whatever its spacing
		// or widgets, goes to the branch that restores stored widths.
		if (orgTotal > 0 && (fitToWidth || hasFloatWidth(0))) {
			Log.i(LOG_TAG, "fitToWidth newWidth: " +
					screenWidth + ", orgTotal:" + orgTotal);
			boolean needToAdjust = false;
			if (orgTotal < screenWidth) {
				Log.i(LOG_TAG, "fitToWidth case 1: LESS THAN SCREEN WIDTH");
				needToAdjust = true;
			} else if (orgTotal > screenWidth
					&& true == equallySpaceColumns
					&& !containsSpecialWidget()) {
				Log.i(LOG_TAG, "fitToWidth case 2: GREATER THAN SCREEN WIDTH AND NO SPECIAL WIDGET : DO NOTHING");
				needToAdjust = false;
			} else {
				Log.i(LOG_TAG, "fitToWidth case 3: DO NOTHING");
				needToAdjust = false;
			}

			// True whenever leading columns exist; the cell index j then maps to data column j -
			// leadingColumnCount.
			boolean isScoreCardTable = leadingColumnCount > 0;

			if (needToAdjust && orgTotal != screenWidth) {
				// use formula: original x new screen width / original total
				int total = 0;
				int[] newWidths = new int[columnWidths.length];
				for (int i = 0; i < columnWidths.length; i++) {
					if (columnVisible[i]) {
						newWidths[i] = columnWidths[i]
								* screenWidth / orgTotal;
						// The last column takes what integer division left over, so the widths add
						// up to screenWidth exactly.
						if (i == columnWidths.length - 1) {
							newWidths[i] = screenWidth - total;
						} else
							total += newWidths[i];

						if (AppConstants.isOffline) {
							StringBuilder lameKid = new StringBuilder("fitToWidth [").append(i).append("]");
							Log.i(LOG_TAG, lameKid.toString() + " FROM:" + columnWidths[i]  + (orgTotal>screenWidth?" SHRINK TO ":" EXPAND TO ") + newWidths[i]);
						}
					}
				}

				// reset widths for all cells in the table
				for (int i = 0; i < tableBody.getChildCount(); i++) {
					ViewGroup row = (TableRow) tableBody.getChildAt(i);

					for (int j = 0; j < row.getChildCount(); j++) {
						View child = row.getChildAt(j);
						if (null != child) {
							TableRow.LayoutParams params = (TableRow.LayoutParams) child
									.getLayoutParams();

							// Leading cells get the new count or sequence width; data cells change
							// only when their column is visible.
							if (isScoreCardTable) {

								// reset width if RowCount column or sequence
								// column
								if (rowCountDisplay
										&& j == getRowCountPos()) {
									params.width = newCountColWidth;
								} else if (sequenceColumnDisplay
										&& j == getSequenceColumnPos()) {
									params.width = newSequenceColWidth;
								} else if (columnVisible[j - leadingColumnCount]) {
									params.width = newWidths[j
											- leadingColumnCount];
								}

							} else if (columnVisible[j]) {
								params.width = newWidths[j];
							}

							// Set the correct bitmap width for
							// select one/multiple column
							setWidgetBitmapWidth(params.width, child);

							child.setLayoutParams(params);
						}
					}
				}
			} else {
				// The restore branch writes the stored widths back into every cell, hidden columns
				// included.
				Log.i(LOG_TAG, "fitToWidth reset to original widths");

				// reset all widths
				for (int i = 0; i < tableBody.getChildCount(); i++) {
					ViewGroup row = (TableRow) tableBody.getChildAt(i);

					for (int j = 0; j < row.getChildCount(); j++) {
						View child = row.getChildAt(j);
						if (null != child) {
							TableRow.LayoutParams params = (TableRow.LayoutParams) child
									.getLayoutParams();

							if (isScoreCardTable) {
								if (rowCountDisplay
										&& j == getRowCountPos()) {
									params.width = originalCountColWidth;
								} else if (sequenceColumnDisplay
										&& j == getSequenceColumnPos()) {
									params.width = originalSequenceColWidth;
								} else {
									params.width = columnWidths[j
											- leadingColumnCount];
								}
							} else {
								params.width = columnWidths[j];
							}

							// Set the correct bitmap width for
							// select one/multiple column
							setWidgetBitmapWidth(params.width, child);

							child.setLayoutParams(params);
						}
					}
				}
			}
		}
		if (AppConstants.isOffline) Log.i(LOG_TAG, "fitToWidth END");

		AppConstants.isOffline = false;
	}

	/**
	 * Measures with unspecified size and returns the text width, that is the measured width less
	 * padding, plus one border on each side, rounded. Example: measured 120, padding 10 and 10 and
	 * border 1.5 give round(3 + 100) = 103. The second measure for multi-line text only feeds the
	 * log.
	 */
	public final int getBoundWidth(TextView view) {
		float borderWidth = getResources().getDimension(R.dimen.shading_border_width);
		String text = view.getText().toString();

		view.measure(0, 0);

		if (text.contains("\n")) {
			int nOldWidth = view.getMeasuredWidth();

			view.measure(0, 0);
			Log.i(LOG_TAG, "getBoundWidthNew " + nOldWidth
					+ ">>" + view.getMeasuredWidth());
		}

		int width = view.getMeasuredWidth() - view.getPaddingLeft()
				- view.getPaddingRight();
		Log.i(LOG_TAG, "getBoundWidthNew "
				+ text
				+ ", "
				+ width
				+ ", L:"
				+ view.getPaddingLeft()
				+ ", R:"
				+ view.getPaddingRight());

		return Math.round(2 * borderWidth + width);
	}

	/**
	 * Picks text colors from the table prompt's shading: body rows use row colors and row 0
	 * heading colors when those are set. Unshaded cells get black when enabled and the disabled
	 * color otherwise; a special column also gets a selected color, listed first because
	 * ColorStateList uses the first state set that matches.
	 */
	public final ColorStateList getTextColor(int row, int col, boolean specialCol) {
		ColorStateList colorList = null;

		FormEntryPrompt localFormEntryPrompt = formController.getElement(formIndex)
				.toEntryPrompt();

		if (row > 0 && localFormEntryPrompt.isShadedRow(getContext())) {
			colorList = localFormEntryPrompt.getRowTextColorList(getContext(), specialCol);
		} else if (row == 0 && localFormEntryPrompt.isShadedHeading(getContext())) {
			colorList = localFormEntryPrompt.getHeadingTextColor(getContext(), specialCol);
		} else {
			if (specialCol) {
				int[][] states = new int[][] {{android.R.attr.state_selected},
						{-android.R.attr.state_enabled},
						{ android.R.attr.state_enabled} };

				int[] colors = new int[] {
						getContext().getResources().getColor(R.color.shading_selected_text_color),
						getContext().getResources().getColor(R.color.shading_disable_text_color),
						0xFF000000 };
				colorList = new ColorStateList(states, colors);
			} else {
				int[][] states = new int[][] { {-android.R.attr.state_enabled},
						{ android.R.attr.state_enabled} };

				int[] colors = new int[] {
						getContext().getResources().getColor(R.color.shading_disable_text_color),
						0xFF000000};
				colorList = new ColorStateList(states, colors);
			}
		}

		return colorList;
	}

	/**
	 * A missing weight counts as 100, which equals the default totalWeight and so yields the whole
	 * width.
	 */
	public final float getColumnWeight(int pos) {
		float weight = 100;

		if (columnWeights != null && columnWeights.length > pos) {
			weight = columnWeights[pos];
		}

		if (AppConstants.isOffline)
			Log.i(LOG_TAG, "getColumWeight " + weight);

		return weight;
	}

	/**
	 * width = (layout width * adjustWidth - unweighted leading columns) * weight / totalWeight.
	 * Example: 1000 pixels, adjustWidth 0.9, a 60 pixel count column without a weight, weight 25
	 * and totalWeight 100 give (900 - 60) * 25 / 100 = 210. Results below 1 become 0.
	 */
	public final int getColumnWidthByWeight(float weight) {
		float totalWidth = getLayoutWidth() * adjustWidth;
		float totalWeight = this.totalWeight;

		if (rowCountDisplay && !hasRowCountColumnWeight()) {
			totalWidth -= countColWidth;
		}

		if (sequenceColumnDisplay && !hasSequenceColumnWeight()) {
			totalWidth -= sequenceColWidth;
		}

		int colWidth = (int) ((totalWidth * weight) / totalWeight);

		if (colWidth < 1) {
			Log.i(LOG_TAG, "getColumnWidthByWeight REPLACE : "
					+ colWidth + " with 0 ");
			colWidth = 0;
		}

		int ret = colWidth;

		Log.i(LOG_TAG, "getColumnWidthByWeight weight:" + weight + ", ret:" + ret);
		return ret;
	}

	/**
	 * Weighted when the template has a weight for the count column; otherwise the width of
	 * maxRow's digits in the row count layout plus a padding on each side, so 120 rows make room
	 * for "120".
	 */
	public final int getCountColWidth(int maxRow) {
		int colWidth = 0;

		if (hasRowCountColumnWeight()) {
			FormEntryPrompt localFormEntryPrompt = formController.getElement(formIndex)
					.toEntryPrompt();

			float totalWidth = getLayoutWidth() * adjustWidth;
			float colWeight = localFormEntryPrompt.mTreeElement.getColumnWeight()[getRowCountPos()];
			colWidth = (int) ((totalWidth * colWeight) / totalWeight);
			Log.i(LOG_TAG, "getCountColWidth ret:" + colWidth +
					", colWeight:" + colWeight);
		} else {
			// measure the widest row number to size the count column
			TextView rowCount = (TextView) ((LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.tablet_fixed_table_row_count, null, true);
			rowCount.setText(String.valueOf(maxRow));

			int paddingNeighbor = (int) (getContext().getResources().getDimension(R.dimen.shading_padding) * 2);

			colWidth = paddingNeighbor + getBoundWidth(rowCount);
		}

		Log.i(LOG_TAG, "getCountColWidth ret:" + colWidth + ", max:" + maxRow);
		return colWidth;
	}
    public int cellPadding;
    public int columnCount2;
    /**
     * Line count for vertical captions read by getMaxHeightForVerticalCaption.
     */
    public int captionHeight;
    /**
     * When set, setTableBackgroundDrawable only clears row backgrounds, and populateTable drops
     * the caption's bottom padding.
     */
    public boolean alternateShading;

    /**
     * Text shown for a cell's answer. Calculated fields are reformatted: numbers follow decimal
     * place, rounding and hour display options, and text is parsed as a number or else as a time
     * or date-time. Data types 4, 5 and 6 then go through DateUtils.formatDateTime, and a currency
     * symbol is joined on when the element asks for one.
     */
    public final String getDisplayValue(FormEntryPrompt format)
    {
        String display = format.getAnswerText();
        TreeElement q = format.mTreeElement;

        if (q.bCalculate)
        {
            BigDecimal number = null;
            if (format.getAnswerValue() instanceof BigDecimalData)
                number = (BigDecimal) ((BigDecimalData) format.getAnswerValue()).getValue();
            else if (format.getAnswerValue() instanceof LongData)
                number = new BigDecimal(
                        ((Long) ((LongData) format.getAnswerValue()).getValue())
                                .longValue());
            else if ((format.getAnswerValue() instanceof DateData)
                    || (format.getAnswerValue() instanceof DateTimeData)
                    || (format.getAnswerValue() instanceof TimeData))
                display = DateUtils.formatDateTime(this.context, format);
            else if (format.getAnswerValue() instanceof StringData)
                try
                {
                    // Parsing keeps up to 100 significant digits with half-even rounding, so long
                    // calculated values are not cut short.
                    MathContext mc = new MathContext(100, RoundingMode.HALF_EVEN);

                    number = new BigDecimal(display, mc);
                }
                catch (Exception e)
                {
                    // Not a number: try to show it as a time or a date-time
                    if (DateUtils.split(format.getAnswerText(), ":", false).size() != 2)
                    {
                        // Reached only when the text does not split into exactly two parts on ':';
                        // it is tried as a time first, then as a date-time, and text matching
                        // neither keeps its raw form.
                        String format_s = "";
                        Date t = DateUtils.parseTime(format.getAnswerText());
                        if (t != null)
                        {
                            // A 12-hour pattern with AM/PM is used unless the element is set to
                            // military time.
                            if (!q.isMilitaryTime())
                                format_s = "hh:mm:ss aa";
                            else {
                                format_s = "HH:mm:ss";
                            }
                            display = TextUtils2.formatDate(t, new SimpleDateFormat(
                                    format_s));
                        }
                        else
                        {
                            Date dt = DateUtils.parseDateTime(format.getAnswerText());
                            if (dt != null)
                            {
                                String format_sdt = DateUtils.formatDateTime(
                                        this.context, format);
                                display = TextUtils2.formatDate(dt,
                                        new SimpleDateFormat(format_sdt));
                            }
                        }
                    }
                }

            if (number != null)
            {
                // Hour display options turn the number into hours and minutes, or hours, minutes
                // and seconds, through DateUtils.
                if (q.isShowAsHM())
                {
                    display = DateUtils.formatHourAsHM(number);
                }
                else if (q.isShowAsHMS())
                {
                    display = DateUtils.formatHourAsHMS(number);
                }
                else
                {
                    // English locale, no grouping, at most decPlace fraction digits and at least
                    // decPlace unless decPlace is unset. Example: 1234.5 with decPlace 2 gives
                    // "1234.50"; with round down, 1.239 gives "1.23".
                    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
                    numberFormat.setMaximumFractionDigits(q.decPlace);
                    numberFormat.setMinimumFractionDigits(q.isDecPlaceNull() ? 0 : q.decPlace);
                    numberFormat.setGroupingUsed(false);
                    if (q.isRoundDown())
                    {
                        numberFormat.setRoundingMode(RoundingMode.DOWN);
                    }
                    display = numberFormat.format(number);
                }
            }
        }
        // For data types 4, 5 and 6 this replaces whatever the steps above produced.
        if ((q.dataType == 4) || (q.dataType == 6)
                || (q.dataType == 5))
            display = DateUtils.formatDateTime(this.context, format);

        if ((q.bUseCurrentcySymbol) && (display != null)
                && (!display.trim().equals("")))
        {
            // With a currency symbol, data type 3 gets grouping and two to six fraction digits
            // (1234.5 gives "1,234.50" with English symbols) and data type 2 gets grouping without
            // fractions; a blank display skips the symbol.
            if (q.dataType == 3)
            {
                display = (format.getAnswerValue() != null) ? new DecimalFormat(
                        "#,###,##0.00####").format(format.getAnswerValue().getValue())
                        : display;
            }
            else if (q.dataType == 2)
            {
                display = (format.getAnswerValue() != null) ? new DecimalFormat(
                        "#,###,###").format(format.getAnswerValue().getValue())
                        : display;
            }

            display = android.device.StringHelpers.appendToString(
                    new StringBuilder(), q.currentcySymbol, display);
            return display;
        }

        return display;
    }

    /**
     * Per grid row, the widest vertical extent among its captions, which becomes the caption row's
     * height. Rows are cells / columnCount2 rounded up, so 7 cells in 3 columns give 3 rows.
     * columnCount2 must be positive.
     */
    public final int[] getMaxHeightForVerticalCaption(FormNode tableNode,
            FormEntryModel model)
    {
        FormNode headerNode = tableNode.getChild(0);
        int rowCount = headerNode.children.size() / this.columnCount2;

        TableLabelWidget labelWidget = null;

        int remainder = headerNode.children.size() % this.columnCount2;
        if (remainder != 0)
        {
            rowCount++;
        }
        int[] result = new int[rowCount];

        float padding = getContext().getResources().getDimension(
                R.dimen.shading_padding);
        int j = 0;
        int row = 0;
        int columnInRow = 1;
        while (true)
        {
            if (j >= headerNode.children.size())
            {
                break;
            }
            FormNode cellNode = headerNode.getChild(j);
            FormIndex cellIndex = cellNode.formIndex;
            if (cellIndex != null)
            {
                FormEntryPrompt prompt = model.getQuestionPrompt(cellIndex);
                if (labelWidget == null)
                {
                    // One TableLabelWidget is created on the first real cell and reused to measure
                    // every caption.
                    labelWidget = new TableLabelWidget(getContext(), prompt, this);
                    setLabelTextAppearance(labelWidget);
                }
                String str = prompt.getLongText();
                str = AppUtils.toDisplayText(str);
                // Required captions get the red star before measuring, so the width includes it.
                if (prompt.mTreeElement.required)
                {
                    str = android.device.StringHelpers.suffixed(str,
                            "<font color=\"red\">*</font>");
                }
                TextView labelView = (TextView) labelWidget
                        .findViewById(R.id.label_question_text);

                // "&nbsp;" is swapped for two spaces before the HTML is parsed, so the measured
                // text matches plain spacing.
                labelView.setText(AppUtils.toSpanned(str.replace("&nbsp;", "  ")));
                float captionWidth = 2.0F * padding
                        + VerticalTextView.getApproxWidth(labelView,
                                getBoundWidth(labelView), this.captionHeight);

                result[row] = ((int) Math.max(result[row], captionWidth));
            }
            // Captions are laid out columnCount2 per row
            if (columnInRow == this.columnCount2)
            {
                columnInRow = 1;
                row++;
            }
            else
            {
                columnInRow += 1;
            }
            j++;
        }
        Log.i("FixedTableQuesionView", "getMaxHeightForVerticalCaption ret:"
                + Arrays.toString(result));
        return result;
    }

    /**
     * Scans the keys and matches with equals alone, without relying on the key's hashCode; returns
     * null when nothing matches.
     */
    public final AnswerWidget findWidget(FormIndex index)
    {
        AnswerWidget widget = null;
        Enumeration<FormIndex> keys = this.questionViews.keys();
        while (keys.hasMoreElements())
        {
            FormIndex key = keys.nextElement();
            if (!key.equals(index))
                continue;
            widget = this.questionViews.get(key);
            break;
        }
        return widget;
    }

    /**
     * Returns the row's "sequence" attribute, or 0 when there is no such attribute or the first
     * cell after the leading columns is not a QuestionView.
     */
    public final int getRowSequence(TableRow tableRow)
    {
        int result = 0;
        int columnCount = 0;
        columnCount += this.leadingColumnCount;
        View firstCell = tableRow.getChildAt(columnCount);
        if ((firstCell instanceof QuestionView))
        {
            QuestionView cellView = (QuestionView) firstCell;
            // The sequence attribute sits on the parent of the first data cell's node, that is the
            // row's instance.
            TreeReference ref1 = cellView.getFormIndex().getReference();
            TreeReference p1 = ref1.getParentRef();
            TreeReference p = p1;
            TreeElement parent = this.formController.formDef.getInstance()
                    .resolveReference(p);
            String sequence = parent.getAttributeValue(null, "sequence");
            // A sequence attribute that is not an integer makes Integer.valueOf throw
            // NumberFormatException.
            if (sequence != null)
                result = Integer.valueOf(sequence);
        }
        return result;
    }

    /**
     * Returns -1 for unshaded cells, a value with the same bits as opaque white. Shaded cells
     * start from the default fill on legacy forms, and the table prompt's row or heading color
     * replaces it when set.
     */
    public final int getCellBackgroundColor(int rowIndex, int colIndex)
    {
        int result = -1;
        if (isCellShaded(rowIndex, colIndex))
        {
            if (isLegacyFormVersion())
            {
                result = getContext().getResources().getColor(R.color.shading_fill_color);
            }
            FormEntryPrompt sp = this.formController.getElement(this.formIndex).toEntryPrompt();
            if ((rowIndex > 0) && (sp.isShadedRow(getContext())))
            {
                result = sp.getRowBackgroundColor(getContext());
            }
            else if ((rowIndex == 0) && (sp.isShadedHeading(getContext())))
            {
                result = sp.getHeadingColor(getContext());
            }
        }
        return result;
    }

    public final View getViewForIndex(FormIndex index)
    {
        View view = null;
        Enumeration<FormIndex> keys = this.cellIndexMap.keys();
        while (keys.hasMoreElements())
        {
            FormIndex key = keys.nextElement();
            if (!key.equals(index))
                continue;
            view = this.cellIndexMap.get(key);
            break;
        }
        return view;
    }

    public final TableTextView getTextViewForIndex(FormIndex index)
    {
        TableTextView textView = null;
        Enumeration<FormIndex> keys = this.cellViews.keys();
        while (keys.hasMoreElements())
        {
            FormIndex key = keys.nextElement();
            if (!key.equals(index))
                continue;
            textView = this.cellViews.get(key);
            break;
        }
        return textView;
    }

    /**
     * True when the new tree has a different row count, a row has a different cell count, or a
     * cell's reference, or its name for template cells, differs; also true when comparing throws.
     * Example: the same rows with one cell now pointing at another instance give true.
     */
    public final boolean hasRepeatableSummaryChanged(FormNode newElements)
    {
        boolean bRet = true;
        String sMsg = "";
        try
        {
            FormNode oldElements = this.cachedElements;
            int oldCount = oldElements.children.size();
            int newCount = newElements.children.size();

            if (oldCount != newCount)
            {
                sMsg = " parent children count: "
                        + oldElements.children.size() + " vs "
                        + newElements.children.size();
            }
            else
            {
                boolean bChanged = false;
                for (int i = 0; i < newElements.children.size(); i++)
                {
                    FormNode oldChild = oldElements.getChild(i);
                    FormNode newChild = newElements.getChild(i);
                    // Leaf rows are not compared cell by cell.
                    if (!newChild.isLeaf())
                    {
                        if (oldChild.children.size() != newChild.children.size())
                        {
                            sMsg = "child [" + i + "] count:"
                                    + oldChild.children.size() + " vs "
                                    + newChild.children.size();
                            bChanged = true;
                            break;
                        }
                        for (int j = 0; j < newChild.children.size(); j++)
                        {
                            FormNode oldCell = oldChild.getChild(j);
                            FormIndex oldIndex = oldCell.formIndex;
                            String sOldVal = null;
                            if (oldIndex != null)
                            {
                                sOldVal = oldIndex.getReference()
                                        .toString();
                            }
                            else
                            {
                                sOldVal = oldCell.name;
                            }
                            FormNode newCell = newChild.getChild(j);
                            FormIndex newIndex = newCell.formIndex;
                            String sNewVal = null;
                            if (newIndex != null)
                            {
                                sNewVal = newIndex.getReference()
                                        .toString();
                            }
                            else
                            {
                                sNewVal = newCell.name;
                            }
                            if (!sOldVal.equals(sNewVal))
                            {
                                sMsg = "child [" + i + "][" + j + "] val:"
                                        + sOldVal + " vs " + sNewVal;

                                bChanged = true;
                                break;
                            }
                        }
                    }
                    if (bChanged)
                        break;
                }
                bRet = bChanged;
            }

        }
        catch (Exception e)
        {
            // Any exception leaves the result at true and logs its message.
            sMsg = e.getMessage();
        }
        Log.i("FixedTableQuesionView",
                TextUtils2.buildStringWithFlag("hasRepeatableSummaryChanged ret:",
                        ", ref:", bRet).append(newElements.formIndex.getReference()).append(", ").append(sMsg).toString());
        return bRet;
    }

    /**
     * True only when row count display is on and the template has exactly one weight per data
     * column plus one per leading column. Example: a summary with repeatable columns "a,b,c" and
     * both leading columns needs 5 weights.
     */
    public final boolean hasRowCountColumnWeight()
    {
        boolean bWithCount = false;

        TreeElement localTreeElement = this.formController.getElement(this.formIndex).toEntryPrompt().mTreeElement;
        int n;
        if (localTreeElement.isRepeatableSummary())
        {
            n = localTreeElement.getRepeatableColumns().split(",").length;
            n += this.leadingColumnCount;
            if (this.rowCountDisplay) {
                if (localTreeElement.getColumnWeight() != null) {
                    if (localTreeElement.getColumnWeight().length == n) {
                        bWithCount = true;
                    }
                }
            }
        }
        else
        {
            // Non-summary tables do not count template child 0 as a column.
            n = localTreeElement.getNumChildren() - 1;
            n += this.leadingColumnCount;
            if (this.rowCountDisplay) {
                if (localTreeElement.getColumnWeight() != null) {
                    if (localTreeElement.getColumnWeight().length == n) {
                        bWithCount = true;
                    }
                }
            }
        }
        android.device.StringHelpers.logInfoValueLast(
                "hasRowCountColumnWeight ret:", "FixedTableQuesionView", bWithCount);
        return bWithCount;
    }

    /**
     * Same rule as hasRowCountColumnWeight, applied to the sequence column.
     */
    public final boolean hasSequenceColumnWeight()
    {
        boolean bWithSequence = false;
        TreeElement localTreeElement = this.formController.getElement(this.formIndex).toEntryPrompt().mTreeElement;
        int n;
        if (localTreeElement.isRepeatableSummary())
        {
            n = localTreeElement.getRepeatableColumns().split(",").length;
            n += this.leadingColumnCount;
            if (this.sequenceColumnDisplay) {
                if (localTreeElement.getColumnWeight() != null)
                    if (localTreeElement.getColumnWeight().length == n) {
                        bWithSequence = true;
                    }
            }
        }
        else
        {
            n = localTreeElement.getNumChildren() - 1;
            n += this.leadingColumnCount;
            if (this.sequenceColumnDisplay) {
                if (localTreeElement.getColumnWeight() != null)
                    if (localTreeElement.getColumnWeight().length == n)
                        bWithSequence = true;
            }
        }
        android.device.StringHelpers.logInfoValueLast(
                "hasSequenceColumnWeight ret:", "FixedTableQuesionView", bWithSequence);
        return bWithSequence;
    }

    /**
     * Marks every column visible again; updateColumnsVisibility calls it before hiding empty
     * columns, and fitToWidth reads the result.
     */
    public final void initColumnVisibleList()
    {
        if (this.columnWidths != null)
        {
            this.columnVisible = new boolean[this.columnWidths.length];

            int loopCount = this.columnVisible.length;
            for (int i = 0; i < loopCount; i++)
            {
                this.columnVisible[i] = true;
            }
            StringBuilder localStringBuilder = new StringBuilder("initColumnVisibledList length:");
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(this.columnWidths.length, "FixedTableQuesionView",
                    localStringBuilder);
        }
    }
  /**
   * Set by setBorderVisible and read when painting the top of the first row, in
   * invalidateScoreCard and setTableBackgroundDrawable.
   */
  public boolean aboveBorder;
  /**
   * Set by setBorderVisible; adds a bottom line to the last painted row.
   */
  public boolean belowBorder;
	/**
	 * Set by invalidateScoreCard from the prompts of painted body rows; hasLeftBorder returns it
	 * for score cards and it decides the closing style of the last row.
	 */
	public boolean answerBordered;

	/**
	 * Lays out the score card: widths come from weights or from the content of relevant rows, are
	 * then equalized or stretched, and are applied to captions and answers. Rows get visibility,
	 * text colors, justification and backgrounds, and the last painted row gets closing borders. A
	 * card where only the header row is painted is hidden together with its caption.
	 */
	public final void invalidateScoreCard() {

        final int layoutWidth = this.getLayoutWidth();
        StringBuilder builder = new StringBuilder("invalidateScoreCard: ref: ");
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(builder.append(this.formIndex.getReference()).append(", mFormIndex: ").append(this.formIndex)
                .append(", Build.MODEL:"), Build.MODEL, "FixedTableQuesionView");
        TableLayout scoreCardTable = (TableLayout)findViewById(R.id.table_body);
        if (scoreCardTable.getChildCount() == 0) {
    		return;
    	}
    	
        // Weighted cards take widths from getScoreCardColumnWidthsByWeight; otherwise each row is
        // measured below.
        final boolean bFixWidth = hasFloatWidth(0);
	    int[] columnWidths = null;
	    if (bFixWidth) {
	        columnWidths = getScoreCardColumnWidthsByWeight();
	    }
	    else {
	    	// measure every column from the content of the relevant rows
	    	com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(layoutWidth, "getScoreCardColumnWidthsByRow: fullWidth: ",
	    			"FixedTableQuesionView");
	    	ViewGroup table = (TableLayout)findViewById(R.id.table_body);
	    	int selectButtonHeight = 0;
	    	// Each row's first cell is the caption and its second a ScoreCardView, which the cast
	    	// requires. A column keeps the first non-zero width found for it.
	    	for (int rowIdx = 0; rowIdx < table.getChildCount(); rowIdx++) {

	    		ViewGroup row = (TableRow)table.getChildAt(rowIdx);
	    		if (row.getChildCount() > 0) {

	    			View captionCell = row.getChildAt(0);
	    			View answerCell = row.getChildAt(1);
	    			if (answerCell instanceof ViewGroup) {

	    				ViewGroup answerGroup = (ViewGroup)answerCell;
	    				if (columnWidths == null) {
	    					columnWidths = new int[answerGroup.getChildCount() + 1];
	    				}
	    				ScoreCardView scoreCardCell = (ScoreCardView)answerCell;
	    				// The select button height from the first score card measured is the
	    				// minimum used for option columns.
	    				if (selectButtonHeight == 0) {
	    					selectButtonHeight = scoreCardCell.getSelectButtonHeight();
	    				}
	    				if (this.formController.isIndexRelevant(scoreCardCell.getFormIndex())) {

	    					if (captionCell instanceof LinearLayout) {

	    						captionCell.setVisibility(View.VISIBLE);
	    						TextView caption = (TextView)captionCell.findViewById(R.id.question_text);
	    						if (caption != null) {

	    							caption.getText().toString();
	    							// The caption column takes a third of the layout width, so 900
	    							// pixels give 300.
	    							columnWidths[0] = layoutWidth / 3;
	    							if (AppConstants.isOffline) {
	    								StringBuilder detail = new StringBuilder("getScoreCardColumnWidthsByRow SET fullWidth/3 -> columnWidths[0]: ");
	    								com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(columnWidths[0], "FixedTableQuesionView", detail);
	    							}
	    						}
	    					}
	    					scoreCardCell.setVisibility(View.VISIBLE);
	    					for (int k = 0; k < answerGroup.getChildCount(); k++) {

	    						View child = answerGroup.getChildAt(k);
	    						if (child != null) {

	    							final int columnIdx = k + 1;
	    							// Image options take their intrinsic width plus two half
	    							// paddings, at least the select button height plus padding and
	    							// at most the layout width. Example: a 40 pixel image, half
	    							// padding 4 and button height 48 give 48, raised to 56.
	    							if (columnWidths[columnIdx] == 0 && child instanceof ImageView) {

	    								ImageView img = (ImageView)child;
	    								Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow img.w:" + img.getDrawable().getIntrinsicWidth());
	    								float halfPadding = getContext().getResources().getDimension(R.dimen.shading_half_padding);
	    								int intrinsicWidth = img.getDrawable().getIntrinsicWidth();
	    								int padding = (int)(halfPadding * 2.0F);
	    								int cellWidth = intrinsicWidth + padding;
	    								if (cellWidth < layoutWidth) {

	    									int minWidth = padding + selectButtonHeight;
	    									if (cellWidth < minWidth) {
	    										columnWidths[columnIdx] = minWidth;
	    									}
	    									else {
	    										columnWidths[columnIdx] = cellWidth;
	    									}
	    								}
	    								else {
	    									columnWidths[columnIdx] = layoutWidth;
	    								}
	    								StringBuilder detail = android.device.StringHelpers.newBuilderAround(columnIdx, "getScoreCardColumnWidthsByRow columnWidths[", "]: ");
	    								com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(columnWidths[columnIdx], "FixedTableQuesionView", detail);
	    							}
	    							// Text options follow the same rule, measured with
	    							// getTextWidth.
	    							if (columnWidths[columnIdx] == 0 && child instanceof TextView) {

	    								TextView option = (TextView)child;
	    								String optionName = option.getText().toString();
	    								float halfPadding = getContext().getResources().getDimension(R.dimen.shading_half_padding);
	    								int textWidth = getTextWidth(option);
	    								int padding = (int)(halfPadding * 2.0F);
	    								int cellWidth = textWidth + padding;
	    								if (cellWidth < layoutWidth) {

	    									int minWidth = padding + selectButtonHeight;
	    									if (cellWidth < minWidth) {
	    										columnWidths[columnIdx] = minWidth;
	    									}
	    									else {
	    										columnWidths[columnIdx] = cellWidth;
	    									}
	    								}
	    								else {
	    									columnWidths[columnIdx] = layoutWidth;
	    								}
	    								if (AppConstants.isOffline) {
	    									StringBuilder detail = new StringBuilder("getScoreCardColumnWidthsByRow SET optionName: ")
	    											.append(optionName).append(", columnWidths[").append(columnIdx).append("]: ");
	    									com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(columnWidths[columnIdx], "FixedTableQuesionView", detail);
	    								}
	    							}
	    						}
	    					}
	    				}
	    				else if (AppConstants.isOffline) {
	    					Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow omit row[" + rowIdx + "] due to NOT RELEVANT");
	    				}
	    				// Header options are measured whether or not the header's question is
	    				// relevant, and without the button-height minimum.
	    				if (rowIdx == 0) {

	    					// the first row is always measured, relevant or not
	    					for (int k = 0; k < answerGroup.getChildCount(); k++) {

	    						View child = answerGroup.getChildAt(k);
	    						if (child != null) {

	    							final int columnIdx = k + 1;
	    							if (columnWidths[columnIdx] == 0 && child instanceof TextView) {

	    								TextView option = (TextView)child;
	    								String optionName = option.getText().toString();
	    								float halfPadding = getContext().getResources().getDimension(R.dimen.shading_half_padding);
	    								int cellWidth = getTextWidth(option) + (int)(halfPadding * 2.0F);
	    								if (cellWidth < layoutWidth) {
	    									columnWidths[columnIdx] = cellWidth;
	    								}
	    								else {
	    									columnWidths[columnIdx] = layoutWidth;
	    								}
	    								if (AppConstants.isOffline) {
	    									StringBuilder detail = new StringBuilder("getScoreCardColumnWidthsByRow in row 0 SET optionName: ")
	    											.append(optionName).append(", columnWidths[").append(columnIdx).append("]: ");
	    									com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(columnWidths[columnIdx], "FixedTableQuesionView", detail);
	    								}
	    							}
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}
	    	// The caption column is capped at the layout width.
	    	if (columnWidths[0] > layoutWidth) {
	    		columnWidths[0] = layoutWidth;
	    	}
	    }
	    
	    // Equal spacing gives every score column the widest score column's width; the caption
	    // column is left out.
	    if (this.equallySpaceColumns) {
	    	
	    	int maxWidth = 0;
			for (int columnIdx = 0; columnIdx < columnWidths.length; columnIdx++) {

				if (columnIdx == 0) {
					
					continue;
				}
	    		final int cellWidth = columnWidths[columnIdx]; 
	    		if (maxWidth < cellWidth) {
	    			
	    			maxWidth = cellWidth;
	    		}
	    	}
	    	for (int columnIdx = 0; columnIdx < columnWidths.length; columnIdx++) {
	    		
				if (columnIdx == 0) {
					
					continue;
				}
				columnWidths[columnIdx] = maxWidth;
	    	}
	    }
	    
	    // Stretches score columns to fill the layout width minus the caption column. Example: 1000
	    // pixels, a 300 pixel caption and three 100 pixel columns: 300 < 700, so 100 * 700 / 300 =
	    // 233 in integer math, 233, and the last gets 700 - 466 = 234.
	    if (this.fitToWidth) {

	        final int fullWidth = this.getLayoutWidth();
	    	
    		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(fullWidth, "FixedTableQuesionView", new StringBuilder("utilizingFullScreenWidthForScoreCard ")
    				.append(" bEquallySpaceColumns:").append(this.equallySpaceColumns)
    				.append(", bUtilizingFullScreenWidth:").append(this.fitToWidth)
    				.append(", newWidth: ")
    				);
	    	int totalShowed = 0;
	    	int newWidth = 0;
			for (int columnIdx = 0; columnIdx < columnWidths.length; columnIdx++) {
				
				if (columnIdx == 0) {
					
					newWidth = columnWidths[columnIdx];
				}
				else {
					
					totalShowed += columnWidths[columnIdx];
				}
			}
			newWidth = fullWidth - newWidth;

			boolean bNeedToChange = totalShowed < newWidth;
    		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(android.device.StringHelpers.newPairBuilder("utilizingFullScreenWidthForScoreCard totalShowed: ",
    				totalShowed, newWidth, ", newWidth without first column: ", ", bNeedToChange: "),
    				bNeedToChange, "FixedTableQuesionView");
			if (bNeedToChange) {
				
				int totalProcessedWidth = 0;
				for (int columnIdx = 0; columnIdx < columnWidths.length; columnIdx++) {

					if (columnIdx == 0) {
						
						continue;
					}
			        float width = 0;
			        final int showedColWidth = columnWidths[columnIdx]; 
					width = showedColWidth * newWidth / totalShowed;
			        Log.i("FixedTableQuesionView", android.device.StringHelpers.newBuilderAround(columnIdx, "utilizingFullScreenWidthForScoreCard Bef showedColWidth[", "]:")
			            	.append(columnWidths[columnIdx])
			            	.append(", width:").append(width)
			            	.toString());
			        if (columnIdx == columnWidths.length - 1) {
			    		columnWidths[columnIdx] = newWidth - totalProcessedWidth;
			        }
			        else {
		                columnWidths[columnIdx] = Float.valueOf(width).intValue();
		                totalProcessedWidth += columnWidths[columnIdx];
			        }
			        Log.i("FixedTableQuesionView", android.device.StringHelpers.newBuilderAround(columnIdx, "utilizingFullScreenWidthForScoreCard Aft showedColWidth[", "]:")
			            	.append(columnWidths[columnIdx])
			            	.append(" by SRC ")
			            	.toString());
				}
			}
	    	
	    }

    	// The border width also serves as the line width of each row's shading shape.
    	final float cellPadding_Width = this.getResources().getDimension(R.dimen.shading_border_width);

        // the last painted row gets its closing borders after the loop
        View prevBottom = null;
        // Counts painted rows, so shading alternates over visible rows only and hidden rows do not
        // shift it.
        int visibleStep = 0;
        for (int rowIndex = 0; rowIndex < scoreCardTable.getChildCount(); rowIndex++) {

            TableRow scoreCardRow = (TableRow)scoreCardTable.getChildAt(rowIndex);
            scoreCardRow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            boolean rowVisible = false;
            // Within a row only the ScoreCardView cell does work; cell1 is the caption cell in
            // position 0.
            for (int j = 0; j < scoreCardRow.getChildCount(); j++) {

                View cell1 = scoreCardRow.getChildAt(0);
                View cell = scoreCardRow.getChildAt(j);
                final boolean isScoreCardCell = cell instanceof ScoreCardView;
                
                if (isScoreCardCell) {
                    ScoreCardView scoreCardCell = (ScoreCardView) cell;
                    FormIndex fi = scoreCardCell.getFormIndex();
                    // Relevance decides whether a body row is shown; rows left invisible are not
                    // painted.
                    if (this.formController.isIndexRelevant(fi)) {
                    	scoreCardRow.setVisibility(View.VISIBLE);
                    	rowVisible = true;
                    }
                    else {
                    	// the header row stays visible
                    	if (rowIndex > 0) {
                    		scoreCardRow.setVisibility(View.GONE);
                    	}
                    	if (rowIndex == 0) {
                    		rowVisible = true;
                    	}
                    }

                    if (cell1 instanceof LinearLayout) {

                        // Shaded captions and hints take the table's shading colors; unshaded
                        // captions get black with selected and disabled colors.
                        if (isCellShaded(visibleStep, 0)) {
	                        TableTextView caption = (TableTextView)cell1.findViewById(R.id.question_text);
	                        if (caption != null) {
	                            caption.setTextColor(this.getTextColor(visibleStep, 0, true));
	                        }
	                        TableTextView hint = (TableTextView)cell1.findViewById(R.id.help_text);
	                        if (hint != null) {
	                            hint.setTextColor(this.getTextColor(visibleStep, 0, false));
	                        }
                        }
                        else {
	                        TableTextView caption = (TableTextView)cell1.findViewById(R.id.question_text);
                            if (caption != null) {
	                            final int[][] states = new int[][] {
		                        		new int[]{android.R.attr.state_selected},
		                        		new int[]{-android.R.attr.state_enabled},
		                        		new int[]{android.R.attr.state_enabled}
	                            };
	                            final int[] colors = new int[3];
	                            colors[0] = getContext().getResources().getColor(R.color.shading_selected_text_color);
	                            colors[1] = getContext().getResources().getColor(R.color.shading_disable_text_color);
	                            colors[2] = Color.BLACK;
	                      		caption.setTextColor(new ColorStateList(states, colors));
	                        }
                        }
                        {
	                        // The caption cell takes column 0's width and is centered vertically;
	                        // with justification, caption and hint fill the cell so their gravity
	                        // has room to act.
	                        TableRow.LayoutParams params = new TableRow.LayoutParams(columnWidths[0], TableLayout.LayoutParams.WRAP_CONTENT );
	                        params.gravity = Gravity.CENTER_VERTICAL;
	                        cell1.setLayoutParams(params);
                            TreeElement element = formController.getQuestionPrompt(scoreCardCell.getFormIndex()).mTreeElement;
                            if (element.hasJustification()) {

                                TableTextView caption = (TableTextView)cell1.findViewById(R.id.question_text);
                                if (caption != null) {
	                                LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams)caption.getLayoutParams();
                                	textParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                	if (element.getCaptionJustification() == 0) {

	                                	caption.setGravity(Gravity.LEFT);
                                	}
                                	else if (element.getCaptionJustification() == 1) {

	                                	caption.setGravity(Gravity.CENTER_HORIZONTAL);
                                	}
                                	else if (element.getCaptionJustification() == 2) {

	                                	caption.setGravity(Gravity.RIGHT);
                                	}
                                }
                                TableTextView hint = (TableTextView)cell1.findViewById(R.id.help_text);
                                if (hint != null) {
	                                LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams)hint.getLayoutParams();
                                	textParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                	if (element.getHintJustification() == 0) {

	                                	hint.setGravity(Gravity.LEFT);
                                	}
                                	else if (element.getHintJustification() == 1) {

	                                	hint.setGravity(Gravity.CENTER_HORIZONTAL);
                                	}
                                	else if (element.getHintJustification() == 2) {

	                                	hint.setGravity(Gravity.RIGHT);
                                	}
                                }
                            }
                        }
                    }

                    // answer k of the cell takes the width of column k + 1
                    int k = 0;
                    while (k < scoreCardCell.getChildCount()) {
                        View child = scoreCardCell.getChildAt(k);
                        k++;
                    	// Answer k takes the width of column k + 1; widths below 1 become 1 so no
                    	// answer collapses.
                    	int width = columnWidths[k];
                        if (width < 1) {
                        	
	                        if (AppConstants.isOffline) {
	
	                        	Log.i("FixedTableQuesionView", "invalidateScoreCard REPLACE expectedWidth: " + width + " WITH : 1");
	                        }
	
                        	width = 1;
                        }
                        if (child != null) {
                        	
	                        TableRow.LayoutParams params = new TableRow.LayoutParams(width, TableLayout.LayoutParams.MATCH_PARENT );
                            if (AppConstants.isOffline) {
                            	
	                        	StringBuilder detail = android.device.StringHelpers.newBuilderAround(width, "invalidateScoreCard , expectedWidth:", ", Build.MODEL:")
                                	.append(Build.MODEL)
                                	.append(", getScreenLayout:");
	                        	com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(this.getContext().getResources().getConfiguration().screenLayout
	                        			& Configuration.SCREENLAYOUT_SIZE_MASK, "FixedTableQuesionView", detail);
                            }
                            // Comment edit texts keep 5 pixels free on the right and wrap their
                            // height; shaded ones take the row text color.
                            if (child instanceof EditText) {
                            	
		                        params = new TableRow.LayoutParams(width - 5, TableLayout.LayoutParams.WRAP_CONTENT );
		                        params.setMargins(0, 0, 5, 0);
		                        params.gravity = Gravity.CENTER_VERTICAL;
                            	if (isCellShaded(visibleStep, 2)) {
		                            ((EditText)child).setTextColor(this.getTextColor(visibleStep, 2, false));
                            	}
                            }
                            if (child instanceof RadioButton || child instanceof CheckBox) {

		                        params.gravity = Gravity.CENTER_VERTICAL;
                            }
                            // Images wider than their column are scaled down in height by the same
                            // ratio: a 200 by 100 image in a 150 pixel column gets height 75.
                            if (child instanceof ImageView) {
                            	
                            	ImageView img = (ImageView)child;
                            	int intrinsicWidth = img.getDrawable().getIntrinsicWidth();
                            	int intrinsicHeight = img.getDrawable().getIntrinsicHeight();

                            	final int boundWidth = width;
                            	com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("invalidateScoreCard , expectedWidth:", width,
                                        intrinsicWidth, ", boundWidth:", "FixedTableQuesionView");
                        		
                            	if (intrinsicWidth > boundWidth) {

                            		float rate = (float)boundWidth / (float)intrinsicWidth;
                                    params.height = (int)(intrinsicHeight * rate);
                            	}
                            	else {
                            		
                                    params.height = intrinsicHeight;
                            	}
                            	params.gravity = Gravity.CENTER_VERTICAL;
                            }
                            child.setLayoutParams(params);
                        }
                    }
                }

                // Painted rows get fill and side borders. The header drops its sides without a
                // heading border, or gains a top when aboveBorder is set; body rows whose answer
                // has no border get fill only.
                if (rowVisible) {
                	EnumSet<FillStyle> style = EnumSet.of(FillStyle.FILL, FillStyle.BORDER_LEFT, FillStyle.BORDER_RIGHT);
                	if (rowIndex == 0) {
                		if (!hasRightBorder()) {
                			style.remove(FillStyle.BORDER_LEFT);
                			style.remove(FillStyle.BORDER_RIGHT);
                		}
                		else if (this.aboveBorder) {
                			style.add(FillStyle.BORDER_TOP);
                		}
                	}
                	else if (isScoreCardCell && !(this.answerBordered = this.formController.getQuestionPrompt(((ScoreCardView)cell).getFormIndex()).hasAnswerBorder(getContext()))) {
                		style = EnumSet.of(FillStyle.FILL);
                	}
	                Context context = this.getContext();
	                // Color follows the painted-row count, so alternation ignores hidden rows.
	                int color2 = getCellBackgroundColor(visibleStep, 0);
	                int color3 = this.getResources().getColor(R.color.table_grid_line_color);
	                ShadingShape2 shape = new ShadingShape2(color2, color3, cellPadding_Width, style);
	                scoreCardRow.setBackgroundDrawable(new ShapeDrawable(shape));
	                visibleStep ++;
	                prevBottom = scoreCardRow;
                }
            }
        }
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(visibleStep, "invalidateScoreCard , visibleStep:", "FixedTableQuesionView");
        // The header row is painted whether or not it is relevant, so a count of one means no body
        // row is visible.
        if (visibleStep == 1) {

            scoreCardTable.setVisibility(View.GONE);
            findViewById(R.id.question_text).setVisibility(View.GONE);
        }
        else {
            scoreCardTable.setVisibility(View.VISIBLE);
        	TextView questionText = (TextView)findViewById(R.id.question_text);

            final String newQuestionText = questionText.getText().toString().trim();
            // A blank caption is hidden even when the card is shown.
            if (newQuestionText.equals("")) {
                questionText.setVisibility(View.GONE);
            }
            else {
                questionText.setVisibility(View.VISIBLE);
            }
	        // The last painted row is repainted with sides and, when belowBorder is set, a bottom
	        // line, or with fill only when the last checked answer had no border.
	        if (prevBottom != null) {

				EnumSet<FillStyle> borderedStyle = EnumSet.of(FillStyle.FILL, FillStyle.BORDER_LEFT, FillStyle.BORDER_RIGHT);
				if (this.belowBorder) {
					borderedStyle.add(FillStyle.BORDER_BOTTOM);
				}
				EnumSet<FillStyle> style = !this.answerBordered ? EnumSet.of(FillStyle.FILL) : borderedStyle;
				
	            Context context = this.getContext();
	            int color2 = getCellBackgroundColor(visibleStep - 1, 0);
	            int color3 = this.getResources().getColor(R.color.table_grid_line_color);
	            ShadingShape2 shape = new ShadingShape2(color2, color3, cellPadding_Width, style);
	            prevBottom.setBackgroundDrawable(new ShapeDrawable(shape));
	        }
        }
        if (AppConstants.isOffline) {
        	
        	com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(visibleStep, "invalidateScoreCard: end visibleStep:", "FixedTableQuesionView");
        }
    }
	// widest width required by a special widget
	public int specialWidgetMaxWidth;
    /**
     * Set by buildGrid and buildCaptionBasedGrid; changes how updateColumnsVisibility,
     * setTableBackgroundDrawable, populateTable and hasRightBorder behave.
     */
    public boolean gridMode;

	/**
	 * A null, empty or "3.0" form version counts as legacy, which adds default shading colors and
	 * makes hasRightBorder report a heading border.
	 */
	public final boolean isLegacyFormVersion() {
		String version = formController.formDef.getInstance().formVersion;
		return (version == null || version.equals("") || version.equals("3.0"));
	}

	/**
	 * Zero-width columns are skipped when counting, so alternating shading follows the shown
	 * columns. Example: widths {100, 0, 80} make column 2 count as column 1. Row 0 is shaded as
	 * the heading in every mode; TOP_ROW also shades row 1, and the column modes shade only rows
	 * after 0.
	 */
	public final boolean isCellShaded(int row, int column) {
		int col = column;
		if (columnWidths != null && columnWidths.length > column) {
			col = -1;
			for (int i = 0; i <= column; i++) {
				if (columnWidths[i] > 0) {
					col++;
				}
			}

		}
		boolean shaded = false;
		if (shadedType == TreeElement.ShadedType.TOP_ROW) {
			shaded = row == 1;
		} else if (shadedType == TreeElement.ShadedType.EVR_OTHER_ROW) {
			shaded = (row % 2) == 0;
		} else if (shadedType == TreeElement.ShadedType.FIRST_COL) {
			shaded = (row > 0 && col == 0);
		} else if (shadedType == TreeElement.ShadedType.EVR_OTHER_COL) {
			shaded = (row > 0 && (col % 2) == 0);
		}
		shaded = shaded || row == 0;
		return shaded;
    }
	/**
	 * True when the weights array has an entry for the column.
	 */
	public final boolean hasFloatWidth(int col) {
		return (columnWeights != null && columnWeights.length > col);
	}
	/**
	 * Posts a layout update to the UI thread
	 */
	public final void postLayoutUpdate() {
		// new Handler() binds to the calling thread's looper, so the measure runs after the
		// current message finishes, with unspecified measure specs.
		Handler updateHandler = new Handler();
		updateHandler.post(new Runnable() {
			
			public void run() {
				FixedTableQuesionView.this.onMeasure(0,0);
			}
		});
	}

	/**
	 * Stores the flag, then repaints only the part of the table that this border touches.
	 */
	public final void setBorderVisible(BorderStyle border, boolean value) {
		if (border.equals(BorderStyle.ABOVE)) {
			aboveBorder = value;
		} else if (border.equals(BorderStyle.BELOW)) {
			belowBorder = value;
		}
		setTableBackgroundDrawable(border);
	}

	@Override
	public final boolean hasBottomBorder() {
		return captionVertical;
	}

	/**
	 * The top border depends on the caption being shown.
	 */
	@Override
	public final boolean hasTopBorder() {
		View caption = findViewById(R.id.question_text);
		return (caption.getVisibility() != View.GONE);
	}
	/**
	 * Score cards report answerBordered from the last invalidateScoreCard. Other tables check the
	 * last row: a cell whose tag, set by setTableBackgroundDrawable, lacks a bottom border makes
	 * the result false, and untagged cells do not count. At least one row must exist.
	 */
	@Override
	public final boolean hasLeftBorder() {
		if (_bScoreCard) {
			return answerBordered;
		}
		TableLayout table = (TableLayout) findViewById(R.id.table_body);
		int rowCount = table.getChildCount();
		TableRow lastRow = (TableRow) table.getChildAt(rowCount-1);
		boolean answerBordered = true;
		
		for (int i=0;i<lastRow.getChildCount();i++) {
			View curCol = lastRow.getChildAt(i);
			if (curCol.getTag() instanceof Set) {
				Set<FillStyle> curColBorder = (Set<FillStyle>)curCol.getTag();
				if (!curColBorder.contains(FillStyle.BORDER_BOTTOM)) {
					com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(i,"isBorderAroundAnswer NO BORDER_BOTTOM at column: ", LOG_TAG);
					answerBordered = false;
					break;
				}
			}
		}
		return answerBordered;
	}

	/**
	 * Renumbers the visible rows in the row count column
	 */
	public final void refreshRowNumber() {
		TableLayout table = (TableLayout) findViewById(R.id.table_body);
		StringBuilder builder = new StringBuilder("refreshRowNumber bRowCountDisplay:");
		boolean display = rowCountDisplay;
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(builder, display, LOG_TAG);
		if (display) {
			int rowNumber = 0;
			try {
				// row 0 is the heading row
				for (int i=1;i<table.getChildCount();i++) {
					TableRow curRow = (TableRow) table.getChildAt(i);
					// Only VISIBLE rows with a TextView at the count position are numbered.
					// Example: rows 1 to 4 with row 2 hidden get 1, none, 2 and 3.
					if (curRow.getVisibility() == View.VISIBLE) {
						View curCol = curRow.getChildAt(getRowCountPos());
						if (curCol instanceof TextView) {
							rowNumber++;
							((TextView) curCol).setText(String.valueOf(rowNumber));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Grid mode checks the heading row's cell tags for a top border. Otherwise legacy forms report
	 * a border, custom shading asks the prompt, and default shading reads the custom boolean named
	 * after the form key plus "_BORDER_AROUND_HEADING"; errors and other cases give false.
	 */
	@Override
	public final boolean hasRightBorder() {
		if (gridMode) {
			TableLayout table = (TableLayout) findViewById(R.id.table_body);
			TableRow headingRow = (TableRow) table.getChildAt(0);
			boolean headingBordered = true;
			for (int i=0;i<headingRow.getChildCount();i++) {
				View curCol = headingRow.getChildAt(i);
				if (curCol.getTag() instanceof Set) {
					Set<FillStyle> curColBorder = (Set<FillStyle>)curCol.getTag();
					if (!curColBorder.contains(FillStyle.BORDER_TOP)) {
						com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(i,"isBorderAroundHeading NO BORDER_TOP at column: ", LOG_TAG);
						headingBordered = false;
						break;
					}
				}
			}
			return headingBordered;
		}
		FormEntryPrompt curPrompt = formController.getElement(formIndex).toEntryPrompt();
		if (isLegacyFormVersion()) {
			return true;
		}
		try {
			if (curPrompt.isCustomShading()) {
				return curPrompt.isBorderAroundHeading();
			} else if (curPrompt.isDefaultShading()) {
				return CustomLayoutUtils.INSTANCE.getCustomBoolean(getContext(), curPrompt.getFormKey() + "_BORDER_AROUND_HEADING", false);
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Gives every answer column the widest column width when columns are equally spaced,
	 * otherwise reapplies the stored column widths.
	 */
	public final void replaceColWidthByMaxWidth() {
		if (AppConstants.isOffline)
			Log.i(LOG_TAG, "replaceColWidthByMaxWidth bEquallySpaceColumns:" + equallySpaceColumns
					+ ", containsSpecialWidget:" + containsSpecialWidget());
		// With special widgets, every data cell takes specialWidgetMaxWidth; otherwise the widest
		// stored width is applied, but only when some width is positive. Example: {80, 120, 100}
		// become 120 each, in header and body rows alike, with leading cells left out.
		if (equallySpaceColumns) {
			TableLayout table = (TableLayout) findViewById(R.id.table_body);
			int maxWidth;
			boolean bChange = true;
			if (containsSpecialWidget())
				maxWidth = specialWidgetMaxWidth;
			else {
				maxWidth = 0;
				bChange = false;
				for (int w: columnWidths) {
					if (w > maxWidth) {
						if (maxWidth==0)
							bChange = true;
						maxWidth = w;
					}
				}
			}

			if (AppConstants.isOffline)
				Log.i(LOG_TAG, "replaceColWidthByMaxWidth maxWidth:" + maxWidth + ", bChange: " + bChange);
			// leading columns do not count
			if (bChange) {
				for (int i=0;i<table.getChildCount();i++) {
					TableRow curRow = (TableRow) table.getChildAt(i);
					for (int j=0;j<curRow.getChildCount();j++) {
						if (j >= leadingColumnCount) {
							View curCol = curRow.getChildAt(j);
							if (curCol != null) {
								TableRow.LayoutParams layout = (TableRow.LayoutParams) curCol.getLayoutParams();
								layout.width = maxWidth;
								columnWidths[j-leadingColumnCount] = maxWidth;
								curCol.setLayoutParams(layout);
							}
						}
					}
				}
			}
		} else {
			// Without equal spacing the stored widths are written back to every data cell.
			TableLayout table = (TableLayout) findViewById(R.id.table_body);
			// leading columns do not count
			for (int i=0;i<table.getChildCount();i++) {
				TableRow curRow = (TableRow) table.getChildAt(i);
				for (int j=0;j<curRow.getChildCount();j++) {
					if (j >= leadingColumnCount) {
						View curCol = curRow.getChildAt(j);
						if (curCol != null) {
							TableRow.LayoutParams layout = (TableRow.LayoutParams) curCol.getLayoutParams();
							layout.width = columnWidths[j-leadingColumnCount];
							curCol.setLayoutParams(layout);
						}
					}
				}
			}
		}
	}

	/**
	 * Widens the layout of a cell holding a special widget to the widget's minimum width
	 */
	public final void replaceColWidthIfNeeded(View view, int column, TableRow.LayoutParams layout) {
		if (AppConstants.isOffline) {
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(android.device.StringHelpers.newBuilderAround(column, "replaceColWidthIfNeeded mSpecialWidgets[",
					"]: "), columnFlags[column], LOG_TAG);
		}
		// Both branches below apply the same rule, raising the layout width to the widget's
		// minimum; the column is then flagged and specialWidgetMaxWidth updated. columnFlags must
		// have an entry for the column.
		if (view instanceof QuestionView) {
			QuestionView qv = (QuestionView) view;
			if (qv.getWidgetClass() instanceof MinimumWidthProvider) {
				int minWidth = ((MinimumWidthProvider) qv.getWidgetClass()).getMinimumWidth();
				if (AppConstants.isOffline) {
					StringBuilder builder = new StringBuilder("replaceColWidthIfNeeded ITableLayout , layout.width: ");
					com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedPair(layout.width, minWidth, " replace layout width by: ", LOG_TAG, builder);
				}
				if (hasFloatWidth(column)) {
					if (layout.width < minWidth) {
						layout.width = minWidth;
					}
				} else if (layout.width < minWidth) {
					layout.width = minWidth;
				}
				if (specialWidgetMaxWidth < layout.width) {
					specialWidgetMaxWidth = layout.width;
				}
				columnFlags[column] = true;
			}
		}
	}

	/**
	 * Check if column width of all provided columns exceed current screen width
	 */
	public final void resetColumnHasScreenWidth() {
		// Columns whose width equals the previous layout width or exceeds the new one are
		// remeasured from their caption text and capped at the new width. Example: a 1200 pixel
		// column after the layout shrinks to 800 becomes its caption's width, at most 800. The
		// layoutWidth field itself is not updated here.
		int newWidth = getLayoutWidth();
		StringBuilder builder = new StringBuilder("resetColumnHasScreenWidth mScreenWidth:");
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedPair(layoutWidth, newWidth, ", newScreenWidth:", LOG_TAG, builder);

		boolean[] bNeedResetWidth = new boolean[columnWidths.length];
		int[] newColWidths = new int[columnWidths.length];
		for (int i=0;i<columnWidths.length;i++) {
			newColWidths[i] = 0;
			if (columnWidths[i] == layoutWidth || columnWidths[i] > newWidth) {
				Log.i(LOG_TAG, "resetColumnHasScreenWidth need to reset :[" + i + "]");
				bNeedResetWidth[i] = true;
			} else {
				bNeedResetWidth[i] = false;
			}
		}
		Context context = getContext();
		float hPadding = context.getResources().getDimension(R.dimen.shading_padding);
		TableLayout table = (TableLayout) findViewById(R.id.table_body);
		for (int i=0;i<table.getChildCount();i++) {
			TableRow curRow = (TableRow) table.getChildAt(i);
			for (int j=0;j<curRow.getChildCount();j++) {
				int column = j;
				// Leading cells are skipped, and data cells map to column j - leadingColumnCount.
				if (leadingColumnCount > 0) {
					Log.i(LOG_TAG,"resetColumnHasScreenWidth 7591");
					column = j - leadingColumnCount;
					if (j < leadingColumnCount)
						continue;
				}
				View curCol = curRow.getChildAt(j);
				if (curCol != null && bNeedResetWidth[column]) {
					if (curCol instanceof QuestionView) {
						QuestionView qv = (QuestionView) curCol;
						if (qv.getWidgetClass() instanceof TableLabelWidget) {
							TableLabelWidget qwv = (TableLabelWidget) qv.getWidgetClass();
							formController.getQuestionPrompt(qv.getFormIndex());

							TextView captionText = qwv.getQuestionText();
							int hPadding2 = qwv.getPaddingLeft() + qwv.getPaddingRight();
							int expectedWidth = hPadding2 + getBoundWidth(captionText);
							StringBuilder labelBuilder = new StringBuilder("resetColumnHasScreenWidth TableLabelWidget captionText: ");
							labelBuilder.append((Object) captionText.getText());
							labelBuilder.append(", expectedWidth[");
							labelBuilder.append(j);
							labelBuilder.append("]: ");
							android.device.StringHelpers.appendPair(newColWidths[column], newWidth, ", newScreenWidth: ", ", boundWidth: ", labelBuilder);
							com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(expectedWidth, LOG_TAG, labelBuilder);
							// in case of lack of space do not expand to fit the caption
							if (expectedWidth > newWidth) {
								expectedWidth = newWidth;
							}
							newColWidths[column] = Math.max(newColWidths[column], expectedWidth);

						}
					} else if (curCol instanceof TextView) {
						TextView captionText = (TextView) curCol;
						String caption = captionText.getText().toString();
						int expectedWidth = (int) (2 * hPadding);
						expectedWidth += getBoundWidth(captionText);
						StringBuilder textBuilder = new StringBuilder("resetColumnHasScreenWidth TextView captionText: ");
						textBuilder.append(caption);
						textBuilder.append(", expectedWidth[");
						textBuilder.append(column);
						textBuilder.append("]: ");
						android.device.StringHelpers.appendPair(newColWidths[column], newWidth, ", newScreenWidth: ", ", boundWidth: ", textBuilder);
						com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(expectedWidth, LOG_TAG, textBuilder);
						if (expectedWidth > newWidth) {
							expectedWidth = newWidth;
						}

						newColWidths[column] = Math.max(newColWidths[column], expectedWidth);
					}
				}
			}
		}
		for (int i=0;i<table.getChildCount();i++) {
			TableRow curRow = (TableRow) table.getChildAt(i);
			for (int j=0;j<curRow.getChildCount();j++) {
				int column = j;
				if (leadingColumnCount > 0) {
					Log.i(LOG_TAG,"resetColumnHasScreenWidth 7591 2");
					column = j - leadingColumnCount;
					if (j < leadingColumnCount)
						continue;
				}
				View curCol = curRow.getChildAt(j);
				TableRow.LayoutParams layout;
				// Only columns that got a positive new width different from the stored one are
				// changed.
				if (newColWidths[column] > 0 && columnWidths[column] != newColWidths[column]) {
					Log.i(LOG_TAG, "resetColumnHasScreenWidth [" + column + "]:" + columnWidths[column] + "->" + newColWidths[column]);
					layout = (TableRow.LayoutParams) curCol.getLayoutParams();
					columnWidths[column] = newColWidths[column];
					layout.width = columnWidths[column];
					curCol.setLayoutParams(layout);
				}

			}
		}
	}

	/**
	 * Restores only this view's own state from the container, so the children built for the table
	 * keep their current state.
	 */
	@Override
	public final void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		dispatchThawSelfOnly(container);
	}

	@Override
	public final void setBelowBorderVisible(boolean visible) {
		setBorderVisible(BorderStyle.BELOW, visible);
	}

	/**
	 * Recomputes every column width from its weight and the minimum width of special widgets,
	 * and applies it to each cell; leading row count and sequence columns get their own widths.
	 */
	public final void resetColumnWidths() {
		// The flag turns on verbose logging for this pass and is cleared at the end.
		AppConstants.isOffline = true;
		StringBuilder refBuilder = new StringBuilder("resetColumnWidths ref: ");
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppendedValueFirst(formIndex, refBuilder, LOG_TAG);
		if (columnWidths != null) {
			// A fresh zeroed array, so each column ends with the largest value any row gives it.
			columnWidths = new int[columnWidths.length];
			TableLayout table = (TableLayout) findViewById(R.id.table_body);
			for (int i=0;i<table.getChildCount();i++) {
				TableRow curRow = (TableRow) table.getChildAt(i);
				TableRow.LayoutParams layout;
				for (int j=0;j<curRow.getChildCount();j++) {
					View curCol = curRow.getChildAt(j);
					int column = j;
					if (leadingColumnCount > 0) {
						if (rowCountDisplay && j==getRowCountPos()) {
							if (curCol != null && hasRowCountColumnWeight()) {
								// A weighted count column ignores the row count, so 0 is passed.
								countColWidth = getCountColWidth(0);
								layout = (TableRow.LayoutParams) curCol.getLayoutParams();
								if (AppConstants.isOffline) {
									StringBuilder builder = new StringBuilder("resetColumnWidths layout.width:")
											.append(layout.width).append(", new countColWidth: ");
									com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(countColWidth, LOG_TAG, builder);
								}
								layout.width = countColWidth;
								curCol.setLayoutParams(layout);
							}
							continue;
						} else if (sequenceColumnDisplay && j==getSequenceColumnPos()) {
							if (curCol != null && hasSequenceColumnWeight()) {
								sequenceColWidth = getSequenceColWidth();
								layout = (TableRow.LayoutParams) curCol.getLayoutParams();
								if (AppConstants.isOffline) {
									StringBuilder builder = new StringBuilder("resetColumnWidths layout.width:")
											.append(layout.width).append(", new sequenceColWidth: ");
									com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(sequenceColWidth, LOG_TAG, builder);
								}
								layout.width = sequenceColWidth;
								curCol.setLayoutParams(layout);
							}
							continue;
						}
						column = j - leadingColumnCount;
					}

					if (curCol != null) {
						// FIT TO WRAP_CONTENT OR UNDER COLUMN WEIGHTING
						int oldWidth = getColumnWidthByWeight(getColumnWeight(column));
						// Example: weight 30 of 100 on a 1000 pixel layout gives 300; a flagged
						// column whose widget needs 350 becomes 350.
						columnWidths[column] = Math.max(oldWidth, columnWidths[column]);
						if (columnFlags[column]) {
							if (curCol instanceof QuestionView) {
								QuestionView qv = (QuestionView) curCol;
								if (qv.getWidgetClass() instanceof MinimumWidthProvider) {
									MinimumWidthProvider jww = (MinimumWidthProvider) qv.getWidgetClass();
									int minWidth = jww.getMinimumWidth();
									if (minWidth > columnWidths[column]) {
										StringBuilder builder = new StringBuilder("resetColumnWidths ")
												.append(jww.getClass().getSimpleName())
												.append(" REPLACE mColumnWidths[").append(i).append("][").append(column)
												.append("] ");
										com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedPair(columnWidths[column], minWidth, " WITH minWidth:",
												LOG_TAG, builder);
										columnWidths[column] = Math.max(oldWidth, minWidth);
									}
								}
							}
						}

						layout = (TableRow.LayoutParams) curCol.getLayoutParams();
						if (AppConstants.isOffline) {
							StringBuilder builder = android.device.StringHelpers.newPairBuilder("resetColumnWidths mColumnWidths[", i, column,
									"][", "]");
							com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(columnWidths[column], LOG_TAG, builder);
						}
						layout.width = columnWidths[column];
						curCol.setLayoutParams(layout);
					}

				}
			}
		} else {
			Log.i(LOG_TAG, "resetColumnWidths mColumnWidths: " + columnWidths);
		}

		AppConstants.isOffline = false;
	}

    /**
     * Cell or row last selected by setSelectedCell; getCellTop measures from it.
     */
    public View headerView;

    @Override
    public final void setSelectedStyle(boolean isSelected) {

        setBorderVisible(BorderStyle.ABOVE, isSelected);
    }

    @Override
    public final boolean isHeaderStyle() {
        // The header style flag is kept in the enabled field.
        return enabled;
    }

    @Override
    public final void setHeaderStyle(boolean headerStyle) {
        enabled = headerStyle;
    }

    /** The widget built for the question at index, or null. */
    public final View getWidgetForIndex(FormIndex index) {
        // A direct Hashtable lookup in questionViews; a widget that is not a View gives null.
        Object widget = questionViews.get(index);
        return widget instanceof View ? (View) widget : null;
    }

    /** The width in pixels that the text of textView takes on one line. */
    public final int getTextWidth(TextView textView) {
        // Single-line width from the view's text paint, rounded up.
        return (int) Math.ceil(textView.getPaint().measureText(textView.getText().toString()));
    }

    /**
     * Refreshes a built table from a node tree: sets widget visibility, rebuilds cells whose
     * read-only state changed, and pushes new answers into text cells, score cards, edit texts and
     * widgets. In plain tables it appends rows for cells that have no widget yet. Rows whose
     * instance node is gone are then removed, and caption and body visibility updated.
     */
    public final void populateTable(FormNode formNode, FormEntryModel model) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        FormEntryPrompt question = model.getElement(formIndex).toEntryPrompt();
        TableRow.LayoutParams layoutParams;
        final int childCount = formNode.children.size();
        boolean changed = false;
        for (int triIndex = 0; triIndex < childCount; triIndex++) {
            FormNode triples = formNode.getChild(triIndex);
            if (!triples.isLeaf()) {
                TableRow row;
                // A candidate row is inflated for each node row; it joins the table only if a new
                // cell was placed in it.
                if (triIndex % 2 == 0) {
                    row = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null, true);
                } else {
                    row = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_1, null, true);
                }
                boolean isViewAdded = false;

                for (int cellIndex = 0; cellIndex < triples.children.size(); cellIndex++) {
                    FormNode cellNode = triples.getChild(cellIndex);
                    FormIndex questionIdx = cellNode.formIndex;
                    // A template or dummy cell ends the whole pass, so later rows and the
                    // visibility, row removal and caption steps at the end are skipped.
                    if (questionIdx == null || cellNode.name.equals("dummy")) {
                        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("setAnswer exit due to cell [")
                                .append(cellNode.name).append("] of "), triples.name, "FixedTableQuesionView");
                        return;
                    }
                    FormEntryPrompt prompt = model.getQuestionPrompt(questionIdx);
                    if (!cellNode.isLeaf() || prompt.mTreeElement == null) {
                        Log.i("FixedTableQuesionView", "setAnswer " + prompt.index.getReference() + ", getTreeElement:" + prompt.mTreeElement);
                        continue;
                    }
                    TextView view = getTextViewForIndex(questionIdx);
                    AnswerWidget widget = findWidget(questionIdx);

                    Log.i("FixedTableQuesionView", "setAnswer "
                            + ((prompt.mTreeElement.isVisible()) ? "show " : "hide ")
                            + ", hideInMobile:" + prompt.mTreeElement.hideInMobile + ", "
                            + questionIdx.getReference());
                    OnQuestionViewChangeListener listener = changeListener2;

                    if (widget != null) {
                        QuestionView exQV = widget.getQuesionView().getExtraQv();

                        // A widget is shown when visible, not hidden on mobile, relevant, and, for
                        // data type 15, only with dispMobile; otherwise it becomes INVISIBLE and
                        // keeps its space. The focused child and a linked caption label follow the
                        // same state.
                        if (prompt.mTreeElement.isVisible() && !prompt.mTreeElement.hideInMobile && prompt.mTreeElement.isRelevant()
                                && (prompt.mTreeElement.dataType != 15 || prompt.mTreeElement.dispMobile)) {
                            ((View) widget).setVisibility(View.VISIBLE);
                            if (((View) widget).findFocus() != null) ((View) widget).findFocus().setVisibility(View.VISIBLE);
                            if (exQV != null && exQV.getWidgetClass() instanceof TableLabelWidget) ((View) exQV.getWidgetClass()).setVisibility(View.VISIBLE);
                        } else {
                            ((View) widget).setVisibility(View.INVISIBLE);
                            if (((View) widget).findFocus() != null) ((View) widget).findFocus().setVisibility(View.INVISIBLE);
                            if (exQV != null && exQV.getWidgetClass() instanceof TableLabelWidget) ((View) exQV.getWidgetClass()).setVisibility(View.INVISIBLE);
                        }

                        if (prompt.mTreeElement.isEnableChanged()) {
                            // Rebuild the cell so that the changed read-only state takes effect
                            TableLayout table = (TableLayout) findViewById(R.id.table_body);
                            widget = null;
                            // The old cell is found by index, skipping leading and label cells,
                            // and replaced at the same position with its stored column width;
                            // buildQuestionView registers the new widget under the same key.
                            for (int trIndex = 0; trIndex < table.getChildCount(); trIndex++) {
                                TableRow tableRow = (TableRow) table.getChildAt(trIndex);
                                for (int childIdx = 0; childIdx < tableRow.getChildCount(); childIdx++) {
                                    if (childIdx < this.leadingColumnCount) continue;
                                    View cell = tableRow.getChildAt(childIdx);
                                    if (!(cell instanceof QuestionView)) continue;
                                    QuestionView qv = ((QuestionView) cell);
                                    if (!questionIdx.equals(qv.getFormIndex())) continue;
                                    if (qv.getWidgetClass() instanceof TableLabelWidget) continue;//don't update table label

                                    ViewGroup.LayoutParams layoutParams1 = cell.getLayoutParams();
                                    if (this.columnWidths != null && childIdx - this.leadingColumnCount < this.columnWidths.length)
                                        layoutParams1 = new TableRow.LayoutParams(this.columnWidths[childIdx - this.leadingColumnCount], TableLayout.LayoutParams.MATCH_PARENT);
                                    tableRow.removeView(cell);
                                    View cellView = this.buildQuestionView(prompt, listener);
                                    Log.i("FixedTableQuesionView", "reCreateCellByIndex re-create cell due to read only condition change ref:" + questionIdx.getReference());
                                    cellView.setBackgroundDrawable(cell.getBackground());
                                    tableRow.addView(cellView, childIdx, layoutParams1);

                                    widget = findWidget(questionIdx);
                                    break;
                                }
                                if (widget != null) break;
                            }
                        }

                    } else
                        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppendedValueFirst(questionIdx, new StringBuilder("setAnswer widget = null "), "FixedTableQuesionView");

                    View textView = getViewForIndex(questionIdx);
                    if (view != null) {
                        if ((prompt.getAnswerText() == null) || (prompt.getAnswerText().equals(""))) {
                            view.setText(" ");

                        } else {
                            view.setText(prompt.getAnswerDisplayText());

                        }
                    } else if (textView instanceof com.renvorio.doforms.android.views.ScoreCardView) {

                        com.renvorio.doforms.android.views.ScoreCardView scoreCardView = (com.renvorio.doforms.android.views.ScoreCardView) textView;
                        if (AppConstants.isOffline)
                            Log.i("FixedTableQuesionView", "setAnswer ScoreCardView: " + prompt.getDataName() + ", relevant: " + model.isIndexRelevant(scoreCardView.getFormIndex()));

                        IAnswerData oldAnswer = scoreCardView.getAnswer();
                        IAnswerData newAnswer = prompt.getAnswerValue();
                        TableRow tr = ((TableRow) scoreCardView.getParent());
                        int oldVisib = tr.getVisibility();
                        // A change from or to null counts; when both answers exist, the value and
                        // the display text must both differ. Example: the same value with a new
                        // display text counts as unchanged.
                        boolean isAnswerChanged = (oldAnswer == null && newAnswer != null) || (oldAnswer != null && newAnswer == null) || (oldAnswer != null && newAnswer != null && !oldAnswer.getValue().equals(newAnswer.getValue()) && !oldAnswer.getDisplayText().equals(newAnswer.getDisplayText()));
                        scoreCardView.setAnswer(prompt);

                        // Irrelevant score card rows collapse with zero minimum height; relevant
                        // ones get the normal minimum.
                        if (!model.isIndexRelevant(scoreCardView.getFormIndex())) {
                            tr.setVisibility(View.GONE);
                            ((TableRow) scoreCardView.getParent()).setMinimumHeight(0);
                        } else {
                            tr.setVisibility(View.VISIBLE);
                            setRowMinHeight((TableRow) scoreCardView.getParent());
                        }

                        if (!changed) {//log only the first change
                            changed = (isAnswerChanged || oldVisib != tr.getVisibility());
                            if (changed)
                                com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(oldVisib, "FixedTableQuesionView",
                                        new StringBuilder("setAnswer ScoreCardView ").append(prompt.getDataName())
                                                .append(", new:").append((newAnswer != null) ? newAnswer.getDisplayText() : "null")
                                                .append(", old:").append((oldAnswer != null) ? oldAnswer.getDisplayText() : "null")
                                                .append(", newVisb:").append(scoreCardView.getVisibility())
                                                .append(", oldVisb:"));
                        }
                    } else if (textView instanceof com.renvorio.doforms.android.views.doFormsEditText) {

                        com.renvorio.doforms.android.views.doFormsEditText doFormsEditText = (com.renvorio.doforms.android.views.doFormsEditText) textView;
                        FormEntryPrompt editTextPrompt = model.getQuestionPrompt(doFormsEditText.getFormIndex());
                        if (AppConstants.isOffline)
                            Log.i("FixedTableQuesionView", "setAnswer doFormsEditText: " + editTextPrompt.getDataName() + ", value: " + editTextPrompt.getAnswerText());
                        // Comment edit texts take the text of their own prompt.
                        doFormsEditText.setText(editTextPrompt.getAnswerText());

                    } else if (widget != null) {

                        FormEntryPrompt tempprompt = model.getQuestionPrompt(widget.getQuesionView().getFormIndex());
                        if (AppConstants.isOffline)
                            Log.i("FixedTableQuesionView", "setAnswer QuestionView: " + tempprompt.getDataName() + ", value: " + tempprompt.getAnswerText());

                        IAnswerData oldAnswer = widget.getQuesionView().getAnswer();
                        IAnswerData newAnswer = tempprompt.getAnswerValue();
                        boolean isAnswerChanged = (oldAnswer == null && newAnswer != null) || (oldAnswer != null && newAnswer == null) || (oldAnswer != null && newAnswer != null && !oldAnswer.getValue().equals(newAnswer.getValue()) && !oldAnswer.getDisplayText().equals(newAnswer.getDisplayText()));

                        if (isAnswerChanged) {
                            Log.i("FixedTableQuesionView", "setAnswer to new: " + tempprompt.getAnswerText() + ", old:" + ((oldAnswer != null) ? oldAnswer.getDisplayText() : "null"));
                            widget.setAnswer(tempprompt);
                            // Summary widgets that can reset do so after a new answer, and cells
                            // hidden on mobile are shown again.
                            if (question.mTreeElement.isRepeatableSummary() && widget instanceof Resettable) {
                                ((Resettable) widget).reset();
                                if (prompt.mTreeElement.hideInMobile) {
                                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppendedValueFirst(questionIdx, new StringBuilder("setAnswer re-show due to Rep-Summary :"), "FixedTableQuesionView");
                                    ((View) widget).setVisibility(View.VISIBLE);
                                }

                            }
                        }
                    } else {

                        // In grid mode, or in a score card, a missing widget is
                        // skipped rather than built here.
                        if (gridMode || this._bScoreCard) {
                            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppendedValueFirst(questionIdx, new StringBuilder("setAnswer widget = null in grid ref:"), "FixedTableQuesionView");
                            continue;
                        }
                        // New cells use the stored width for their node position.
                        layoutParams = new TableRow.LayoutParams(this.columnWidths[cellIndex], TableLayout.LayoutParams.MATCH_PARENT);
                        row.addView(this.buildQuestionView(prompt, listener), layoutParams);
                        isViewAdded = true;
                    }

                }
                if (isViewAdded) {
                    final TableLayout tableLayout = (TableLayout) findViewById(R.id.table_body);
                    final TableLayout.LayoutParams layout = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    tableLayout.addView(row, layout);

                    // The sequence cell is inserted first at position 0, then the count cell at
                    // getRowCountPos, matching the header order. The count width is measured for
                    // triIndex + 1, and a change resizes every column.
                    if (this.sequenceColumnDisplay) {
                        setDragDrop(row);
                        final ImageView imageView = new ImageView(this.getContext());
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.drag_indicator));
                        layoutParams = new TableRow.LayoutParams(this.getSequenceColWidth(), TableRow.LayoutParams.MATCH_PARENT);
                        row.addView(imageView, this.getSequenceColumnPos(), layoutParams);
                    }

                    if (this.rowCountDisplay) {
                        TextView rowCountView = (TextView) inflater.inflate(R.layout.tablet_fixed_table_row_count, null, true);
                        rowCountView.setText(String.valueOf(triIndex + 1));

                        final int adjustedWidth = getCountColWidth(triIndex + 1);
                        row.addView(rowCountView, this.getRowCountPos(), new TableRow.LayoutParams(adjustedWidth, TableRow.LayoutParams.MATCH_PARENT));

                        if (this.countColWidth != adjustedWidth) {
                            countColWidth = adjustedWidth;
                            resetColumnWidths();
                        }
                    }

                    setTableBackgroundDrawable(BorderStyle.ALL);

                    addDummyCells();
                }

            }
        }

        updateColumnsVisibility();


        final TableLayout table = (TableLayout) findViewById(R.id.table_body);
        // Remove rows whose instance node can no longer be resolved
        try {
            final ArrayList tobeDeletedRow = new ArrayList();
            for (int index = 0; index < table.getChildCount(); index++) {
                TableRow tableRow = (TableRow) table.getChildAt(index);
                // The first data cell identifies the row; its reference is resolved against the
                // current instance.
                View cell = tableRow.getChildAt(this.leadingColumnCount);
                if (cell instanceof QuestionView) {
                    TreeReference idx = ((QuestionView) cell).getFormIndex().getReference();
                    TreeElement el = formController.formDef.getInstance().resolveReference(idx);
                    if (el == null) {
                        tobeDeletedRow.add(tableRow);
                        // Keys matched by ParentReferencePredicate for that reference are dropped
                        // from questionViews, so findWidget stops returning widgets of the removed
                        // row.
                        this.questionViews.keySet().removeIf(new ParentReferencePredicate(idx));
                        Log.i("FixedTableQuesionView", "clearEmptyRows delete row:" + idx.getParentRef() + ", mQuestionViewList.size:" + questionViews.size());
                    }
                }
            }
            if (tobeDeletedRow.size() > 0) {
                Iterator tor = tobeDeletedRow.iterator();
                while (tor.hasNext()) {
                    table.removeView((TableRow) tor.next());
                }
                setTableBackgroundDrawable(BorderStyle.ALL);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        TableLayout tableLayout = (TableLayout) findViewById(R.id.table_body);

        // Same empty-table handling as the constructor; a non-empty table also shows its scroll
        // container.
        if (tableLayout.getChildCount() == 0 || getVisibleRowCount() == 0) {
            if (!question.mTreeElement.isRepeatableSummary()) {
                findViewById(R.id.question_text).setVisibility(GONE);
                if (findViewById(R.id.HorizontalScrollView01) != null)
                    findViewById(R.id.HorizontalScrollView01).setVisibility(View.GONE);
            }
            tableLayout.setVisibility(GONE);

        } else {
            if ((question.getLongText()).equals("")) {
                findViewById(R.id.question_text).setVisibility(GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tableLayout.getLayoutParams();
                params.setMargins(params.leftMargin, 0, params.rightMargin, params.bottomMargin);
            } else if (!this._bScoreCard) {
                findViewById(R.id.question_text).setVisibility(VISIBLE);
                if (this.alternateShading)
                    ((TextView) findViewById(R.id.question_text)).setPadding(
                            ((TextView) findViewById(R.id.question_text)).getPaddingLeft(),
                            ((TextView) findViewById(R.id.question_text)).getPaddingTop(),
                            ((TextView) findViewById(R.id.question_text)).getPaddingRight(), 0);
            }
            if (findViewById(R.id.HorizontalScrollView01) != null)
                findViewById(R.id.HorizontalScrollView01).setVisibility(View.VISIBLE);
            tableLayout.setVisibility(VISIBLE);
        }
        // Score cards are laid out again only when an answer or row visibility changed.
        if (_bScoreCard && changed) {
            BorderStyle style = BorderStyle.ALL;
            invalidateScoreCard();
        }
    }
	public View tableView;
	public boolean compactMode;

	/**
	 * Recomputes which columns are shown. In a plain table with body rows, a data column stays
	 * visible when a row below the header holds a visible, relevant question at that position, and
	 * the whole column, header included, becomes GONE or VISIBLE. Other modes only take the last
	 * column with positive width. A change refits widths and repaints borders.
	 */
	public final void updateColumnsVisibility() {
		boolean bChanged = false;
		this.lastVisibleColumn = 0;
		this.initColumnVisibleList();
		final TableLayout tableLayout = (TableLayout) this.findViewById(R.id.table_body);
		Log.i("FixedTableQuesionView", "setColumnsVisibility ref:" + this.formIndex.getReference() + ", row count:" + tableLayout.getChildCount());
		if (!this.buttonGrid && !this._bScoreCard && !this.gridMode && tableLayout.getChildCount() > 1) {
			final TableRow tableRow = (TableRow) tableLayout.getChildAt(0);
			final int childCount = tableRow.getChildCount();
			int j = 0;
			while (true) {
				if (j >= childCount) {
					break;
				}
				// Leading columns count as visible while they have width.
				if (this.rowCountDisplay && j == this.getRowCountPos() && this.countColWidth > 0) {
					this.lastVisibleColumn = j;
					Log.i("FixedTableQuesionView", "setColumnsVisibility show [row count number]");
				} else if (this.sequenceColumnDisplay && j == this.getSequenceColumnPos() && this.sequenceColWidth > 0) {
					this.lastVisibleColumn = j;
					Log.i("FixedTableQuesionView", "setColumnsVisibility show [sequence column]");
				} else {
					// The column stays visible while any row below the header holds a visible, relevant question
					boolean bHide = true;
					String ref = "";
					int k = 1;
					while (true) {
						if (k >= tableLayout.getChildCount()) {
							break;
						}
						final View view = ((TableRow) tableLayout.getChildAt(k)).getChildAt(j);
						if (view instanceof QuestionView) {
							final FormEntryPrompt formEntryPrompt = ((QuestionView) view).getFormEntryPrompt();
							final TreeElement fe = formEntryPrompt.mTreeElement;
							ref = fe.getName();
							if (fe.isVisible() && fe.isRelevant()) {
								bHide = false;
								break;
							}
						}
						++k;
					}
					StringBuilder sb = new StringBuilder();
					sb.append("setColumnsVisibility ");
					sb.append(bHide ? "hide " : "show ");
					sb.append("col[");
					sb.append(j);
					sb.append("]:");
					com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(sb, ref, "FixedTableQuesionView");

					k = 0;
					while (true) {
						if (k < tableLayout.getChildCount()) {
							Log.i("FixedTableQuesionView", "setColumnsVisibility row[" + k + ',' + "col" + '[' + j + "]:");
							final View view2 = ((TableRow) tableLayout.getChildAt(k)).getChildAt(j);
							if (view2 != null) {
								final int visibility = view2.getVisibility();
								if (bHide) {
									view2.setVisibility(View.GONE);
								} else {
									int _width = j - this.leadingColumnCount;
									if (_width >= 0 && this.columnWidths[_width] > 0) {
										this.lastVisibleColumn = j;
									}
									view2.setVisibility(View.VISIBLE);
								}
								// Records whether any cell's visibility flipped; once true it
								// stays true for this pass.
								if (!bChanged) {
									if (visibility == view2.getVisibility()) {
										bChanged = false;
									} else {
										bChanged = true;
									}
								}
							}
						} else {
							break;
						}
						k = (k + 1);
					}
					if (this.leadingColumnCount > 0) {
						if (j > this.leadingColumnCount) {
							this.columnVisible[j - this.leadingColumnCount] = !bHide;
						}
					} else {
						this.columnVisible[j] = !bHide;
					}
				}
				++j;
			}
		} else if (this.columnWidths == null) {
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppendedValueFirst(this.formIndex, new StringBuilder("setColumnsVisibility mColumnWidths = null, ref:"), "FixedTableQuesionView");
		} else {
			for (int i = this.columnWidths.length - 1; i >= 0; --i) {
				if (this.columnWidths[i] > 0) {
					this.lastVisibleColumn = i;
					break;
				}
			}
		}

		if (bChanged) {
			fitToWidth();
			this.setTableBackgroundDrawable(BorderStyle.ALL);
		}
		StringBuilder newString = TextUtils2.buildStringWithFlag("setColumnsVisibility bChanged:", ", lastColumnVisible:", bChanged);
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(lastVisibleColumn, "FixedTableQuesionView", newString);
	}

	/**
	 * Sums the layout widths of the header cells, adding each child of a MultiCellView separately.
	 */
	@Override
	public int getAboveBorderWidth() {
		TableRow header = (TableRow) ((TableLayout) this.findViewById(R.id.table_body)).getChildAt(0);
		int total = 0;
		for (int j = 0; j < header.getChildCount(); ++j) {
			View view = header.getChildAt(j);
			if (view instanceof MultiCellView) {
				MultiCellView cellGroup = (MultiCellView) view;

				for (int k = 0; k < cellGroup.getChildCount(); ++k) {
					View child = cellGroup.getChildAt(k);
					int width = child.getLayoutParams().width;
					total += width;
				}
			} else if (view != null) {
				int width = view.getLayoutParams().width;
				total += width;
			}
		}

		return total;
	}

	@Override
	public int getBelowBorderWidth() {
		return this.getAboveBorderWidth();
	}

	/**
	 * Top of the selected row or cell: a row adds its own top, a cell adds its parent row's top,
	 * and with nothing selected the view's own top is returned.
	 */
	public int getCellTop() {
		StringBuilder newString;
		if (this.headerView instanceof TableRow) {
			newString = (new StringBuilder()).append("getCellTop lastSelected:");
			newString.append(this.headerView);
			newString.append(", getTop()+ lastSelected.getTop(): ");
			int _cellTop = getTop() + this.headerView.getTop();
			newString.append(_cellTop);
			String text = newString.toString();
			Log.i("FixedTableQuesionView", text);
			return getTop() + this.headerView.getTop();
		} else if (this.headerView == null) {
			newString = (new StringBuilder()).append("getCellTop getTop():");
			int _cellTop = getTop();
			newString.append(_cellTop);
			String text = newString.toString();
			Log.i("FixedTableQuesionView", text);
			return getTop();
		} else {
			newString = (new StringBuilder()).append("getCellTop getTop() + lastSelected.getTop():");
			int _cellTop = this.getTop() + ((View) this.headerView.getParent()).getTop();
			newString.append(_cellTop);
			String text = newString.toString();
			Log.i("FixedTableQuesionView", text);
			return this.getTop() + ((View) this.headerView.getParent()).getTop();
		}
	}

	@Override
	public FormIndex getFormIndex() {
		return this.formIndex;
	}

	public int getHeadingTextColor() {
		FormEntryPrompt prompt = this.formController.getElement(this.formIndex).toEntryPrompt();
		// -16777216 is 0xFF000000, opaque black, the default heading text color.
		int _color = -16777216;
		if (prompt.isShadedHeading(this.getContext())) {
			_color = prompt.getTextColor(this.getContext());
		}
		return _color;
	}

	public View getIntactView() {
		return this;
	}

	/**
	 * The last row that is VISIBLE; when none is, the loop ends on row 0 and its first data cell
	 * is used. Null when that cell is not a QuestionView.
	 */
	public FormIndex getLastRowFormIndex() {
		TableLayout tableLayout = (TableLayout) this.findViewById(R.id.table_body);
		FormIndex lastRowFormIndex = null;
		TableRow selectRow = null;
		int i = tableLayout.getChildCount() - 1;
		View viewItem;
		for (; i >= 0; --i) {
			selectRow = (TableRow) tableLayout.getChildAt(i);
			if (selectRow.getVisibility() == View.VISIBLE) {
				break;
			}
		}

		if (selectRow != null) {
			if ((viewItem = selectRow.getChildAt(this.leadingColumnCount)) instanceof QuestionView) {
				lastRowFormIndex = ((QuestionView) viewItem).getFormIndex();
			}
		}
		StringBuilder newString = (new StringBuilder()).append("getLastRowFormIndex ret:");
		newString.append(lastRowFormIndex).append(" at row:").append(i);
		String ret = newString.toString();
		Log.i("FixedTableQuesionView", ret);
		return lastRowFormIndex;
	}

	/**
	 * Display width minus the container's left and right padding and the table body's padding;
	 * score cards ignore the table padding. Example: a 1280 pixel display, 16 and 16 container
	 * padding and 50 and 20 table padding give 1178. Printing replaces it with the print width.
	 */
	public int getLayoutWidth() {
		Activity activity = (Activity) this.getContext();

		int paddingHz = (int) this.getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) this.getResources().getDimension(R.dimen.inside_widget_container_padding_right);

		TableLayout tableLayout = (TableLayout) this.findViewById(R.id.table_body);

		int allPadding = tableLayout.getPaddingLeft() + tableLayout.getPaddingRight() + paddingHz;
		int newWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - allPadding;

		if (this._bScoreCard) {
			this.getResources().getDimension(R.dimen.shading_border_width);
			newWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - paddingHz;
		}
		if (AppConstants.isOffline) {
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(newWidth, "getLayoutWidth ", "FixedTableQuesionView");
		}

		// Use the print width while printing
		if (AppUtils.isPrinting(getContext()) && (((FormEntryTabletActivity) getContext()).currentPrompt != null)
				&& (((FormEntryTabletActivity) getContext()).currentPrompt.mTreeElement.getAction() != 31)) {
			newWidth = AppUtils.getPrintWidth(getContext());
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(newWidth, "getLayoutWidth change newWidth for PRINTING:", "FixedTableQuesionView");
		}

		return newWidth;
	}

	@Override
	public boolean isBorderEnabled() {
		return true;
	}

	@Override
	public boolean isBorderVisible() {
		return getVisibility() == View.VISIBLE;
	}

	/** A table laid out inside another fixed table's cells. */
	@Override
	public boolean isSubTable() {
		for (android.view.ViewParent p = getParent(); p != null; p = p.getParent()) {
			if (p instanceof FixedTableQuesionView) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getName() {
		return this.formIndex != null ? this.formIndex.getReference().toString() : "null";
	}

	public ViewGroup getQuestionContents() {
		return (ViewGroup) this.findViewById(R.id.question_view_content);
	}

	/**
	 * The row count cell follows the sequence cell when both are shown; the sequence cell is
	 * always first.
	 */
	public int getRowCountPos() {
		return this.sequenceColumnDisplay ? 1 : 0;
	}

	public int getSequenceColumnPos() {
		return 0;
	}

	/**
	 * A row counts once when a QuestionView in it is visible and relevant, or when it holds a
	 * MultiCellView and the row is VISIBLE; header rows of plain text cells do not count.
	 */
	public int getVisibleRowCount() {
		final TableLayout tableLayout = (TableLayout) this.findViewById(R.id.table_body);
		int count = 0;
		for (int j = 0; j < tableLayout.getChildCount(); ++j) {
			final TableRow tableRow = (TableRow) tableLayout.getChildAt(j);
			for (int k = 0; k < tableRow.getChildCount(); ++k) {
				final View childAt = tableRow.getChildAt(k);
				boolean bVisibleRow = false;
				if (childAt instanceof QuestionView) {
					final FormEntryPrompt formEntryPrompt = ((QuestionView) childAt).getFormEntryPrompt();
					bVisibleRow = formEntryPrompt.mTreeElement.isVisible() && formEntryPrompt.mTreeElement.isRelevant();
				} else if (childAt instanceof MultiCellView) {
					bVisibleRow = tableRow.getVisibility() == View.VISIBLE;
				}
				if (bVisibleRow) {
					++count;
					break;
				}
			}
		}

		Log.i("FixedTableQuesionView", "getVisibleRowCount ref: " + this.formIndex.getReference() + ", count: " + count);
		return count;
	}

	/**
	 * Cells in zero-width columns, header row included, are replaced by blank header cells that
	 * keep the old layout params; leading cells are skipped.
	 */
	public final void addDummyCells() {
		Log.i("FixedTableQuesionView", "setDummyForZeroColumnWidth");
		TableLayout tableLayout = (TableLayout) this.findViewById(R.id.table_body);

		final Context context = this.getContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0; i < tableLayout.getChildCount(); ++i) {
			TableRow row = (TableRow) tableLayout.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); ++j) {
				View htQuestionView = row.getChildAt(j);
				int k = j;

				if (this.leadingColumnCount > 0) {
					k = j - this.leadingColumnCount;
					if (j < this.leadingColumnCount) {
						continue;
					}
				}

				if (this.columnWidths != null && k < this.columnWidths.length) {
					if (this.columnWidths[k] == 0) {
						TableRow.LayoutParams tvlp = (TableRow.LayoutParams) htQuestionView.getLayoutParams();
						row.removeViewAt(j);
						htQuestionView = (TextView) inflater.inflate(R.layout.tablet_fixed_table_cell_header, null, true);
						row.addView(htQuestionView, j, tvlp);
						com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(j, "FixedTableQuesionView", new StringBuilder("setDummyForZeroColumnWidth col:"));
					}
				}
			}
		}
	}

	/**
	 * Hides rows whose condition is false. The condition is the checklist condition, or the filter
	 * condition for repeatable summaries, and it is evaluated only when scanning is enabled or the
	 * table is a summary.
	 */
	public final void applyRowVisibility() {
		FormEntryPrompt formEntryPrompt = this.formController.getElement(this.formIndex).toEntryPrompt();
		TreeElement fe = formEntryPrompt.mTreeElement;
		String cond = fe.getChecklistCond();

		if (fe.isRepeatableSummary()) {
			cond = fe.getFilterCondVal();
		}
		// The show-all-when-blank option rewrites the condition: its first and last characters are
		// dropped, it is split on "and", and each equality whose right side refers to /data is
		// built into an isEmpty test of that side joined with " or " to the clause; other clauses
		// are kept and rejoined with " and ".
		if (fe.isShowAllWhenQuesBlank() && !StringUtils.isNullOrEmpty(cond)) {
			String[] conds = cond.substring(1, cond.length() - 1).split("and");
			String newCond = "";
			for (String curCond : conds) {
				if (curCond.contains("=")) {
					String[] condArr = curCond.split("=");
					if (condArr[1].contains("/data")) {
						StringBuilder builder = android.device.StringHelpers.newBuilder(newCond).append(newCond.equals("") ? "" : " and ").append("(isEmpty(");
						newCond = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendToString(condArr[1], ") or ", curCond, ")", builder);
					} else {
						newCond = android.device.StringHelpers.appendToString(android.device.StringHelpers.newBuilder(newCond), newCond.equals("") ? "" : " and ", curCond);
					}
				} else {
					newCond = android.device.StringHelpers.appendToString(android.device.StringHelpers.newBuilder(newCond), newCond.equals("") ? "" : " and ", curCond);
				}
			}
			Log.i("FixedTableQuesionView", "setRowVisible newCond:" + newCond);
			if (!newCond.equals("")) {
				cond = newCond;
			}
		}

		if (bluetoothEnabled || fe.isRepeatableSummary()) {
			if (cond != null && !"".equals(cond)) {
				TableLayout tableLayout = (TableLayout) this.findViewById(R.id.table_body);
				Log.i("FixedTableQuesionView", "setRowVisible condition:" + cond);
				try {
					XPathConditional expr = new XPathConditional(cond);
					FormDef formDef = formController.formDef;
					boolean bChanged = false;
					for (int i = 0; i < tableLayout.getChildCount(); ++i) {
						TableRow tableRow = (TableRow) tableLayout.getChildAt(i);
						QuestionView rowFormView = null;
						// The last QuestionView in the row is the one evaluated.
						for (int k = 0; k < tableRow.getChildCount(); ++k) {
							View child = tableRow.getChildAt(k);
							if (child instanceof QuestionView) {
								rowFormView = (QuestionView) child;
							}
						}
						if (rowFormView != null) {
							// Evaluated against the row's own reference, as a constraint with the
							// row's current answer as candidate value. Rows with a true Boolean
							// result are shown; other rows become GONE.
							EvaluationContext ec = new EvaluationContext(formDef.exprEvalContext, rowFormView.getFormIndex().getReference());
							// evaluate the condition as a constraint on the row's current answer
							ec.isConstraint = true;
							ec.candidateValue = rowFormView.getFormEntryPrompt().getAnswerValue();
							Object condVal = expr.evalRaw(formDef.getInstance(), ec);
							int orgVisibility = tableRow.getVisibility();
							if (condVal instanceof Boolean && (Boolean) condVal) {
								tableRow.setVisibility(View.VISIBLE);
								this.setRowMinHeight(tableRow);
							} else {
								tableRow.setVisibility(View.GONE);
								tableRow.setMinimumHeight(0);
							}

							if (orgVisibility != tableRow.getVisibility()) {
								Log.i("FixedTableQuesionView", "setRowVisible change at:" + rowFormView.getFormIndex().getReference() + ", "
										+ (((Boolean) condVal).booleanValue() ? "show" : "hide"));
								bChanged = true;
							}

						}

					}
					// A change renumbers rows and repaints borders; an error while parsing or
					// evaluating stops the pass where it was.
					if (bChanged) {
						this.refreshRowNumber();
						this.setTableBackgroundDrawable(BorderStyle.ALL);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sets the table body's left and right padding as percentages of the width left after the
	 * container padding.
	 */
	public final void applyTablePadding() {
		final Activity activity = (Activity) this.getContext();
		final View viewById = this.findViewById(R.id.table_body);
		final int n = (int) this.getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) this.getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		int n2 = activity.getWindowManager().getDefaultDisplay().getWidth() - n;
		if (this._bScoreCard) {
			this.getResources().getDimension(R.dimen.shading_border_width);
			n2 = activity.getWindowManager().getDefaultDisplay().getWidth() - n;
		}
		final int paddingLeftPercent = this.paddingLeftPercent;
		// Padding is a percentage of the available width, truncated. For a width of 1000,
		// paddingLeftPercent 5 gives 50 on the left and mPercentageForRightPadding 2 gives 20 on the right.
		final int paddingLeftPercent2 = paddingLeftPercent * n2 / 100;
		final int n3 = this.mPercentageForRightPadding * n2 / 100;
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("setTablePadding paddingLeft:", paddingLeftPercent2, n3, ", paddingRight:", "FixedTableQuesionView");
		viewById.setPadding(paddingLeftPercent2, viewById.getPaddingTop(), n3, viewById.getPaddingBottom());
	}

	/**
	 * Inserts the row before the first row with a larger sequence, so rows with equal sequences
	 * keep their insertion order. Example: existing sequences 0 for the header, 1 and 3 put a new
	 * row with 2 at position 2. A header without a QuestionView data cell reads as 0.
	 */
	public final void addRowBySequence(TableLayout table, TableRow row) {
		int _sequence = this.getRowSequence(row);
		int pos = 0;
		for (int i = 0, size = table.getChildCount(); i < size; ++i) {
			View view = table.getChildAt(i);
			if (!(view instanceof TableRow)) {
				continue;
			}
			if (_sequence < this.getRowSequence((TableRow) view)) {
				pos = i;
				break;
			}
			pos = i + 1;
		}
		if (pos == 1) {
			Log.i("FixedTableQuesionView", "addRowBySequence");
		}
		TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		table.addView(row, pos, lp);
	}
	public boolean m_bYAdjust;
	public float m_fYAdjust;
	/**
	 * Largest answer width seen by buildCaptionBasedGrid for columns that need a special widget.
	 */
	public int m_ColumnCounter;

	/**
	 * Builds a grid where captions are separate cells. ROW grids put a caption row above each
	 * answer row; COLUMN grids put caption and answer side by side, captions in even columns and
	 * answers in odd ones. Widths are worked out first, then the rows are built.
	 */
	public final void buildCaptionBasedGrid(FormNode tableNode,
			FormEntryModel formEntryModel,
			QuestionView.OnQuestionViewChangeListener listener) {
		Log.i("FixedTableQuesionView", "buildCaptionBasedGrid");
		gridMode = true;
		FormNode group = tableNode.getChild(0);
		if (group.isLeaf()) {
			return;
		}

		int maxNum = group.children.size();
		maxNum = gridType == CaptionBasedGridType.COLUMN ? maxNum * 2 : maxNum;
		// columnCount2 must be positive; zero throws ArithmeticException here. In a ROW grid, 5
		// questions and 3 columns give 5 % 3 = 2, so one dummy node is added to fill 6 cells.
		int extraNum = maxNum % columnCount2;
		if (extraNum != 0) {
			extraNum = columnCount2 - extraNum;
			Log.i("FixedTableQuesionView",
					"buildCaptionBasedGrid table not-completed : num of question:"
							+ group.children.size() + ", num of column: "
							+ columnCount2 + ", create dummy cell: "
							+ extraNum);
			for (int i = 0; i < extraNum; i++) {
				group.addChild(new FormNode("dummy"), false);
			}
		}

		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TableLayout tableBody = (TableLayout) findViewById(R.id.table_body);
		// In COLUMN grids answers start at column 1 and move by 2; in ROW grids caption and answer
		// share a column and move by 1.
		int columnIndex = CaptionBasedGridType.COLUMN == gridType ? 1 : 0;
		int cellStep = CaptionBasedGridType.COLUMN == gridType ? 2 : 1;
		if (columnCount2 > 0) {
			columnFlags = new boolean[columnCount2];
		}
		Log.i("FixedTableQuesionView", "getCaptionBasedColumnWidths " + gridType);

		// Column widths: each column takes the widest caption or answer placed in it
		FormNode widthGroup = tableNode.getChild(0);
		TableRow.LayoutParams[] cellLPs;
		int[] cellWidths;
		// widthGroup is the same node as group, already known not to be a leaf.
		if (!widthGroup.isLeaf()) {
			int layoutWidth = getLayoutWidth();
			cellLPs = new TableRow.LayoutParams[columnCount2];
			int answerIndex = CaptionBasedGridType.COLUMN == gridType ? 1 : 0;
			int indexStep = CaptionBasedGridType.COLUMN == gridType ? 2 : 1;
			cellWidths = new int[columnCount2];
			columnWidths = new int[columnCount2];
			int rowIndex = 0;
			int captionIndex = 0;
			int maxLabelMarginWidth = 0;
			TableLabelWidget captionWidget = null;
			for (int i = 0; i < widthGroup.children.size(); i++) {
				FormIndex formIndex = widthGroup.getChild(i).formIndex;
				int captionWidth;
				int answerWidth;
				if (formIndex != null) {
					FormEntryPrompt p = formEntryModel.getQuestionPrompt(formIndex);
					equallySpaceColumns = p.isEquallySpaceColumns();
					boolean firstColumnFloat = hasFloatWidth(0);
					TreeElement element = p.mTreeElement;
					if (!firstColumnFloat) {
						boolean isNeedOpenImage;
						// Minimum answer widths by control and data type: some types build a
						// TableDateTimeWidget or TableCounterWidget to ask its minimum, others
						// take a fixed dimension resource, and plain inputs without a lookup take
						// 0. Types with a minimum flag their answer column.
						if (p.getControlType() == 1) {
							int dataType = element.dataType;
							if (dataType == 4 || dataType == 6 || dataType == 5) {
								answerWidth = new TableDateTimeWidget(getContext(),
										p, this, listener).getMinimumWidth();
								isNeedOpenImage = true;
							} else if (dataType == 21) {
								answerWidth = new TableCounterWidget(getContext(),
										p, this, null).getMinimumWidth();
								isNeedOpenImage = true;
							} else if (dataType == 11) {
								answerWidth = (int) getContext().getResources()
										.getDimension(R.dimen.barcode_widget_min_width);
								isNeedOpenImage = true;
							} else if (dataType == 20) {
								answerWidth = (int) getContext().getResources()
										.getDimension(R.dimen.nfc_widget_min_width);
								isNeedOpenImage = true;
							} else if (dataType == 10) {
								answerWidth = (int) getContext().getResources()
										.getDimension(R.dimen.geopoint_widget_min_width);
								isNeedOpenImage = true;
							} else if (!p.isLookupAvailable() || p.isUseDispOnly()) {
								answerWidth = 0;
								isNeedOpenImage = false;
							} else {
								answerWidth = (int) getContext().getResources()
										.getDimension(R.dimen.lookup_widget_min_width);
								isNeedOpenImage = true;
							}
						} else if (p.getControlType() != 3) {
							if (p.getControlType() == 2) {
								if (element.isShowAsDropdown()) {
									SelectOneWidget s = new SelectOneWidget(
											getContext(), p, this, listener,
											true);
									answerWidth = s.getMinimumWidth();
								} else {
									answerWidth = (int) getContext()
											.getResources()
											.getDimension(
													R.dimen.image_widget_min_width);
								}
								isNeedOpenImage = true;
							} else if (p.getControlType() == 10) {
								answerWidth = (int) getContext().getResources()
										.getDimension(R.dimen.image_widget_min_width);
								isNeedOpenImage = true;
							} else if (p.getControlType() == 15) {
								answerWidth = (int) getContext().getResources()
										.getDimension(R.dimen.image_widget_min_width);
								isNeedOpenImage = true;
							} else if (p.getControlType() != 16) {
								answerWidth = 0;
								isNeedOpenImage = false;
							} else {
								answerWidth = (int) getContext().getResources()
										.getDimension(R.dimen.image_widget_min_width);
								isNeedOpenImage = true;
							}
						} else {
							answerWidth = (int) getContext().getResources()
									.getDimension(R.dimen.image_widget_min_width);
							isNeedOpenImage = true;
						}

						if (isNeedOpenImage) {
							if (m_ColumnCounter < answerWidth) {
								m_ColumnCounter = answerWidth;
							}
							columnFlags[answerIndex] = true;
						}

						if (AppConstants.isOffline)
							Log.i("FixedTableQuesionView", "getWidgetMinWidth: "
									+ answerWidth + ", type:" + element.dataType);
					} else {
						answerWidth = 0;
					}

					String caption;
					// Weighted columns take their weight widths and skip caption measuring,
					// leaving the caption empty in the log.
					if (hasFloatWidth(answerIndex)) {
						captionWidth = getColumnWidthByWeight(getColumnWeight(captionIndex));
						answerWidth = Math.max(
								answerWidth,
								getColumnWidthByWeight(getColumnWeight(answerIndex)));
						caption = "";
					} else {
						if (captionWidget == null) {
							captionWidget = new TableLabelWidget(
									getContext(), p, this);
							setLabelTextAppearance(captionWidget);
							maxLabelMarginWidth = captionWidget
									.getPaddingLeft()
									+ captionWidget.getPaddingRight();
						}
						caption = AppUtils.toDisplayText(p.getLongText());
						if (element.required) {
							caption = caption + "<font color=\"red\">*</font>";
						}
						TextView textView = (TextView) captionWidget
								.findViewById(R.id.label_question_text);
						textView.setText(AppUtils.toSpanned(caption
								.replace("&nbsp;", "  ")));
						// The caption width is the label's bound width plus the label's horizontal
						// padding, capped at the layout width.
						captionWidth = getBoundWidth(textView)
								+ maxLabelMarginWidth;
						if (captionWidth > layoutWidth) {
							captionWidth = layoutWidth;
						}
						if (captionWidth <= 0) {
							captionWidth = 0;
						}
						// In ROW grids caption and answer share a column, so a positive answer
						// width replaces the caption width; flagged columns without equal spacing
						// start from the image widget minimum.
						if (CaptionBasedGridType.ROW == gridType) {
							if (answerWidth > 0) {
								captionWidth = answerWidth;
							}
							if (!equallySpaceColumns && columnFlags[answerIndex]) {
								cellWidths[answerIndex] = (int) getContext().getResources()
										.getDimension(R.dimen.image_widget_min_width);
							}
						}
					}
					if (AppConstants.isOffline)
						Log.i("FixedTableQuesionView",
								"getCaptionBasedColumnWidths captionText:"
										+ caption + ", Caption["
										+ captionIndex + "]:"
										+ cellWidths[captionIndex]
										+ ", captionWidth:" + captionWidth
										+ ", Answer[" + answerIndex + "]:"
										+ cellWidths[answerIndex]
										+ ", answerWidth:" + answerWidth);

				} else {
					// Dummy cells set widths only in the first grid row: an equal share of the
					// layout width, or the weight widths.
					if (rowIndex == 0) {
						captionWidth = layoutWidth / columnCount2;
						if (hasFloatWidth(answerIndex)) {
							answerWidth = getColumnWidthByWeight(getColumnWeight(answerIndex));
						} else {
							answerWidth = captionWidth;
						}
						if (hasFloatWidth(captionIndex)) {
							captionWidth = getColumnWidthByWeight(getColumnWeight(captionIndex));
						}
					} else {
						answerWidth = 0;
						captionWidth = 0;
					}
					if (AppConstants.isOffline)
						Log.i("FixedTableQuesionView",
								"getCaptionBasedColumnWidths dummy colCount["
										+ answerIndex + "], captionWidth:"
										+ captionWidth + ", answerWidth:"
										+ answerWidth);
				}
				// Each column keeps the largest width any row gives it.
				if (captionWidth > cellWidths[captionIndex]) {
					cellWidths[captionIndex] = captionWidth;
				}
				if (answerWidth > cellWidths[answerIndex]) {
					cellWidths[answerIndex] = answerWidth;
				}
				// At the last column the indices wrap to the start of the next grid row.
				if (answerIndex == columnCount2 - 1) {
					rowIndex++;
					if (gridType == CaptionBasedGridType.COLUMN) {
						answerIndex = 1;
					} else {
						answerIndex = 0;
					}
					captionIndex = 0;
				} else {
					answerIndex += indexStep;
					captionIndex += indexStep;
				}
			}

			// Answer columns share the width left over by the caption columns
			if (gridType == CaptionBasedGridType.COLUMN
					&& !equallySpaceColumns && !hasFloatWidth(0)) {
				int captionTotalWidth = 0;
				for (int i = 0; i < columnCount2; i++) {
					if (i % 2 == 0) {
						captionTotalWidth += cellWidths[i];
					}
				}

				// Example: 1000 pixels and four columns with caption widths 150 and 250 give (1000
				// - 400) / 2 = 300 for each answer column, unless it is already wider. A
				// non-positive result falls back to the normal widget minimum.
				int newAnswerWidth = (layoutWidth - captionTotalWidth)
						/ (columnCount2 / 2);
				if (newAnswerWidth <= 0) {
					Log.i("FixedTableQuesionView",
							"getCaptionBasedColumnWidths set to [normal_widget_min_width] due to newAnswerWidth: "
									+ newAnswerWidth);
					newAnswerWidth = (int) getContext().getResources()
							.getDimension(R.dimen.normal_widget_min_width);
				}
				if (AppConstants.isOffline)
					Log.i("FixedTableQuesionView", "getCaptionBasedColumnWidths newAnswerWidth: "
							+ newAnswerWidth);
				for (int i = 0; i < columnCount2; i++) {
					if (i % 2 == 1 && cellWidths[i] < newAnswerWidth) {
						cellWidths[i] = newAnswerWidth;
					}
				}
			}
		} else {
			cellWidths = null;
			cellLPs = null;
		}

		String cellWidthsStr = "";
		// cellLPs and columnWidths get the same widths; columnWidths is public.
		for (int i = 0; i < cellWidths.length; i++) {
			cellLPs[i] = new TableRow.LayoutParams(cellWidths[i],
					TableLayout.LayoutParams.FILL_PARENT);
			columnWidths[i] = cellWidths[i];
			cellWidthsStr += "[" + i + "]"
					+ (cellWidths[i] + " ");
		}
		Log.i("FixedTableQuesionView", "getCaptionBasedColumnWidths " + cellWidthsStr);

		int cellCount = 0;
		int rowIndex = 0;
		TableRow rg = null;
		TableRow tr = null;
		for (int i = 0; i < group.children.size(); i++) {

			FormNode fn = group.getChild(i);
			// A new grid row starts at column 0 in ROW grids or when the cell count wraps in
			// COLUMN grids; ROW grids also start a caption row.
			if (gridType == CaptionBasedGridType.ROW && columnIndex == 0
					|| gridType == CaptionBasedGridType.COLUMN && cellCount == 0) {

				if (gridType == CaptionBasedGridType.ROW) {
					tr = (TableRow) inflater.inflate(
							R.layout.tablet_fixed_table_row_0, null, true);
					setRowMinHeight(tr);
				}
				rg = (TableRow) inflater.inflate(
						R.layout.tablet_fixed_table_row_0, null, true);
				setRowMinHeight(rg);

			}

			FormIndex index = fn.formIndex;
			boolean useVerticalCaption = captionVertical;
			if (index != null) {
				FormEntryPrompt prompt = formEntryModel.getQuestionPrompt(index);

				// The caption cell is a QuestionView in label mode, whose widget the cast requires
				// to be a TableLabelWidget.
				QuestionView qv = new QuestionView(getContext(), prompt,
						formPath, listener, true, false);
				TableLabelWidget tlw = (TableLabelWidget) qv.getWidgetClass();
				setLabelTextAppearance(tlw);
				TextView text = (TextView) tlw
						.findViewById(R.id.label_question_text);
				((LinearLayout.LayoutParams) text.getLayoutParams()).gravity = 0x13;
				TextView hint = (TextView) tlw
						.findViewById(R.id.label_help_text);
				((LinearLayout.LayoutParams) hint.getLayoutParams()).gravity = 0x13;
				// Long-click handler for the caption cell; created but never attached
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						return false;
					}
				};

				LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) tlw
						.getLayoutParams();
				layoutparams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				tlw.setLayoutParams(layoutparams);

				QuestionView answerQv = new QuestionView(getContext(), prompt,
						formPath, listener);
				setCenterVertical(answerQv);
				// Caption and answer views point at each other, so CaptionClickListener can move
				// focus from a caption to its answer.
				answerQv.setExtraQv(qv);
				qv.setExtraQv(answerQv);
				if (answerQv.getWidgetClass() instanceof AnswerWidget) {

					AnswerWidget widget_ = (AnswerWidget) answerQv
							.getWidgetClass();
					questionViews.put(prompt.index, widget_);
					equallySpaceColumns = prompt.isEquallySpaceColumns();
				} else {
					Log.i(
							"FixedTableQuesionView",
							"buildCaptionBasedGrid widget class "
									+ answerQv.getWidgetClass());
				}
				if (gridType == CaptionBasedGridType.ROW) {
					tr.addView(qv, cellLPs[cellCount]);
				} else {
					rg.addView(qv, cellLPs[cellCount]);
				}
				// An answer widget that is itself a label is emptied so its text shows only once.
				if ((AnswerWidget) answerQv.getWidgetClass() instanceof TableLabelWidget) {
					((TableLabelWidget) answerQv.getWidgetClass())
							.removeAllViews();
				}
				rg.addView(answerQv, cellLPs[columnIndex]);

				// Vertical captions are laid out with the row's height as their width, and the
				// resulting layout height becomes the text view's width.
				if (useVerticalCaption) {
					int[] cellHeights = getMaxHeightForVerticalCaption(tableNode, formEntryModel);
					int cellHeight = cellHeights[rowIndex];
					TextPaint textPaint = new TextPaint();
					textPaint.setTextSize(text.getTextSize());
					Layout lay = new StaticLayout(text.getText(),
							textPaint,
							(int) (cellHeight - 0.0F),
							Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
					text.setLayoutParams(new LinearLayout.LayoutParams(
							lay.getHeight(), TableLayout.LayoutParams.FILL_PARENT));
					Log.i(
							"FixedTableQuesionView",
							"applyVerticalCaption " + "questionText height: "
									+ lay.getHeight());
					textPaint.setTextSize(hint.getTextSize());
					lay = new StaticLayout(hint.getText(),
							textPaint,
							(int) (cellHeight - 0.0F),
							Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
					hint.setLayoutParams(new LinearLayout.LayoutParams(
							lay.getHeight(), TableLayout.LayoutParams.FILL_PARENT));
					Log.i("FixedTableQuesionView", "applyVerticalCaption " + "hintText height: : "
									+ lay.getHeight());
					LinearLayout parent = ((LinearLayout) text.getParent());
					((LinearLayout.LayoutParams) parent.getLayoutParams()).height = cellHeight;
					TreeElement element = prompt.mTreeElement;
					int gravity = Gravity.CENTER;
					if (element.hasJustification()) {
						switch (element.getCaptionJustification()) {
						case 0:
							gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
							break;
						case 1:
							gravity = Gravity.CENTER;
							break;
						case 2:
							gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
							break;
						default:
							gravity = Gravity.CENTER_VERTICAL;
							break;
						}
					}
					((LinearLayout) text.getParent()).setGravity(gravity);
					((VerticalTextView) text).setVerText(text.getText());
					text.setText(null);
					((VerticalTextView) hint).setVerText(hint.getText());
					hint.setText(null);
				} else {
					// Horizontal captions take the prompt's caption and hint justification.
					applyJustification(prompt, text, hint);
				}
			} else {
				// Dummy nodes get a blank caption cell and a blank answer cell.
				TextView label = (TextView) inflater.inflate(
						R.layout.tablet_fixed_table_cell_header, null, true);
				if (gridType == CaptionBasedGridType.ROW) {
					tr.addView(label, cellLPs[cellCount]);
				} else {
					rg.addView(label, cellLPs[cellCount]);
				}
				label = (TextView) inflater.inflate(
						R.layout.tablet_fixed_table_cell_header, null, true);
				rg.addView(label, cellLPs[columnIndex]);
				Log.i("FixedTableQuesionView",
						"buildCaptionBasedGrid create dummy cell at col: "
								+ columnIndex);
			}

			// At the last column the rows are added; ROW grids add the caption row first, with its
			// minimum height taken from vertical captions.
			if (columnIndex == columnCount2 - 1) {
				if (gridType == CaptionBasedGridType.ROW) {
					if (useVerticalCaption) {
						int[] cellHeights = getMaxHeightForVerticalCaption(tableNode, formEntryModel);
						tr.setMinimumHeight(cellHeights[rowIndex]);
						Log.i(
								"FixedTableQuesionView",
								"buildCaptionBasedGrid maxHeight:"
										+ cellHeights[rowIndex]);
						rowIndex++;
					}
					tableBody.addView(tr, new TableLayout.LayoutParams(
							TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
				}
				tableBody.addView(rg, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
				if (CaptionBasedGridType.COLUMN == gridType) {
					columnIndex = 1;
				} else {
					columnIndex = 0;
				}
				cellCount = 0;
			} else {
				columnIndex += cellStep;
				cellCount += cellStep;
			}
		}
	}
	
	
	/**
	 * Ignore-grid mode: one full-width row per question; template cells without a form index get
	 * no row.
	 */
	public final void buildIgnoreGrid(FormNode node, FormEntryModel model, QuestionView.OnQuestionViewChangeListener listener) {
		Log.i("FixedTableQuesionView", "buildIgnoreGrid");
		FormNode node2 = node.getChild(0);
		if (node2.isLeaf())
			return;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TableLayout tableLayout = (TableLayout) findViewById(R.id.table_body);
		for (int i = 0; i < node2.children.size(); i++) {
			FormNode node3 = node2.getChild(i);
			TableRow tableRow = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_1, null, true);
			StringBuffer sb = new StringBuffer();
			FormIndex index = node3.formIndex;
			if (index != null) {
				FormEntryPrompt prompt = model.getQuestionPrompt(index);
				sb.append(node3.name + ": " + prompt.getAnswerText() + ", ");
				TabletQuestionView view = new TabletQuestionView(prompt, getContext(), formPath, 0, listener);
				AnswerWidget widget = (AnswerWidget) view.getWidgetClass();
				questionViews.put(prompt.index, widget);
				// Cells and rows fill the width, and
				// rows are only as tall as their content.
				tableRow.addView(view, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
				tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			}
			if (AppConstants.isOffline)
				Log.i("FixedTableQuesionView", "buildIgnoreGrid " + sb.toString());
		}
	}

	/**
	 * The listed widget types, and select-one widgets shown as a dropdown, get their content
	 * centered vertically in the cell; other widgets keep their default gravity.
	 */
	public void setCenterVertical(QuestionView v) {
		AnswerWidget widget = (AnswerWidget) v.getWidgetClass();
		if ((widget instanceof TabletStringWidget) 
				|| (widget instanceof TableEditTextWidget)
				|| (widget instanceof TableStringWidget)
				|| (widget instanceof TableCounterWidget)
				|| (widget instanceof TableLookupWidget2)
				|| (widget instanceof SimpleWidget) 
				|| (widget instanceof ReadOnlyWidget)
				|| (widget instanceof  TableDateTimeWidget) 
				|| (widget instanceof  TableImageWidget) 
				|| (widget instanceof GeoPointWidget) 
				|| (widget instanceof GeoPointWidget) 
				|| (widget instanceof RetrieveWidget) 
				|| (widget instanceof ActionWidget)
				|| (widget instanceof AttachFormWidget)
				|| (widget instanceof ImageViewerWidget)
				|| (widget instanceof AttachmentWidget)
				|| ((widget instanceof SelectOneWidget) && (v.getFormEntryPrompt().mTreeElement.isShowAsDropdown()))) {
			// Select-one widgets get it only when shown as a
			// dropdown.
			v.setGravity(Gravity.CENTER_VERTICAL);
		}
	}

	@SuppressLint("NewApi")
	public void setDragDrop(TableRow row){
		TableLayout tableLayout = (TableLayout) findViewById(R.id.table_body);
		// Long-clicks and drags on the row go to TableRowLongClickListener and
		// TableRowDragListener, which receive this view and the table body.
		row.setOnLongClickListener(new TableRowLongClickListener(this));
		row.setOnDragListener(new TableRowDragListener(this, tableLayout));
	}


	public void setError(String error) {
		TextView errorView = (TextView) findViewById(R.id.error_message);
		Log.i("FixedTableQuesionView", "setError error:" + error);
		// Null or empty input clears the text and sets GONE, so the message takes no space.
		// Otherwise it sets VISIBLE.
		if (StringUtils.isNullOrEmpty(error)) {
			errorView.setText("");
			 errorView.setVisibility(View.GONE);
		}else{
			errorView.setText(error);
			errorView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ignores the listener, so nothing gets attached to the table view as a whole.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener t) {
	}

	/**
	 * Paints a row in the selected color. Cells whose ShadingShape2 has a fill are swapped for a
	 * copy in that color with the same border and styles, their old backgrounds saved in rowList;
	 * the first shape without fill colors the whole row instead and ends the loop.
	 */
	public void setRowHoverColor(TableRow row){
		int color = getResources().getColor(R.color.cell_border_selected_color);
		for (int j = 0; j < row.getChildCount(); j++) {
			View view = row.getChildAt(j);
			ShadingShape2 shape = null;
			if (view.getBackground() instanceof StateListDrawable) {
				Drawable drawable = ((StateListDrawable) view.getBackground()).getCurrent();
				if(drawable instanceof ShapeDrawable && ((ShapeDrawable) drawable).getShape() instanceof ShadingShape2)
					shape = (ShadingShape2) ((ShapeDrawable) drawable).getShape();
			}else if (view.getBackground() instanceof ShapeDrawable) {
				if((((ShapeDrawable) view.getBackground()).getShape()) instanceof ShadingShape2)
					shape = (ShadingShape2) (((ShapeDrawable) view.getBackground()).getShape());
			}
			if(shape != null){
				Log.i("FixedTableQuesionView", "setRowHoverColor getShadingColor[" + j + "]:" + shape.color);
				if(shape.fillStyles.contains(ShadingShape.FillStyle.FILL)){
					// keep the original background so it can be restored later
					rowList.add(view.getBackground());
					float borderWidth = getResources().getDimension(R.dimen.shading_border_width);
					ShadingShape2 shape2 = new ShadingShape2(color, shape.borderColor, borderWidth, (EnumSet) shape.fillStyles);
					ShapeDrawable shapeDrawable = new ShapeDrawable(shape2);
					view.setBackgroundDrawable(shapeDrawable);
				}else{
					row.setBackgroundColor(color);
					break;
				}

			}
		}
	}
	
	public void setRowMinHeight(TableRow row){
		row.setMinimumHeight((int) getResources().getDimension(R.dimen.table_row_min_height));
	}
	
	/**
	 * Selection is shown by setSelectedCell on cells and rows, so this override leaves the table
	 * itself unselected.
	 */
	@Override
	public void setSelected(boolean selected) {
	}

	/**
	 * Prefers a text cell; otherwise a mapped view is promoted to its TableRow. The old selection
	 * is cleared first, and selecting the same cell again does nothing.
	 */
	public void setSelectedCell(FormIndex selectedIndex) {
		View selectedCell = getTextViewForIndex(selectedIndex);
		if (selectedCell == null) {
			selectedCell = getViewForIndex(selectedIndex);
			if (selectedCell != null)
				if (selectedCell.getParent() instanceof TableRow)
					selectedCell = (TableRow) selectedCell.getParent();
		}

		if ((selectedCell != null) && (selectedCell != headerView)) {
			if (headerView != null) {
				headerView.setSelected(false);
				headerView = null;
			}
			selectedCell.setSelected(true);
			headerView = selectedCell;
		}
	}
  public boolean shaded;
  public int shadingColor;

  /**
   * Paints borders and shading. Score cards repaint through invalidateScoreCard only for ABOVE or
   * BELOW; button grids get padding gaps between cells; alternate shading clears row backgrounds;
   * other tables get a ShadingShape2 per cell. ALL paints every visible row, ABOVE only row 0 and
   * BELOW only the last row.
   */
  public void setTableBackgroundDrawable(BorderStyle borders){

    TableLayout answerView = (TableLayout) findViewById(R.id.table_body);
    //gets the line width
    float borderWidth = getResources().getDimension(R.dimen.shading_border_width);
    // set the grid color
    int borderColor = R.color.table_grid_line_color;

    // Printing uses the border dimension, doubled when AnswerProvider.printPaper is set, with the
    // black resource as border color.
    if(AppUtils.isPrinting(getContext())) {
      borderWidth = (int) getContext().getResources().getDimension(R.dimen.shading_border_width);
      if(AnswerProvider.printPaper != null) {
        borderWidth *= 2;
      }
      com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst((int)borderWidth, "getBorderLineWidth ", "q");
      borderColor = R.drawable.black;
      Log.i("FixedTableQuesionView", "setTableBackgroundDrawable change lineWidth "+borderWidth + ", borderColor "+borderColor+" for PRINTING");
    }

    if (_bScoreCard) {
      if (borders.equals(BorderStyle.ABOVE) || borders.equals(BorderStyle.BELOW) ) {
        invalidateScoreCard();
      }
    } else if(buttonGrid) {
      // correct the line widths in the inner-most tables
      float padding = getContext().getResources().getDimension(R.dimen.shading_half_padding);

      for (int rowIndex = 0; rowIndex < answerView.getChildCount(); rowIndex++){

        TableRow answerRowView = (TableRow) answerView.getChildAt(rowIndex);

        // Outer edges get no padding and inner edges half a padding each, so neighbouring cells
        // are one full padding apart.
        final float paddingT = (rowIndex == 0) ? 0 : padding;
        final float paddingB = (rowIndex == answerView.getChildCount() - 1) ? 0 : padding;
        Drawable backgroundTransparent = new ColorDrawable(0);
        answerRowView.setBackgroundDrawable(backgroundTransparent);
        for (int columnIndex = 0; columnIndex < answerRowView.getChildCount(); columnIndex++){

          final float paddingL = (columnIndex == 0) ? 0 : padding;
          final float paddingR = (columnIndex == answerRowView.getChildCount() - 1) ? 0 : padding;
          answerRowView.getChildAt(columnIndex).setPadding((int)paddingL,(int)paddingT,(int)paddingR,(int)paddingB);
        }
      }
    } else {
      if (alternateShading) {
        for (int rowIndex = 0; rowIndex < answerView.getChildCount(); rowIndex++){
          TableRow answerRowView = (TableRow) answerView.getChildAt(rowIndex);
          Drawable backgroundTransparent = new ColorDrawable(Color.TRANSPARENT);
          answerRowView.setBackgroundDrawable(backgroundTransparent);
        }
      } else {

        int visibleRowIndex = 0;
        // background color of the current cell; kept for the next cell where it is not reassigned
        int bgColor = -1;

        //iterate over the elements in the table
        for (int rowIndex = 0; rowIndex < answerView.getChildCount(); rowIndex++){

          TableRow answerRowView = (TableRow) answerView.getChildAt(rowIndex);
          if (borders.equals(BorderStyle.ABOVE) && rowIndex > 0) {
            break;
          }
          // BELOW still counts the visible rows it skips, so the last row's shading index matches
          // a full pass.
          if (borders.equals(BorderStyle.BELOW) && rowIndex < answerView.getChildCount() - 1) {
            if (answerRowView.getVisibility() == View.VISIBLE) {
              visibleRowIndex++;
            }
            continue;
          }


          // Hidden rows keep their old background and do not advance the shading index.
          if (answerRowView.getVisibility() == View.GONE) {
            continue;
          }
          Drawable backgroundTransparent = new ColorDrawable(0);
          answerRowView.setBackgroundDrawable(backgroundTransparent);


          //iterate over the inner elements for each row

          for (int columnIndex = 0; columnIndex < answerRowView.getChildCount(); columnIndex++){
            // Each cell starts with a left border, gains a top border for ALL or when aboveBorder
            // is set, and a right border in the last visible column.
            int westBorder = (int)borderWidth;
            EnumSet<FillStyle> shadeStyle = EnumSet.of(FillStyle.BORDER_LEFT);
            if (borders.equals(BorderStyle.ALL) || aboveBorder) {
              shadeStyle.add(FillStyle.BORDER_TOP);
            }
            if (borders.equals(BorderStyle.BELOW) && rowIndex == answerView.getChildCount() - 1) {
              shadeStyle.add(FillStyle.BORDER_TOP);
            }
            int eastBorder = 0;
            if (lastVisibleColumn == columnIndex) {
              eastBorder = (int)borderWidth;
              shadeStyle.add(FillStyle.BORDER_RIGHT);
            }
            int southBorder = 0;

            // the bottom border goes on the last visible row
            boolean visible = false;
            // The bottom border goes on a row when no later row is VISIBLE.
            if (rowIndex != answerView.getChildCount() - 1) {
              TableLayout tv1 = (TableLayout) findViewById(R.id.table_body);
              for (int i = rowIndex + 1; i < tv1.getChildCount(); i++) {
                TableRow trv = (TableRow)tv1.getChildAt(i);
                if (trv.getVisibility() == View.VISIBLE) {
                  visible = true;
                  break;
                }
              }
            }
            if (!visible) {
              if (borders.equals(BorderStyle.ALL) || belowBorder) {
                southBorder = (int)borderWidth;
                shadeStyle.add(FillStyle.BORDER_BOTTOM);
                if (gridType == CaptionBasedGridType.COLUMN || gridType == CaptionBasedGridType.ROW) {
                  shadeStyle.add(FillStyle.BORDER_TOP);
                }
              }
            }

            View answerView2 = answerRowView.getChildAt(columnIndex);


            if (gridMode) {
              //question mode
              if (answerView2 instanceof QuestionView) {
                QuestionView qv = (QuestionView) answerView2;
                if(gridType == CaptionBasedGridType.NONE) {
                  FormEntryPrompt colPrompt = formController.getQuestionPrompt(qv.getFormIndex());
                  isLegacyFormVersion();
                  boolean needBorder;

                  // In plain grids, labels take the heading color, heading text colors, fill and
                  // heading border setting; answers take the answer border setting and -1 as
                  // color.
                  if(qv.getWidgetClass() instanceof TableLabelWidget ){
                    if (colPrompt.isShadedHeading(getContext())) {
                      bgColor = colPrompt.getHeadingColor(getContext());
                    } else if (isLegacyFormVersion()) {
                      //handling of labels:
                      //need to add default shading to label and add border to make table consistent.
                      bgColor = this.getContext().getResources().getColor(R.color.shading_fill_color);
                    }
                    shadeStyle.add(FillStyle.FILL);
                    TableLabelWidget tbw = (TableLabelWidget)qv.getWidgetClass();

                    TextView questionTextView = (TextView)tbw.findViewById(R.id.label_question_text);
                    questionTextView.setTextColor(colPrompt.getHeadingTextColor(getContext(), true));

                    TextView helpTextView = (TextView)tbw.findViewById(R.id.label_help_text);
                    helpTextView.setTextColor(colPrompt.getHeadingTextColor(getContext(), false));
                    needBorder = colPrompt.isBorderAroundHeading(getContext());
                  } else {
                    needBorder = colPrompt.hasAnswerBorder(getContext());
                    // default color -1 is used for cell border-only-case
                    bgColor = -1;
                  }

                  // A cell without its own border draws none, but borrows a left or top line from
                  // a bordered neighbour to the left or above, so shared lines stay drawn.
                  // Example: a borderless answer to the right of a bordered label gets
                  // BORDER_LEFT.
                  if (!needBorder) {
                    // turn off table border lines for simple column mode
                    shadeStyle = EnumSet.of(FillStyle.NONE);
                    int ix = columnIndex - 1;
                    if (ix >= 0) {
                      View answerView3 = answerRowView.getChildAt(ix);
                      if (answerView3 instanceof QuestionView) {
                        QuestionView qv3 = (QuestionView) answerView3;
                        FormEntryPrompt ci = formController.getQuestionPrompt(qv3.getFormIndex());
                        if (qv3.getWidgetClass() instanceof TableLabelWidget) {
                          if (ci.isBorderAroundHeading(getContext())) {
                            shadeStyle.add(FillStyle.BORDER_LEFT);
                          }
                        } else if (ci.hasAnswerBorder(getContext())) {
                          shadeStyle.add(FillStyle.BORDER_LEFT);
                        }
                      }
                    }
                    if (borders.equals(BorderStyle.ABOVE) && aboveBorder) {
                      shadeStyle.add(FillStyle.BORDER_TOP);
                    } else {
                      int iy = rowIndex - 1;
                      if (iy >= 0) {
                        TableRow answerRowView2 = (TableRow)answerView.getChildAt(iy);
                        View answerView3 = answerRowView2.getChildAt(columnIndex);
                        if (answerView3 instanceof QuestionView) {
                          QuestionView qv3 = (QuestionView) answerView3;
                          FormEntryPrompt ci = formController.getQuestionPrompt(qv3.getFormIndex());
                          if (qv3.getWidgetClass() instanceof TableLabelWidget) {
                            if (ci.isBorderAroundHeading(getContext())) {
                              shadeStyle.add(FillStyle.BORDER_TOP);
                            }
                          } else if (ci.hasAnswerBorder(getContext())) {
                            shadeStyle.add(FillStyle.BORDER_TOP);
                          }
                        }
                      }
                    }
                    if (borders.equals(BorderStyle.BELOW) && belowBorder) {
                      shadeStyle.add(FillStyle.BORDER_BOTTOM);
                      southBorder = (int)borderWidth;
                      eastBorder = 0;
                    } else {
                      eastBorder = 0;
                      southBorder = 0;
                    }
                  }

                  // Borderless labels without a color lose their left padding, so their text lines
                  // up with the cell edge.
                  if (qv.getWidgetClass() instanceof TableLabelWidget) {
                    if ((bgColor == -1 || bgColor == 0) && !needBorder) {
                      TableLabelWidget tlw = (TableLabelWidget)qv.getWidgetClass();
                      tlw.setPadding(0, tlw.getPaddingTop(), tlw.getPaddingRight(), tlw.getPaddingBottom());
                    }
                  }

                  shadeStyle.add(FillStyle.FILL);

                } else {
                  // Caption-based grids tell labels apart by QuestionView.tableMode and use the
                  // same border rules.
                  boolean needBorder = true;

                  FormEntryPrompt colPrompt = formController.getQuestionPrompt(qv.getFormIndex());

                  if (qv.tableMode) {
                    needBorder = colPrompt.isBorderAroundHeading(getContext());
                    bgColor = colPrompt.getHeadingColor(getContext());
                  } else {
                    needBorder = colPrompt.hasAnswerBorder(getContext());
                    // default color -1 is used for cell border-only-case
                    bgColor = -1;
                  }

                  if (!needBorder) {
                    // turn off table border lines for simple column mode
                    shadeStyle = EnumSet.of(FillStyle.NONE);
                    int ix = columnIndex - 1;
                    if (ix >= 0) {
                      View answerView3 = answerRowView.getChildAt(ix);
                      if (answerView3 instanceof QuestionView) {
                        QuestionView qv3 = (QuestionView) answerView3;
                        FormEntryPrompt ci = formController.getQuestionPrompt(qv3.getFormIndex());
                        if (qv3.tableMode) {
                          if (ci.isBorderAroundHeading(getContext())) {
                            shadeStyle.add(FillStyle.BORDER_LEFT);
                          }
                        } else if (ci.hasAnswerBorder(getContext())) {
                          shadeStyle.add(FillStyle.BORDER_LEFT);
                        }
                      }
                    }
                    if (borders.equals(BorderStyle.ABOVE) && aboveBorder) {
                      shadeStyle.add(FillStyle.BORDER_TOP);
                    } else {
                      int iy = rowIndex - 1;
                      if (iy >= 0) {
                        TableRow answerRowView2 = (TableRow)answerView.getChildAt(iy);
                        View answerView3 = answerRowView2.getChildAt(columnIndex);
                        if (answerView3 instanceof QuestionView) {
                          QuestionView qv3 = (QuestionView) answerView3;
                          FormEntryPrompt ci = formController.getQuestionPrompt(qv3.getFormIndex());
                          if (qv3.tableMode) {
                            if (ci.isBorderAroundHeading(getContext())) {
                              shadeStyle.add(FillStyle.BORDER_TOP);
                            }
                          } else if (ci.hasAnswerBorder(getContext())) {
                            shadeStyle.add(FillStyle.BORDER_TOP);
                          }
                        }
                      }
                    }
                    if (borders.equals(BorderStyle.BELOW) && belowBorder) {
                      shadeStyle.add(FillStyle.BORDER_BOTTOM);
                      southBorder = (int)borderWidth;
                      eastBorder = 0;
                    } else {
                      eastBorder = 0;
                      southBorder = 0;
                    }
                  }

                  shadeStyle.add(FillStyle.FILL);

                  if (qv.tableMode) {
                    TableLabelWidget tbw = (TableLabelWidget)qv.getWidgetClass();
                    TextView questionTextView = (TextView)tbw.findViewById(R.id.label_question_text);
                    questionTextView.setTextColor(colPrompt.getHeadingTextColor(getContext(), true));

                    if (qv.getWidgetClass() instanceof TableLabelWidget) {

                      if (bgColor == -1 || bgColor == 0) {
                        if (!needBorder) {
                          tbw.setPadding(0, tbw.getPaddingTop(), tbw.getPaddingRight(), tbw.getPaddingBottom());
                        }
                      }
                    }
                    TextView helpTextView = (TextView)tbw.findViewById(R.id.label_help_text);
                    helpTextView.setTextColor(colPrompt.getHeadingTextColor(getContext(), false));
                  }
                }
              }
            } else {
              // Plain tables: without a heading border the header row draws nothing.
              if (!hasRightBorder() && rowIndex == 0) {
                shadeStyle = EnumSet.of(FillStyle.NONE);
                southBorder = 0;
                eastBorder = 0;
              }

              // Color and fill follow the visible row index, so hidden rows do not break the
              // alternation.
              bgColor = getCellBackgroundColor(visibleRowIndex, columnIndex);
              if (isCellShaded(visibleRowIndex, columnIndex)) {
                shadeStyle.add(FillStyle.FILL);
              } else {
                shadeStyle.remove(FillStyle.FILL);
              }

              String dStr = String.format("[%d:%d] BG:%x",
                      visibleRowIndex, columnIndex, bgColor);
              if (answerView2 instanceof QuestionView) {
                QuestionView qv = (QuestionView) answerView2;
                FormEntryPrompt colPrompt = formController.getElement(formIndex).toEntryPrompt();
                FormEntryPrompt colPrompt2 = formController.getQuestionPrompt(qv.getFormIndex());
                // use shading color from the widget, if specified
                if (isCellShaded(visibleRowIndex, columnIndex)) {
                  // Shaded cells take a question's answer color only when the table has no answer
                  // background; unshaded cells take it whenever it is set.
                  if (!colPrompt.hasAnswerBackground(getContext())) {
                    if (colPrompt2.hasAnswerBGColor(getContext())) {
                      bgColor = colPrompt2.getAnswerBGColor(getContext(), bgColor);
                      shadeStyle.add(FillStyle.FILL);
                      dStr += String.format(" -> %x #1", bgColor);
                    }
                  }
                } else {
                  if (colPrompt2.hasAnswerBGColor(getContext())) {
                    bgColor = colPrompt2.getAnswerBGColor(getContext(), bgColor);
                    shadeStyle.add(FillStyle.FILL);
                    dStr += String.format(" -> %x #2", bgColor);
                  }
                }

              } else if (answerView2 instanceof TextView) {
                // Header text cells use the custom heading shading of the question in row 1 of the
                // same column, so a second row must exist.
                TextView tvw = (TextView) answerView2;
                TableRow answerRowView3 = (TableRow)answerView.getChildAt(1);
                View answerView3 = answerRowView3.getChildAt(columnIndex);
                if (answerView3 instanceof QuestionView) {
                  QuestionView qv3 = (QuestionView) answerView3;
                  FormEntryPrompt ci = formController.getQuestionPrompt(qv3.getFormIndex());
                  if (ci.isCustomShading() && ci.isCustomHeadingShading()) {
                    tvw.setTextColor(ci.getTextColor(getContext()));
                    bgColor = ci.getHeadingColor(getContext());
                    shadeStyle.add(FillStyle.FILL);
                    dStr += String.format(" -> %x", bgColor);
                    dStr += ", TXT:"+String.format("%x", ci.getTextColor(getContext()));
                  }
                }
              }
              if (rowIndex <= 1) {
                android.device.StringHelpers.logDebug(
                        "setTableBackgroundDrawable ", dStr, "FixedTableQuesionView");
              }
            }

            if (answerView2 != null) {
              // Fill color, grid line color and border width go into the shape; its styles decide
              // which sides and whether the fill are drawn.
              ShadingShape2 shadingDrawable = new ShadingShape2(bgColor, getContext().getResources().getColor(borderColor), borderWidth, shadeStyle);
              answerView2.setBackgroundDrawable(new ShapeDrawable(shadingDrawable));

              // Borders add to the padding so content does not sit under the lines; text cells
              // first get the table padding.
              int northPad = (shadeStyle.contains(FillStyle.BORDER_ALL) || shadeStyle.contains(FillStyle.BORDER_TOP)) ? (int)borderWidth : 0;

              if (answerView2 instanceof TextView) {
                Context cntx = getContext();
                TextView tv = (TextView)answerView2;
                StringWidget.setTablePadding(cntx, tv);
                answerView2.setPadding(answerView2.getPaddingLeft() + westBorder, answerView2.getPaddingTop() + northPad, answerView2.getPaddingRight() + eastBorder, answerView2.getPaddingBottom() + southBorder);
                Log.i("FixedTableQuesionView", "setTableBackgroundDrawable "+tv.getText()+", L:"+answerView2.getPaddingLeft()+", R:"+answerView2.getPaddingRight());
              } else {
                answerView2.setPadding(westBorder, northPad, eastBorder, southBorder);
              }

              // put shaded borders on the widget with text box
              if (answerView2 instanceof QuestionView) {
                QuestionView qv = (QuestionView) answerView2;
                if (!qv.tableMode) {

                  if (!(questionWidget instanceof AttachFormWidget)
                          && !(questionWidget instanceof AttachmentWidget)
                          && !(questionWidget instanceof TableImageWidget)
                          && !(questionWidget instanceof TableSignatureWidget)
                          && !(questionWidget instanceof GeoPointWidget)) {
                    // Answer cells get a state list: when selected, an outlined ShadingShape in
                    // the answer border color unless the outline is off; otherwise the plain
                    // shape. Padding is saved and restored because setting a background can
                    // replace padding with the drawable's own.
                    StateListDrawable bg = new StateListDrawable();
                    float bw1 = borderWidth * 1.5f;
                    FormEntryPrompt colPrompt = formController.getQuestionPrompt(qv.getFormIndex());

                    if (!colPrompt.mTreeElement.isTurnOffOutline()) {
                      ShadingShape shadingDrawable1 = new ShadingShape(bgColor, getContext().getResources().getColor(borderColor), colPrompt.getBorderAnswerColor(getContext()), borderWidth, shadeStyle, bw1);
                      bg.addState(new int[]{android.R.attr.state_selected}, new ShapeDrawable(shadingDrawable1));
                    }

                    ShadingShape2 shadingDrawable2 = new ShadingShape2(bgColor, getContext().getResources().getColor(borderColor), borderWidth, shadeStyle);
                    bg.addState(new int[] {}, new ShapeDrawable(shadingDrawable2));

                    int left = answerView2.getPaddingLeft();
                    int top = answerView2.getPaddingTop();
                    int right = answerView2.getPaddingRight();
                    int bottom = answerView2.getPaddingBottom();

                    answerView2.setBackgroundDrawable(bg);

                    answerView2.setPadding(left, top, right, bottom);
                  }
                }

                if (!gridMode) {
                  AnswerWidget aw = (AnswerWidget) qv.getWidgetClass();
                  FormEntryPrompt colPrompt1 = formController.getElement(formIndex).toEntryPrompt();
                  formController.getQuestionPrompt(qv.getFormIndex());
                  // Shaded widgets take the row text color when the table sets an answer
                  // background.
                  if (aw instanceof ShadedWidget) {
                    ShadedWidget sw = (ShadedWidget) aw;
                    if (isCellShaded(visibleRowIndex, columnIndex)) {
                      if (colPrompt1.hasAnswerBackground(getContext())) {
                        sw.setShadedTextColor(getTextColor(visibleRowIndex, columnIndex, false));
                      }
                    }
                  }
                }
                // The stored style lets hasLeftBorder and hasRightBorder read which borders were
                // drawn.
                answerView2.setTag(shadeStyle);
              }
            }
          }
          visibleRowIndex++;

        }

      }
    }
  }

    public final Hashtable indexedViews = new Hashtable<>();
    /**
     * Answer widgets created by buildGrid, keyed by prompt index.
     */
    public final Hashtable widgetsByIndex = new Hashtable<>();

    /**
     * Builds a grid with columnCount2 cells per row, questions in node order, after padding with
     * dummies: 7 questions in 3 columns get 2 dummies and fill 3 rows. Each column keeps the width
     * of its widest cell.
     */
    public final void buildGrid(FormNode root,
            org.elrovex.form.api.FormEntryModel formController,
            QuestionView.OnQuestionViewChangeListener changeListener) {
        Log.i("FixedTableQuesionView", "buildJLLGrid2");
        gridMode = true;
        FormNode node = root.getChild(0);
        if (node.isLeaf())
            return;

        int childCnt = node.children.size();
        if (childCnt % columnCount2 != 0) {
            // fill the last row with dummy cells
            int dummyCell = columnCount2 - node.children.size() % columnCount2;
            Log.i("FixedTableQuesionView", "buildJLLGrid2 table not-completed : num of question:"
                    + node.children.size() + ", num of column: " + columnCount2
                    + ", create dummy cell: " + dummyCell);
            for (int i = 0; i < dummyCell; i++) {
                FormNode questionNode = new FormNode("dummy");
                node.addChild(questionNode, false);
            }
        }

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableLayout layout = (TableLayout) findViewById(R.id.table_body);

        int width = getLayoutWidth();
        int cellCount = 0;
        TableRow.LayoutParams[] params = null;
        TableRow row = null;

        for (int i = 0; i < node.children.size(); i++) {
            FormNode question = node.getChild(i);
            int currentCol = i % columnCount2;

            // ------------------------------------
            // generate new row
            // ------------------------------------
            if (currentCol == 0) {
                // Row layouts alternate by completed row count, starting with row_1.
                if (cellCount % 2 == 0) {
                    row = (TableRow) inflater.inflate(
                            R.layout.tablet_fixed_table_row_1, null, true);
                } else {
                    row = (TableRow) inflater.inflate(
                            R.layout.tablet_fixed_table_row_0, null, true);
                }
            }

            setRowMinHeight(row);

            if (params == null) {
                params = new TableRow.LayoutParams[columnCount2];
                columnWidths = new int[columnCount2];
                columnFlags = new boolean[columnCount2];
            }
            StringBuffer buff = new StringBuffer();
            buff.append("row[" + cellCount + "]: ");

            // ------------------------------------
            // create cell
            // ------------------------------------
            if (question.formIndex != null) {
                org.elrovex.form.api.FormEntryPrompt fp = formController
                        .getQuestionPrompt(question.formIndex);
                buff.append(question.name + ": " + fp.getAnswerText() + ", ");

                QuestionView view = new QuestionView(getContext(), fp,
                        this.formPath, changeListener);

                boolean isAnswerWidget = view.getWidgetClass() instanceof AnswerWidget;
                TreeElement node2 = fp.mTreeElement;
                // Widths by case: weights first; labels measure their caption plus padding, capped
                // at the layout width; button-grid action, retrieve and geopoint widgets use their
                // bitmap width or an equal share; others keep currentCellWidth.
                int cellWidth = this.currentCellWidth;
                if (isAnswerWidget) {
                    AnswerWidget widget = (AnswerWidget) view.getWidgetClass();
                    this.widgetsByIndex.put(fp.index, widget);
                    equallySpaceColumns = fp.isEquallySpaceColumns();
                    if (hasFloatWidth(currentCol)) {
                        float w = getColumnWeight(currentCol);
                        cellWidth = getColumnWidthByWeight(w);

                        if (widget instanceof TableLabelWidget) {
                            setLabelTextAppearance((TableLabelWidget) widget);
                            // With dispMobile off the label's widget view turns INVISIBLE and
                            // keeps its space.
                            if (!node2.dispMobile){
                                ((View) widget.getQuesionView().getWidgetClass()).setVisibility(View.INVISIBLE);
                            }
                        }

                        Log.i("FixedTableQuesionView", "buildJLLGrid2 expectedWidth[" + currentCol
                                + "]:" + cellWidth);

                    } else if (widget instanceof TableLabelWidget) {
                        TableLabelWidget lw = (TableLabelWidget) widget;
                        setLabelTextAppearance(lw);
                        if (!node2.dispMobile){
                            ((View) lw.getQuesionView().getWidgetClass()).setVisibility(View.INVISIBLE);
                        }
                        TextView mTable_question_text = lw.getQuestionText();
                        int paddingLfRt = lw.getPaddingLeft()
                                + lw.getPaddingRight();
                        if (AppConstants.isOffline) {
                            Log.i("FixedTableQuesionView", "buildJLLGrid2 paddingLfRt "
                                    + paddingLfRt);
                        }
                        cellWidth = getBoundWidth(mTable_question_text)
                                + paddingLfRt;

                        if (cellWidth > width) {
                            cellWidth = width;
                        }
                        if (AppConstants.isOffline)
                            Log.i("FixedTableQuesionView", "buildJLLGrid2 expectedWidths "
                                    + cellWidth + ", caption:$"
                                    + mTable_question_text.getText() + "$");
                    } else if (buttonGrid
                            && (widget instanceof org.raltalor.collect.android.widgets.ActionWidget
                            || widget instanceof org.raltalor.collect.android.widgets.RetrieveWidget)) {
                        org.raltalor.collect.android.widgets.ActionWidget aw = (org.raltalor.collect.android.widgets.ActionWidget) widget;
                        cellWidth = aw.getBitmapWidth();
                        if (cellWidth <= 0) {
                            cellWidth = width / columnCount2;// default cell
                        }
                    } else if (buttonGrid
                            && widget instanceof org.raltalor.collect.android.widgets.GeoPointWidget) {
                        org.raltalor.collect.android.widgets.GeoPointWidget aw = (org.raltalor.collect.android.widgets.GeoPointWidget) widget;
                        cellWidth = aw.getBitmapWidth();
                        if (cellWidth <= 0) {
                            cellWidth = width / columnCount2;// default cell
                        }
                    }

                } else {
                    Log.i("FixedTableQuesionView", "buildJLLGrid2 widget class "
                            + view.getWidgetClass());
                }

                // a column keeps the widest width seen so far
                TableRow.LayoutParams previous = params[currentCol];
                if (previous != null) {
                    if (cellWidth < previous.width) {
                        cellWidth = previous.width;
                    }
                }
                params[currentCol] = new TableRow.LayoutParams(
                        cellWidth, TableRow.LayoutParams.FILL_PARENT);

                if (view.getWidgetClass() instanceof AnswerWidget) {
                    AnswerWidget widget2 = (AnswerWidget) view.getWidgetClass();

                    if (widget2 instanceof TableLabelWidget) {
                        View lw = (TableLabelWidget) widget2;
                        TextView q = (TextView) lw
                                .findViewById(R.id.label_question_text);
                        ((LinearLayout.LayoutParams) q.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL
                                | Gravity.LEFT;

                        TextView help = (TextView) lw
                                .findViewById(R.id.label_help_text);
                        ((LinearLayout.LayoutParams) help.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL
                                | Gravity.LEFT;

                        LinearLayout.LayoutParams rlParams = (LinearLayout.LayoutParams) lw
                                .getLayoutParams();
                        rlParams.gravity = Gravity.CENTER_VERTICAL
                                | Gravity.LEFT;
                        lw.setLayoutParams(rlParams);

                        // Centered captions lose their side padding so they sit in the middle of
                        // the cell.
                        if (node2.getCaptionJustification() == 1) {
                            lw.setPadding(0, lw.getPaddingTop(), 0,
                                    lw.getPaddingBottom());
                        }

                        if (AppConstants.isOffline) {
                            Log.i("FixedTableQuesionView",
                                    "buildJLLGrid2 Change layout LEFT and CENTER_VERTICAL if TableLabelWiget "
                                            + rlParams.gravity);
                        }

                        // A label with neither caption nor hint gets half the minimum row height.
                        if (q.getVisibility() == View.GONE
                                && help.getVisibility() == View.GONE) {
                            row.setMinimumHeight((int) getResources()
                                    .getDimension(R.dimen.table_row_min_height) / 2);
                        }

                        applyJustification(fp, q, help);

                    } else {
                        setCenterVertical(view);
                    }
                    // Minimum-width widening is skipped in button grids and weighted grids.
                    if (!this.buttonGrid && !hasFloatWidth(0)) {
                        replaceColWidthIfNeeded(view, currentCol,
                                params[currentCol]);
                    }
                }

                columnWidths[currentCol] = params[currentCol].width;
                row.addView(view, params[currentCol]);
            } else {
                // Dummy cells set a width only in the first grid row; later dummies reuse that
                // column's params.
                if (cellCount == 0) {
                    int cellWidth = width / columnCount2;// default cell
                    if (hasFloatWidth(currentCol)) {
                        float w = getColumnWeight(currentCol);
                        cellWidth = getColumnWidthByWeight(w);
                        Log.i("FixedTableQuesionView", "buildJLLGrid2 expectedWidth["
                                + currentCol + "]:" + cellWidth);

                    }
                    Log.i("FixedTableQuesionView", "buildJLLGrid2 expectedWidths " + cellWidth);

                    params[currentCol] = new TableRow.LayoutParams(cellWidth,
                            TableRow.LayoutParams.FILL_PARENT);
                    columnWidths[currentCol] = params[currentCol].width;
                }

                TextView tv = (TextView) inflater.inflate(
                        R.layout.tablet_fixed_table_cell_header, null, true);

                // Dummy cells in button grids have no background.
                if (buttonGrid) {
                    tv.setBackgroundDrawable(null);
                }

                row.addView(tv, params[currentCol]);
                Log.i("FixedTableQuesionView", "buildJLLGrid2 create dummy cell at col: "
                        + currentCol);
            }

            // add view on row at end of row
            if (currentCol == columnCount2 - 1) {
                layout.addView(row, new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
                cellCount++;
            }

            if (AppConstants.isOffline)
                Log.i("FixedTableQuesionView", "buildJLLGrid2 " + buff.toString());
        }
    }

    /**
     * Builds the score card: a header row from the first question's choices, then for each select
     * question a row with a caption cell and a ScoreCardView. A following text question becomes
     * that row's comment field.
     */
    public final void buildScoreCard(FormNode root,
            org.elrovex.form.api.FormEntryModel formController,
            QuestionView.OnQuestionViewChangeListener changeListener) {
        Log.i("FixedTableQuesionView", "buildScoreCard");

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FormNode node = root.getChild(0);
        TableLayout layout = (TableLayout) findViewById(R.id.table_body);

        if (!node.isLeaf()) {
            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            TableRow.LayoutParams tableLayoutParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

            for (int i = 0; i < node.children.size(); i++) {
                FormIndex questionIndex = node.getChild(i).formIndex;

                org.elrovex.form.api.FormEntryPrompt fp = formController
                        .getQuestionPrompt(questionIndex);
                // Only control types 2 and 3 make rows; other questions, including those taken as
                // comments, add none.
                if (fp.getControlType() == 2 || fp.getControlType() == 3) {

                    equallySpaceColumns = fp.isEquallySpaceColumns();
                    org.elrovex.form.api.FormEntryPrompt commentPrompt = null;

                    // a following free text question is used as the comment
                    if (i + 1 < node.children.size()) {
                        FormIndex commentIndex = node.getChild(i + 1).formIndex;
                        if (formController.getQuestionPrompt(commentIndex).getControlType() == 1) {
                            commentPrompt = formController.getQuestionPrompt(commentIndex);
                        }
                    }

                    if (fp.getSelectChoices() != null) {
                        // build header view
                        if (i == 0) {

                            // The header appears only when the first node is a select question
                            // with choices; its first cell is an empty LinearLayout so the header
                            // lines up with the caption column.
                            TableRow header_row = (TableRow) inflater.inflate(
                                    R.layout.tablet_fixed_table_row_1, null, true);
                            setRowMinHeight(header_row);
                            Context context = getContext();
                            this.formController.getElement(formIndex).toEntryPrompt().isShadedHeading(getContext());
                            int headingTextColor = getHeadingTextColor();
                            ScoreCardView header = new ScoreCardView(context,
                                    fp, commentPrompt, headingTextColor, true);
                            header_row.addView(new LinearLayout(getContext()));
                            header_row.addView(header, params);
                            layout.addView(header_row, tableLayoutParams);

                        }

                        // build body views
                        TableRow row;
                        if (i % 2 == 0) {
                            row = (TableRow) inflater.inflate(
                                    R.layout.tablet_fixed_table_row_0, null, true);
                        } else {
                            row = (TableRow) inflater.inflate(
                                    R.layout.tablet_fixed_table_row_1, null, true);
                        }

                        setRowMinHeight(row);

                        Context context = getContext();
                        this.formController.getElement(formIndex).toEntryPrompt().isShadedHeading(getContext());
                        int headingTextColor = getHeadingTextColor();
                        ScoreCardView view = new ScoreCardView(context,
                                fp, commentPrompt, headingTextColor, false);

                        view.setOnScoreCardChangeListener(changeListener3);
                        Hashtable indexMap = this.cellIndexMap;
                        if (commentPrompt != null) {
                            view.setOnScoreCardCommentChangeListener(changeListener3);
                            doFormsEditText commentEditText = view.getCommentEditText();
                            // Comment fields are registered so populateTable can refresh their
                            // text by index.
                            indexMap.put(commentPrompt.index, commentEditText);
                        }

                        view.setOnScoreCardChangeListener(new ScoreCardView.OnScoreCardChangeListener() {

                            public boolean onCheckedChanged(ScoreCardView selectedScoreCard) {
                                // When equallySpaceColumns is set, every score card among the
                                // children of the score card's grandparent is told whether it is
                                // the selected one.
                                if (equallySpaceColumns) {
                                    Log.i("FixedTableQuesionView", "changeListener3 equallySpaceColumns2");
                                    for (int i = 0; i < ((LinearLayout) selectedScoreCard
                                            .getParent().getParent())
                                            .getChildCount(); i++) {

                                        if (((LinearLayout) selectedScoreCard
                                                .getParent().getParent())
                                                .getChildAt(i) instanceof ScoreCardView) {
                                            Log.i("FixedTableQuesionView", "changeListener3 set selected "
                                                    + (changeListener2 == null));
                                            View card = ((LinearLayout) selectedScoreCard
                                                    .getParent().getParent())
                                                    .getChildAt(i);
                                            card.setSelected(card == selectedScoreCard);

                                        }
                                    }
                                }
                                return false;
                            }

                            public void onClick(View v) {
                            }

                            public void onCommentChanged(doFormsEditText editTextComment, boolean hasFocus) {
                            }
                        });

                        // build question view
                        LinearLayout view2 = (LinearLayout) inflater.inflate(
                                R.layout.tablet_scorecard_question_view, null,
                                true);
                        TableTextView questionText = ((TableTextView) view2
                                .findViewById(R.id.question_text));
                        FormIndex index = fp.index;
                        questionText.setFormIndex(index);
                        TableTextView helpText = ((TableTextView) view2
                                .findViewById(R.id.help_text));
                        helpText.setFormIndex(index);

                        int padding = (int) getContext().getResources()
                                .getDimension(R.dimen.shading_padding);
                        int padding2 = (int) getContext().getResources()
                                .getDimension(R.dimen.shading_half_padding);
                        view2.setPadding(padding, padding2, padding, padding2);

                        questionText
                                .setTextAppearance(getContext(), R.style.TabletStringWidgetText);

                        String _questionTxt = AppUtils.toDisplayText(fp.getLongText());
                        if (fp.mTreeElement.required) {
                            questionText.setText(AppUtils.toSpanned(_questionTxt
                                    + " <font color=\"red\">*</font>"));
                        } else {
                            questionText.setText(AppUtils.toSpanned(_questionTxt));
                        }

                        helpText.setHorizontallyScrolling(false);
                        if (fp.getHelpText() != null && !fp.getHelpText().trim().equals("")) {
                            helpText.setText(AppUtils.toSpanned(fp.getHelpText()));
                        } else {
                            helpText.setVisibility(View.GONE);
                        }

                        // One LayoutParams object is shared by the cells of every row, with left
                        // and center-vertical gravity.
                        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                        row.addView(view2, params);
                        // The comment field of the second-to-last node gets the editor action
                        // listener.
                        if (view.getCommentEditText() != null
                                && i == node.children.size() - 2) {
                            changeListener.setOnEditorActionListener(null, view
                                    .getCommentEditText());
                        }

                        view.setSelectedText(questionText);
                        row.addView(view, params);

                        layout.addView(row, tableLayoutParams);
                        // The score card is registered under its question index for populateTable
                        // and getViewForIndex.
                        indexMap.put(questionIndex, view);

                    }
                }

            }
        }
        // For a score card this paints nothing, since setTableBackgroundDrawable repaints score
        // cards only for ABOVE and BELOW.
        BorderStyle style = BorderStyle.ALL;
        setTableBackgroundDrawable(style);

    }

    /**
     * Applies the question and help text styles to a label's caption and hint.
     */
    public final void setLabelTextAppearance(TableLabelWidget label) {
        TextView q = (TextView) label
                .findViewById(R.id.label_question_text);
        TextView help = (TextView) label
                .findViewById(R.id.label_help_text);
        q.setTextAppearance(this.getContext(), R.style.TabletQuestionText);
        help.setTextAppearance(this.getContext(), R.style.TabletHelpText);
    }

    /**
     * Every child of table_body must be a TableRow for the cast. Only QuestionView cells with a AnswerWidget widget
     * are cleaned, and dummy header cells are skipped.
     */
    public final void cleanUpChildren() {
        TableLayout bodyView = (TableLayout) this
                .findViewById(R.id.table_body);
        Log.i("FixedTableQuesionView", "cleanUp child view ");
        for (int l0 = 0; l0 < bodyView.getChildCount(); l0++) {
            TableRow row = (TableRow) bodyView.getChildAt(l0);
            for (int l1 = 0; l1 < row.getChildCount(); l1++) {

                View view = row.getChildAt(l1);
                if (!(view instanceof QuestionView))
                    continue;

                QuestionView qWidget = (QuestionView) view;
                if (qWidget.getWidgetClass() instanceof AnswerWidget) {
                    AnswerWidget widget = (AnswerWidget) qWidget
                            .getWidgetClass();
                    widget.cleanUp();
                    if (AppConstants.isOffline) {
                        Log.i("FixedTableQuesionView", "cleanUp widget: " + widget
                                + " CLEANED UP");
                    }

                    // Release builds also drop the prompt from each cleaned cell.
                    if (AppConstants.isRelease) {
                        qWidget.setFormEntryPrompt(null);
                    }
                }
            }
        }

    }

    /**
     * Hides an empty caption; otherwise drops its top margin. This view's left, top and right
     * padding are cleared in either case.
     */
    public final void clearPaddingTop() {
        TextView mCaptionText = (TextView) findViewById(R.id.question_text);
        Log.i("FixedTableQuesionView", "clearPaddingTop captionText: "
                + mCaptionText.getText());
        if (mCaptionText.getText().equals("")) {
            findViewById(R.id.question_text).setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams qParams = (LinearLayout.LayoutParams) mCaptionText
                    .getLayoutParams();
            qParams.setMargins(qParams.topMargin, 0, qParams.rightMargin,
                    qParams.bottomMargin);
            mCaptionText.setLayoutParams(qParams);
        }

        this.setPadding(0, 0, 0, this.getPaddingBottom());

    }

    public final void clearRowHoverColor(TableRow row) {
        ArrayList rowDrawables = this.rowList;
        Log.i("FixedTableQuesionView", "clearRowHoverColor rowDrawables.size():" + rowDrawables.size());
        // restore the saved cell backgrounds, or fall back to a plain white row
        if (rowDrawables.size() >= row.getChildCount()) {
            // Saved backgrounds are put back by child position, so they must have been saved in
            // child order.
            for (int i = 0; i < row.getChildCount(); i++) {
                row.getChildAt(i).setBackgroundDrawable((Drawable) rowDrawables.get(i));
            }
        } else {
            row.setBackgroundColor(Color.WHITE);
        }
        // Cleared so the next hover starts from an empty list.
        rowDrawables.clear();
    }

    /**
     * Builds the table body again from its form node: the rows and cell lookups are dropped first,
     * so every cell is created anew (after a change of the answer border or the screen size).
     */
    public final void resetTable() {
        TableLayout tableBody = (TableLayout) findViewById(R.id.table_body);
        if (tableBody != null) {
            // Rows and lookups are cleared before populateTable runs; populateTable builds new
            // cells only in plain tables, since grid and score card modes skip cells without a
            // widget.
            tableBody.removeAllViews();
        }
        questionViews.clear();
        cellIndexMap.clear();
        cellViews.clear();
        populateTable(cachedElements, formController);
    }

    /**
     * True when any of the three lookups has a view for the index.
     */
    public final boolean hasViewForIndex(FormIndex index) {
        return getTextViewForIndex(index) != null || getWidgetForIndex(index) != null
                || getViewForIndex(index) != null;
    }

    /**
     * Toggles an LE scan from the scan button: starting resets the count and posts the start task,
     * and stopping posts the stop task and reloads the group's rows filtered by the devices found.
     */
    static class BluetoothScanClickListener implements View.OnClickListener {
        final FixedTableQuesionView tableView;
        final TreeReference treeReference;

        public BluetoothScanClickListener(FixedTableQuesionView fixedTableQuesionView, TreeReference treeReference) {
            this.tableView = fixedTableQuesionView;
            this.treeReference = treeReference;
        }

        @Override
        public void onClick(View v) {
            // Starting: the label changes to stop, the count resets to zero, pending start and
            // stop tasks are cancelled, and the start task is posted.
            if (!this.tableView.bluetoothManager.active) {
                this.tableView.actionButton.setText(this.tableView.getResources().getString(R.string.stop_scanning));
                BluetoothScanner scanner = this.tableView.bluetoothManager;
                TextView statusText = this.tableView.itemsFoundText;
                scanner.statusView = statusText;
                statusText.setText(scanner.context.getResources().getString(R.string.items_found, new Object[]{String.valueOf(0)}));
                Handler handler = scanner.handler;
                Runnable runnable = scanner.startScanTask;
                handler.removeCallbacks(runnable);
                scanner.handler.removeCallbacks(scanner.stopScanTask);
                scanner.scanning = true;
                scanner.handler.post(runnable);
                return;
            }
            // Stopping: pending tasks are cancelled and the stop task posted, then the found
            // device keys become a lookup filter for reloading the group's rows.
            this.tableView.actionButton.setText(this.tableView.getResources().getString(R.string.start_scanning));
            BluetoothScanner scanner = this.tableView.bluetoothManager;
            TextView statusText = this.tableView.itemsFoundText;
            scanner.statusView = statusText;
            scanner.handler.removeCallbacks(scanner.startScanTask);
            scanner.handler.removeCallbacks(scanner.stopScanTask);
            scanner.scanning = false;
            scanner.handler.post(scanner.stopScanTask);
            Vector vector = new Vector();
            vector.add(this.treeReference.genericize());
            if (this.tableView.context instanceof FormEntryActivity) {
                FormEntryActivity activity = (FormEntryActivity) this.tableView.context;
                String filter = "";
                String separator = "";
                for (String key : scanner.foundDevices) {
                    // Each key has its single quotes doubled (O'Neil becomes O''Neil) and goes to
                    // SharedHelpers.concat with quote marks, after a comma from the second key on;
                    // with no keys the filter becomes an IS NULL test on the lookup field.
                    filter = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.concat(filter, separator, "'", key.replace("'", "''"), "'");
                    separator = ",";
                }
                if (!StringUtils.isNullOrEmpty(filter)) {
                    filter = scanner.listener.mTreeElement.getLookupKey() + " IN (" + filter + ") ";
                }
                if (StringUtils.isNullOrEmpty(filter)) {
                    filter = android.device.StringHelpers.appendToString(new StringBuilder(), scanner.listener.mTreeElement.getLookup().lookupField, " IS NULL ");
                }
                Log.d("BluetoothScanner", "getBleKeyFilters: " + filter);
                try {
                    activity.handleFormElementState();
                    // The loader task starts only when deleteRepeatTables returns a positive count.
                    if (activity.deleteRepeatTables(vector, false, true) > 0) {
                        org.raltalor.collect.android.tasks.FormLoaderTask formLoaderTask = new org.raltalor.collect.android.tasks.FormLoaderTask();
                        formLoaderTask.setFormLoaderListener(activity);
                        formLoaderTask.bluetoothRows = scanner.devices;
                        formLoaderTask.deviceAddress = filter;
                        formLoaderTask.processForm(FormEntryActivity.mFormEntryController, false);
                    }
                    // handleFormElementState and unhandleFormElementState bracket the reload;
                    // exceptions are dropped.
                    activity.unhandleFormElementState();
                    activity.showQuestionsInFullWidget();
                } catch (Exception unused) {
                }
            }
        }
    }

    /**
     * Drag shadow the size of the dragged row, held at the middle of the sequence column and half
     * the row height, where the drag indicator sits.
     */
    static class RowDragShadowBuilder extends View.DragShadowBuilder {
        final FixedTableQuesionView tableView;
        final View view;

        public RowDragShadowBuilder(FixedTableQuesionView fixedTableQuesionView, View dragView, View view) {
            super(dragView);
            this.tableView = fixedTableQuesionView;
            this.view = view;
        }

        @Override
        public void onProvideShadowMetrics(Point p1, Point p2) {
            p1.set(this.view.getWidth(), this.view.getHeight());
            p2.set(this.tableView.getSequenceColWidth() / 2, this.view.getHeight() / 2);
        }
    }

    /**
     * Gives the action buttons of a row one height: the tallest measured height is found, and
     * shorter buttons switch to height -1, the value of LayoutParams.MATCH_PARENT. It relies on
     * measured heights, so it must run after a measure pass.
     */
    static class ButtonHeightEqualizer implements Runnable {
        final FixedTableQuesionView tableView;

        public ButtonHeightEqualizer(FixedTableQuesionView fixedTableQuesionView) {
            this.tableView = fixedTableQuesionView;
        }

        @Override
        public void run() {
            try {
                Log.i("FixedTableQuesionView", "makeButtonHeightEquallyInButtonGrid ref:" + this.tableView.formIndex.getReference());
                TableLayout tableLayout = (TableLayout) this.tableView.findViewById(R.id.table_body);
                for (int row = 0; row < tableLayout.getChildCount(); row++) {
                    TableRow tableRow = (TableRow) tableLayout.getChildAt(row);
                    int maxHeight = 0;
                    for (int col = 0; col < tableRow.getChildCount(); col++) {
                        // Every cell is cast to QuestionView here without a check, so a cell of another type
                        // throws, the catch below ends processing, and later rows are left unchanged.
                        Button button = (Button) ((View) ((QuestionView) tableRow.getChildAt(col)).getWidgetClass()).findViewById(R.id.action_button);
                        if (button != null) {
                            maxHeight = Math.max(maxHeight, button.getMeasuredHeight());
                        }
                    }
                    if (maxHeight > 0) {
                        for (int col = 0; col < tableRow.getChildCount(); col++) {
                            View childAt = tableRow.getChildAt(col);
                            if (childAt instanceof QuestionView) {
                                Button button2 = (Button) ((View) ((QuestionView) childAt).getWidgetClass()).findViewById(R.id.action_button);
                                if (button2 != null) {
                                    if (button2.getMeasuredHeight() < maxHeight) {
                                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button2.getLayoutParams();
                                        layoutParams.height = -1;
                                        button2.setLayoutParams(layoutParams);
                                        button2.requestLayout();
                                    } else {
                                        Log.i("FixedTableQuesionView", "makeButtonHeightEquallyInButtonGrid cell[" + row + "][" + col + "]:" + maxHeight + ", " + ((LinearLayout.LayoutParams) button2.getLayoutParams()).height);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e2) {
                throw e2;
            }
        }
    }

    /**
     * Lays the score card out again when a selection changes, and returns true.
     */
    static class ScoreCardInvalidator implements ScoreCardView.OnScoreCardChangeListener {
        final FixedTableQuesionView tableView;

        public ScoreCardInvalidator(FixedTableQuesionView tableView) {
            this.tableView = tableView;
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public void onCommentChanged(doFormsEditText btnWithComment, boolean afterTextChanged) {
        }

        @Override
        public boolean onCheckedChanged(ScoreCardView view) {
            this.tableView.invalidateScoreCard();
            return true;
        }
    }

    /**
     * Forwards a caption click to the focus listener, with the linked answer view when the caption
     * has one and the caption view itself otherwise.
     */
    static class CaptionClickListener implements View.OnClickListener {
        final FixedTableQuesionView tableView;
        final OnQuestionViewChangeListener listener;
        final QuestionView captionQV;

        public CaptionClickListener(FixedTableQuesionView fixedTableQuesionView, OnQuestionViewChangeListener qLsnr, QuestionView qv) {
            this.tableView = fixedTableQuesionView;
            this.listener = qLsnr;
            this.captionQV = qv;
        }

        @Override
        public void onClick(View v) {
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("onClick v:").append(v).append(", listener!=null: "), this.listener != null, "FixedTableQuesionView");
            if (this.listener != null) {
                if (this.captionQV.getExtraQv() != null) {
                    this.listener.onFocusChanged(this.captionQV.getExtraQv(), true, true);
                } else {
                    this.listener.onFocusChanged(this.captionQV, true, true);
                }
            }
        }
    }

    /**
     * ALL repaints the whole table, ABOVE only the first row and BELOW only the last row.
     */
    public enum BorderStyle {
        ALL,
        ABOVE,
        BELOW
    }

    /**
     * ROW puts captions in a row above their answers, COLUMN puts each caption beside its answer,
     * and NONE is a grid of question cells.
     */
    public enum CaptionBasedGridType {
        ROW,
        COLUMN,
        NONE
    }

    /**
     * Fills one rectangle per column, left to right, in the color getCellBackgroundColor gives for
     * this row; nothing is drawn at zero width or without widths.
     */
    static class ShadingScoreCardShape extends Shape {
        final FixedTableQuesionView tableView;
        int[] mColumnWidths;
        int mRow;

        public ShadingScoreCardShape(FixedTableQuesionView fixedTableQuesionView, Context c, int row, int[] columnWidths) {
            this.tableView = fixedTableQuesionView;
            this.mRow = row;
            this.mColumnWidths = columnWidths;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            int width = (int) getWidth();
            int height = (int) getHeight();
            if (width > 0 && this.mColumnWidths != null) {
                int offsetX = 0;
                for (int col = 0; col < this.mColumnWidths.length; col++) {
                    int rectWidth = this.mColumnWidths[col];
                    paint.setColor(this.tableView.getCellBackgroundColor(this.mRow, col));
                    canvas.drawRect((float) offsetX, (float) 0, (float) (offsetX + rectWidth), (float) height, paint);
                    offsetX += rectWidth;
                }
                canvas.restore();
            }
        }
    }
}
