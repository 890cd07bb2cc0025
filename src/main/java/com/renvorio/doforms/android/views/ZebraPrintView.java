/*
 * Lays out a form question's print design as Android views, so the result can be drawn for a label
 * or receipt printer and cut into printable strips. The constructor stores the form model, index
 * and paper, then calls buildRows. buildRows parses the question's action parameter into a grid of
 * PrintObj cells. It walks the form to bind each cell to a FormIndex, then adds one horizontal
 * LinearLayout per grid line; createTextCell fills each cell with text, a barcode, an image or a
 * table drawn into a bitmap. Widths come from the question's paper length, from a Paper kept in a
 * static field that every instance and static helper shares until cleanUp, or from a table of
 * printer types. getSplitHeightArray later groups the added lines into page heights.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obvovan.ptouch.sdk.Paper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape2;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.FormNode;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XPathReference;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.TableImageWidget;
import org.raltalor.collect.android.widgets.TableSignatureWidget;

public class ZebraPrintView extends doFormsTableLayout {
	private static final String TAG = ZebraPrintView.class.getSimpleName();
	ArrayList<Integer[]> mRowWidthPercent = new ArrayList<Integer[]>();

	/**
	 * Which instance of a repeated data path the cells resolve to, when a cell's path expands to
	 * several nodes instead of one.
	 */
	int mTableRowNum = 0;
	/**
	 * Indexed [position within a comma list][semicolon segment]. The first index becomes one
	 * horizontal line in buildRows. Entries stay null when a cell spec fails to parse.
	 */
	PrintObj[][] mCells = null;
	/**
	 * Hand-off between the increment condition in buildRows, which sets it when the walk stops,
	 * and the loop after it, which copies the stop index to every matching cell and then clears
	 * it.
	 */
	PrintObj foundCell = null;

	/**
	 * Static, so a Paper passed to any constructor changes widths, padding and border width for
	 * all instances and static helpers until cleanUp sets it back to null.
	 */
	static Paper paper = null;
	
	public ZebraPrintView(Context context) {
		super(context);
	}

	public ZebraPrintView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the static paper before buildRows, because buildRows sizes cells through
	 * getLayoutWidth, which reads it. rowNumber picks the repeat instance for cells whose paths
	 * expand to several nodes.
	 */
	public ZebraPrintView(Context context, FormEntryModel formEntryModel,
			FormIndex formIndex,
			QuestionView.OnQuestionViewChangeListener OnQuestionViewChangeListener,
			String instancePath, Paper paper, int rowNumber) {
		super(context);
		ZebraPrintView.paper = paper;
		this.formController = formEntryModel;
		this.formIndex = formIndex;
		this.questionViewListener = OnQuestionViewChangeListener;
		this.formPath = instancePath;
		
	    this.fitToWidth = true;
	    this.equallySpaceColumns = false;
	    // Two equal weights by default; a single print column gets one full-width weight instead.
	    this.columnWeights = new float[] {50.0f, 50.0f};

		FormEntryPrompt fep = formController.getQuestionPrompt(formIndex);
		if (fep.getPrintColumns() == 1) {
			columnWeights = new float[] { 100.0f };
		}
		columnWidths = new int[fep.getPrintColumns()];
		mTableRowNum = rowNumber;
		// Rows are built before setPadding runs; that is enough because getLayoutWidth subtracts
		// the static getPaddingLeft value rather than reading the view's padding.
		buildRows();

		int paddingTop = 0;
		if (fep.isHorizontalPrint()) {
			// Horizontal prints get 25 pixels of top padding, which getSplitHeightArray counts
			// into the first page.
			paddingTop = 25;
		}
		int paddingLeft = getPaddingLeft(fep.getPrintType());
		int paddingRight = paddingLeft;
		setPadding(paddingLeft, paddingTop, paddingRight, 0);
	}
	
	/**
	 * Returns how many nodes the first non-Table cell's path expands to, when that path does not
	 * resolve to a single element under formIndex. Example: a cell bound to a field inside a
	 * repeat with three instances gives 3. Returns 0 when every path resolves directly or expands
	 * to nothing.
	 */
	public int getRowByRowCount() {
		FormDef formDef = formController.getFormDef();
		int rowCount = 0;
		
		for (int rowId = 0; rowId < mCells.length; rowId++) { 
			PrintObj[] rowObj = mCells[rowId];
			for (int i = 0; i < rowObj.length; i++) {	
				PrintObj po = rowObj[i];
				TreeReference childRef = XPathReference
						.getPathExpr(po.dataName).getReference()
						.contextualize(formIndex.getReference());      		
				TreeElement ele = formDef.getInstance()
						.resolveReference(childRef);
				// Table cells are skipped; only the first unresolved, non-Table path decides the
				// count.
				if (ele == null && !po.type.equals("Table")) {
					Vector<TreeReference> v = formController.getFormDef()
							.getInstance().expandReference(childRef);
					if (v.size() > 0) {
						Log.i(TAG, "getRowByRowCount " + "ref: " + childRef + ", size():" + v.size()); 
						rowCount = v.size();
						break;	         							
					}
				}
			}
			if (rowCount > 0) {
				break;
			}
		}
		Log.i(TAG, "getRowByRowCount ret:" + rowCount);         							      										
		return rowCount;		
	}

	/**
	 * True for a column-width segment: one or more comma-separated pairs of 1 to 3 digit numbers
	 * joined by "|". Example: "50|50,60|40" is true and "Text|name" is false.
	 */
	boolean isColumnWidthPart(String str) {
		String pattern = "^[0-9]{1,3}[|]{1,1}[0-9]{1,3}([,]{1,1}[0-9]{1,3}[|]{1,1}[0-9]{1,3})*$";
	    Pattern p = Pattern.compile(pattern);
	    Matcher m = p.matcher(str);
	    boolean b = false;
	    // The pattern is anchored at both ends, so find succeeds at most once and the loop only
	    // records whether the whole string matched.
	    while(m.find()) {
			m.group();
			b = true;
	    }
	    System.out.println("isColumnWidthPart str: " + str + ", ret:" + b);         							      			
		return b;
	}
	
	public void buildRows() {
		// Captured before the jump to the start of the form, so paths are contextualized against
		// the question's own position and the controller can be moved back to it.
		FormIndex formIndex = formController.getCurrentIndex();
		FormEntryController mFormEntryController = new FormEntryController(formController);
		try {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The binding walk below reads the current index after this jump, so it always scans
			// from the first element of the form.
			mFormEntryController.jumpToIndex(FormIndex
					.createBeginningOfFormIndex());
			String[] sPrintRow = formController.getQuestionPrompt(formIndex)
					.getActionParam().split(";");
			int nTableRows = sPrintRow.length;
			// Only the last semicolon segment is checked for widths; it decides both the width
			// table and the reduced row count.
			String strCellWidthPart = sPrintRow[sPrintRow.length - 1];
			Integer[][] colWidthPercent = null;
			if (isColumnWidthPart(strCellWidthPart)) {
				String[] colWidths = strCellWidthPart.split(",");
				for (int i = 0; i < colWidths.length; i++) {
					String[] colWidth = colWidths[i].split("\\|");
					if (colWidthPercent == null) {
						// Sized from the first group, so every group is taken to have as many
						// numbers as that one; the pattern allows exactly two per group.
						colWidthPercent = (Integer[][])Array.newInstance(Integer.class, colWidths.length, colWidth.length);
					}
					for (int j = 0; j < colWidth.length; j++) {
						try {
							colWidthPercent[i][j] = Integer.valueOf(colWidth[j]);
							Log.i(TAG, "buildRow mColWidthPercent [" + i + "][" + j + "]"
									+ colWidthPercent[i][j]);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			for (int row = 0; row < sPrintRow.length; row++) {
				String strPrintRow = sPrintRow[row];
				// A width segment anywhere in the list is skipped, so it never becomes cells.
				if (isColumnWidthPart(strPrintRow)) {
					continue;
				}
				String[] sPrintColumn = strPrintRow.split(",");
				// The grid is sized once, from the comma count of the first cell segment; a later
				// segment with more commas overflows the array, and that cell is dropped by the
				// catch.
				if (mCells == null) {
					if (isColumnWidthPart(strCellWidthPart)) {
						nTableRows--;
					}
					mCells = new PrintObj[sPrintColumn.length][nTableRows];
				}
				FormEntryPrompt fep = formController.getQuestionPrompt(formIndex);
				int percent = 0;
				for (int col = 0; col < sPrintColumn.length; col++) {
					String[] sPrintCell = sPrintColumn[col].split("\\|");
					try {
						// Without widths, each cell gets an equal share of the line across the
						// semicolon segments, for example 100 / 2 = 50.
						percent = 100 / nTableRows;
						if (colWidthPercent != null) {
							// With widths, the group is chosen by comma position and the entry by
							// segment, so colWidthPercent[1][0] is the first entry of the second
							// group.
							percent = colWidthPercent[col][row];
						}
						// Type and data name are required; a spec with fewer than two "|" parts
						// throws here and leaves its grid slot null.
						String type = sPrintCell[PrintObj.TYPE_IDX];
						String dataName = sPrintCell[PrintObj.DATANAME_IDX];
						int fontSize = fep.getPrintFontSize();
						String align = "0";
						boolean bCaption = fep.isShowCaption();
						boolean bBold = false;
						boolean bActualSizeImage = false;
						boolean bApplyGrayScale = false;
						int grayScale = 50;
						float imageScale = 1.0f;
						// The third field sets both the font size in pixels and the image scale,
						// each derived by its own helper.
						if (sPrintCell.length > PrintObj.FONTSIZE_IDX) {
							fontSize = fep.getPrintFontSizeInPixel(sPrintCell[PrintObj.FONTSIZE_IDX]);
							imageScale = TreeElement.getPrintImageScale(sPrintCell[PrintObj.FONTSIZE_IDX]);
						}
						if (sPrintCell.length > PrintObj.ALIGN_IDX) {
							align = sPrintCell[PrintObj.ALIGN_IDX];
						}
						if (sPrintCell.length > PrintObj.CAPTION_IDX) {
							try {
								bCaption = Boolean.valueOf(sPrintCell[PrintObj.CAPTION_IDX]);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (sPrintCell.length > PrintObj.BOLD_IDX) {
							try {
								bBold = Boolean.valueOf(sPrintCell[PrintObj.BOLD_IDX]);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (sPrintCell.length > PrintObj.ACTUAL_SIZE_IMAGE_IDX) {
							try {
								bActualSizeImage = Boolean.valueOf(sPrintCell[PrintObj.ACTUAL_SIZE_IMAGE_IDX]);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (sPrintCell.length > PrintObj.APPLY_GRAY_SCALE_IDX) {
							try {
								bApplyGrayScale = Boolean.valueOf(sPrintCell[PrintObj.APPLY_GRAY_SCALE_IDX]);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// A gray level that doesn't parse keeps the default of 50, which
						// getGrayScaleBmp treats as no brightness change.
						if (sPrintCell.length > PrintObj.GRAY_SCALE_IDX) {
							try {
								grayScale = Integer.valueOf(sPrintCell[PrintObj.GRAY_SCALE_IDX]);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						PrintObj po = new PrintObj(type, dataName,
								fontSize, align, bCaption, bBold, percent, imageScale, bActualSizeImage,
								bApplyGrayScale, grayScale);
						mCells[col][row] = po;
						Log.i(TAG, "buildRow mCells [" + col + "][" + row + "]"
								+ mCells[col][row]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// stops at the form element bound to a cell that has no index yet
			FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {
				// Stops the form walk at a question or group whose instance node is the node a
				// still-unbound cell refers to. The cell's data path must equal the generic path
				// of the element, and both must resolve to the same node.
				@Override
				public boolean passed(Vector indexes, Vector multiplicities,
						Vector elements, FormDef def) {
					int last = indexes.size() - 1;
					if (last >= 0 && (elements.elementAt(last) instanceof QuestionDef
							|| elements.elementAt(last) instanceof GroupDef)) {
						TreeReference childRef = def.getChildInstanceRef(elements, multiplicities);
						TreeElement ele = def.getInstance().resolveReference(childRef);
						for (int row = 0; row < mCells.length; row++) {
							PrintObj[] rowObj = mCells[row];
							for (int col = 0; col < rowObj.length; col++) {
								PrintObj po = rowObj[col];
								// genericize drops instance numbers, so a repeated field matches
								// the cell's path written without positions.
								if (po != null && po.index == null
										&& po.dataName.equals(childRef.genericize().toString())) {
									TreeReference cellRef = XPathReference
											.getPathExpr(po.dataName).getReference()
											.contextualize(formIndex.getReference());
									TreeElement cellEle = def.getInstance().resolveReference(cellRef);
									// A path that doesn't resolve to one node is taken from its
									// expansion at position mTableRowNum. Example: with
									// mTableRowNum 1 and three instances, the second instance is
									// used; with only one instance the cell does not match.
									if (cellEle == null) {
										Vector v = formController.getFormDef().getInstance()
												.expandReference(cellRef);
										if (v.size() > mTableRowNum) {
											TreeReference rowRef = (TreeReference) v.elementAt(mTableRowNum);
											cellEle = def.getInstance().resolveReference(rowRef);
											Log.i(TAG, "buildRow in group ref: " + rowRef);
										}
									}
									if (cellEle != null && ele != null
											&& cellEle.getRef().equals(ele.getRef())) {
										foundCell = po;
										Log.i(TAG, "buildRow set index foundCell: " + foundCell);
										// Returning true ends incrementIndexByCondition at this
										// element, with foundCell set for the loop below.
										return true;
									}
								}
							}
						}
					}
					return false;
				}
			};

			FormIndex fi = formController.getCurrentIndex();
			do {
				// Each pass advances to the next element the condition accepts, until the index
				// leaves the form.
				fi = formController.getFormDef().incrementIndexByCondition(fi, condition);
				if (formController.getElementType(fi) == FormEntryController.EVENT_QUESTION
						|| formController.getElementType(fi) == FormEntryController.EVENT_REPEAT) {
					for (int row = 0; row < mCells.length; row++) {
						PrintObj[] rowObj = mCells[row];
						for (int col = 0; col < rowObj.length; col++) {
							PrintObj po = rowObj[col];
							// Every unbound cell with the same data path as foundCell gets this
							// index, so duplicate cells of one field print the same answer.
							if (po != null && po.index == null
									&& foundCell.dataName.equals(po.dataName)) {
								po.index = fi;
								Log.i(TAG, "buildRow set index for [" + row + "][" + col
										+ "] :" + fi.getReference());
							}
						}
					}
					foundCell = null;
				}
			} while (fi.isInForm());

			// One horizontal LinearLayout per first grid index, holding that line's cells left to
			// right.
			for (int row = 0; row < mCells.length; row++) {
				PrintObj[] rowObj = mCells[row];
				LinearLayout ll = new LinearLayout(getContext());
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setGravity(Gravity.CENTER_VERTICAL);
				for (int col = 0; col < rowObj.length; col++) {
					PrintObj po = rowObj[col];
					// Cells with a 0% width are left out entirely and take no space.
					if (po != null && po.wPercent.intValue() > 0) {
						TreeReference childRef = XPathReference
								.getPathExpr(po.dataName).getReference()
								.contextualize(formIndex.getReference());
						mFormEntryController.getModel().getFormDef().getInstance()
								.resolveReference(childRef);
						if (po.index != null) {
							View cell = createTextCell(po, po.wPercent);
							// Width in pixels from the layout width, for example 572 * 50 / 100 =
							// 286 on a QLN320 without paper.
							int width = getLayoutWidth() * po.wPercent.intValue() / 100;
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
									LinearLayout.LayoutParams.MATCH_PARENT);
							lp.gravity = Gravity.CENTER_VERTICAL;
							ll.addView(cell, lp);
						} else {
							// A cell that never bound to an index keeps its width and, through a
							// white "X" sized like the cell's font, the line's height, while
							// printing nothing visible.
							int width = getLayoutWidth() * po.wPercent.intValue() / 100;
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
									LinearLayout.LayoutParams.MATCH_PARENT);
							DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
							float fSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, po.fontSize, metrics);
							// blank placeholder keeps the row height of the font size
							SpannableString ss = new SpannableString("X");
							ss.setSpan(new AbsoluteSizeSpan((int)fSize), 0, ss.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							TextView tv = new TextView(getContext());
							tv.setTextColor(Color.WHITE);
							tv.setText(ss);
							ll.addView(tv, lp);
							Log.i(TAG, "buildRow add blank cell " + po);
						}
					}
				}
				addView(ll, new TableLayout.LayoutParams(getLayoutWidth(),
						TableLayout.LayoutParams.WRAP_CONTENT));
			}

		} catch (java.lang.OutOfMemoryError e) {
			// Out-of-memory and stack-overflow errors are logged and the rows built so far stay in
			// the view.
			Log.i(TAG, "buildRow OutOfMemoryError");
		} catch (StackOverflowError err) {
			err.printStackTrace();
			Log.i(TAG, "buildRow StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// reset the current index
		mFormEntryController.jumpToIndex(formIndex);
	}

	/**
	 * Maps a format name to a ZXing BarcodeFormat; any name not listed falls back to QR_CODE.
	 */
	BarcodeFormat getBarcodeFormat(String barcodeFormat) {
		BarcodeFormat format = BarcodeFormat.QR_CODE;
		
		switch (barcodeFormat) {
		case "ITF" :
			format = BarcodeFormat.ITF;
			break;
		case "QR_CODE" :
			format = BarcodeFormat.QR_CODE;
			break;
		case "EAN_8" :
			format = BarcodeFormat.EAN_8;
			break;
		case "EAN_13" :
			format = BarcodeFormat.EAN_13;
			break;
		case "CODE_128" :
			format = BarcodeFormat.CODE_128;			
			break;
		case "CODE_39" :
			format = BarcodeFormat.CODE_39;
			break;
		case "CODABAR" :
			format = BarcodeFormat.CODABAR;			
			break;
		case "UPC_A" :
			format = BarcodeFormat.UPC_A;			
			break;
		case "PDF_417" :
			format = BarcodeFormat.PDF_417;			
			break;
		}
		Log.i(TAG, "getBarcodeFormat " + barcodeFormat + " -> " + format);
		return format;		
	}
	
	@Override
	public void setRowMinHeight(TableRow row) {
		// Zero minimum height lets each row shrink to its content, so labels carry no extra blank
		// space.
		row.setMinimumHeight(0);
	}

	/**
	 * Paper length, when the question gives one, overrides the printer-type width. Otherwise the
	 * printer width is used, minus the left padding on both sides. Example: RJ2150 without paper
	 * gives 407 - 2 * 10 = 387.
	 */
	@Override
	public int getLayoutWidth() {
		FormEntryPrompt fep = formController.getQuestionPrompt(formIndex);
	    int width = 0;
		if (!"".equals(fep.getPaperLength())) {
			width = getPaperLength(fep.getPaperLength());
		} else {
			width = getPrinterWidth(fep.getPrintType());
			width -= getPaddingLeft(fep.getPrintType()) * 2;
			Log.i(TAG, "getLayoutWidth " + width + " <-- " + fep.getPrintType());
		}
		return width;
	}

	/**
	 * Turns a length in inches into dots: inches times 25.4 gives millimetres, times 8. Example:
	 * "2" gives round(2 * 25.4 * 8) = 406. A value that doesn't parse keeps 74 * 8 = 592.
	 */
	public static int getPaperLength(String length) {
		int width = 74 * 8;
		try {
			float inch = Float.parseFloat(length);
			width = Math.round(inch * 25.4f * 8.0f);
			Log.i(TAG, "getPaperLength " + width + " <-- " + inch);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return width;
	}

	/**
	 * With a Paper set, its image-area width in dots wins. Otherwise: QLN420 gives 832 - 60 = 772,
	 * QLN320 gives 592 - 20 = 572, QLN220 and Senraise give 384, RJ2150 gives 407, and any other
	 * type gives 592.
	 */
	public static int getPrinterWidth(String printType) {
		int width = 74 * 8;
		if (paper != null) {
			width = paper.mImageAreaWidthDot;
		} else {
			int left = 0;
			if ("QLN420".equals(printType)) {
				width = 104 * 8;
				left = 60;
			} else if ("QLN320".equals(printType)) {
				width = 74 * 8;
				left = 20;
			} else if ("QLN220".equals(printType)) {
				width = 48 * 8;
			} else if ("RJ2150".equals(printType)) {
				width = 407;
			} else if ("Senraise".equals(printType)) {
				width = 48 * 8;
			}
			Log.i(TAG, "getPrinterWidth " + width + " - " + left + " = " + (width -left));
			width -= left;
		}
		return width;
	}
	
	/**
	 * Zero whenever a Paper is set; among the printer types only RJ2150 gets a padding, of 10
	 * pixels.
	 */
	public static int getPaddingLeft(String printType) {
		int paddingLeft = 0;
		if (paper != null) {
			return paddingLeft;
		}
		if ("QLN420".equals(printType)) {
			paddingLeft = 0;
		} else if ("QLN320".equals(printType)) {
			paddingLeft = 0;
		} else if ("QLN220".equals(printType)) {
			paddingLeft = 0;
		} else if ("Senraise".equals(printType)) {
			paddingLeft = 0;
		} else if ("RJ2150".equals(printType)) {
			paddingLeft = 10;
		}
		return paddingLeft;
	}

	/**
	 * Print views use no shading, so cells stay unshaded on white.
	 */
	@Override
	public boolean isShaded(int row, int column) {
		return false;
	}

	@Override
	public int getFillColor(int row, int column) {
		return Color.WHITE;
	}

	@Override
	public int getHeadingTextColor() {
		return Color.WHITE;
	}

	/**
	 * Disabled text takes the theme's shading-disable colour and enabled text is black.
	 */
	@Override
	public ColorStateList getShadedTextColor(int row, int column) {
		ColorStateList colorStateList = new ColorStateList(new int[][] {
				new int[] { -android.R.attr.state_enabled },
				new int[] { android.R.attr.state_enabled } }, new int[] {
				getContext().getResources().getColor(
						R.color.shading_disable_text_color), Color.BLACK });
		return colorStateList;
	}

	/**
	 * Builds one cell view from a bound PrintObj. A question becomes a barcode, a signature or
	 * image, or styled text; anything else is treated as a repeat and drawn as a table bitmap.
	 * Images are sized as a share of the layout width given by widthPercent.
	 */
	protected View createTextCell(PrintObj po, int widthPercent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without attaching, so buildRows can add it to a line with its own layout
		// params.
		ViewGroup cellContainer = (ViewGroup) inflater.inflate(
				R.layout.zebra_print, this, false);
		FormEntryPrompt fep = formController.getQuestionPrompt(formIndex);
		int printColumns = fep.getPrintColumns();
		
		if (formController.getElementType(po.index) == FormEntryController.EVENT_QUESTION) {
			FormEntryPrompt p = formController.getQuestionPrompt(po.index);
	
			// A QuestionView is built only to read the answer as the widget displays it, through
			// getAnswerInFormat.
			QuestionView qv = new QuestionView(getContext(), p,
					formPath, questionViewListener);
			
			String strAns = getAnswerInFormat((ViewGroup)qv, p);
			if ((po.type.equals("BarcodeImage") || po.type.contains("Barcode_")) && strAns != null) {
				Bitmap bmp = null;
				BarcodeFormat format = BarcodeFormat.QR_CODE;
				if (po.type.contains("Barcode_")) {
					// The format name is everything after the first underscore, so
					// "Barcode_CODE_128" gives "CODE_128".
					String barcodeFormat = po.type.substring(po.type.indexOf("_") + 1);
					format = getBarcodeFormat(barcodeFormat);
				}
				// A blank answer leaves the image hidden, and since the caption is hidden too the
				// cell shows nothing.
				if (strAns != null && !strAns.trim().equals("")) {
					try {
						// Example: a layout width of 572, 50% and scale 1.0 give 286 pixels wide;
						// QR codes are then 286 high and other formats 95.
						int width = (int) (getLayoutWidth() * (widthPercent / 100.0f) * po.imageScale);
						bmp = encodeStringToBitmap(strAns, printColumns, format, width);
					} catch (WriterException e) {
						e.printStackTrace();
					}
					ImageView iv = (ImageView) cellContainer
							.findViewById(R.id.barcode_image);
					iv.setImageBitmap(bmp);
					iv.setVisibility(ImageView.VISIBLE);

					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv
							.getLayoutParams();
					// Align "0" is left, "1" is centre and "2" is right; any other value keeps the
					// layout's own gravity.
					if ("0".equals(po.align)) {
						layoutParams.gravity = Gravity.LEFT;
					}
					if ("1".equals(po.align)) {
						layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
					}
					if ("2".equals(po.align)) {
						layoutParams.gravity = Gravity.RIGHT;
					}
				}
				TextView tv = (TextView) cellContainer
						.findViewById(R.id.caption);
				tv.setVisibility(TextView.GONE);
				Log.i(TAG, "createTextCell BARCODE: " + strAns);
			} else if (qv.getWidgetClass() instanceof TableSignatureWidget || qv.getWidgetClass() instanceof TableImageWidget) {
				Bitmap bmp = null;
				if (qv.getWidgetClass() instanceof TableSignatureWidget) {
					TableSignatureWidget signature = (TableSignatureWidget) qv.getWidgetClass();
					bmp = signature.getBitmap();
				} else if (qv.getWidgetClass() instanceof TableImageWidget) {
					TableImageWidget image = (TableImageWidget) qv.getWidgetClass();
					bmp = image.getBitmap();
				}
				if (bmp != null) {
					ImageUtils.BitmapInfo bmpInfo = new ImageUtils.BitmapInfo(bmp);
					
					int width = (int) (getLayoutWidth() * (widthPercent / 100.0f) * po.imageScale);
					int height = width;
					Bitmap scaleBmp = ImageUtils.createScaleBitmap(bmpInfo,
							width, height);
					// The original is recycled only when scaling made a new bitmap, so the bitmap
					// shown is never recycled.
					if (bmp != scaleBmp) {
						bmp.recycle();
						bmp = scaleBmp;
					}
					ImageView iv = (ImageView) cellContainer
							.findViewById(R.id.barcode_image);		
					iv.setImageBitmap(bmp);
					iv.setVisibility(ImageView.VISIBLE);

					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv
							.getLayoutParams();
					if ("0".equals(po.align)) {
						layoutParams.gravity = Gravity.LEFT;
					}
					if ("1".equals(po.align)) {
						layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
					}
					if ("2".equals(po.align)) {
						layoutParams.gravity = Gravity.RIGHT;
					}
				}
				TextView tv = (TextView) cellContainer
						.findViewById(R.id.caption);
				tv.setVisibility(TextView.GONE);
				Log.i(TAG, "createTextCell SIGNATURE bmp: " + bmp);
			} else {
				TextView tv = (TextView) cellContainer
						.findViewById(R.id.caption);
				DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
				float fSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, po.fontSize, metrics);

				// The caption gets a trailing space, and optionally a colon, only when it has
				// visible text.
				String cap = p.getLongText() == null ? "" : p.getLongText().replace("&nbsp;", "  ");
				if (cap != null && !cap.trim().equals("")) {
					if (fep.isPrintShowColon()) {
						cap += ":";
					}
					cap += " ";
				}

				String sString = strAns;
				// Single-select answers show the matching choice's caption instead of the stored
				// value, compared case-insensitively; no answer prints as an empty string.
				if (qv.getWidgetClass() instanceof SelectOneWidget) {
					sString = p.getAnswerText();
					if (sString != null) {
						Vector<SelectChoice> sc = p.getSelectChoices();
						for (int k = 0; k < sc.size(); k++) {
							if (sc.get(k).getValue().toLowerCase().equals(sString.toLowerCase())) {
								sString = sc.get(k).getCaption();
								break;
							}
						}
					} else {
						sString = "";
					}
				}
				sString = sString.replace("&nbsp;", "  ");

				SpannableString captionString = new SpannableString("");
				// Labels print their help text rather than an answer: the caption at the cell's
				// font size, then the help text 15 pixels smaller. Bold applies to the caption
				// part only.
				if (po.type.equals("Label")) {
					float fHelpSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, po.fontSize - 15, metrics);
					String sHelpString = p.getHelpText();
					sHelpString = sHelpString.replace("&nbsp;", "  ");
					sHelpString = AppUtils.getInstance().toSpanned(sHelpString).toString();
					
					if (po.bCaption) {
						captionString = new SpannableString(cap + sHelpString);
						int capLength = cap.length();
						captionString.setSpan(new AbsoluteSizeSpan((int)fSize), 0, capLength, 
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						if (po.bBold) {
							captionString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, capLength, 
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						captionString.setSpan(new AbsoluteSizeSpan((int)fHelpSize), capLength, captionString.length(), 
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						captionString = new SpannableString(sHelpString);
						captionString.setSpan(new AbsoluteSizeSpan((int)fHelpSize), 0,  captionString.length(), 
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					// The hint image is looked up by the md5 hex of the hint link.
					Bitmap bmp = null;
					String printPoint = p.getHintLink();
					String imgLink = null;
					if (printPoint != null) {
						imgLink = HintImageView.md5Hex(printPoint);
						bmp = HintImageView.getHintImage(getContext(),
								imgLink);
					}
					if (bmp != null) {
						ImageUtils.BitmapInfo bmpInfo = new ImageUtils.BitmapInfo(bmp);
						int width = (int) (getLayoutWidth() * (widthPercent / 100.0f) * po.imageScale);
						// Actual-size images ignore imageScale when working out the maximum width.
						if (po.bActualSizeImage) {
							width = (int) (getLayoutWidth() * (widthPercent / 100.0f));
						}
						Log.i(TAG, "createTextCell Label bmp: " + bmp
								+ ", w:" + bmp.getWidth() + " vs printW:" + width);
		
						// Images are only scaled down: one narrower than the cell keeps its size;
						// a wider one is scaled to the cell width with a height of 0 passed to the
						// scaler.
						if (bmp.getWidth() > width) {
							Bitmap scaleBmp = ImageUtils.createScaleBitmap(bmpInfo, width, 0);
							if (bmp != scaleBmp) {
								bmp.recycle();
								bmp = scaleBmp;
							}
						}
						if (po.bApplyGrayScale) {
							Bitmap grayScaleBmp = getGrayScaleBmp(bmp, po.grayScale);
							if (bmp != grayScaleBmp) {
								bmp.recycle();
								bmp = grayScaleBmp;
							}
						}
						ImageView iv = (ImageView) cellContainer
								.findViewById(R.id.barcode_image);		
						iv.setImageBitmap(bmp);
						iv.setVisibility(ImageView.VISIBLE);

						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv
								.getLayoutParams();
						if ("0".equals(po.align)) {
							layoutParams.gravity = Gravity.LEFT;
						}
						if ("1".equals(po.align)) {
							layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
						}
						if ("2".equals(po.align)) {
							layoutParams.gravity = Gravity.RIGHT;
						}
					}
				} else {
					// Other text shows the caption and answer, or the answer alone, all at one
					// size and bold across the whole string when set.
					if (po.bCaption) {
						captionString = new SpannableString(cap + sString);
					} else {
						captionString = new SpannableString(sString);
					}
					captionString.setSpan(new AbsoluteSizeSpan((int)fSize), 0,  captionString.length(), 
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					if (po.bBold) {
						captionString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,  captionString.length(), 
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
	
				// An empty string hides the text view so it takes no height.
				if ("".equals(captionString.toString())) {
					tv.setVisibility(TextView.GONE);
				} else {
					tv.setText(captionString);
				}
		
				if ("0".equals(po.align)) {
					tv.setGravity(Gravity.LEFT);
				}
				if ("1".equals(po.align)) {
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
				}
				if ("2".equals(po.align)) {
					tv.setGravity(Gravity.RIGHT);
				}
		
				Log.i(TAG, "createTextCell TEXT: " + captionString.toString());
			}
		} else {
			// Elements bound here are repeats, since buildRows binds only question and repeat
			// events; the repeat is rebuilt as a table view and drawn into a bitmap. The context
			// must be a FormEntryTabletActivity, because its listener and helper are used.
			Log.i(TAG, "createTextCell TABLE: " + po.index.getReference());
			
			FormNode treeIndexElementSelected = collectTableTreeView(po.index);
			// As FormEntryTabletActivity builds its tables: visited carries the checklist flag.
			FixedTableQuesionView ft = new FixedTableQuesionView(getContext(),
					treeIndexElementSelected, formController,
					treeIndexElementSelected.visited, null,
					((FormEntryTabletActivity) getContext()).questionViewChangeListener, formPath);
			
			ft.updateColumnsVisibility();
			ft.applyRowVisibility();
			// Action buttons and the question text are removed from the table so that only the
			// table body prints.
			FormEntryTabletActivity.removeActionButtons(ft);
	
			if (po.bBold) {
				setBoldTextView((ViewGroup)ft);
			}
			
			View view = ft.findViewById(R.id.question_text);
			TextView tv = (TextView)view;
			tv.setVisibility(TextView.GONE);
			TableLayout tl = ((TableLayout) ft
					.findViewById(R.id.table_body));
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tl.getLayoutParams();
			layoutParams.setMargins(layoutParams.leftMargin, 0,
					layoutParams.rightMargin, layoutParams.bottomMargin);
			
			// Measuring with 0 for both specs means unspecified, so the table reports its full
			// natural size.
			ft.measure(0, 0);
			
			Bitmap bmp = null;
			Log.i(TAG, "createTextCell TABLE measure w x h:" + ft.getMeasuredWidth() + " x "  + ft.getMeasuredHeight());		
			// A table measured as empty in either dimension produces no bitmap and the cell stays
			// blank.
			if (ft.getMeasuredWidth() > 0 && ft.getMeasuredHeight() > 0) {
				bmp = Bitmap.createBitmap(ft.getMeasuredWidth(), ft.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
				ft.layout(0, -10, ft.getMeasuredWidth(), ft.getMeasuredHeight());
				ft.draw(new Canvas(bmp));							
			}
			if (bmp != null) {
				ImageUtils.BitmapInfo bmpInfo = new ImageUtils.BitmapInfo(bmp);
				formController.getQuestionPrompt(formIndex);	
				// Scaled into a width-by-width box, or with a Paper, into that width by the same
				// share of the paper's image-area height.
				int width = (int) (getLayoutWidth() * (widthPercent / 100.0f));
				int height = width;
				if (paper != null) {
					height = (int)(paper.mImageAreaHeightDot  * (widthPercent / 100.0f));					
				}
				
				Bitmap scaleBmp = ImageUtils.createScaleBitmap(bmpInfo, width, height);
				if (bmp != scaleBmp) {
					bmp.recycle();
					bmp = scaleBmp;
				}
				Log.i(TAG, "createTextCell TABLE bmp:" + bmp.getWidth() + " x "  + bmp.getHeight());		
			
				ImageView iv = (ImageView) cellContainer
						.findViewById(R.id.barcode_image);		
				iv.setImageBitmap(bmp);
				iv.setVisibility(ImageView.VISIBLE);
			}
			view = cellContainer.findViewById(R.id.caption);
			tv = (TextView)view;			
			tv.setVisibility(TextView.GONE);			
		}			
		return cellContainer;
	}
	
	/**
	 * Returns a new bitmap of the same size in gray: each pixel's luminance shifted by value - 50
	 * and clamped to 0..255, with alpha kept. Example: value 70 and pixel (200, 100, 50) give 59.8
	 * + 58.7 + 5.7 = 124, plus 20 = 144.
	 */
	public Bitmap getGrayScaleBmp(Bitmap bmp, int value) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		Bitmap grayScaleBmp = Bitmap.createBitmap(width, height, bmp.getConfig());
	    for (int i = 0; i < width; i += 1) {
	        for (int j = 0; j < height; j += 1) {
	            int pixel = bmp.getPixel(i, j);
	            int alpha = Color.alpha(pixel);
	            int red = Color.red(pixel);
	            int green = Color.green(pixel);
	            int blue = Color.blue(pixel);

	            int gray = (int) (red * 0.299  + green * 0.587 + blue * 0.114);
	            // 50 means no shift; above it lightens and below it darkens by the difference.
	            if (value > 50) {
	            	int addGray = value - 50;
	            	gray += addGray;
	            } else if (value < 50){
	            	int subtractGray = 50 - value;
	            	gray -= subtractGray;
	            }
	            if (gray > 255) {
	            	gray = 255;
	            }
	            if (gray < 0) {
	            	gray = 0;
	            }
	            grayScaleBmp.setPixel(i, j, Color.argb(alpha, gray, gray, gray));
	        }
	    }
	    return grayScaleBmp;
	}
	
	/**
	 * Depth-first search for the first TextView with non-blank text, descending into nested groups
	 * in child order. Returns "" when none is found or when the walk throws.
	 */
	public static String getAnswerInFormat(ViewGroup vg, FormEntryPrompt p) {
		String string = "";
		try {
			for (int i = 0; i < vg.getChildCount(); i++) {
				View childView = vg.getChildAt(i);
				if (childView instanceof TextView) {
					TextView v = (TextView)childView;
					if (v.getText() != null && !v.getText().toString().trim().equals("")) {
						string = String.valueOf(v.getText());
						break;
					}
				} else if (childView instanceof ViewGroup) {
					string = getAnswerInFormat((ViewGroup)childView, p);
					if (string != null && !string.trim().equals("")) {
						break;
					}
				}
			}
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "getAnswerInFormat: " + string);
		return string;
	}

	/**
	 * Groups the child lines into pages whose heights do not exceed the limit, returning one
	 * height per page. Example: top padding 25 and three 400-pixel lines give 425, then 825, then
	 * 1225 over 1000, so the result is [825, 400]. A single line taller than the limit still forms
	 * its own page.
	 */
	public int[] getSplitHeightArray(boolean bDrawBorder) {
		int printH2 = 1000;
		// The page limit is 1000 pixels, or 8000 when the app reports a Brother RJ or TD printer.
		if (AppUtils.getInstance().isBrotherRj_TdPrinter(getContext())) {
			formController.getQuestionPrompt(formIndex).isHorizontalPrint();
			printH2 = 8000;
			Log.i(TAG, "getSplitHeightArray maxH:" + printH2); 
		}
		int addHeight = getPaddingTop();
		int plitH2 = addHeight;
		// At most one split per child after the first, plus the final page, so childCount slots
		// are enough.
		int[] a2 = new int[getChildCount()];
		
		int nSplit = 0;

		int stroke = 5;
		EnumSet<ShadingShape.FillStyle> borderStyle = EnumSet.of(ShadingShape.FillStyle.BORDER_TOP);
		Drawable mBoderDrawable = null;
		
		StateListDrawable stateListDrawable = new StateListDrawable();
		// With bDrawBorder, each line that starts a new page gets a red top border drawn over
		// white.
		mBoderDrawable = new ShapeDrawable(new ShadingShape2(
				Color.WHITE, Color.RED, stroke, borderStyle));

		stateListDrawable.addState(new int[] {}, mBoderDrawable);
		
		for (int i = 0; i < getChildCount(); i++) {			
			View v = getChildAt(i);
			View childV = v;

			childV.measure(0, 0);
			int h = childV.getMeasuredHeight();
			int totalH = plitH2 + h;
			// The first child never triggers a split, so page one always holds at least one line.
			if (totalH > printH2 && i > 0) {
				a2[nSplit] = plitH2;
				if (bDrawBorder) {
					childV.setBackgroundDrawable(stateListDrawable);
				}
				Log.i(TAG, "getSplitHeightArray A plitH2 add : " + plitH2); 
				nSplit++;
				// The new page starts with the overflowing line's height alone; the top padding is
				// counted only on the first page.
				plitH2 = h;
			} else {
				plitH2 = plitH2 + h;
			}
		}
		// The trailing page is added when its height is positive; with no children this is just
		// the top padding.
		if (plitH2 > 0) {
			a2[nSplit] = plitH2;
			nSplit++;
			Log.i(TAG, "getSplitHeightArray B plitH2 add : " + plitH2); 
		}
		int[] splitH = new int[nSplit];
		for (int i = 0; i < nSplit; i++) {
			splitH[i] = a2[i];
		}
		Log.i(TAG, "getSplitHeightArray ret: " + nSplit); 
		return splitH;
	}

	/**
	 * Encodes contents with ZXing into a black-on-white bitmap paperLength pixels wide: square for
	 * QR codes and a third of the width high otherwise. The writer may return a matrix of a
	 * different size, and the bitmap follows the matrix. Null contents return null.
	 */
	public Bitmap encodeStringToBitmap(String contents, int numOfcharactors, BarcodeFormat format, int paperLength) throws WriterException {
		Bitmap bmp = null;
		
		if (contents == null) {
			return null;
		}
		try {
			Map<EncodeHintType,Object> hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			// A quiet zone of one module instead of the writer's default keeps the code close to
			// its cell edges.
			hints.put(EncodeHintType.MARGIN, 1); /* default = 4 */

			int width = paperLength;
			int height = width / 3;
			if (format == BarcodeFormat.QR_CODE) {
				height = width;
			}
			Log.i(TAG, "encodeStringToBitmap printW: " + width + ", printH:" + height);			
			MultiFormatWriter writer = new MultiFormatWriter();
			BitMatrix result = writer.encode(contents, format, width, height, hints);

			// Width and height of your bitmap
			int w = result.getWidth();
			int h = result.getHeight();

			int[] pixels = new int[w * h];

			// Fill in pixels array row by row
			for (int y = 0; y < h; y++) {
				int offset = y * w; // skip down to our row
				for (int x = 0; x < w; x++) {
					pixels[offset + x] = (result.get(x, y) ? Color.BLACK
							: Color.WHITE); // Read the booleans in, change it to
											// a color.
				}
			}
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bmp.setPixels(pixels, 0, w, 0, 0, w, h); // Sets the pixel we
														// get from the matrix

		} catch (Exception e2) {
			e2.printStackTrace();
			// Any failure while encoding, including a writer exception, yields null, and
			// createTextCell then shows an empty image.
			return null;
		}
		return bmp;
	}

	/**
	 * Left empty so widths come only from the per-cell layout params set in buildRows.
	 */
	@Override
	public void setColumnWidths() {
		Log.i(TAG, "setColumnWidth DO NOTHING");
	}

	/**
	 * Walks forward from idx through one repeat and builds a FormNode tree: a parent node for the
	 * repeat, one child per instance, and the instance's visible questions under each. The walk
	 * ends when a new-repeat prompt closes the repeat, and the controller's index is restored
	 * before the tree is returned.
	 */
	public FormNode collectTableTreeView(FormIndex idx) {
		FormEntryController mFormEntryController = new FormEntryController(
				formController);
		FormIndex original = formController.getCurrentIndex();
		mFormEntryController.jumpToIndex(idx);
		FormIndex fi = formController.getCurrentIndex();

		Log.i(TAG, "collectTableTreeView fi:" + fi.getReference());

		FormNode mFormNode = null;
		boolean bRepeat = false; 
		// bRepeat stays false unless a repeat event is met, so an idx that isn't a repeat is
		// visited once and the loop ends.
		do {
			FormEntryCaption fc = formController.getElement(fi);
			String currFormNodeRef = fi.getReference().getNameLast();

			int event = formController.getElementType(fi);
			switch (event) {
			case FormEntryController.EVENT_REPEAT:
				Log.d(TAG, "collectTableTreeView " + "Event = EVENT_REPEAT ref:"
						+ fi.getReference());
				FormNode mFormNodeParent;
				// Later instances reuse the parent of the previous instance node. As in
				// FormEntryTabletActivity's tree: expanded marks a table group, visited the
				// checklist flag, formIndex is set for tables and index holds the group.
				if (!bRepeat) {
					mFormNodeParent = new FormNode(fi.toString(),
							currFormNodeRef);
					mFormNodeParent.expanded = AppUtils.getInstance()
							.isTableGroup(fi, formController);
					mFormNodeParent.visited = AppUtils.getInstance()
							.usesCheckListLookup(fi, formController) || AppUtils.getInstance()
									.isLUFacings(formController, fi);
					if (AppUtils.getInstance()
							.isTableGroup(fi, formController))
						mFormNodeParent.formIndex = fi;
					mFormNodeParent.index = fi;
					bRepeat = true;
				} else {
					mFormNodeParent = mFormNode.parent;
				}

				mFormNode = new FormNode(currFormNodeRef, fi);
				mFormNodeParent.addChild(mFormNode, true);
				break;
			// A prompt for a new instance that can't be created, or that comes after existing
			// instances, closes the repeat: the walk steps back to the parent and the loop ends.
			case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
				if (!formController.canCreateModel(fi) || fc.getMultiplicity() != 0) {
					Log.d(TAG, "collectTableTreeView "
							+ "Event = EVENT_PROMPT_NEW_REPEAT ref:"
							+ fi.getReference());
					if (mFormNode != null && bRepeat) {
						mFormNode = mFormNode.parent;
						bRepeat = false;
					}
				}
				break;
			// Questions are added to the current instance node, so the walk relies on a repeat
			// event having come first; questions hidden on mobile are left out.
			case FormEntryController.EVENT_QUESTION:
				FormNode tFormNode = new FormNode(fc.getLongText(), fi);
				if (!formController.getQuestionPrompt(fi).isHideInMobile()) {
					Log.d(TAG, "collectTableTreeView " + "Event = EVENT_QUESTION ref:"
							+ fi.getReference());
					mFormNode.addChild(tFormNode, true);
				}
				break;
			default:
			}
			fi = formController.getFormDef().incrementIndex(fi);
		} while (fi.isInForm() && bRepeat);
		Log.i(TAG, "collectTableTreeView end");
		mFormEntryController.jumpToIndex(original);

		// After a closed repeat this is the parent node that holds the instance children.
		return mFormNode;
	}	
	
	/**
	 * Makes the whole text of every TextView under vg bold, recursing into other children as view
	 * groups. The return value is always null; the work is the in-place change.
	 */
	protected View setBoldTextView(ViewGroup vg) {
		View v = null;
		try {
			for (int i = 0; i < vg.getChildCount(); i++) {
				View childView = vg.getChildAt(i);
				if (childView instanceof TextView) {
					TextView tv = (TextView)childView;
					Log.i(TAG, "setBoldTextView " + tv.getText());
					
					SpannableString spannableString = new SpannableString(tv.getText());
					spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,  spannableString.length(), 
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);				
					tv.setText(spannableString);
				} else {
					setBoldTextView((ViewGroup)childView);
				}
			}
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Clears the shared Paper so that later views and static helpers fall back to the printer-type
	 * table.
	 */
	public static void cleanUp() {
		Log.i(TAG, "cleanUp " + paper);
		paper = null;
	}

	/**
	 * The shading border width from resources, doubled whenever a Paper is set.
	 */
	static public int getBorderLineWidth(Context context) {
		int borderLinePixel = (int) context.getResources().getDimension(R.dimen.shading_border_width);
		if (paper != null) {
			borderLinePixel = borderLinePixel * 2;
		}
		Log.i(TAG, "getBorderLineWidth " + borderLinePixel);
		return borderLinePixel;
	}
	
	/**
	 * One print cell. It is parsed from a "|"-separated spec whose field positions are the *_IDX
	 * constants, and bound to a form index by buildRows.
	 */
	public static class PrintObj {
		public String type;
		/** Vertical alignment of the cell: "0" top, "4" centre, "8" bottom. */
		public String valign = "0";
		public String dataName;
		public int fontSize;
		/**
		 * Set by the form walk in buildRows; null means the cell prints as a blank placeholder.
		 */
		public FormIndex index;
		public String align;
		public boolean bCaption = false;
		public boolean bBold = false;
		/**
		 * Share of the layout width in percent; 0 leaves the cell out of its line.
		 */
		public Integer wPercent;
		public float imageScale;
		public boolean bActualSizeImage = false;
		public boolean bApplyGrayScale = false;
		/**
		 * Brightness level for getGrayScaleBmp, where 50 is neutral.
		 */
		public Integer grayScale;

		/**
		 * Positions within the "|" spec: type and data name are required, and the rest are
		 * optional in this order.
		 */
		static public final int TYPE_IDX = 0;
		static public final int DATANAME_IDX = 1;
		static public final int FONTSIZE_IDX = 2;
		static public final int ALIGN_IDX = 3;
		static public final int CAPTION_IDX = 4;
		static public final int BOLD_IDX = 5;
		static public final int ACTUAL_SIZE_IMAGE_IDX = 6;
		static public final int APPLY_GRAY_SCALE_IDX = 7;
		static public final int GRAY_SCALE_IDX = 8;
		
		/**
		 * Leaves every field at its Java default, with index, wPercent and grayScale null.
		 */
		public PrintObj() {
		}

		public PrintObj(String type, String dataName,
				int fontSize, String align, boolean bCaption, boolean bBold,
				Integer wPercent, float imageScale, boolean bActualSizeImage, boolean bApplyGrayScale, int grayScale) {
			super();
			this.type = type;
			this.dataName = dataName;
			this.fontSize = fontSize;
			this.align = align;
			this.bCaption = bCaption;
			this.bBold = bBold;
			this.wPercent = wPercent;
			this.imageScale = imageScale;
			this.bActualSizeImage = bActualSizeImage;
			this.bApplyGrayScale = bApplyGrayScale;
			this.grayScale = grayScale;
		}

		/**
		 * A cell of a label print table, with its vertical alignment, as AnswerProvider reads
		 * it from the print_info of the question.
		 */
		public PrintObj(AnswerProvider owner, String type, String dataName, int fontSize, String align, String valign,
				boolean bBold, boolean bCaption, Integer wPercent, float imageScale, boolean bActualSizeImage,
				boolean bApplyGrayScale, int grayScale) {
			// bBold comes before bCaption in this constructor's parameters; they are passed on in
			// the order the main constructor expects. owner is not stored.
			this(type, dataName, fontSize, align, bCaption, bBold, wPercent, imageScale, bActualSizeImage,
					bApplyGrayScale, grayScale);
			this.valign = valign;
		}

		/**
		 * Only type and data name are set; wPercent stays null, so this cell can't go through the
		 * width check in buildRows.
		 */
		public PrintObj(String type, String dataName) {
			super();
			this.type = type;
			this.dataName = dataName;
		}

		/**
		 * Cells compare equal by data name alone, so two cells of the same field in different
		 * positions are equal.
		 */
		@Override
		public boolean equals(Object obj) {
			PrintObj po = (PrintObj) obj;
			return this.dataName.equals(po.dataName);
		}

		/**
		 * wPercent and imageScale sit between bold and the image flags, so this string does not
		 * follow the *_IDX layout of a cell spec.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(type).append("|").append(dataName).append("|")
					.append(fontSize).append("|").append(align).append("|")
					.append(bCaption).append("|").append(bBold).append("|")
					.append(wPercent).append("|").append(imageScale).append("|").append(bActualSizeImage).append("|")
					.append(bApplyGrayScale).append("|").append(grayScale);
			return sb.toString();
		}
	}	
}
