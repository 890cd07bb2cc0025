/*
 * Shows a form question that lists expected items in a manifest table and moves them into a
 * delivered (or picked-up) table as they are scanned by barcode, read by NFC or confirmed by
 * button, keeping running over, short and damaged totals. The constructor reads all settings from
 * the repeat's template element, builds both PODTableLayout tables and then calls refreshAnswers,
 * which locks the widget after sign-off, filters rows by stop and recalculates the totals. A scan
 * enters through processScanned, which matches the value against each row's __ID cell and, often
 * through a confirmation dialog, ends in deliverItem, deliverScannedItem or completeDelivery. Each
 * row's state is an int of bit flags kept both in the row view's tag and in the row's __Status
 * child; setRowStatus keeps the two in step. Fields such as qtyValue, actualQty and pendingElement
 * carry values from processScanned across the dialog callbacks into the delivery methods.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NFCActivity;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.FormValueUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.views.FixedTableQuesionView.BorderStyle;
import com.renvorio.doforms.android.views.PODTableLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.InvalidReferenceException;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

/**
 * Row status values used throughout are bit flags, named in describeStatus: 1 not delivered, 2
 * delivered, 4 short, 8 over, 16 damaged, 32 rejected, 64 delivered completed, 128 not in
 * manifest, 256 not delivered inter form, 512 dummy row and 1024 new row. Several flags can be set
 * at once, so every test masks a single bit.
 */
public final class PODWidget extends QuestionView {

	/**
	 * Table type for the manifest; the delivered table is given type 1 and the across-style report
	 * table type 2 below.
	 */
	public static final int TABLE_MANIFEST = 0;

	public boolean built = false;
	/**
	 * Starts as this question's index, but refreshTables replaces it with the delivered table's
	 * form index.
	 */
	public FormIndex formIndex = null;
	public TreeElement templateElement = null;
	public boolean allowDelivery = false;
	public boolean allowPickup = false;
	public boolean allowEditDeliveredTable = false;
	/**
	 * One of "button", "scan" or "read"; it decides which capture button is shown and whether the
	 * dialogs restart the barcode scanner or the NFC reader.
	 */
	public String method = "";
	/**
	 * The value "single" makes isSingleQty true, so each row counts as one item and the damaged
	 * and rejected columns are treated as yes/no selections instead of counts.
	 */
	public String itemPerRow = "";
	public boolean customerSignEnabled = false;
	public boolean carrierSignEnabled = false;

	public PODTableLayout deliveryManifestTable = null;
	public PODTableLayout deliveredTable = null;

	public final OnQuestionViewChangeListener viewChangeListener;
	public final FormEntryModel formEntryModel;
	/**
	 * Shared counter handed to both tables through setMaxAutoID, so new rows in either table draw
	 * auto-ids from the same sequence.
	 */
	public final AutoID autoId = new AutoID(this);
	public final String formPath;

	public PODWidget(Context context, FormEntryModel formEntryModel,
			FormIndex formIndex, OnQuestionViewChangeListener viewChangeListener,
			String formPath) {
		super(context, formPath);

		this.viewChangeListener = viewChangeListener;

		built = true;
		this.formEntryModel = formEntryModel;

		this.formIndex = formIndex;
		this.formPath = formPath;

		// The layout is attached to this view, so every findViewById call below searches the
		// inflated children.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.pod_widget, this, true);

		FormEntryCaption fc = new FormEntryCaption(formEntryModel.getFormDef(),
				this.formIndex);

		TextView title = (TextView) findViewById(R.id.title);
		title.setVisibility(View.GONE);

		// Settings come from the repeat's template element rather than from a filled instance, so
		// they are the same for every row and are read only once here.
		TreeReference ref = formEntryModel.getFormDef().getChildInstanceRef(this.formIndex);

		TreeElement element = formEntryModel.getFormDef().getInstance()
				.getTemplatePath(ref);
		this.templateElement = element;

		this.allowDelivery = element.isAllowDelivery();
		this.allowPickup = element.isAllowPickup();
		this.podDataSource = element.getPODDataSource();
		// The delivered table's edit column can only be enabled when that table is shown at all.
		if (element.isShowDeliveredPickupTable())
			this.allowEditDeliveredTable = element.isAllowEditDeliveredTable();
		else
			this.allowEditDeliveredTable = false;
		this.kind = element.getKind();
		this.stopType = element.getStopType();
		this.method = element.getMethod();
		this.singleAllowDamaged = element.isSingleAllowDamaged();
		this.singleAllowDeliverDamaged = element.isSingleAllowDeliverDamaged();
		this.singleAllowRejected = element.isSingleAllowRejected();
		this.customerSignEnabled = element.isCustomerSign();
		this.carrierSignEnabled = element.isCarrierSign();
		this.itemPerRow = element.getItemPerRow();
		Button barcodeButton = (Button) findViewById(R.id.barcode_button);
		barcodeButton.setOnClickListener(new BarcodeButtonListener(this));
		final Button nfcButton = (Button) findViewById(R.id.nfc_button);
		nfcButton.setOnClickListener(new NfcButtonListener(this));
		// The NFC button is enabled only when a default adapter exists; catching Error as well as
		// Exception means any failure of the lookup leaves the button disabled instead of ending
		// construction.
		try {
			NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getContext());
			if (adapter != null) {
				nfcButton.setEnabled(true);
			} else {
				nfcButton.setEnabled(false);
			}
		}catch(Error e) {
			nfcButton.setEnabled(false);
			e.printStackTrace();
			Log.i("F" , e.toString());
		}catch(Exception e) {
			nfcButton.setEnabled(false);
			e.printStackTrace();
			Log.i("F", e.toString());
		}

		// "button" hides both capture buttons, "scan" shows only the barcode one and "read" only
		// the NFC one; any other value keeps the layout's defaults.
		if ("button".equals(this.templateElement.getMethod())){
			this.findViewById(R.id.barcode_button).setVisibility(View.GONE);
			this.findViewById(R.id.nfc_button).setVisibility(View.GONE);
		}else if ("scan".equals(this.templateElement.getMethod())){
			this.findViewById(R.id.barcode_button).setVisibility(View.VISIBLE);
			this.findViewById(R.id.nfc_button).setVisibility(View.GONE);
		}else if ("read".equals(this.templateElement.getMethod())){
			this.findViewById(R.id.barcode_button).setVisibility(View.GONE);
			this.findViewById(R.id.nfc_button).setVisibility(View.VISIBLE);
		}

		if ("pickup".equals(this.kind)) {
			((TextView) findViewById(R.id.delivery_manifest_caption))
					.setText(getResources().getString(R.string.pick_up_manifest));
			((TextView) findViewById(R.id.delivered_caption)).setText(getResources()
					.getString(R.string.picked_up));
		} else {
			((TextView) findViewById(R.id.delivery_manifest_caption))
					.setText(getResources().getString(R.string.delivery_manifest));
			((TextView) findViewById(R.id.delivered_caption)).setText(getResources()
					.getString(R.string.delivered));
		}

		// A non-empty long caption of the question replaces the default manifest caption and is
		// rendered as HTML.
		if (fc.getLongText() != null && !fc.getLongText().equals(""))
			((TextView) findViewById(R.id.delivery_manifest_caption)).setText(Html
					.fromHtml(fc.getLongText()));

		LinearLayout osdReportLayout = (LinearLayout) findViewById(R.id.osd_report);
		// The report is drawn either as a one-row table when the show type is "across" or as three
		// text lines otherwise.
		osdReportShowType = templateElement.getOSDReportShowType();
		boolean isShowOSDReport = templateElement.isShowOSDReport();
		if (isShowOSDReport) {
			osdReportLayout.setVisibility(View.VISIBLE);

			overText = (TextView) findViewById(R.id.over_text);
			shortText = (TextView) findViewById(R.id.short_text);
			damagedText = (TextView) findViewById(R.id.damaged_text);
			osdReportTable = (PODTableLayout) findViewById(R.id.osd_report_table);

			if (templateElement.getOSDReportShowType().equals("across")) {
				overText.setVisibility(View.GONE);
				shortText.setVisibility(View.GONE);
				damagedText.setVisibility(View.GONE);
				osdReportTable.setVisibility(View.VISIBLE);

				ArrayList<String> columns = new ArrayList<String>();
				columns.add(getResources().getString(R.string.osd_report_over));
				columns.add(getResources().getString(R.string.osd_report_short));
				columns.add(getResources().getString(R.string.osd_report_damaged));

				// build a header row and a single data row holding the report values
				osdReportTable.tableType = 2;
				osdReportTable.formController = this.formEntryModel;
				osdReportTable.formIndex = this.formIndex;
				LayoutInflater tableInflater = (LayoutInflater) osdReportTable.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				TableRow headerRow = (TableRow) tableInflater.inflate(R.layout.tablet_fixed_table_row_header, null, true);
				TableRow dataRow = (TableRow) tableInflater.inflate(R.layout.tablet_fixed_table_row_0, null, true);
				osdReportTable.setRowMinHeight(headerRow);
				osdReportTable.setRowMinHeight(dataRow);
				osdReportTable.showEditColumn = false;
				// Weights are split evenly across the three columns, about 33.3 each.
				osdReportTable.columnWeights = new float[columns.size()];
				for (int i = 0; i < columns.size(); i++) {
					headerRow.addView(osdReportTable.createHeaderCell(0, i, columns.get(i)),
							new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
					dataRow.addView(osdReportTable.createCellView(""),
							new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
					osdReportTable.columnWeights[i] = 100.0F / columns.size();
				}
				osdReportTable.columnWidths = new int[columns.size()];
				osdReportTable.addView(headerRow,
						new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
				osdReportTable.addView(dataRow,
						new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
				// calcOsdReport later writes into child 1 of this table, cells 0 to 2, so the
				// header must be added before the data row and the cells must stay in over, short,
				// damaged order.
				if (osdReportTable.getChildCount() != 0) {
					osdReportTable.setColumnWidths();
					osdReportTable.setTableBackgroundDrawable(BorderStyle.ALL);
				}
			} else {
				overText.setVisibility(View.VISIBLE);
				shortText.setVisibility(View.VISIBLE);
				damagedText.setVisibility(View.VISIBLE);
				osdReportTable.setVisibility(View.GONE);
			}
		} else {
			osdReportLayout.setVisibility(View.GONE);
		}

		// The manifest table gets the shared counter before it is built, while the delivered table
		// receives it after its own build.
		deliveryManifestTable = (PODTableLayout) findViewById(R.id.delivery_manifest_table);
		deliveryManifestTable.setMaxAutoID(autoId);
		deliveryManifestTable.setKind(this.kind);
		deliveryManifestTable.setPodWidget(this);
		deliveryManifestTable.buildView(this.formEntryModel, this.formIndex, this.viewChangeListener, this.formPath);

		deliveredTable = (PODTableLayout) findViewById(R.id.delivered_table);
		// Type 1 marks the delivered table; deliverItem disables every copied cell for tables of
		// this type.
		deliveredTable.setTableType(1);
		deliveredTable.setKind(this.kind);
		// The change button on delivered rows toggles an item between rejected and not rejected
		// through changeButtonListener.
		deliveredTable.setChangeButonOnClickListener(changeButtonListener);
		deliveredTable.setShowOverColumn(false);
		deliveredTable.setShowRejectedColumn(true);
		deliveredTable.setShowEditColumn(allowEditDeliveredTable);
		deliveredTable.setPodWidget(this);
		deliveredTable.buildView(this.formEntryModel, this.formIndex, this.viewChangeListener, this.formPath);
		deliveredTable.setMaxAutoID(autoId);
		Log.i("F", "PODWidget max auto-id:" + autoId.value);

		// Needs both tables already built, since it reads, hides and locks their rows.
		refreshAnswers();

		if (templateElement.isShowDeliveredPickupTable())
			findViewById(R.id.delivered_layout).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.delivered_layout).setVisibility(View.GONE);

		// Found only after the tables exist, because getStopFilterColumn inspects a built manifest
		// row.
		stopFilterColumn = getStopFilterColumn();

		this.updateScanButtonVisibility();
	}

	/**
	 * Applies the stored answers to the screen: locks the widget when the required signatures are
	 * present, for the inter form source decides from the source rows whether capture is allowed
	 * and adds missing rows, then filters rows by stop and recomputes the totals.
	 */
	public final void refreshAnswers() {
		PODTableLayout manifestTable = deliveryManifestTable;

		Log.i("F", "setAnswer ref:" + formIndex.getReference());

		FormDef form = formEntryModel.getFormDef();
		FormIndex index = formIndex;
		FormEntryCaption fc = new FormEntryCaption(form, index);
		FormIndex captionIndex = fc.getIndex();
		FormDef captionForm = fc.form;
		Log.i("F",
				"setAnswer stopRef:" + fc.evaluate(captionForm.getInstance()
						.getTemplatePath(captionIndex.getReference()).getStopFilter()));

		boolean isPODSignOff = false;
		if (this.customerSignEnabled || this.carrierSignEnabled) {
			TreeElement element = form.getInstance()
					.getTemplatePath(index.getReference());
			String signatureGridName = element.getSignatureGridName();
			boolean validCustomerSign = false;
			boolean validCarrierSign = false;
			// Example: with a parent named "data" and a grid named "Stop__Grid_Signature", the
			// customer reference is "/data/Stop__Grid_Signature/Stop__Customer_Signature" and the
			// carrier one ends in "Stop__Customer_Carrier".
			String signatureGrid = "/" + element.getParent().getName() + "/"
					+ signatureGridName;
			String customerSignRef = signatureGrid + "/"
					+ signatureGridName.replace("__Grid_Signature", "__Customer_Signature");
			String carrieSignRef = signatureGrid + "/"
					+ signatureGridName.replace("__Grid_Signature", "__Customer_Carrier");

			if (element.isCustomerSign()) {
				Object signValue = fc.evaluate(customerSignRef);
				// A signature counts only when its expression evaluates to a non-empty String;
				// null or any other type counts as missing.
				validCustomerSign = signValue instanceof String && !((String) signValue).equals("");
			}
			if (element.isCarrierSign()) {
				Object signValue = fc.evaluate(carrieSignRef);
				validCarrierSign = signValue instanceof String && !((String) signValue).equals("");
			}

			// When both signatures are enabled both must be present; otherwise the one enabled
			// signature decides.
			if (element.isCustomerSign() && element.isCarrierSign()) {
				isPODSignOff = validCustomerSign && validCarrierSign;
			} else if (element.isCustomerSign()) {
				isPODSignOff = validCustomerSign;
			} else if (element.isCarrierSign()) {
				isPODSignOff = validCarrierSign;
			}

			System.out.println("isPODSignOff" + " name: " + signatureGridName + ", " + "grid: " + signatureGrid
							+ ", customer: " + customerSignRef + "-" + validCustomerSign + ", " + "carrier: "
							+ carrieSignRef + "-" + validCarrierSign + ", ret: " + isPODSignOff);

			// This step only disables; the inter form branch below may still re-enable the scan or
			// read button.
			if (isPODSignOff) {
				Log.i("F", "setAnswer set POD un-editable");
				findViewById(R.id.barcode_button).setEnabled(false);
				findViewById(R.id.nfc_button).setEnabled(false);
				manifestTable.setReadOnly(true);
				deliveredTable.setReadOnly(true);
			}
		}

		// For the inter form source the calculate path yields the source rows as a Vector; any
		// other result means nothing is filled and capture stays disabled.
		if (this.podDataSource.equals("inter form")) {
			boolean isInterFormFilled = false;
			FormEntryCaption fc1 = new FormEntryCaption(formEntryModel.getFormDef(),
					formIndex);
			TreeElement el1 = templateElement;
			Object o = fc1.evaluate(el1.getCalculatePath());
			// Counts destination instances whose __Status lacks flag 256. One such instance
			// already marks the source as filled, and equal counts do too: with no source rows and
			// no instances, 0 equals 0 and the result is true.
			if (o instanceof Vector<?>) {
				int cnt = ((Vector<?>) o).size();
				FormDef destForm = formEntryModel.getFormDef();
				TreeReference destRef = destForm.getChildInstanceRef(formIndex);
				Vector v = destForm.getInstance().expandReference(destRef.genericize());
				Log.i("F", "isInterFormFilled destRef: " + destRef + ", v:" + v.size() + ", srcCount:"
						+ cnt);
				int match = 0;
				for (int i = 0; i < v.size(); i++) {
					TreeReference tr = (TreeReference) v.elementAt(i);
					TreeElement e = destForm.getInstance().resolveReference(tr);
					// The manifest's column position of __Status is used as the child position
					// inside each repeat element; if the column is missing, counting stops at
					// once.
					if (manifestTable.getColumnIndex("__Status") != -1) {
						TreeElement statusElement = e.getChildAt(manifestTable
								.getColumnIndex("__Status"));
						if (statusElement.getValue() != null) {
							int status = Integer.parseInt(statusElement.getValue().getValue()
									.toString());
							if (!isNotDeliveredInterForm(status)) {
								Log.i("F", "isInterFormFilled:" + status + " at: " + tr);
								match++;
								isInterFormFilled = true;
							}
						}
					} else {
						Log.e("F", "isInterFormFilled: column not existed:" + tr);
						break;
					}
				}
				if (cnt == match)
					isInterFormFilled = true;
				Log.i("F", "isInterFormFilled:" + isInterFormFilled);
			} else {
				Log.i("F", "isInterFormFilled: return false due not not sign off");
				isInterFormFilled = false;
			}

			// Second pass over the source rows: only the first __AutoID child of each is used. A
			// manifest row with that id and tag 256 gets tag 1 (its __Status child is left
			// unchanged); an id with no manifest row is collected for the step below.
			if (isInterFormFilled) {

				FormEntryCaption fc2 = new FormEntryCaption(formEntryModel.getFormDef(),
						formIndex);
				el1 = templateElement;
				o = fc2.evaluate(el1.getCalculatePath());
				Log.i("F", "showInterFormRow: [" + el1.getCalculatePath() + "]-->" + o);
				Vector<Integer> auto_ids_not_in_manifest = new Vector<Integer>();
				int cntAdded = 0;
				Vector<TreeReference> refNotMatch = new Vector<TreeReference>();
				if (o instanceof Vector<?>) {
					Vector<?> calcRowtes = (Vector<?>) o;
					if (calcRowtes.size() > 0) {
						for (int i = 0; i < calcRowtes.size(); i++) {
							TreeElement tn = (TreeElement) calcRowtes.elementAt(i);
							for (int ii = 0; ii < tn.getNumChildren(); ii++) {
								TreeElement te = tn.getChildAt(ii);

								if (te.getName().contains("__AutoID") && te.getValue() != null) {
									int auto_id = Integer.parseInt(te.getValue().getValue()
											.toString());
									TableRow row = manifestTable.getRowByAutoId(auto_id);
									if (row != null) {
										int status = Integer.parseInt(row.getTag().toString());
										if (status == 256) {
											row.setTag(1);
											Log.i("F", "showInterFormRow update auto_id:"
													+ auto_id + ", ref:" + tn.getRef() + ", status"
													+ status);
										}
										break;
									} else {
										Log.i("F", "showInterFormRow not in manifes: auto_id:"
												+ auto_id + ", ref:" + tn.getRef());
										cntAdded++;
										auto_ids_not_in_manifest.add(auto_id);
										break;
									}
								}
							}
						}
					}
				}
				// For ids not yet in the manifest, each destination instance's __AutoID is read by
				// the manifest's column position and a manifest row with status 1 is built for
				// every instance whose id was collected.
				if (cntAdded > 0) {
					FormDef destForm = formEntryModel.getFormDef();
					TreeReference destRef = destForm.getChildInstanceRef(formIndex);
					Vector v = destForm.getInstance().expandReference(destRef.genericize());
					System.out.println("showInterFormRow destRef: " + destRef + ", v:" + v);
					for (int i = 0; i < v.size(); i++) {
						TreeReference tr = (TreeReference) v.elementAt(i);
						TreeElement e = destForm.getInstance().resolveReference(tr);
						if (manifestTable.getColumnIndex("__Status") != -1) {
							TreeElement statusElement = e.getChildAt(manifestTable
									.getColumnIndex("__AutoID"));
							if (statusElement.getValue() != null) {
								int status = Integer.parseInt(statusElement.getValue().getValue()
										.toString());
								if (auto_ids_not_in_manifest.contains(status)) {
									FormIndex idx = manifestTable.findFormIndexByTreeElement(e);
									manifestTable.buildRow(idx, 1);
									Log.i("F", "showInterFormRow buildRow:" + e.getRef()
											+ ", auto_id:" + status);
								}
							}
						} else {
							Log.e("F", "showInterFormRow: column not existed:" + tr);
							break;
						}
					}
				}

				// Only the button matching the method is switched, enabled when the source is
				// filled and disabled when not.
				if ("scan".equals(this.templateElement.getMethod()))
					((Button) findViewById(R.id.barcode_button)).setEnabled(true);
				else if ("read".equals(this.templateElement.getMethod()))
					((Button) findViewById(R.id.nfc_button)).setEnabled(true);

			} else {
				if ("scan".equals(this.templateElement.getMethod()))
					((Button) findViewById(R.id.barcode_button)).setEnabled(false);
				else if ("read".equals(this.templateElement.getMethod()))
					((Button) findViewById(R.id.nfc_button)).setEnabled(false);
			}
		}

		// With "multi" stops the filter expression is evaluated again and null becomes ""; a
		// manifest source without multi stops does not call refreshTables here at all.
		if (stopType.equals("multi")) {
			Object stopValue = fc.evaluate(captionForm.getInstance()
					.getTemplatePath(captionIndex.getReference()).getStopFilter());
			if (stopValue != null)
				stopFilterValue = stopValue.toString();
			else
				stopFilterValue = "";
			refreshTables(stopFilterValue);
		} else if (this.podDataSource.equals("inter form") || (this.isNoneSource()))
			refreshTables("");

		calcOsdReport();
	}

	/**
	 * Removes non-relevant rows from both tables, then sets every row's visibility from its status
	 * flags and, when filtering by stop, from whether its stop cell matches multiValue.
	 */
	public final void refreshTables(String multiValue) {
		int rowStatus;

		PODTableLayout deliverTable = deliveredTable;
		PODTableLayout manifestTable = deliveryManifestTable;

		TreeReference ref = formEntryModel.getFormDef().getChildInstanceRef(formIndex);
		FormDef form = formEntryModel.getFormDef();

		TreeElement element = form.getInstance().getTemplatePath(ref);

		String mobileKey;
		Vector mobileKeys = form.getInstance().getRoot().getChildrenWithName("mobilekey");
		TreeElement mobileKeyElement;
		// The mobile key is read from the first root child named "mobilekey"; a missing element or
		// empty value gives "".
		if (mobileKeys != null && mobileKeys.size() > 0
				&& (mobileKeyElement = (TreeElement) mobileKeys.get(0)) != null
				&& mobileKeyElement.getValue() != null)
			mobileKey = mobileKeyElement.getValue().toString();
		else
			mobileKey = "";
		Log.i("F", "isManifestFromTable mobileKey: " + mobileKey);

		// Whether a local lookup table with this manifest name exists decides below if
		// non-relevant manifest rows are deleted or kept and re-marked.
		String corp = LookupUtils.getMobileNoByKey(getContext(), mobileKey);
		String lookupTableName = LookupUtils.getManifestTableName(corp, form, element.getRef());
		FileDbAdapter fda = new FileDbAdapter(getContext());
		fda.openReadOnly();
		Log.i("F", "isManifestFromTable POD lookupTable: " + lookupTableName);
		// The adapter is opened read-only only for this existence check and released at once.
		boolean isManifestFromTable = fda.isTableExists(lookupTableName);
		fda.release();

		Log.i("F", "isManifestFromTable ret:" + isManifestFromTable);
		// remove records from manifest
		int manifestCount = manifestTable.getChildCount();
		for (int i = 0; i < manifestCount; i++) {
			TableRow row = (TableRow) manifestTable.getChildAt(i);
			// Rows whose first cell carries no TreeElement tag, such as header rows, are skipped.
			if(row == null || row.getChildAt(0) == null || !(row.getChildAt(0).getTag() instanceof TreeElement))
				continue;
			TreeElement te = (TreeElement) row.getChildAt(0).getTag();
			// With a lookup-table manifest, a non-relevant row that is not delivered or delivered
			// completed gets status 256 and is made relevant again instead of being deleted; for
			// example 65 becomes 256. Other statuses leave the row untouched.
			if (te.isRelevant() == false) {
				Log.i("F", "deleteRelevantRow manifest row: " + te.getParent().getRef());
				if(isManifestFromTable){
					TreeElement status = te.getParent().getChildAt(manifestTable.getColumnIndex("__Status"));
					if (status.getValue() != null){
						int statusValue = Integer.parseInt(status.getValue().getDisplayText());
						Log.i("F", "deleteRelevantRow manifest status: " + describeStatus(status.getValue().getDisplayText()));
						if((statusValue & 1) == 1
								|| (statusValue & 64) == 64){
							status.setValue(new LongData(256L));
							row.setTag(256);
							te.getParent().setRelevant(true);
							Log.i("F", "deleteRelevantRow manifest replace STATUS_NOT_DELIVERED with STATUS_NOT_DELIVERED_INTER_FORM");
						}
					}

				}else{
					manifestTable.deleteRow(te.getParent());
				}
			}
		}
		// Form indexes must be renumbered after deletions so later index lookups match the
		// remaining rows.
		manifestTable.refreshFormIndexes();
		manifestTable.setFormIndex(deliverTable.getFormIndex());

		// remove records from delivered
		int deliverCount = deliverTable.getChildCount();
		for (int i = 0; i < deliverCount; i++) {
			TableRow row = (TableRow) deliverTable.getChildAt(i);
			if(row == null || row.getChildAt(0) == null || !(row.getChildAt(0).getTag() instanceof TreeElement))
				continue;

			TreeElement te = (TreeElement) row.getChildAt(0).getTag();

			if (te.isRelevant() == false) {

				// The delivered row's status is read at the manifest's __Status column position,
				// so both tables' rows must share the same column order.
				TreeElement status = te.getParent().getChildAt(manifestTable.getColumnIndex("__Status"));
				Log.i("F", "deleteRelevantRow deliver DELETE row: " + te.getParent().getRef() + ", status: "  + describeStatus(status.getValue().getDisplayText()));
				deliverTable.deleteRow(te.getParent());
			}
		}
		deliverTable.refreshFormIndexes();
		deliverTable.setFormIndex(deliverTable.getFormIndex());
		// From here on the widget's own index is the delivered table's index.
		formIndex = deliverTable.getFormIndex();

		// Stop filtering applies with multi stops or any non-empty filter value; manifest rows
		// show only when their stop cell matches and they are not delivered or new.
		if (this.stopType.equals("multi") || multiValue != null && !multiValue.equals("")) {
			int manifestRows = manifestTable.getChildCount();
			for (int i = 0; i < manifestRows; i++) {
				TableRow row = (TableRow) manifestTable.getChildAt(i);
				if (row.getTag() != null
						&& !row.getTag().toString().equals("")) {
					TreeElement e = (TreeElement) row.getChildAt(stopFilterColumn).getTag();
					String manifestStopValue = e.getValue() != null && e.getValue().getValue() != null
							? e.getValue().getValue().toString() : "";
					// numbersEqual makes "2" and "2.0" match, so stop numbers stored as text or
					// decimals still compare equal.
					if (numbersEqual(manifestStopValue, multiValue)) {
						rowStatus = Integer.parseInt(row.getTag().toString());
						if (!isNotDelivered(rowStatus) && !isNewRow(rowStatus))
							row.setVisibility(View.GONE);
						else
							row.setVisibility(View.VISIBLE);
					} else {
						row.setVisibility(View.GONE);
					}
				}
			}
			int deliverRows = deliverTable.getChildCount();
			String deliverStopValue = "";
			for (int i = 0; i < deliverRows; i++) {
				TableRow row = (TableRow) deliverTable.getChildAt(i);
				if (row.getTag() != null
						&& !row.getTag().toString().equals("")) {
					rowStatus = Integer.parseInt(row.getTag().toString());
					// Delivered rows carrying flag 1, 64, 256, 512 or 1024 keep their current
					// visibility; only the others are shown or hidden by stop.
					if (!isNotDelivered(rowStatus) && !isDeliveredCompleted(rowStatus)
							&& !isNotDeliveredInterForm(rowStatus) && !isDummyRow(rowStatus)
							&& !isNewRow(rowStatus)) {
						TreeElement e = (TreeElement) row.getChildAt(stopFilterColumn).getTag();
						if (e.getValue() != null && e.getValue().getValue() != null)
							deliverStopValue = e.getValue().getValue().toString();
						if (numbersEqual(deliverStopValue, multiValue))
							row.setVisibility(View.VISIBLE);
						else
							row.setVisibility(View.GONE);
					}
				}
			}
		} else {
			// Without stop filtering, manifest rows show only while not delivered or new.
			int manifestRows = manifestTable.getChildCount();
			for (int i = 0; i < manifestRows; i++) {
				TableRow row = (TableRow) manifestTable.getChildAt(i);
				if (row.getTag() != null
						&& !row.getTag().toString().equals("")) {
					rowStatus = Integer.parseInt(row.getTag().toString());
					if (!isNotDelivered(rowStatus) && !isNewRow(rowStatus))
						row.setVisibility(View.GONE);
					else
						row.setVisibility(View.VISIBLE);
				}
			}
			int deliverRows = deliverTable.getChildCount();
			for (int i = 0; i < deliverRows; i++) {
				TableRow row = (TableRow) deliverTable.getChildAt(i);
				if (row.getTag() != null
						&& !row.getTag().toString().equals("")) {
					rowStatus = Integer.parseInt(row.getTag().toString());
					// A delivered row shows when, for the inter form source, it carries none of
					// the flags 1, 64, 256, 512 or 1024, or in any case when flag 2 is set; status
					// 34 (2 and 32) is therefore shown.
					if (this.podDataSource.equals("inter form")
							&& !isNotDelivered(rowStatus)
							&& !isDeliveredCompleted(rowStatus)
							&& !isNotDeliveredInterForm(rowStatus)
							&& !isDummyRow(rowStatus)
							&& !isNewRow(rowStatus)) {
						row.setVisibility(View.VISIBLE);
					} else if ((rowStatus & 2) == 2) {
						row.setVisibility(View.VISIBLE);
					} else {
						row.setVisibility(View.GONE);
					}
				}
			}
		}

		// Row visibility just changed, so the inter form capture button is re-checked against the
		// visible row count.
		this.updateScanButtonVisibility();

		// set background based on visibility
		manifestTable.setTableBackgroundDrawable(BorderStyle.ALL);
		deliverTable.setTableBackgroundDrawable(BorderStyle.ALL);
	}

	/**
	 * Returns the cell position of the stop column by matching the last path part of the
	 * configured column, e.g. "StopNo" from "/data/stops/StopNo", against cell names in manifest
	 * child 1; it returns 0 when nothing matches or the lookup throws.
	 */
	public int getStopFilterColumn() {

		String searchColumn = this.templateElement.getStopFilterColumn();
		// the column is compared by its element name, the last part of the path
		String searchName = searchColumn.substring(searchColumn.lastIndexOf("/") + 1);
		int ret = 0;
		try {
			TableRow row = (TableRow) deliveryManifestTable.getChildAt(1);
			for (int i = 0; i < row.getChildCount(); i++) {
				if (!(row.getChildAt(i).getTag() instanceof TreeElement))
					continue;
				TreeElement te = (TreeElement) row.getChildAt(i).getTag();
				if (te.getName().equals(searchName)) {
					ret = i;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("F", "getStopFilterColumn stopNoName:" + searchName + ", ret:" + ret);
		return ret;

	}

	// row status is a set of bit flags, listed here by name
	public static String describeStatus(String status)
	{
		// Builds a comma-terminated list of names in table order; "65" gives
		// "STATUS_NOT_DELIVERED,STATUS_DELIVERED_COMPLETED,". A non-numeric string throws
		// NumberFormatException from the parse below.
		String ret = "";
		// The instanceof test also rejects null, so null and "" both return "".
		if( !(status instanceof String) || "".equals(status))
		{
			return ret;
		}
		int i = Integer.parseInt(status);
		String[][] statusNames = {
				{String.valueOf(1), "STATUS_NOT_DELIVERED"},
				{String.valueOf(2), "STATUS_DELIVERED"},
				{String.valueOf(4), "STATUS_SHORT"},
				{String.valueOf(8), "STATUS_OVER"},
				{String.valueOf(16), "STATUS_DAMAGED"},
				{String.valueOf(32), "STATUS_REJECTED"},
				{String.valueOf(64), "STATUS_DELIVERED_COMPLETED"},
				{String.valueOf(128), "STATUS_NOT_IN_MANIFEST"},
				{String.valueOf(256), "STATUS_NOT_DELIVERED_INTER_FORM"},
				{String.valueOf(512), "STATUS_DUMMY_ROW"},
				{String.valueOf(1024), "STATUS_NEW_ROW"}
		};
		for(int ii = 0; ii < statusNames.length; ii++)
		{
			int v = Integer.parseInt(statusNames[ii][0]);
			if((i & v) == v)
			{
				ret = ret + statusNames[ii][1] + ",";
			}
		}
		return ret;
	}

	/**
	 * Toggles a delivered row between rejected and not rejected, choosing the branch by the
	 * button's current text; the row is the button's grandparent.
	 */
	public final View.OnClickListener changeButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i("F", "call changeButtonListener");
			PODTableLayout manifestTable = deliveryManifestTable;

			if (v instanceof Button) {
				Button btn = (Button) v;
				TableRow btnRow = (TableRow) btn.getParent().getParent();

				// Rejecting sets __Rejected to a "yes" selection, clears __Damaged and flips flag
				// 32, e.g. 2 becomes 34; setRowStatus then writes the new value into the manifest
				// row with the same __AutoID.
				if (btn.getText().equals("Reject")) {
					Log.i("F", "call changeButtonListener RejectedFocus");
					btn.setText("Rejected");
					btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_negative, 0, 0, 0);

					TreeElement te = (TreeElement) btnRow.getChildAt(0).getTag();
					if(te != null) {
						Vector<Selection> choice = new Vector<Selection>();
						choice.add(new Selection("yes"));
						SelectMultiData select = new SelectMultiData(choice);
						TreeElement especiel_te = te.getParent().getChild("__Damaged", 0);
						if(especiel_te != null) {
							especiel_te.setValue(null);
						}
						TreeElement first = te.getParent().getChild("__Rejected",0);
						if (first != null) {
							first.setValue(select);
						}

						refreshWidgetView(btnRow);

						Log.i("F", "call changeButtonListener choice length: " + te.getParent().getChild("__Rejected", 0));

						int status = Integer.parseInt(btnRow.getTag().toString());

						status = status ^ 32;
						btnRow.setTag(status);
						setRowStatus(te.getParent(), status);
					}

				} else {

					btn.setText("Reject");
					btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_reject,
							0, 0, 0);

					int rowStatus = Integer.parseInt(btnRow.getTag().toString());
					// Undoing flips flag 32 back and also flag 16 when __Damaged holds "yes", so
					// 50 (2, 16 and 32) becomes 2.
					rowStatus = rowStatus ^ 32;
					TreeElement te = (TreeElement) btnRow.getChildAt(0).getTag();
					if(te != null) {
						TreeElement first = te.getParent().getChild("__Rejected", 0);
						TreeElement first2 = te.getParent().getChild("__Damaged", 0);
						if(first2 != null) {
							IAnswerData ad = first2.getValue();
							if(ad != null){
								// Expects the damaged selection to hold at least one choice; the
								// first choice decides.
								Selection se = (Selection) ((Vector<?>) ((SelectMultiData) ad).getValue()).elementAt(0);
								if(se.getValue().equals("yes")){
									rowStatus = rowStatus ^ 16;
								}
							}
						}

						if (first != null) {
							first.setValue(null);
							refreshWidgetView(btnRow);
						}
						setRowStatus(te.getParent(), rowStatus);
					}
					btnRow.setTag(rowStatus);
					manifestTable.setTableBackgroundDrawable(BorderStyle.ALL);
				}

				// Both branches change counted values, so the totals are recomputed after either.
				calcOsdReport();
			}
		}

	};

	/**
	 * Mutable id counter shared by the widget and its tables; value never drops below 0.
	 */
	public static class AutoID {
		// the tables (PODTableLayout) count new rows on it directly
		public int value;
		/**
		 * String form of value, kept in step by increment.
		 */
		private String text;
		private PODWidget parent;

		AutoID(PODWidget parent) {
			this.parent = parent;
			this.value = 0;
			text = "0";
		}

		/**
		 * Starts from a numeric string; a non-integer throws NumberFormatException.
		 */
		AutoID(String cnt, PODWidget parent) {
			this.parent = parent;
			this.value = Integer.parseInt(cnt);
			text = cnt;
		}

		/**
		 * The argument is a delta added to value, clamped at 0: with value 2, increment(-5) leaves
		 * 0.
		 */
		void increment(int text) {
			this.value = this.value + text;
			if(this.value<0){
				this.value = 0;
			}
			this.text = Integer.toString(this.value);
			Log.i("F", "Increment:" + this.value + ",text:" + this.text);
		}
	}

	/**
	 * Handles one scanned or read value; null is ignored. With no data source it creates a fresh
	 * new row, otherwise it finds the manifest row whose __ID matches and starts delivery, or
	 * treats the value as not in the manifest.
	 */
	public final void processScanned(String reference) {
		PODTableLayout manifestTable = deliveryManifestTable;
		if (reference != null) {
			if (isNoneSource()) {
				// new row: drop the visible rows first
				for (int i2 = 0; i2 < manifestTable.getChildCount(); i2++) {
					TableRow row1 = (TableRow) manifestTable.getChildAt(i2);
					if (row1.getVisibility() != View.VISIBLE)
						continue;
					View firstCell = row1.getChildAt(0);
					if (firstCell.getTag() instanceof TreeElement)
						manifestTable.deleteRow(((TreeElement) firstCell.getTag()).getParent());
				}

				FormEntryController form = new FormEntryController(formEntryModel);
				// The new row gets status 1024, the delivered table's current maximum auto-id and,
				// unless parsing is enabled, the raw value as its __ID.
				TreeElement te = manifestTable.getNewRowTreeElement();
				if (te != null) {
					for (int i2 = 0; i2 < te.getNumChildren(); i2++) {
						TreeElement te2 = te.getChildAt(i2);
						if (te2.getName().contains("__Status")) {
							te2.setValue(new LongData(1024));
						} else if (te2.getName().contains("__AutoID")) {
							te2.setValue(new LongData(deliveredTable.getMaxAutoID()));
						} else if (te2.getName().contains("__ID")&& !templateElement.isAllowParsing()) {
							te2.setValue(new StringData(reference.toString()));
						}
					}

					if(this.templateElement.isAllowParsing()){
						// split the scanned value into the parsing destination columns
						String value = reference.toString();
						Log.d("e", "setDestinationData");
						try {
							Log.i("e", "setDestinationData: Allow Parsing = " + te.isAllowParsing());
							if (te.isAllowParsing()) {
								// Destination names map to their position as a string, e.g. "Name,
								// Code" gives Name→"0" and Code→"1"; parsed parts below are keyed
								// by the same position strings.
								Hashtable<String, String> destinationIndexes = new Hashtable<String, String>();
								if (te.getParsingDestinations() != null) {
									String[] destinations = te.getParsingDestinations().split(",");
									if (destinations.length > 0) {
										for (int i = 0; i < destinations.length; i++) {
											destinationIndexes.put(destinations[i].trim(), String.valueOf(i));
										}
									}
								}
								Hashtable destinationElements = FormValueUtils.getDestinationTreeElements(form,
										destinationIndexes, te.getRef());
								Hashtable<String, String> values = new Hashtable<String, String>();
								String startDelimeter = te.getParsingStartDelimeter();
								String endDelimeter = te.getParsingEndDelimeter();
								Log.i("e", "setDestinationData: Parsing Value = " + value);
								String[] parts = null;
								if (value != null && !value.equals("")) {
									int startIndex;
									int beginIndex;
									// Example: value "A[1,2]B" with start "[" and end "]" gives
									// begin 2 and end 5, so content is "1,2", split into "1" and
									// "2". A missing start delimiter starts at 0; a missing end
									// delimiter runs to the end.
									if (startDelimeter != null && !startDelimeter.equals("")
											&& (startIndex = value.indexOf(startDelimeter)) >= 0) {
										beginIndex = startIndex + startDelimeter.length();
									} else {
										beginIndex = 0;
									}
									int endIndex;
									if (endDelimeter != null && !endDelimeter.equals("")) {
										endIndex = value.indexOf(endDelimeter);
										if (endIndex < 0) {
											endIndex = value.length();
										}
									} else {
										endIndex = value.length();
									}
									String content;
									// The end delimiter is searched from the start of the value,
									// so it may precede the begin; then the content runs from
									// begin to the end: "]x[" gives begin 3, end 0 and content "".
									if (beginIndex <= endIndex) {
										content = value.substring(beginIndex, endIndex);
									} else {
										content = value.substring(beginIndex);
									}
									if (content != null) {
										if (te.getParsingSeperationDelimeter() != null
												&& !te.getParsingSeperationDelimeter().equals("")) {
											// Pattern.quote makes separators such as "|" or "."
											// split literally instead of as regular expressions.
											parts = content.split(Pattern.quote(te.getParsingSeperationDelimeter()));
										} else {
											parts = new String[]{content};
										}
									}
								}
								if (parts != null && parts.length > 0) {
									for (int i = 0; i < parts.length; i++) {
										values.put(String.valueOf(i), parts[i]);
										Log.d("e", "setDestinationData: values[" + i + "] = " + parts[i]);
									}
								}
								FormValueUtils.populateDestinationValues(te, form, destinationElements, values);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Any failure while parsing returns before the row is added to the
							// table.
							return;
						}
						manifestTable.addRowForElement(te);
					}else{
						manifestTable.addRowForElement(te);
					}
				}

			} else {
				TreeElement matchTreeElement = null;
				// Rows flagged 256 are skipped, and with multi stops so are rows whose stop cell
				// differs; rows with an empty tag are still searched. The labeled break stops both
				// loops at the first __ID cell whose value equals the reference.
				rows: for (int i = 0; i < manifestTable.getChildCount(); i++) {
					TableRow row = (TableRow) manifestTable.getChildAt(i);
					if (row.getTag() != null
							&& !row.getTag().toString().equals("")) {
						int status = Integer.parseInt(row.getTag().toString());
						if (isNotDeliveredInterForm(status))
							continue;
						if (stopType.equals("multi")
								&& stopFilterValue != null
								&& !stopFilterValue.equals("")) {
							TreeElement filter = (TreeElement) row
									.getChildAt(stopFilterColumn).getTag();
							String filterValue = filter.getValue() != null
									&& filter.getValue().getValue() != null ? (filter
										.getValue().getValue().toString()) : "";
							if (!numbersEqual(stopFilterValue, filterValue)) {
								continue;
							}
						}
					}
					for (int j = 0; j < row.getChildCount(); j++) {
						Object tag = row.getChildAt(j).getTag();
						if (!(tag instanceof TreeElement))
							continue;
						TreeElement te = (TreeElement) row.getChildAt(j)
								.getTag();
						if (te.getName().contains("__ID")) {
							if (te.getValue() != null) {
								if (reference.toString().equals(
										te.getValue().toString())) {
									matchTreeElement = te;
									break rows;
								}
							}
						}
					}
				}
				if (matchTreeElement != null)
				{
					// The per-scan fields are reset and refilled from the matched row because
					// deliverItem reads them later, possibly after a dialog.
					rejectedQty = 0;
					damagedQty = 0;
					qtyValue = 0;
					actualQty = 0;
					hasActual = false;
					hasQty = false;
					int rowStatus = 1;
					TreeElement matchTRow = matchTreeElement.getParent();
					for (int i = 0; i < matchTRow.getNumChildren(); i++) {
						TreeElement te = matchTRow.getChildAt(i);
						Log.d("F", "child: " + te.getName());
						IAnswerData ad = te.getValue();
						if (te.getName().contains("__Qty")) {
							hasQty = true;
							qtyValue = parseIntValue(ad);
						} else if (te.getName().contains("__Damaged")) {
							if (ad != null && ad.getValue() != null)
								damagedQty = 1;

						} else if (te.getName().contains("__Rejected")) {
							if (ad != null && ad.getValue() != null)
								rejectedQty = 1;
						} else if (te.getName().contains("__Actual")) {
							if (ad != null && ad.getValue() != null) {
								if (!ad.getValue().toString().trim().equals("")) {
									hasActual = true;
									actualQty = parseIntValue(ad);
								}
							}

						} else if (te.getName().contains("__Status")) {
							if (ad != null && ad.getValue() != null) {
								if (!ad.getValue().toString().trim().equals("")) {
									rowStatus = parseIntValue(ad);
								}
							}
						}
					}

					// Without a __Qty column the quantity is 1; without a usable __Actual the
					// actual equals the quantity, so qty 5 and no Actual deliver 5 with nothing
					// short.
					if (!hasQty) {
						qtyValue = 1;
					}
					if (!hasActual) {
						Log.i("F", "processDelivery: There is no Actual column or Value of Actual column is empty");
						actualQty = qtyValue;
					}
					// Only rows still flagged 1 are delivered; the row is kept in pendingElement
					// for the dialog's callback. Any other status shows the already-scanned
					// prompt.
					if (isNotDelivered(rowStatus)) {
						pendingElement = matchTRow;
						if (this.singleAllowDamaged
								|| this.singleAllowRejected) {
							boolean isRejected = rejectedQty > 0
									| isRejected(rowStatus);
							boolean isDamaged = damagedQty > 0;
							showRejectDialog(this.singleAllowDamaged,
									this.singleAllowRejected, false, isRejected,
									isDamaged);
						} else {
							deliverItem(matchTRow);
							showRejectDialog(false, false, false, false, false);
						}
					} else {
						// Message is already Scan!
						View customTitleView = View.inflate(getContext(),
								R.layout.pod_confirmation_dialog, null);
						// Yes restarts the same capture method; No clears the host activity's
						// current view.
						AlertDialog alertDialog = new AlertDialog.Builder(
								getContext()).create();
						alertDialog = new AlertDialog.Builder(getContext())
								.create();
						alertDialog.setCancelable(false);
						alertDialog.setCustomTitle(customTitleView);
						TextView already_scanned_msg_text = (TextView) customTitleView
								.findViewById(R.id.already_scanned_msg_text);
						already_scanned_msg_text.setVisibility(View.VISIBLE);

						if (method.equals("scan"))
							already_scanned_msg_text.setText(getContext()
									.getResources().getString(
											R.string.already_scanned_msg));
						else if (method.equals("read"))
							already_scanned_msg_text.setText(getContext()
									.getResources().getString(
											R.string.already_read_msg));

						customTitleView.findViewById(R.id.last_result_chk)
								.setVisibility(View.GONE);

						TextView continue_msg_text = (TextView) customTitleView
								.findViewById(R.id.continue_msg_text);
						continue_msg_text.setVisibility(View.VISIBLE);
						if (method.equals("scan"))
							continue_msg_text.setText(getContext()
									.getResources().getString(
											R.string.continue_scan_confirm));
						else if (method.equals("read"))
							continue_msg_text.setText(getContext()
									.getResources().getString(
											R.string.continue_read_confirm));

						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									if (method.equals("scan")) {
										startBarcode();
									} else if (method.equals("read")) {
										startNfc();
									}
								} else {
									((FormEntryTabletActivity) getContext()).setCurrentView(null);
								}
							}
						};
						alertDialog.setCancelable(false);
						alertDialog.setButton(getContext().getResources().getString(
								R.string.yes), dialogClickListener);
						alertDialog.setButton2(getContext().getResources().getString(
								R.string.no), dialogClickListener);
						alertDialog.show();
					}

				} else {
					// The value is kept so completeDelivery can add it as a not-in-manifest row.
					setNotFoundID(reference.toString());
					FormDef formDef = formEntryModel.getFormDef();
					FormIndex index = formIndex;
					IFormElement fep = formDef.getChild(index);
					fep.getTextID();

					AlertDialog alertDialog = new AlertDialog.Builder(
							getContext()).create();
					String notFoundMsg = null;
					if(fep instanceof GroupDef){
						GroupDef e = (GroupDef)fep;
						String notFoundID = e.getScannedNotFoundMsgID();
						// The message is the group's localized not-found text filled with the
						// index's values; it stays null when the element is not a GroupDef or has
						// no such text ID.
						if (notFoundID != null) {
							notFoundMsg = formDef.fillTemplateString(formDef.getLocalizer().getLocalizedText(notFoundID),
									index.getReference());
						}
					}

					alertDialog.setMessage(notFoundMsg);
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK either asks whether the unknown item is damaged or at once adds
							// it undamaged and continues capture.
							if (singleAllowDeliverDamaged) {
								showDamagedDialog();
							} else {
								completeDelivery(false, false, true);
							}
						}
					};
					alertDialog.setButton(getContext().getResources().getString(R.string.ok),
							dialogClickListener);
					alertDialog.show();
					alertDialog.show();
				}
			}
		}
	}

	/**
	 * Resets a cell's widget from the model only when its shown answer differs; cells that are not
	 * QuestionView are ignored.
	 */
	public final void refreshWidgetView(View v) {
		if (v != null && v instanceof QuestionView) {
			AnswerWidget aw = (AnswerWidget) ((QuestionView) v)
					.getWidgetClass();
			FormIndex index = aw.getQuesionView().getFormIndex();
			FormEntryPrompt fep = formEntryModel.getQuestionPrompt(index);
			IAnswerData oAD = aw.getQuesionView().getAnswer();
			IAnswerData nAD = fep.getAnswerValue();
			// A refresh happens when exactly one side is null, or when both value and display text
			// differ; a matching value with different text does not refresh.
			if (oAD == null && nAD != null || oAD != null && nAD == null
					|| nAD != null
					&& oAD != null
					&& (!oAD.getValue().equals(nAD.getValue()) && !oAD
							.getDisplayText().equals(nAD.getDisplayText()))) {
				Log.i("F", "refreshView to new: " + fep.getAnswerText()
						+ ", old:" + (oAD == null ? "null" : oAD.getDisplayText()));
				aw.setAnswer(fep);
			}
		}
	}

	/**
	 * True for equal strings or equal numbers, so "3" and "3.00" match. Unparsable or null input
	 * prints the exception and returns false, except that equal strings match before any parse.
	 */
	public static boolean numbersEqual(String x, String y) {
		boolean ret = false;
		try {
			if (x.equals(y) || Double.parseDouble(x) == Double.parseDouble(y))
				ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Per-scan quantities written by processScanned and deliverScannedItem and read by
	 * deliverItem; calcOsdReport uses its own locals of the same names.
	 */
	public int qtyValue = 0;
	public int damagedQty = 0;
	public int rejectedQty = 0;
	public int actualQty = 0;
	public boolean hasActual = false;
	public boolean hasQty = false;

	/**
	 * Shows the continue prompt with optional damaged and rejected boxes. With either box allowed,
	 * the answer goes to completeDelivery in damaged-delivery mode or to deliverScannedItem
	 * otherwise; without boxes, Yes restarts capture and No clears the current view.
	 */
	public final void showRejectDialog(final boolean isSingleAllowDamaged,
								  final boolean isSingleAllowRejected, final boolean singleDeliverDamagedMode,
								  boolean isRejected, boolean isDamaged) {
		View customTitleView = View.inflate(getContext(),
				R.layout.pod_confirmation_dialog, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
		alertDialog.setCancelable(false);
		alertDialog.setCustomTitle(customTitleView);
		TextView already_scanned_msg_text = (TextView) customTitleView
				.findViewById(R.id.already_scanned_msg_text);

		already_scanned_msg_text.setVisibility(View.GONE);
		if (isRejected) {
			already_scanned_msg_text.setVisibility(View.VISIBLE);
			if (method.equals("scan"))
				already_scanned_msg_text.setText(getContext().getResources()
						.getString(R.string.already_scanned_and_rejeted_msg));
			else if (method.equals("read"))
				already_scanned_msg_text.setText(getContext().getResources()
						.getString(R.string.already_read_and_rejected_msg));
		}
		customTitleView.findViewById(R.id.last_result_chk).setVisibility(View.VISIBLE);
		TextView continue_msg_text = (TextView) customTitleView
				.findViewById(R.id.continue_msg_text);
		continue_msg_text.setVisibility(View.VISIBLE);
		if (method.equals("scan"))
			continue_msg_text.setText(getContext().getResources().getString(
					R.string.continue_scan_confirm));
		else if (method.equals("read"))
			continue_msg_text.setText(getContext().getResources().getString(
					R.string.continue_read_confirm));

		LinearLayout checkboxsLayout = (LinearLayout) customTitleView
				.findViewById(R.id.checkboxs_layout);

		CheckBox damagedCheckBox = (CheckBox) customTitleView.findViewById(R.id.damaged_chk);
		damagedCheckBox.setChecked(false);

		// Each box is shown and preset only when allowed; the container is made visible by either
		// box.
		if (isSingleAllowDamaged) {
			damagedCheckBox.setChecked(isDamaged);
			damagedCheckBox.setVisibility(View.VISIBLE);
			checkboxsLayout.setVisibility(View.VISIBLE);

		} else
			damagedCheckBox.setVisibility(View.GONE);

		CheckBox rejectedCheckBox = (CheckBox) customTitleView
				.findViewById(R.id.rejected_chk);
		rejectedCheckBox.setChecked(false);

		if (isSingleAllowRejected) {
			rejectedCheckBox.setChecked(isRejected);
			rejectedCheckBox.setVisibility(View.VISIBLE);
			checkboxsLayout.setVisibility(View.VISIBLE);
		} else
			rejectedCheckBox.setVisibility(View.GONE);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button continues capture; the boxes are read from the dialog
				// at click time, so a hidden box always counts as unchecked.
				boolean isContinued = which == DialogInterface.BUTTON_POSITIVE;
				if (isSingleAllowDamaged || isSingleAllowRejected) {
					CheckBox damagedChk = (CheckBox) alertDialog.findViewById(R.id.damaged_chk);
					CheckBox rejectedChk = (CheckBox) alertDialog.findViewById(R.id.rejected_chk);
					boolean rejected = isSingleAllowRejected && rejectedChk != null && rejectedChk.isChecked();
					boolean damaged = isSingleAllowDamaged && damagedChk != null && damagedChk.isChecked();
					if (singleDeliverDamagedMode)
						completeDelivery(rejected, damaged, isContinued);
					else
						deliverScannedItem(PODWidget.this, rejected, damaged, isContinued);
				} else if (isContinued) {
					if (method.equals("scan")) {
						startBarcode();
					} else if (method.equals("read")) {
						startNfc();
					}
				} else {
					((FormEntryTabletActivity) getContext()).setCurrentView(null);
				}
			}
		};
		alertDialog.setCancelable(false);
		alertDialog.setButton(getContext()
				.getResources().getString(R.string.yes), dialogClickListener);
		alertDialog.setButton2(getContext().getResources().getString(R.string.no),
				dialogClickListener);

		alertDialog.show();
	}

	/**
	 * Asks whether an unknown item is damaged; either answer adds it as a not-in-manifest row and
	 * continues capture.
	 */
	public final void showDamagedDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
		alertDialog.setMessage(getContext().getResources().getString(
				R.string.damaged_delivery_confirm));

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				completeDelivery(false, which == DialogInterface.BUTTON_POSITIVE, true);
			}
		};
		alertDialog.setCancelable(false);
		alertDialog.setButton(getContext()
				.getResources().getString(R.string.yes), dialogClickListener);
		alertDialog.setButton2(getContext().getResources().getString(R.string.no),
				dialogClickListener);

		alertDialog.show();
	}

	/**
	 * Manifest row element chosen in processScanned and used after the dialog by
	 * deliverScannedItem.
	 */
	public TreeElement pendingElement = null;

	/**
	 * Adds the unmatched value to the delivered table when delivery or pickup is allowed and the
	 * item is not rejected; 154 is 128, 16, 8 and 2 (not in manifest, damaged, over, delivered)
	 * and 138 the same without damaged.
	 */
	public final void completeDelivery(boolean isRejected, boolean isDamaged, boolean isContinued) {
		if((allowDelivery || allowPickup) && !isRejected){
			if(isDamaged)
				deliveredTable.addRow(154, notFoundId);
			else
				deliveredTable.addRow(138, notFoundId);
			calcOsdReport();
		}

		if (isContinued) {
			if (method.equals("scan")) {
				startBarcode();
			} else if (method.equals("read")) {
				startNfc();
			}
		}
	}

	/**
	 * Static so the dialog callback can act on a given widget. A rejected item stays in the
	 * manifest with its rejected flag toggled; otherwise the pending row is delivered. Capture
	 * then restarts or the current view is cleared.
	 */
	public static void deliverScannedItem(PODWidget widget, boolean isRejected, boolean isDamaged, boolean isContinued) {
		Log.i("F", "deliverScanedItem: isRejected = " + isRejected + " ; isDamaged = " + isDamaged + " ; isContinued = " + isContinued);
		if(isRejected){
			Log.i("F", "Do not deliver due to scanned/read item is rejected.");
			TreeElement te6 = widget.pendingElement;
			int auto_id = 0;
			// get auto_id
			for(int ii=0; ii< te6.getNumChildren(); ii++){
				// The pending row's first non-null __AutoID locates its manifest row; with none,
				// the lookup uses 0.
				if(te6.getChildAt(ii).getName().contains("__AutoID") && te6.getChildAt(ii).getValue() != null && te6.getChildAt(ii).getValue().getValue() != null){
					auto_id = Integer.parseInt(te6.getChildAt(ii).getValue().getValue().toString());
					break;
				}
			}
			// Every __Rejected and __Damaged cell of the row is set or cleared from the flags, and
			// its widget refreshed to show the new value.
			TableRow row = widget.deliveryManifestTable.getRowByAutoId(auto_id);
			if(row != null){
				Vector<Selection> choice = new Vector<Selection>();
				choice.add(new Selection("yes"));
				for(int columnIdx = 0; columnIdx < row.getChildCount(); columnIdx++){
					TreeElement te = (TreeElement) row.getChildAt(columnIdx).getTag();
					if(te == null)
						continue;
					if(te.getName().contains("__Rejected")){
						if(isRejected){
							te.setValue(new SelectMultiData(choice));
						}else{
							te.setValue(null);
						}
						widget.refreshWidgetView(row.getChildAt(columnIdx));
					}else if(te.getName().contains("__Damaged")){
						if(isDamaged){
							te.setValue(new SelectMultiData(choice));
						}else{
							te.setValue(null);
						}
						widget.refreshWidgetView(row.getChildAt(columnIdx));
					}
				}

				TreeElement te2 = (TreeElement) row.getChildAt(0).getTag();
				if(te2 != null){
					TreeElement parent = te2.getParent();
					if(parent != null){
						for (int ii = 0; ii < parent.getNumChildren(); ii++) {
							TreeElement child = parent.getChildAt(ii);
							if (child.getName().contains("__Status")) {
								// Flag 32 is toggled on both the __Status child and the row tag,
								// so they stay equal.
								if (isRejected) {
									int rowStatus = parseIntValue(child.getValue());
									rowStatus = rowStatus ^ 32;
									child.setValue(new LongData(rowStatus));
									row.setTag(rowStatus);
								}
								break;
							}
						}
					}
				}
			}
			widget.calcOsdReport();
		}else{
			if (isRejected)
				widget.rejectedQty = 1;
			else
				widget.rejectedQty = 0;

			if (isDamaged) {
				widget.damagedQty = 1;
			}else
				widget.damagedQty = 0;

			widget.deliverItem(widget.pendingElement);
		}

		if (isContinued) {
			if (widget.method.equals("scan")) {
				widget.startBarcode();
			} else if (widget.method.equals("read")) {
				widget.startNfc();
			}
		} else {
			((FormEntryTabletActivity) widget.getContext()).setCurrentView(null);
		}
	}

	/**
	 * Goes through BigDecimal so "2.9" gives 2 and "1e2" gives 100; null, an empty value or
	 * unparsable text gives 0.
	 */
	public static int parseIntValue(IAnswerData ad) {
		int value = 0;
		try {
			if (ad != null && ad.getValue() != null){
				Log.d("F", "parseInt: " + ad.getValue());
				BigDecimal b = new BigDecimal(ad.getValue().toString());
				value =  b.intValue();
			}
		} catch (Exception e) {
			Log.e("F", "parseInt: " + e.toString());
		}
		return value;
	}

	/**
	 * Stop column position and current stop value used for filtering, followed by the last
	 * computed totals and their display views.
	 */
	public int stopFilterColumn = 0;
	public String stopFilterValue = "";
	public int overCount = 0;
	public int shortCount = 0;
	public int damagedCount = 0;
	public TextView overText = null;
	public TextView shortText = null;
	public TextView damagedText = null;
	public PODTableLayout osdReportTable = null;
	public String osdReportShowType = "";

	/**
	 * Recomputes the over, short and damaged totals from every counted row of both tables, shows
	 * them and stores them on the manifest's parent element.
	 */
	public final void calcOsdReport() {

		PODTableLayout manifestTable = deliveryManifestTable;
		PODTableLayout deliverTable = deliveredTable;

		overCount = 0;
		shortCount = 0;
		damagedCount = 0;

		TreeElement rowElm = null;
		TreeElement colElm = null;
		int rowStatus = 0;
		boolean hasActual = false;
		int rowActual = 0;
		boolean hasQty = false;
		int rowQty = 0;
		int damagedQty = 0;
		int rejectedQty = 0;

		// Manifest rows are not counted for the none source; with multi stops, rows whose stop
		// cell differs from stopFilterValue are skipped, and an empty filter still matches an
		// empty cell.
		if (!isNoneSource())
			for (int i = 0; i < manifestTable.getChildCount(); i++) {
				TableRow row = (TableRow) manifestTable.getChildAt(i);
				if (row.getTag() != null
						&& !row.getTag().toString().equals("")) {
					if (stopType.equals("multi")) {
						TreeElement filter = (TreeElement) row
								.getChildAt(stopFilterColumn).getTag();
						String filterValue = filter.getValue() != null
								&& filter.getValue().getValue() != null ? (filter
								.getValue().getValue().toString()) : "";
						if (!numbersEqual(stopFilterValue, filterValue)) {
							continue;

						}
					}
					rowElm = ((TreeElement) row.getChildAt(0)
							.getTag()).getParent();
					if (rowElm == null)
						continue;

					rowStatus = 0;
					hasQty = false;
					rowQty = 0;

					damagedQty = 0;
					rejectedQty = 0;
					hasActual = false;
					rowActual = 0;
					for (int j = 0; j < rowElm.getNumChildren(); j++) {
						colElm = rowElm.getChildAt(j);
						Log.d("F",
								"calcOSDReport:deliveryManifestTable child: "
										+ colElm.getName());
						IAnswerData ad = colElm.getValue();
						if (colElm.getName().contains("__Qty")) {
							hasQty = true;
							rowQty = parseIntValue(ad);
						} else if (colElm.getName().contains("__Damaged")) {
							// In single mode any value in __Damaged or __Rejected counts as 1;
							// otherwise the column holds a count.
							if (isSingleQty()) {
								if (ad != null && ad.getValue() != null) {
									damagedQty = 1;
								}
							} else
								damagedQty = parseIntValue(ad);

						} else if (colElm.getName().contains("__Rejected")) {
							if (isSingleQty()) {
								if (ad != null && ad.getValue() != null) {
									rejectedQty = 1;
								}
							} else
								rejectedQty = parseIntValue(ad);
						} else if (colElm.getName().contains("__Actual")) {
							if (ad != null && ad.getValue() != null) {
								if (!ad.getValue().toString().trim().equals("")) {
									hasActual = true;
									rowActual = parseIntValue(ad);
								}
							}

						} else if (colElm.getName().contains("__Status")) {
							if (ad != null && ad.getValue() != null) {
								if (!ad.getValue().toString().trim().equals("")) {
									rowStatus = parseIntValue(ad);
								}
							}
						}
					}

					// New rows and not-in-manifest rows add nothing from the manifest side.
					if (isNewRow(rowStatus))
						continue;

					if ((rowStatus & 128) != 128) {

						if (!hasQty && isSingleQty())
							rowQty = 1;

						if (!hasActual)
							rowActual = rowQty;

						// Rejected items are taken off the actual count unless they exceed it.
						if (rowActual >= rejectedQty)
							rowActual -= rejectedQty;
						Log.i("F", "rowQty " + rowQty + " rowStatus " + rowStatus
								+ " rejectedQty " + this.rejectedQty + " rowActual " + rowActual);

						int rowShort = 0;
						// Example: qty 10, actual 7, rejected 2, status 68: actual becomes 5, the
						// row is neither not delivered nor over, so short is 5. An undelivered row
						// counts its whole qty as short, or 1 in single mode.
						if (isSingleQty() && isNotDelivered(rowStatus))
							rowShort = 1;
						else if (isNotDelivered(rowStatus)
								&& !isRejected(rowStatus))
							rowShort = rowQty;
						else if (rowActual > rowQty)
							rowShort = 0;
						else if (rowQty - rowActual > 0)
							rowShort = rowQty - rowActual;

						shortCount += rowShort;
						if (isSingleQty()) {
							if ((rowStatus & 16) == 16)
								damagedCount++;

						} else {
							damagedCount += damagedQty;
						}

						// Over is counted only with flag 8: qty 10, actual 12, rejected 0 adds 2.
						if ((rowStatus & 8) == 8) {

							if((rowStatus & 128) == 128)
								overCount++;
							else if (rejectedQty + rowActual > rowQty)
								overCount += rowActual - rowQty;
						}
						Log.i("F", "calcOSDReport:deliveryManifestTable : shortCount = "
								+ shortCount + " qty = " + rowQty
								+ " ; damagedQty = " + damagedQty);
					}
				}
			}

		// Delivered rows count only when flagged 128; the manifest side already covers the other
		// rows.
		for (int i = 0; i < deliverTable.getChildCount(); i++) {
			TableRow row = (TableRow) deliverTable.getChildAt(i);
			if (row.getTag() != null && !row.getTag().toString().equals("")) {
				if (stopType.equals("multi")) {
					TreeElement filter = (TreeElement) row
							.getChildAt(stopFilterColumn).getTag();
					String filterValue = filter.getValue() != null
							&& filter.getValue().getValue() != null ? (filter
							.getValue().getValue().toString()) : "";
					if (!numbersEqual(stopFilterValue, filterValue)) {
						continue;

					}
				}
				rowElm = ((TreeElement) row.getChildAt(0)
						.getTag()).getParent();
				if (rowElm == null)
					continue;

				rowStatus = 0;
				hasQty = false;
				rowQty = 0;
				damagedQty = 0;
				rejectedQty = 0;

				hasActual = false;
				rowActual = 0;
				for (int j = 0; j < rowElm.getNumChildren(); j++) {
					colElm = rowElm.getChildAt(j);
					Log.d("F", "calcOSDReport:deliveredTable child: "
							+ colElm.getName());
					IAnswerData ad = colElm.getValue();
					if (colElm.getName().contains("__Qty")) {
						hasQty = true;
						rowQty = parseIntValue(ad);
					} else if (colElm.getName().contains("__Damaged")) {

						if (isSingleQty()) {
							if (ad != null && ad.getValue() != null) {
								damagedQty = 1;
							}
						} else
							damagedQty = parseIntValue(ad);

					} else if (colElm.getName().contains("__Rejected")) {
						if (isSingleQty()) {
							if (ad != null && ad.getValue() != null) {
								rejectedQty = 1;
							}
						} else
							rejectedQty = parseIntValue(ad);
					} else if (colElm.getName().contains("__Actual")) {
						if (ad != null && ad.getValue() != null) {
							if (!ad.getValue().toString().trim().equals("")) {
								hasActual = true;
								rowActual = parseIntValue(ad);
							}
						}

					} else if (colElm.getName().contains("__Status")) {
						if (ad != null && ad.getValue() != null) {
							if (!ad.getValue().toString().trim().equals("")) {
								rowStatus = parseIntValue(ad);
							}

						}
					}
				}

				if ((rowStatus & 128) == 128) {
					if (!hasQty && isSingleQty())
						rowQty = 1;

					if (!hasActual)
						rowActual = rowQty;

					rowActual -= rejectedQty;
					Log.i("F", "rowQty " + rowQty + " rowStatus " + rowStatus
							+ " rejectedQty " + this.rejectedQty + " rowActual " + rowActual);

					if (isSingleQty()) {
						if ((rowStatus & 16) == 16)
							damagedCount++;

					} else {
						damagedCount += damagedQty;
					}

					// For the none source every delivered row is flagged 128, and its rejected
					// quantity is added to over.
					if (isNoneSource()) {
						overCount += rejectedQty;
					}
					Log.i("F",
							"calcOSDReport:deliveredTable : damagedCount = "
									+ damagedCount + " overCount = "
									+ overCount);
				}
			}
		}

		// Zero totals show as empty strings rather than "0".
		String over = "";
		String short_ = "";
		String damaged = "";
		if (overCount > 0) {
			over = Integer.toString(overCount);
		}
		if (shortCount > 0) {
			short_ = Integer.toString(shortCount);
		}
		if (damagedCount > 0) {
			damaged = Integer.toString(damagedCount);
		}

		if (osdReportTable == null) {
			// the report is hidden, so there is nothing to show
		} else if (osdReportShowType.equals("across")) {
			// Writes into the single data row built by the constructor, in over, short, damaged
			// order.
			TableRow dataRow = (TableRow) osdReportTable.getChildAt(1);
			((TextView) dataRow.getChildAt(0)).setText(over);
			((TextView) dataRow.getChildAt(1)).setText(short_);
			((TextView) dataRow.getChildAt(2)).setText(damaged);
		} else {
			String _over = getResources().getText(R.string.osd_report_over)
					+ " - " + over;
			overText.setText(_over);
			String _short = getResources().getText(R.string.osd_report_short)
					+ " - " + short_;
			shortText.setText(_short);
			String _damaged = getResources().getText(
					R.string.osd_report_damaged)
					+ " - " + damaged;
			damagedText.setText(_damaged);
			Log.d("F", "calcOSDReport: Over  = " + overText.getText()
					+ " Short = " + shortText.getText() + " ; Damaged = "
					+ damagedText.getText());
		}

		// The totals are saved as attributes of the first manifest row's parent; the "Qty"
		// attribute holds the short count.
		TreeElement currentRow = manifestTable.getFirstRowElm();
		if (currentRow != null && currentRow.getParent() != null){
			currentRow.getParent().setAttribute("", "Qty", String.valueOf(shortCount));
			currentRow.getParent().setAttribute("", "Over", String.valueOf(overCount));
			currentRow.getParent().setAttribute("", "Damaged", String.valueOf(damagedCount));
		}
	}

	/**
	 * Each test checks one flag regardless of the others, so 1025 is both a new row and not
	 * delivered.
	 */
	public static boolean isDummyRow(int rowStatus) {
		return (rowStatus & 512) == 512;
	}

	public static boolean isNewRow(int rowStatus) {
		return (rowStatus & 1024) == 1024;
	}

	public static boolean isDeliveredCompleted(int rowStatus) {
		return (rowStatus & 64) == 64;
	}

	public static boolean isRejected(int rowStatus) {
		return (rowStatus & 32) == 32;
	}

	public static boolean isNotDelivered(int rowStatus) {
		return (rowStatus & 1) == 1;
	}

	public static boolean isNotDeliveredInterForm(int rowStatus) {
		return (rowStatus & 256) == 256;
	}

	/**
	 * Copies a matched manifest row into a new delivered row with computed flags, updates the
	 * manifest row's status, then refreshes button visibility and totals; null does nothing.
	 */
	public final void deliverItem(TreeElement matchTreeElement) {
		if (matchTreeElement == null)
			return;

		Log.i("F", "deliverItem: qty = " + qtyValue + " ;actual = "
				+ actualQty + " ;damagedQty = " + damagedQty
				+ " ; rejectedQty = " + rejectedQty);

		// Short never goes negative: actual 6 against qty 5 gives 0.
		int shortQty = actualQty > qtyValue ? 0 : qtyValue - actualQty;
		// status flags for the manifest row and for the new delivered row
		int manifestStatus;
		int deliverStatus;
		// Starting values are 64 and 2, or 96 (64 and 32) and 34 (32 and 2) when rejected; the
		// flags below start cleared, so XOR sets them. Example: qty 5, actual 3 gives 68 and 6.
		if (rejectedQty > 0) {
			manifestStatus = 96;
			deliverStatus = 34;
		} else {
			deliverStatus = 2;
			manifestStatus = 64;
		}

		if (shortQty > 0) {
			manifestStatus = manifestStatus ^ 4;
			deliverStatus = deliverStatus ^ 4;
		}
		if (damagedQty > 0) {
			manifestStatus = manifestStatus ^ 16;
			deliverStatus = deliverStatus ^ 16;
		}
		if (actualQty > qtyValue) {
			manifestStatus = manifestStatus ^ 8;
			deliverStatus = deliverStatus ^ 8;
		}
		// The XOR toggles 128 and 8: 6 becomes 142, while an already-over 10 becomes 130 with flag
		// 8 cleared.
		if (isNoneSource())
			deliverStatus = deliverStatus ^ 0x88;

		// copy the manifest row into a new row of the delivered table
		PODTableLayout deliverTable = deliveredTable;
		int actualColValue = this.actualQty;
		// A new repeat is created at the delivered table's add-new index; any failure is printed
		// and the manifest row's status is still updated below.
		try {
			FormEntryModel model = deliverTable.formController;
			FormIndex addNewRepeatIndex = deliverTable.getAddNewFormIndex();

			TreeElement newRepeat;
			try {
				newRepeat = model.getFormDef().createNewRepeatN(addNewRepeatIndex);
			} catch (InvalidReferenceException e) {
				throw new RuntimeException(
						"Invalid reference while copying itemset answer: "
								+ e.getMessage());
			}
			if (newRepeat != null) {
				for (int i = 0; i < newRepeat.getNumChildren(); i++) {
					// Children are paired by position and copied only when names match, so both
					// repeats need the same child order.
					TreeElement fromElement = matchTreeElement.getChildAt(i);
					TreeElement toElement = newRepeat.getChildAt(i);
					Log.d("PODTableLayout", "copyRow from child: " + fromElement.getName()
							+ ", to " + toElement.getName());

					if (toElement.getName().equals((fromElement.getName()))) {
						IAnswerData ad = fromElement.getValue();
						toElement.setValue(ad);
					}

					// Status and actual are overwritten after the copy so the delivered row holds
					// the computed values.
					if (toElement.getName().contains("__Status")) {
						toElement.setValue(new LongData(deliverStatus));
					} else if (toElement.getName().contains("__Actual")) {
						toElement.setValue(new LongData(actualColValue));
					}

					if (deliverTable.tableType == 1) {
						toElement.setEnabled(false);
					}

				}
				// Calculations depending on the new repeat run before its row is built, so the
				// built row shows computed values.
				model.getFormDef().triggerTriggerables(newRepeat.getRef());
				FormIndex idx = deliverTable.findFormIndexByTreeElement(newRepeat);
				Log.d("PODTableLayout", "copyRow new parent index: " + idx.getReference());
				deliverTable.buildRow(idx, deliverStatus);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Flag 64 in the manifest status makes setRowStatus hide the delivered row's manifest
		// entry.
		setRowStatus(matchTreeElement, manifestStatus);

		// With no data source and button capture, a blank new row is added for the next item.
		if (isNoneSource() && method.equals("button"))
			deliveryManifestTable.addRow(1024, "");

		this.updateScanButtonVisibility();
		calcOsdReport();
	}

	/**
	 * No single answer belongs to this view; the values are written directly into the rows' tree
	 * elements.
	 */
	@Override
	public IAnswerData getAnswer() {
		return null;
	}

	@Override
	public FormIndex getFormIndex() {
		return formIndex;
	}

	public String getMethod() {
		return method;
	}

	@Override
	public final void clearAnswer() {
	}

	@Override
	public void setFocus(Context context) {
	}

	/**
	 * Per-item options from the template; kind "pickup" switches captions, podDataSource is
	 * "manifest" by default or "inter form" or "none", and stopType "multi" enables stop
	 * filtering.
	 */
	public boolean singleAllowDamaged = false;
	public boolean singleAllowDeliverDamaged = false;
	public boolean singleAllowRejected = false;
	public String kind = "", podDataSource = "manifest", stopType = "";

	/**
	 * Simple dialog with one OK button that only dismisses it.
	 */
	public final void showMessage(String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
		alertDialog.setMessage(message);
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		alertDialog.setCancelable(false);
		alertDialog.setButton(getContext()
				.getResources().getString(R.string.ok), dialogClickListener);
		alertDialog.show();
	}

	public final void startNfc() {
		Intent i = new Intent(getContext(), NFCActivity.class);
		// The host context must be an Activity; the read result returns to it with the NFC_CAPTURE
		// request code, and a missing reader activity shows a toast.
		try {
			((Activity) getContext()).startActivityForResult(i, FormEntryActivity.NFC_CAPTURE);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getContext(), R.string.error_nfc_scan,
					Toast.LENGTH_LONG).show();
		}
	}

	public final void startBarcode() {
		Intent i = AppUtils.getBarcodeCaptureIntent(getContext());
		try {
			// Scanners whose component class name contains "Pdf417ScanActivity" are started with
			// their own request code; all others use BARCODE_CAPTURE.
			if(i.getComponent().getClassName().contains("Pdf417ScanActivity")) {
				((Activity) getContext()).startActivityForResult(i, 14);
			} else {
				((Activity) getContext()).startActivityForResult(i, FormEntryActivity.BARCODE_CAPTURE);
			}
		} catch (ActivityNotFoundException e) {
			// When no scanner activity can be started, the utility's scanner check handles it.
			AppUtils.instance.checkBarcodeScanner(getContext());
		}
	}

	/**
	 * Last scanned value that matched no manifest row; completeDelivery uses it as the new row's
	 * id.
	 */
	public String notFoundId;

	public void setNotFoundID(String id) {
		notFoundId = id;
	}

	private class BarcodeButtonListener implements OnClickListener {
		private PODWidget pod;

		BarcodeButtonListener(PODWidget pod) {
			this.pod = pod;
		}

		@Override
		public void onClick(View v) {
			// the delivery becomes the screen's current question, which takes what is read
			if (pod.viewChangeListener != null && !pod.viewChangeListener.onButtonClicked(pod)) {
				return;
			}
			pod.startBarcode();
		}

	}

	private class NfcButtonListener implements OnClickListener {
		private PODWidget pod;

		NfcButtonListener(PODWidget pod) {
			this.pod = pod;
		}

		@Override
		public void onClick(View v) {
			// the delivery becomes the screen's current question, which takes what is read
			if (pod.viewChangeListener != null && !pod.viewChangeListener.onButtonClicked(pod)) {
				return;
			}
			pod.startNfc();
		}

	}

	/**
	 * Applies a status to the manifest row with the element's __AutoID: visibility, read-only
	 * state, the __Status child and the row tag. Without a matching row nothing changes, not even
	 * the tree element.
	 */
	public final void setRowStatus(TreeElement rowElement, int newStatus) {

		int autoID = 0;
		for (int i = 0; i < rowElement.getNumChildren(); i++) {
			if (rowElement.getChildAt(i).getName().contains("__AutoID")) {
				if (rowElement.getChildAt(i).getValue() != null&& rowElement.getChildAt(i).getValue().getValue() != null){
					autoID = Integer.parseInt(rowElement.getChildAt(i).getValue().getValue().toString());
					break;
				}
			}
		}
		// A row without a usable __AutoID is looked up with id 0.
		TableRow row = deliveryManifestTable.getRowByAutoId(autoID);
		if (row != null) {
			// Delivered completed hides the row; not delivered or new shows it, read-only when
			// also rejected, e.g. 33 is visible and locked. Other statuses leave visibility alone.
			if (isDeliveredCompleted(newStatus)) {
				row.setVisibility(View.GONE);
			} else {
				if (isNotDelivered(newStatus)
						|| isNewRow(newStatus)) {
					row.setVisibility(View.VISIBLE);
					if(isRejected(newStatus)){
						PODTableLayout.setRowReadOnly(row, true);
					}else{
						PODTableLayout.setRowReadOnly(row, false);
					}
				}
			}

			if ((TreeElement) row.getChildAt(0).getTag() != null) {
				TreeElement rootElement = ((TreeElement) row.getChildAt(0).getTag()).getParent();
				if (rootElement != null) {
					for (int i1 = 0; i1 < rootElement.getNumChildren(); i1++) {
						TreeElement te = rootElement.getChildAt(i1);
						// In single mode with scan or read capture, flag 16 also sets __Damaged to
						// "yes"; it is never cleared here.
						if (isSingleQty() && !"button".equals(getMethod())) {
							if (te.getName().contains("__Status")) {
								te.setValue(new LongData(newStatus));
							} else if (te.getName().contains("__Damaged")) {
								if((newStatus & 16) == 16) {
									Vector<Selection> choices = new Vector<Selection>();
									choices.add(new Selection("yes"));
									SelectMultiData select = new SelectMultiData(choices);
									te.setValue(select);
								}
							}
						} else if (te.getName().contains("__Status")) {
							te.setValue(new LongData(newStatus));
							break;
						}

					}
				}
			}
			// The tag is updated last, so tag-based filters see the same value as __Status.
			row.setTag(newStatus);
			deliveryManifestTable.setTableBackgroundDrawable(BorderStyle.ALL);
		}
	}

	/**
	 * Whether the row's __Actual column question is required (the repeat template's child whose
	 * name holds "__Actual"). The form screen's delivery then counts an empty Actual as 1.
	 */
	public final boolean isActualRequired() {
		// The first child whose name contains "__Actual" decides; a template without one gives
		// false.
		for (int i = 0; i < templateElement.getNumChildren(); i++) {
			TreeElement column = templateElement.getChildAt(i);
			if (column.getName().contains("__Actual")) {
				return column.isRequired();
			}
		}
		return false;
	}

	/**
	 * Only the exact value "single" counts; an empty or other value means rows hold counts.
	 */
	public final boolean isSingleQty() {
		if ("single".equals(this.itemPerRow))
			return true;
		else
			return false;
	}

	public final boolean isNoneSource() {
		if (this.podDataSource.equals("none"))
			return true;
		else
			return false;
	}

	/**
	 * Only the inter form source is affected: the button matching the method shows while the
	 * manifest has visible data rows and hides otherwise.
	 */
	public final void updateScanButtonVisibility() {
		if (this.podDataSource.equals("inter form")) {
			int visibility;
			PODTableLayout manifestTable = deliveryManifestTable;
			if (manifestTable != null && manifestTable.getVisibleDataRowCount() > 0)
				visibility = View.VISIBLE;
			else
				visibility = View.GONE;

			if ("scan".equals(this.templateElement.getMethod()))
				findViewById(R.id.barcode_button).setVisibility(visibility);
			else if ("read".equals(this.templateElement.getMethod()))
				findViewById(R.id.nfc_button).setVisibility(visibility);
		}
	}

}
