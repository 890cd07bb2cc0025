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
import com.renvorio.doforms.android.utilities.SysUtils;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.c_2;
import org.elrovex.form.api.d_2;
import org.elrovex.model.xform.XPathReference;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionWidget;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.StringWidget;

/**
 * 
 * FixedTableQuesionView is a TableView of fixed number of rows x colNo.
 * 
 * 
 */
public final class FixedTableQuesionView extends QuestionWidget implements FormElementWidget {

	private static final String LOGTAG = "FixedTableQuesionView";

	public static final int NO_FLAG = 0;

	public View _selectedView;
	public int lastVisibleColumn;
	public final Hashtable<Integer, View> cellViews = new Hashtable<Integer, View>();
	public final Hashtable<Integer, View> questionViews = new Hashtable<Integer, View>();
	public boolean bluetoothEnabled = false;
	public boolean _bEquallySpaceColumns = true;
	public boolean _bRemovingSpaceAbove = false;
	public boolean _bRemovingSpaceBelow = false;
	public float _adjustWidth = 1.0F;
	public int _currentIndex = 0;
	public boolean[] _columnFlags = null;
	public int _cellWidth = 0;
	public FormIndex _formIndex = null;
	public final Hashtable _cellTable = new Hashtable<>();
	public ScoreCardView.OnScoreCardChangeListener _changeListener3 = null;
	public c_2 _formController = null;
	public int[] columnWidths = null;
	public boolean[] _columnVisible = null;
	public float[] _columnWeights = null;
	/**
	 * Stays 100 unless the float-weight branch in the constructor recomputes it.
	 */
	public float _sumColWeight = 100.0F;
	public int mPercentageForLeftPadding = 0;
	public int mPercentageForRightPadding = 0;
	public TreeElement.ShadedType _shadeKind = TreeElement.ShadedType.EVR_OTHER_ROW;
	public boolean _bIgnoreGrid = false;
	public int _numOfColumn = 0;
	public CaptionBasedGridType _captionBasedGridType = CaptionBasedGridType.NONE;
	public FormNode _cachedElements = null;
	public final ArrayList _rowViews = new ArrayList<>();
	public View _currentView = null;
	public int _mLayoutWidth = 0;
	public boolean _bJLLGrid = false;
	public boolean _bButtonGrid = false;
	public boolean _bScoreCard = false;
	public boolean _bUtilizingFullScreenWidth = false;
	public boolean _bAddRowCountColumn = false;
	public boolean _bAddSumaryColumn = false;
	public int _numOfLeadingColumn = 0;
	public int _rowSummaryColWidth = 0;
	public int _rowCountColWidth = 0;
	public boolean _bUsingVerticalCaption = false;
	/**
	 * The number of caption lines for vertical captions. It must be at least 1.
	 */
	public int _height = 1;
	public boolean _bFirstLayout = true;
	public boolean _bFirstMeasure = true;
	public boolean _bFirstDraw = true;
	public final QuestionView.OnQuestionViewChangeListener _changeListener2;
	public final Context context;
	public final Button actionButton;
	public final TextView itemsFoundText;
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
	public FixedTableQuesionView(Context context, FormNode primeNode, c_2 formController, boolean enableBluetooth, ScoreCardView.OnScoreCardChangeListener changeListener, QuestionView.OnQuestionViewChangeListener changeListener2, String promptClipboard) {
		super(context, promptClipboard);

		_cachedElements = primeNode;
		bluetoothEnabled = enableBluetooth;
		_changeListener3 = changeListener;
		_formController = formController;
		_formIndex = primeNode.formIndex;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_fixed_table_question_view, this, true);
		TextView questionText = (TextView) findViewById(R.id.question_text);

		_changeListener2 = changeListener2;
		this.context = context;
		actionButton = (Button) findViewById(R.id.bluetooth_scanning_button);
		itemsFoundText = (TextView) findViewById(R.id.items_found_text);
		// The table's first child, or null when the node has no children. The Bluetooth setup
		// below needs it to be a non-leaf group that has at least one leaf.
		FormNode questionNode = (primeNode.children.size() > 0) ? primeNode.getChild(0) : null;

		if (questionNode != null && !questionNode.isLeaf() && questionNode.children.size() > 0) {
			final TreeReference groupRef = formController.a.getChildInstanceRef(primeNode.formIndex);
			FormIndex leafIndex = questionNode.getChild(0).formIndex;

			if (leafIndex != null) {
				d_2 selectP = formController.l(leafIndex);

				// Scanning controls are shown only when the caller allows Bluetooth and the first
				// cell's template is marked as Bluetooth LE.
				if (enableBluetooth && selectP.L0() && selectP.e.isLEBluetooth()) {
					actionButton.setVisibility(View.VISIBLE);
					itemsFoundText.setVisibility(View.VISIBLE);
					itemsFoundText.setText(context.getResources().getString(R.string.items_found, String.valueOf(0)));
					if (selectP.Q0(getContext())) {
						actionButton.setBackground(selectP.o0(getContext()));
						actionButton.setTextColor(selectP.p0(getContext()));
					}
					bluetoothManager = new BluetoothScanner(context, selectP);
					// Disable scanning when Bluetooth LE is missing, switched off or has no scanner
					Context scannerContext = bluetoothManager.context;
					if (!scannerContext.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
						Log.d("BluetoothScanner", "Bluetooth LE not supported.");
						actionButton.setEnabled(false);
						actionButton.setClickable(false);
					} else {
						// The adapter is null on devices without Bluetooth. In that case, or when
						// Bluetooth is off, the button stays disabled.
						BluetoothAdapter adapter = ((BluetoothManager) scannerContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
						bluetoothManager.bluetoothAdapter = adapter;
						if (adapter != null && adapter.isEnabled()) {
							BluetoothLeScanner leScanner = bluetoothManager.bluetoothAdapter.getBluetoothLeScanner();
							bluetoothManager.bluetoothLeScanner = leScanner;
							// The scanner context must be an Activity for the cast to succeed. The
							// location permission is requested with request code 456.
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
					// The listener is attached even when the button is disabled. A disabled button
					// does not deliver clicks, so scanning only starts on a working adapter.
					actionButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// groupRef is the table group's reference, captured before the prompt
							// lookup above.
							bluetoothManager.scanLeDevice(true, _formController, groupRef);
						}
					});
				}
			}
		}

		org.elrovex.form.api.a caption = formController.c(primeNode.formIndex);
		String labelStr = formatQuestionText(caption.d());
		questionText.setText(AppUtils.fromHtml(labelStr + " "));

		TableLayout tableBody = (TableLayout) findViewById(R.id.table_body);
		FormDef formDef = formController.a;

		if (primeNode.children.size() > 0) {

			TreeReference group = formDef.getChildInstanceRef(primeNode.formIndex);

			TreeElement groupElement = formDef.getInstance().getTemplatePath(group);

			_bScoreCard = groupElement.isScoreTable();
			_bJLLGrid = groupElement.isJLLGridTable();

			boolean cnt = _bAddRowCountColumn = groupElement.isRowCountDisplay();
			boolean summary = _bAddSumaryColumn = groupElement.isSequenceColumnDisplay();
			// This can be 0, 1 or 2, one for each of the row count and sequence columns.
			_numOfLeadingColumn = (cnt ? 1 : 0) + (summary ? 1 : 0);

			if (groupElement.isApplyForScreen()
					&& AppUtils.getScreenSize((Activity) getContext()) < groupElement.getApplyForScreenScreenSize()) {
				_adjustWidth = groupElement.getAdjustWidth();
			} else {
				_adjustWidth = groupElement.getAdjustWidthNormal();
			}
			// do not want to change the textView width on Printing mode
			if (AppUtils.isPrinting(getContext())
					&& ((FormEntryTabletActivity) getContext()).currentPrompt != null
					&& ((FormEntryTabletActivity) getContext()).currentPrompt.e.getAction() != 31) {
				_adjustWidth = 1.0f;
				Log.i(LOGTAG, "FixedTableQuesionView change mAdjustWidth to 1.0 for PRINTING");
			}
	
			_bUtilizingFullScreenWidth = groupElement.isUtilizingFullScrWidth();
			_columnWeights = groupElement.getColumnWeight();
			
			boolean bColumnWeightIsFloat = hasFloatWidth(0);
			if (bColumnWeightIsFloat) {

				// remove the weights of the leading row count / sequence columns
				if (cnt || summary) {
					// Leading row count and sequence weights are assumed to sit at the front of
					// the array. For example, {5,10,40,45} with both leading columns becomes
					// {40,45}.
					float[] newWeights = new float[_columnWeights.length - _numOfLeadingColumn];
					for (int i = _numOfLeadingColumn; i < _columnWeights.length; i++) {
						newWeights[i - _numOfLeadingColumn] = _columnWeights[i];
					}
					_columnWeights = newWeights;
				}
				_bUtilizingFullScreenWidth = false;
				_bEquallySpaceColumns = false;
				if (!_bJLLGrid && !_bScoreCard) {
					// Only non-grid, non-scorecard tables replace the default sum of 100 with the
					// actual sum of their weights.
					_sumColWeight = 0.0f;
					// The leading-column weights come from the unstripped array, so they still
					// count toward the sum even though they were removed from _columnWeights.
					if (hasRowCountColumnWeight())
						_sumColWeight = _sumColWeight + groupElement.getColumnWeight()[getRowCountPos()];
					if (hasSequenceColumn())
						_sumColWeight = _sumColWeight + groupElement.getColumnWeight()[getSequenceColumnPos()];
	
					if (groupElement.isRepeatableSummary()) {
						for (float w : _columnWeights) {
							_sumColWeight = _sumColWeight + w;
						}
					} else {
						// Child 0 of the group is not a column, so child i maps to weight i-1. For
						// example, with 4 children, weights {20,30,50} and the second column
						// hidden, the weights become {20,-1,50}, then {20,50}, and the sum is 70
						// plus any leading-column weights.
						int visibleColumns = groupElement.getNumChildren() - 1;
						for (int i = 1; i < groupElement.getNumChildren(); i++) {
	
							if (groupElement.getChildAt(i).hideInMobile == true) {
								_columnWeights[i - 1] = -1f;
								visibleColumns--;
							} else {
								_sumColWeight += _columnWeights[i - 1];
							}
						}
	
						if (visibleColumns < (groupElement.getNumChildren() - 1)) {
							float[] tmpArray = new float[visibleColumns];
							for (int i = 0, j = 0; i < _columnWeights.length; i++) {
								// The -1 marker from the loop above is the only negative value
								// expected, so any weight of 0 or more is kept.
								if (_columnWeights[i] >= 0) {
									tmpArray[j++] = _columnWeights[i];
								}
							}
							_columnWeights = tmpArray;
						}
					}
				}
			}
			// A scorecard always shades every other row, whatever the group says.
			if (_bScoreCard == true) {
				_shadeKind = TreeElement.ShadedType.EVR_OTHER_ROW;
			} else {
				_shadeKind = groupElement.getShadeKind();
			}

			View questionContainer = findViewById(R.id.question_container);

			_bRemovingSpaceAbove = groupElement.isRemovingSpaveAbove();
			_bRemovingSpaceBelow = groupElement.isRemovingSpaveBelow();
			if (groupElement.isRemovingSpaveAbove()) {
			        questionContainer.setPadding(questionContainer.getPaddingLeft(), 0,
			        		questionContainer.getPaddingRight(), questionContainer.getPaddingBottom());
			    }
			if (groupElement.isRemovingSpaveBelow()) {
			        questionContainer.setPadding(questionContainer.getPaddingLeft(), questionContainer.getPaddingTop(),
			        		questionContainer.getPaddingRight(), 0);
			    }

			_numOfColumn = groupElement.getJLLGridTableColumns();
			mPercentageForLeftPadding = groupElement.getTablePaddingLeft();
			mPercentageForRightPadding = groupElement.getTablePaddingRight();
			applyTablePadding();

			// For a grid, the caption grid type replaces the group's own shading kind.
			if (_bJLLGrid == true) {
				_captionBasedGridType = groupElement.getGridType();
				if (_captionBasedGridType == CaptionBasedGridType.ROW) {
					_shadeKind = TreeElement.ShadedType.EVR_OTHER_ROW;
				} else if (_captionBasedGridType == CaptionBasedGridType.COLUMN) {
					_shadeKind = TreeElement.ShadedType.EVR_OTHER_COL;
				} else {
					_shadeKind = TreeElement.ShadedType.NONE;
				}
				
				int screenSz = AppUtils.getScreenSize((Activity) getContext());  
				
				// Grid overrides apply only below the group's screen size.
				if (screenSz < groupElement.getScreenSize()) {
					
					if (groupElement.hasAdjustWidth()) {
						_adjustWidth = groupElement.getAdjustWidth();
					} else if (_bIgnoreGrid = groupElement.isIgnoreGrid()) {
						if (_captionBasedGridType == CaptionBasedGridType.ROW) {
							_numOfColumn = 1;
						} else if (_captionBasedGridType == CaptionBasedGridType.COLUMN) {
							if (groupElement.isCaptionOnTop()) {
								_numOfColumn = 2;
							} else {
								_numOfColumn = 2;
							}
						} else {
							// A free-form grid is not ignored. It falls back to a single
							// full-width column, and a zero first weight becomes 1 so that column
							// still gets a width.
							_bIgnoreGrid = false;
							_numOfColumn = 1;
							_bUtilizingFullScreenWidth = true;
							if ( _columnWeights != null && _columnWeights.length>0 && _columnWeights[0] == 0) {
								_columnWeights[0] = 1f;
								Log.i("FixedTableQuesionView", "FixedTableQuesionView [free form grid] set mColumnWeights[0] = 1");
							}
						}
					}
				}
			}
			
			// A button grid turns off shading, overriding every earlier choice.
			if (groupElement.isButtonGrid()) {
				_bButtonGrid = true;
				_shadeKind = TreeElement.ShadedType.NONE;
			}

			if (groupElement.hasJustification()) {
				LinearLayout.LayoutParams captionLayout2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				// Justification codes are 0 for left, 1 for center and 2 for right. Any other
				// value keeps the layout's default gravity.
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

			_bUsingVerticalCaption = groupElement.isUseVerticalCaption();
			_height = groupElement.getCaptionHeight();
		}

		_cellWidth = (int) getResources().getDimension(R.dimen.normal_widget_min_width);
		
		StringBuilder sbInfo = new StringBuilder("FixedTableQuesionView ref:").append(_formIndex.getReference())
				.append(", bScoreCard:").append(_bScoreCard).append(", bJLLGrid:").append(_bJLLGrid)
				.append(", bUtilizingFullScreenWidth:").append(_bUtilizingFullScreenWidth)
				.append(", bRowCountDisplay:").append(_bAddRowCountColumn)
				.append(", bSequenceColumnDisplay:").append(_bAddSumaryColumn)
				.append(", Grid type:").append(_captionBasedGridType)
				.append(", mNumOfColumn:").append(_numOfColumn)
				.append(", sumColWidth:").append(_sumColWeight)
				.append(", mAdjustWidth:").append(_adjustWidth)
				.append(", scr size:");
		com.obvovan.ptouch.sdk.printdemo.a.m(_height, _cellWidth, ", MIN_WIDTH_FOR_NO_SPEACIAL_WIDGET:", LOGTAG,
				sbInfo.append(AppUtils.getScreenSize((Activity) getContext()))
				.append(", bRemovingSpaceAbove:").append(_bRemovingSpaceAbove)
				.append(", bRemovingSpaceBelow:").append(_bRemovingSpaceBelow)
				.append(", bUseVerticalCaption:").append(_bUsingVerticalCaption)
				.append(", captionHeight:"));
		/*
		 * Populate the GRID, ScoreCard and Table View	
		 * */
		d_2 parentSelect = formController.c(_formIndex).m();
		int tvWidth = getLayoutWidth();
		_mLayoutWidth = tvWidth;
		
		questionText.setWidth(tvWidth);
		
		boolean bExistLeafNode = true;
		
		// Only one builder runs: a scorecard takes precedence over a grid, and a grid takes
		// precedence over a button grid.
		if (_bScoreCard == true) {
			buildScoreCard(primeNode, formController, changeListener2);
		} else if (_bJLLGrid) {
			// Only the first child is checked. If it is a leaf, there are no row groups and no
			// grid is built.
			if ( primeNode.getChild(0).isLeaf() ) {
				Log.i(LOGTAG, "FixedTableQuesionView not create GRID due to empty grid");
			} else if (_bIgnoreGrid == true) {
				buildIgnoreGrid(primeNode, formController, changeListener2);
			} else {
				if ( _captionBasedGridType == CaptionBasedGridType.NONE ) {
					buildGrid(primeNode, formController, changeListener2);
				} else {
					buildCaptionBasedGrid(primeNode, formController, changeListener2);
				}

				replaceColWidthByMaxWidth();

				initColumnVisibleList();

				fitToWidth();
			}
		} else {
			
			if (_bButtonGrid == true) {
				if ( primeNode.getChild(0).isLeaf() ) {
					Log.i(LOGTAG, "FixedTableQuesionView not create GRID due to empty grid");
				} else {
				buildGrid(primeNode, formController, changeListener2);

				updatePostLayout();
				}

			} else {
				// The available width starts from the full layout width and loses the leading
				// columns. For example, 800 minus a count column of 60 and a sequence column of 80
				// leaves 660.
				tvWidth=_mLayoutWidth;
				if (_bAddRowCountColumn) {
					_rowCountColWidth = getCountColWidth(primeNode.children.size());
					tvWidth = tvWidth - _rowCountColWidth;
				}
								
				if (_bAddSumaryColumn) {
					_rowSummaryColWidth = getSequenceColWidth();
					tvWidth = tvWidth - _rowSummaryColWidth;
				}
				
				// one layout per column, sized by the header row
				TableRow.LayoutParams[] cellLayouts = null;
				for (int rowId = 0; rowId < primeNode.children.size(); rowId++) {
					TableRow aRow;
					TableRow bRow;
					
					FormNode rowNode = primeNode.getChild(rowId);
					// Leaf children are skipped, but rowId still counts them. Row parity shading
					// and the row number shown in the count column both use this raw index.
					if (rowNode.isLeaf()) continue;
					
					aRow = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_header, null, true);// Header
					// Even and odd rows use different layouts so rows alternate.
					if (rowId % 2 == 0) {
						bRow = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_0, null, true);
					} else {
						bRow = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_1, null, true);
					}
					setRowMinHeight(aRow);
					setRowMinHeight(bRow);

					int colCount = rowNode.children.size();

					// Column arrays are sized from the first non-leaf row, so every later row is
					// assumed to have the same number of columns.
					if (cellLayouts == null) {
						cellLayouts = new TableRow.LayoutParams[colCount];
						columnWidths = new int[colCount];
						_columnFlags = new boolean[colCount];
					}

					StringBuffer sbDebug = new StringBuffer();
					sbDebug.append("row[" + rowId + "]: ");
					
					int maxHeight = 0;
					
					for (int colId = 0; colId < rowNode.children.size(); colId++) {
						FormNode cellNode = rowNode.getChild(colId);
						FormIndex cellPrompt = cellNode.formIndex;

						if (cellNode.isLeaf()) {
							d_2 selectPrompt;
							String questionText2;
							// A cell without a form index builds its prompt from the template
							// element and takes its caption from an instance node.
							if (cellPrompt == null) {
								TreeReference dataRef_q = (TreeReference) (new XPathReference(cellNode.name)).getReference();
								TreeElement question = formDef.getInstance().getTemplatePath(dataRef_q);
								selectPrompt = new d_2(formDef, null, question);
								questionText2 = "";
								
								// caption comes from the first expanded node
								for (TreeReference subRef : (Vector<TreeReference>) formDef.getInstance().expandReference(dataRef_q)) {
									// The caption is taken from the first expanded node whose
									// caption is non-empty. Once it is filled, the next pass logs
									// it and stops.
									if (SysUtils.isEmpty(questionText2)) {
										questionText2 = formController.c(LookupUtils.findFormIndexByTreeElement(formDef.getInstance().resolveReference(subRef), formController)).m().d();
										continue;
									}
									android.device.a.v("FixedTableQuestionView caption:", questionText2, LOGTAG);
									break;
								}
							} else {
								selectPrompt = formController.l(cellPrompt);
								questionText2 = "";
							}

							TreeElement templateEl_ = selectPrompt.e;

							String hasRowNumberTag = templateEl_.getAttributeValue(null, "TableRowCount");
							Log.i("", "TableRowCount: FixedTableQuestionView:" + templateEl_.getRef() 
								+ " ; AttributeValue: " + hasRowNumberTag);
							
							// A TableRowCount attribute on a Bluetooth LE field hides the whole
							// table at the end of the constructor.
							if (hasRowNumberTag != null && templateEl_.isLEBluetooth()) {
								bExistLeafNode = false;
							}

							sbDebug.append(cellNode.name + ": " +  selectPrompt.z()  + ", ");
							
							// parentSelect -- it's question prompt of Table question
							TreeElement ptemplateEl = parentSelect.e;

							if (rowId == 0) {
								int width;
								TextView questionText_ = null;
								
								if (_bUsingVerticalCaption) {
									questionText_ = (TextView) inflater.inflate(R.layout.tablet_fixed_table_cell_vertical_header, this, false);
								} else {
									questionText_ = (TextView) inflater.inflate(R.layout.tablet_fixed_table_cell_header, this, false);
								}
								questionText_.setTextAppearance(getContext(), R.style.TabletQuestionText);
								if (isCellShaded(rowId, colId)) {
									questionText_.setTextColor(getHeadingTextColor());
								}

								if (colId == 0) {
									AppUtils.updateIndexState(rowNode.formIndex, formController);
								}

								questionText_.setBackgroundDrawable(new ShapeStateListDrawable(getContext()));
								StringWidget.setTablePadding(getContext(), questionText_);
								String promptCaption = selectPrompt.d();
								// Cells with a form index use their own prompt caption.
								// Template-only cells keep the caption found above.
								if (cellPrompt != null) {
									questionText2 = promptCaption;
								}

								String capt = AppUtils.escapeHtml(questionText2);

								// A required field without a relevance condition always gets the
								// red asterisk. Any other field gets it only when its relevance
								// condition text contains "and required".
								if (!templateEl_.required || templateEl_.isRelevantCondition()) {
									TreeElement questionTmp = selectPrompt.e;
									if (questionTmp.isRelevantCondition()) {
										if (questionTmp.getRelevantCondition().contains("and required")) {
											capt = android.device.a.f(capt, "<font color=\"red\">*</font>");
										}
									}
								} else {
									capt = android.device.a.f(capt, "<font color=\"red\">*</font>");
								}

								questionText_.setText(AppUtils.fromHtml(capt));

								// This is overwritten for each header cell, so the last column's
								// setting wins.
								if (ptemplateEl.isRepeatableSummary()) {
									_bEquallySpaceColumns = ptemplateEl.bEquallySpaceColumns;
								} else {
									_bEquallySpaceColumns = selectPrompt.D0();
								}
								// Apply fixed-width, if entry mode or combo box has equally space column in Table
								if (hasFloatWidth(colId)) {
									width = getColumnWidthByWeight(getColumnWeight(colId));
									com.obvovan.ptouch.sdk.printdemo.a.t("FixedTableQuesionView expectedWidth[", colId, width, "]:", LOGTAG);

								} else {

									if (ptemplateEl.isRepeatableSummary()) {
										_bEquallySpaceColumns = ptemplateEl.bEquallySpaceColumns;
									} else {
										_bEquallySpaceColumns = selectPrompt.D0();
									}
									questionText2 = selectPrompt.d();

									if (_bUsingVerticalCaption) {
										float shadingPadding = getContext().getResources().getDimension(R.dimen.shading_padding);
										int captionHeight = _height;

										// widen a sample text until it fits in the caption's number of lines
										TextPaint paint = new TextPaint();
										paint.setTextSize(questionText_.getTextSize());
										int sampleWidth = 10;
										int lineCount = 0;
										StaticLayout sampleLayout;
										// Widens an eight-letter sample by one pixel per pass,
										// starting at 10, until it wraps into no more than _height
										// lines. The line count never drops below 1, so _height
										// must be at least 1 for this loop to end.
										do {
											sampleLayout = new StaticLayout("WWWWWWWW", paint, sampleWidth,
													Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
											sampleWidth++;
											if (sampleLayout.getLineCount() != lineCount) {
												lineCount = sampleLayout.getLineCount();
											}
										} while (sampleLayout.getLineCount() > captionHeight);
										Log.i("VerticalTextView",
												android.device.a.m(captionHeight, "getApproxWidth verH:", " vs getLineCount:")
												.append(sampleLayout.getLineCount()).toString());

										// The caption is drawn rotated, so the sample's height
										// becomes the column width, plus shading padding on both
										// sides.
										width = (int) (shadingPadding * 2.0F + sampleLayout.getHeight());
										if(AppConstants.isOffline) {
											com.obvovan.ptouch.sdk.printdemo.a.t("FixedTableQuesionView vertical caption expectedWidth[", colId, width, "]:", LOGTAG);
										}
									} else {
											float shadingPadding = getContext().getResources().getDimension(R.dimen.shading_padding);
											width = getBoundWidth(questionText_) + (int) (shadingPadding * 2.0F);
											if(AppConstants.isOffline) {
												com.obvovan.ptouch.sdk.printdemo.a.o(width, LOGTAG,
														new StringBuilder("FixedTableQuesionView captionText: ").append(capt)
														.append(", expectedWidth: ").append(tvWidth)
														.append(", boundWidth: "));
											}
											// A single caption never gets more than the width left
											// after the leading columns.
											if (width >= tvWidth) {
												width = tvWidth;
											}
											
											if(AppConstants.isOffline) {
												com.obvovan.ptouch.sdk.printdemo.a.t("FixedTableQuesionView expectedWidth[", colId, width, "]:", LOGTAG);
											}
									}

								}

								// The header cell's layout is kept per column and reused for every
								// data cell in that column, so row 0 fixes the column widths.
								cellLayouts[colId] = new TableRow.LayoutParams(width, TableRow.LayoutParams.MATCH_PARENT);

								
								// The leading cells are added before the first header cell so they
								// sit at the left edge, with the sequence cell placed before the
								// count cell.
								if (colId == 0) {
									if (_bAddSumaryColumn) {
										TextView cell = (TextView) inflater.inflate(R.layout.tablet_fixed_table_row_count, null, true);

										width = _rowSummaryColWidth;
										TableRow.LayoutParams summaryLayout = new TableRow.LayoutParams(width, TableRow.LayoutParams.MATCH_PARENT);
										aRow.addView(cell, summaryLayout);
									}

									if (_bAddRowCountColumn) {
										TextView cell = (TextView) inflater.inflate(R.layout.tablet_fixed_table_row_count, null, true);
										aRow.addView(cell, new TableRow.LayoutParams(_rowCountColWidth, TableRow.LayoutParams.MATCH_PARENT));
									}
								}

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
								
								// The row minimum height follows the tallest rotated caption. The
								// text is handed to the vertical view and then cleared, so it is
								// not also drawn horizontally.
								if (_bUsingVerticalCaption) {
									maxHeight = (int) Math.max(maxHeight,
											getContext().getResources().getDimension(R.dimen.shading_padding) * 2.0F
											+ VerticalTextView.getApproxWidth(questionText_, getBoundWidth(questionText_), this._height));
									
									((VerticalTextView)questionText_).setVerText(questionText_.getText());
									questionText_.setText(null);
								}
								
								aRow.addView(questionText_, cellLayouts[colId]);
							}

							View cell;

							if (cellPrompt == null) {
								cell = inflater.inflate(R.layout.tablet_fixed_table_cell_header, null, true);
							} else {
								cell = buildQuestionView(selectPrompt, changeListener2);
							}

							// The cell is always built, but it is only added to the row in this
							// case. Otherwise the data row keeps only whatever was added to it
							// earlier.
							if (ptemplateEl.isRepeatableSummary() || _formController.p(selectPrompt.b)) {
								
								if (colId == 0) {
									if (_bAddSumaryColumn) {
										ImageView cell2 = new ImageView(getContext());
										cell2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
										cell2.setImageDrawable(getResources().getDrawable(R.drawable.drag_indicator));
										TableRow.LayoutParams summaryLayout = new TableRow.LayoutParams(_rowSummaryColWidth, TableRow.LayoutParams.MATCH_PARENT);
										bRow.addView(cell2, summaryLayout);
									}
									
									if (_bAddRowCountColumn) {
										TextView cell2 = (TextView) inflater.inflate(R.layout.tablet_fixed_table_row_count, null, true);
										cell2.setText(String.valueOf(rowId + 1));
										bRow.addView(cell2, new TableRow.LayoutParams(_rowCountColWidth, TableRow.LayoutParams.MATCH_PARENT));
									}
								}
															
								// Content-based widening applies only when there are no weights,
								// so weighted columns keep their computed width.
								if (!hasFloatWidth(0)) {
									replaceColWidthIfNeeded(cell, colId, cellLayouts[colId]);
								}

								// This records the final column width. Select widgets scale their
								// radio or checkbox images to match it.
								columnWidths[colId] = cellLayouts[colId].width;

								if (cell instanceof QuestionWidget) {
									QuestionWidget qWidget = (QuestionWidget) cell;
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
					// The header row is added once, before the first data row.
					if (rowId == 0) {
						if (_bUsingVerticalCaption) {
							aRow.setMinimumHeight(maxHeight);
						}
						tableBody.addView(aRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
								TableLayout.LayoutParams.WRAP_CONTENT));
					}
					// Rows that have a sequence column are inserted by sequence and made
					// draggable, and every row's numbers are refreshed after each insert.
					if (_bAddSumaryColumn) {
						addRowBySequence(tableBody, bRow);

						setDragDrop(bRow);
						
							refreshRowNumbers();
					} else {
						tableBody.addView(bRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
								TableLayout.LayoutParams.WRAP_CONTENT));
					}
					
					if (AppConstants.isOffline) Log.i(LOGTAG, sbDebug.toString());
				}

				// Width fitting is skipped when no row was added.
				if ( tableBody.getChildCount() != 0 ) {
					replaceColWidthByMaxWidth();
	
					initColumnVisibleList();
	
					fitToWidth();
				}
			}
		}

		
		updateColumnsVisibility();
		setTableBackgroundDrawable(BorderStyle.ALL);
		addDummyCells();
		
		// An empty table is hidden. Repeatable summaries keep their caption and scroll view.
		if ( tableBody.getChildCount() == 0 || getVisibleRowCount() == 0 ) {
			// empty table
			if (!parentSelect.e.isRepeatableSummary() ) {
				findViewById(R.id.question_text).setVisibility(android.view.View.GONE);
				if( findViewById(R.id.HorizontalScrollView01) != null )
					findViewById(R.id.HorizontalScrollView01).setVisibility(View.GONE);	
			}
			tableBody.setVisibility(View.GONE);
		} else if (caption.d().equals("")) {
			findViewById(R.id.question_text).setVisibility(View.GONE);	
			LinearLayout.LayoutParams marginLayout = (LinearLayout.LayoutParams) tableBody.getLayoutParams();
			marginLayout.setMargins(marginLayout.leftMargin, 0, marginLayout.rightMargin, marginLayout.bottomMargin);
		} else if (!_bScoreCard) {
			findViewById(R.id.question_text).setVisibility(View.VISIBLE);	
			if (_bIgnoreGrid ) {
				questionText.setPadding(questionText.getPaddingLeft(), questionText.getPaddingTop(), questionText.getPaddingRight(), 0);
			}
		}
		
		// This runs last, so it hides the table even after it was made visible above.
		if (bExistLeafNode == false) {
			tableBody.setVisibility(View.GONE);
		}

	}
	
}
