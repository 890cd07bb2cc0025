/*
 * Downloads a list of records matching search conditions from the launching intent, lets the user
 * pick some, then retrieves the picked records and opens or returns the resulting form instance.
 * Each step runs a GetDataTask that reports back through onDownloadComplete. The task's logLevel
 * selects the path: 0 builds or extends a checkbox list with an optional load-more footer, and 1
 * reports retrieval results or opens the first retrieved instance. Dialogs 1 to 4 are built in
 * onCreateDialog from the shared resultCodes and progress fields, and showDialogOrDefer holds one
 * back while the screen is paused until onResume shows it. A running task is carried across
 * configuration changes, while codes, progress, the pending dialog id and instance records go
 * through the saved-state bundle; the nested DownloadTask refreshes a form before opening a record
 * that needs it.
 */
package com.renvorio.doforms.android.activities;

import paths.StoragePaths;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.listeners.DataListCallback;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.adapters.FormListAdapter;
import com.renvorio.doforms.android.data.FormInstance2;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.tasks.GetDataTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class GetDataListActivity extends ListActivity
        implements DataListCallback {
    private static final String LOGTAG = "GetDataListActivity";
    /**
     * Rows from the list download, each a String[] in which column 4 is the label shown in the
     * list and column 6 is the record key. Rows from later pages are appended here, and
     * retrieveSelected later removes the unchecked rows from it in place.
     */
    public final ArrayList downloadedRecords = new ArrayList();
    public Toast toast;
    public FormInstanceAdapter recordAdapter;
    public GetDataTask loadTask;
    public ProgressDialog loadingDialog;
    public ProgressDialog cancellingDialog;
    public AlertDialog failureDialog;
    public AlertDialog noInternetDialog;
    /**
     * String entries of the last task result, in order. Entry 0 is the status code that picks the
     * dialog; entries 1 and 2 are the counts shown in the result dialog, and entry 1 is also read
     * by retrieveSelected as the number of records already retrieved.
     */
    public ArrayList resultCodes = null;
    /**
     * The last ArrayList found in a task result, holding FormInstance2 items; populateRecordList
     * shows these, and the retrieve path opens the first one.
     */
    public ArrayList instanceRecords;
    /**
     * Rows handed to the retrieval task; while null or empty, retrieveSelected rebuilds it from
     * the checked rows of downloadedRecords.
     */
    public String[][] records;
    /**
     * Set to the search start time as a yyyyMMddHHmmss string and kept across recreation; no shown
     * code reads it.
     */
    public String startTime = "";
    /**
     * True between onPause and onResume, so showDialogOrDefer stores a dialog id instead of
     * showing it.
     */
    public boolean paused = false;
    /**
     * True until the first list page has been turned into an adapter; after that, list results are
     * appended to the existing adapter.
     */
    public boolean firstPage = true;
    /**
     * Set while a load-more request runs so the footer button ignores repeated taps; cleared when
     * a list result arrives.
     */
    public boolean loadingMore = false;
    /**
     * Paging position for the list search, reset to 0 by startRecordSearch and read in
     * onDownloadComplete: a positive value keeps or adds the footer and allows an empty page to
     * continue.
     */
    public int offset;
    public String formId;
    /**
     * Id of a dialog waiting to be shown in onResume; 0 means none.
     */
    public int pendingDialog = 0;
    /**
     * Row tapped in onListItemClick, checked again in onActivityResult to drop that row once form
     * entry returns.
     */
    public int selectedPosition = -1;
    /**
     * Progress values from updateProgress, kept so a recreated loading dialog can show them.
     */
    public int progressCount = 0;
    public int progressTotal = 0;
    /**
     * Submit action from the launching intent, held statically and read through getSubmitAction.
     */
    public static String submitAction = "";
    /**
     * From the intent: false switches the list to single-pick mode, with row taps and a
     * confirmation instead of checkboxes and buttons.
     */
    public boolean showCheckbox = true;
    /**
     * Set only by the single-pick confirmation; on a retrieval result it makes onDownloadComplete
     * open the first retrieved instance instead of showing the result dialog.
     */
    public boolean retrieveRequested = false;
    public boolean removeFromReview = false;
    /**
     * From the intent: in single-pick mode the chosen record goes back to the caller instead of
     * being retrieved.
     */
    public boolean selectingAttachedRecord = false;

    /**
     * Shared button listener that closes the screen; used by the no-network dialog's Close button.
     */
    public final DialogInterface.OnClickListener finishListener =
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            };

    /**
     * Returns true only for the search key, so that key is consumed and cannot act on a
     * non-cancelable dialog; all other keys get default handling.
     */
    public final DialogInterface.OnKeyListener blockSearchKeyListener =
            new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent arg2) {
                    return keyCode == KeyEvent.KEYCODE_SEARCH;
                }
            };

    /**
     * Starts retrieval of the checked rows on the given screen. On the first call it keeps only
     * checked rows in downloadedRecords and sends them. On a retry it sends what is left after
     * dropping the records that resultCodes reports as already done. It sets logLevel to 1 so
     * onDownloadComplete takes the retrieval path. It is static and receives the screen, so both
     * the Retrieve button and the failure dialog's Retry can call it.
     */
    public static void retrieveSelected(final GetDataListActivity ctx) {
        final ListAdapter la = ctx.getListAdapter();
        // The checked array lives on FormListAdapter, so without that adapter there is no
        // selection to read and the screen closes.
        if (!(la instanceof FormListAdapter)) {
            Log.e(LOGTAG, "Miss first step for download record list");
            ctx.finish();
            return;
        }

        final boolean[] selected = ((FormListAdapter) la).checked;
        // Gives up only when records is set but empty and the checked array's length does not
        // match downloadedRecords. When records is still null, or holds rows from an earlier
        // retrieval, a length mismatch is not caught here.
        if ((selected.length != ctx.downloadedRecords.size())
                && ((ctx.records != null)
                && (ctx.records.length == 0))) {
            Log.e(LOGTAG, "Fail in validating checked items ");
            ctx.finish();
            return;
        }
        // Shows loading dialog 3, which stays up until onDownloadComplete removes it.
        ctx.showDialog(3);
        ctx.loadTask = new GetDataTask();
        ctx.loadTask.setListener(ctx);
        ctx.loadTask.activity = ctx;
        ctx.loadTask.logLevel = 1;
        // The retrieve type from the intent is passed to the task through menuTab.
        ctx.loadTask.menuTab = ctx.getIntent().getStringExtra(
                "retrieve type");

        // First retrieval: no rows have been sent yet, so the selection is built from the
        // checkboxes.
        if ((ctx.records == null) || (ctx.records.length == 0)) {
            // Walks backwards so each removal leaves the lower indices still valid. Example:
            // checked [true, false, true] removes index 1 only, leaving the first and third rows,
            // which then become records.
            for (int i = selected.length - 1; i >= 0; i--) {
                if (selected[i]) {
                    continue;
                } else
                    ctx.downloadedRecords.remove(i);
            }
            ctx.records = ((String[][]) ctx.downloadedRecords
                    .toArray(new String[0][]));
        } else if (!((String) ctx.resultCodes.get(0)).equals("1")) {
            // Retry path, taken when the previous status code was not "1"; resultCodes must still
            // hold the previous retrieval result. A code of "1" resends records unchanged. If
            // entry 1 does not parse, success stays 0 and every record is sent again.
            int success = 0;
            try {
                success = Integer.parseInt((String) ctx.resultCodes
                        .get(1));
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d(LOGTAG, String.format(
                    "success:%1$d recordLength:%2$d", new Object[]{
                            Integer.valueOf(success),
                            Integer.valueOf(ctx.records.length)}));

            // Skip the records that were already downloaded successfully
            if (success > 0) {
                // Keeps the tail after the first success rows. Example: 5 records with success 2
                // gives a 3-element array holding records 2, 3 and 4.
                final String[][] remaining = new String[ctx.records.length
                        - success][];
                for (int i = 0; i < remaining.length; i++) {
                    remaining[i] = ctx.records[(success + i)];
                }
                ctx.records = remaining;
            }
        }

        // The task receives the whole 2D array as its varargs parameter, one String[] per record.
        ctx.loadTask.execute(ctx.records);

        ctx.getListView().setOnScrollListener(null);
    }

    /**
     * Maps an instance file path to the form definition it was filled from, or null when none is
     * stored. The regex cuts a trailing suffix of the form _dddd-dd-dd_dd-dd-dd.xml. Example:
     * ".../Survey_1111-22-33_44-55-66.xml" keeps ".../Survey". The shared helper then reduces that
     * prefix using the "/" separator, and the result is looked up in StoragePaths.formsDir, trying
     * .xml first and then .xhtml.
     */
    public static String getFormPath(final String instancePath) {
        String tempPath = instancePath;

        // When the suffix is absent, split returns the whole path as element 0, so the lookup
        // still runs on the full name.
        Pattern pattern = Pattern
                .compile("\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$");
        final String formPath = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.substringAfterLast(1,
                pattern.split(tempPath)[0], "/");
        final File formXml = new File(com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendToString(
                StoragePaths.formsDir, "/", formPath, ".xml",
                new StringBuilder()));
        final File formXhtml = new File(com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendToString(
                StoragePaths.formsDir, "/", formPath, ".xhtml",
                new StringBuilder()));
        if (formXml.exists()) {
            return formXml.getAbsolutePath();
        } else {
            if (formXhtml.exists()) {
                return formXhtml.getAbsolutePath();
            }
        }
        return null;
    }

    public static String getSubmitAction() {
        return submitAction;
    }

    /**
     * Starts a fresh list search from page one and shows the loading dialog. It resets firstPage,
     * offset and formId so onDownloadComplete builds a new adapter instead of appending. The
     * search conditions are the "key conditions" string array from the intent, wrapped as the
     * single row of a 2D array, as the task's execute expects.
     */
    public final void startRecordSearch() {
        showDialog(3);
        firstPage = true;
        offset = 0;
        formId = null;

        this.loadTask = new GetDataTask();
        this.loadTask.setListener(this);
        this.loadTask.activity = this;

        // Timestamp of the search start, stored in startTime and saved with the instance state.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        final long currentTS = new Date().getTime();
        this.startTime = sdf.format(Long.valueOf(currentTS));

        final String[][] conditions = new String[1][];
        conditions[0] = getIntent().getStringArrayExtra(
                "key conditions");
        loadTask.execute(conditions);
    }

    /**
     * Single callback for every GetDataTask result, both list pages and retrievals. It sorts the
     * mixed result by element type: Strings become resultCodes in order, an ArrayList becomes
     * instanceRecords (the last one wins), and each String[] is appended to downloadedRecords. It
     * then picks a dialog from code 0 and updates the list or opens a record depending on the
     * task's logLevel. The listener is detached first so the finished task no longer calls back
     * into this screen.
     */
    @Override
    public final void onDownloadComplete(ArrayList result) {
        // Closes the cancelling dialog 4 in case Cancel was pressed while the task ran.
        removeDialog(4);
        loadTask.setListener(null);
        // resultCodes is rebuilt on every result, so codes from an earlier call never mix with the
        // new ones.
        resultCodes = new ArrayList();
        if (result != null) {
            for (int i = 0; i < result.size(); i++) {
                Object obj = result.get(i);
                if (obj instanceof String) {
                    resultCodes.add((String) obj);
                } else if (obj instanceof ArrayList) {
                    instanceRecords = ((ArrayList) obj);
                } else if (obj instanceof String[]) {
                    downloadedRecords.add((String[]) obj);
                }
            }
        }
        Log.d(LOGTAG, "downloadingComplete - Total downloaded records:"
                + this.downloadedRecords.size() + " TypeList:"
                + (this.loadTask.logLevel == 0) + " Form:" + this.formId
                + " Position:" + this.offset);
        // An empty list page with a positive offset and a formId set is not shown. The next page
        // is requested at once, and loading dialog 3 stays up because the removeDialog(3) below is
        // skipped.
        if ((this.downloadedRecords.isEmpty())
                && (this.loadTask.logLevel == 0) && (this.offset > 0)
                && (!StringUtils.isNullOrEmpty(this.formId))) {
            this.loadingMore = false;
            this.retrieveRequested = false;
            loadMoreRecords();
            return;
        }
        removeDialog(3);
        // A result with no codes at all, including a null result, closes the screen.
        if ((resultCodes == null) || (resultCodes.size() <= 0)) {
            this.retrieveRequested = false;
            finish();
            return;
        }
        // These codes open failure dialog 2, whose message onCreateDialog picks per code; 9, 12,
        // 13 and 33 open result dialog 1. Any other code, such as "1" or "100", opens nothing here
        // and is handled in the switch below, which runs in every case.
        if (("0".equals(resultCodes.get(0)))
                || ("8".equals(resultCodes.get(0)))
                || ("2".equals(resultCodes.get(0)))
                || ("4".equals(resultCodes.get(0)))
                || ("10".equals(resultCodes.get(0)))
                || ("6".equals(resultCodes.get(0)))
                || ("26".equals(resultCodes.get(0)))
                || ("28".equals(resultCodes.get(0)))
                || ("27".equals(resultCodes.get(0)))
                || ("7".equals(resultCodes.get(0)))) {
            showDialogOrDefer(2);
        } else if ("9".equals(resultCodes.get(0))) {
            showDialogOrDefer(1);
        } else if ("12".equals(resultCodes.get(0))) {
            showDialogOrDefer(1);
        } else if ("13".equals(resultCodes.get(0))) {
            showDialogOrDefer(1);
        } else if ("33".equals(resultCodes.get(0))) {
            showDialogOrDefer(1);

        }
        // Footer button that loads more records
        View footerView = getListView().findViewById(1);
        // Here logLevel 0 is the list search and 1 is the retrieval set up in retrieveSelected.
        switch (loadTask.logLevel) {
            case 0:
                loadingMore = false;

                // Later pages: rows beyond what the adapter already shows are appended. Example:
                // 20 rows shown and 35 downloaded appends rows 20 to 34, taking their column 4
                // labels.
                if (!firstPage) {
                    FormListAdapter fla = (FormListAdapter) getListAdapter();
                    int loaded = fla.getCount();
                    final ArrayList appendList = new ArrayList();

                    for (int i = loaded; i < downloadedRecords.size(); i++) {
                        appendList.add(((String[]) downloadedRecords.get(i)
                        )[4]);
                    }

                    if (!appendList.isEmpty()) {
                        // The checked array grows by copying, so existing checks are kept and the
                        // new rows start unchecked (Java default false). Example: 20 entries
                        // become 35, with the last 15 false.
                        boolean[] appendChecked = new boolean[fla.checked.length
                                + appendList.size()];

                        System.arraycopy(fla.checked, 0, appendChecked, 0,
                                fla.checked.length);
                        fla.checked = appendChecked;
                        fla.forms.addAll(appendList);
                        fla.notifyDataSetChanged();
                    }
                    // When the offset is no longer positive, the load-more footer is removed.
                    if (this.offset <= 0)
                        getListView().removeFooterView(footerView);
                } else {
                    // First page: the button bar (Select all and Retrieve) is shown before the
                    // empty check, so it is visible even when nothing was found.
                    findViewById(R.id.buttonholder).setVisibility(View.VISIBLE);
                    // An empty first page shows result dialog 1 for code "1", closes for "100",
                    // and otherwise leaves the empty screen. It returns before firstPage is
                    // cleared, so the next result is again handled as a first page.
                    if ((downloadedRecords == null)
                            || (downloadedRecords.isEmpty())) {
                        Log.d(LOGTAG, "Nothing to display!");
                        if ("1".equals(resultCodes.get(0)))
                            showDialogOrDefer(1);
                        else if ("100".equals(resultCodes.get(0))) {
                            finish();
                        }
                        return;
                    }

                    // From here on, results are appended to this adapter.
                    this.firstPage = false;

                    final Button selectAll = (Button) findViewById(R.id.select_all_button);

                    final Button retrieve = (Button) findViewById(R.id.retrieve_button);
                    retrieve.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            GetDataListActivity.retrieveSelected(
                                    GetDataListActivity.this);
                        }
                    });
                    // Labels (column 4) and record keys (column 6) stay index-aligned with
                    // downloadedRecords, so a list position maps straight to its row and key.
                    ArrayList dataKeys = new ArrayList();
                    ArrayList instanceKeys = new ArrayList();
                    for (String[] f : (ArrayList<String[]>) downloadedRecords) {
                        dataKeys.add(f[4]);
                        instanceKeys.add(f[6]);
                    }
                    if (dataKeys.isEmpty()) {
                        selectAll.setEnabled(false);
                        retrieve.setEnabled(false);
                    }
                    // The adapter shows the labels. Its items list holds the keys that the attach
                    // path returns.
                    final FormListAdapter searchRecordAdapter = new FormListAdapter(
                            GetDataListActivity.this, dataKeys, showCheckbox);
                    searchRecordAdapter.items = instanceKeys;
                    // In single-pick mode the Select all and Retrieve buttons are hidden.
                    // Tapping a row asks for confirmation instead.
                    if (!showCheckbox) {
                        selectAll.setVisibility(View.GONE);
                        retrieve.setVisibility(View.GONE);
                        searchRecordAdapter.clickListener = new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        final FormListAdapter adadpter = (FormListAdapter) GetDataListActivity.this
                                                .getListAdapter();
                                        // getPosition resolves the tapped view to its row; a
                                        // negative value means no row, and the tap is ignored.
                                        final int position = FormListAdapter
                                                .getPosition(v);
                                        if (position <= -1)
                                            return;

                                        // The confirmation wraps the row label in double quotes
                                        // and uses the attach or the retrieve wording depending on
                                        // selectingAttachedRecord.
                                        AlertDialog alert = new AlertDialog.Builder(
                                                GetDataListActivity.this)
                                                .create();
                                        alert.setTitle(null);
                                        if (selectingAttachedRecord)
                                            alert.setMessage(getString(
                                                    R.string.attach_record_confirm_msg,
                                                    android.device.StringHelpers.appendToString(new StringBuilder("\""),
                                                            (String) ((FormListAdapter) getListAdapter())
                                                                    .getItem(position),
                                                            "\"")));
                                        else
                                            alert.setMessage(getString(
                                                    R.string.retrieve_record_confirm_msg,
                                                    android.device.StringHelpers.appendToString(new StringBuilder("\""),
                                                            (String) ((FormListAdapter) getListAdapter())
                                                                    .getItem(position),
                                                            "\"")));

                                        alert.setCancelable(false);
                                        alert.setButton(DialogInterface.BUTTON_POSITIVE,
                                                getString(R.string.yes),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        GetDataListActivity activity;
                                                        // When picking an attached record, the row goes back
                                                        // to the caller as RESULT_OK with record_key
                                                        // from column 6, or "" when the position falls
                                                        // outside items.
                                                        if (selectingAttachedRecord) {
                                                            Intent attachedData = new Intent();
                                                            FormListAdapter listAdapter = (FormListAdapter) getListAdapter();
                                                            String recordKey;
                                                            if (-1 < position) {
                                                                List keys = listAdapter.items;
                                                                if ((keys != null)
                                                                        && (position < keys.size())) {
                                                                    recordKey = (String) listAdapter.items
                                                                            .get(position);
                                                                } else {
                                                                    recordKey = "";
                                                                }
                                                            } else {
                                                                recordKey = "";
                                                            }
                                                            attachedData
                                                                    .putExtra(
                                                                            "record_key",
                                                                            recordKey);
                                                            attachedData
                                                                    .putExtra(
                                                                            "form_record_name",
                                                                            (String) ((FormListAdapter) getListAdapter())
                                                                                    .getItem(position));
                                                            setResult(RESULT_OK,
                                                                    attachedData);
                                                            finish();
                                                        } else {
                                                            // Clears every check and checks only the tapped row,
                                                            // so retrieveSelected keeps exactly that record.
                                                            // Example: tapping position 2 of 5 leaves [false,
                                                            // false, true, false, false], and the removal loop
                                                            // drops indices 4, 3, 1 and 0.
                                                            adadpter.applyCheckState(FormListAdapter.CheckState.NONE);
                                                            if ((-1 < position)
                                                                    && (position < adadpter.checked.length)) {
                                                                adadpter.checked[position] = true;
                                                            }
                                                            // Marks this retrieval as single-pick, so the result
                                                            // opens the retrieved instance directly.
                                                            retrieveRequested = true;
                                                            activity = GetDataListActivity.this;
                                                            GetDataListActivity.retrieveSelected(activity);
                                                        }

                                                    }
                                                });
                                        alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                                                getString(R.string.no),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        alert.show();
                                    }
                                };
                    } else {
                        // Multi-select mode: the adapter reports the overall check state, and the
                        // Retrieve button and Select all label follow it. Any checked row enables
                        // Retrieve; none checked disables it.
                        searchRecordAdapter.listener = new FormListAdapter.OnCheckStateChangeListener() {
                                    @Override
                                    public void onStateChange(FormListAdapter.CheckState state) {
                                        if (state == null) {
                                            Log.w(LOGTAG, "Check state is null!");
                                            return;
                                        }
                                        switch (state) {
                                            case ALL:
                                            case MIXED:
                                                retrieve.setEnabled(true);
                                                selectAll.setText(R.string.toggle_de_selected);
                                                break;
                                            case NONE:
                                                retrieve.setEnabled(false);
                                                selectAll.setText(getString(R.string.toggle_selected));
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                };

                        // Select all toggles on its own label. When the label reads the select
                        // text, it checks every row and turns into the deselect text; otherwise it
                        // clears every row and disables Retrieve.
                        selectAll.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                if (!(v instanceof Button))
                                    return;

                                Button b = (Button) v;
                                String t = "" + b.getText();
                                if (getString(R.string.toggle_selected)
                                        .equalsIgnoreCase(t)) {
                                    b.setText(R.string.toggle_de_selected);
                                    searchRecordAdapter
                                            .applyCheckState(FormListAdapter.CheckState.ALL);

                                    retrieve.setEnabled(true);
                                } else {
                                    retrieve.setEnabled(false);
                                    b.setText(getString(R.string.toggle_selected));

                                    searchRecordAdapter
                                            .applyCheckState(FormListAdapter.CheckState.NONE);
                                }
                            }

                        });
                    }
                    // Adds the load-more footer, with view id 1, only once and only while the
                    // offset is positive. It is added before setListAdapter, which older Android
                    // releases require for footer views.
                    if ((this.offset > 0)
                            && (getListView().findViewById(1) == null)) {
                        Button textView = new Button(this);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTypeface(Typeface.DEFAULT_BOLD);
                        textView.setTextColor(getResources().getColorStateList(
                                R.drawable.button_text_color));
                        textView.setBackgroundResource(R.drawable.new_style_gray_button);
                        textView.setId(1);
                        textView.setText(R.string.get_more_data);
                        textView.setTextSize(23);
                        textView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!loadingMore)
                                    loadMoreRecords();
                            }
                        });
                        getListView().addFooterView(textView);
                    }
                    setListAdapter(searchRecordAdapter);

                    // Divider colour and thickness come from CustomLayoutUtils, with the resource
                    // ids passed in as defaults.
                    int dividerColor = CustomLayoutUtils.getFormListRowColor(this,
                            R.color.form_list_divider_color);

                    int dividerThickness = CustomLayoutUtils.getFormListRowThickness(this, R.integer.form_list_divider_thickness);

                    final ListView lv = getListView();
                    if (lv != null) {
                        lv.setDivider(new ColorDrawable(dividerColor));
                        lv.setDividerHeight(dividerThickness);
                    }

                }
                break;
            case 1:
                // Retrieval through the multi-select Retrieve button leaves retrieveRequested
                // false. In that case the list controls are hidden and the outcome is shown in
                // result dialog 1, or the screen closes for code "100" with no instance records.
                if (!retrieveRequested) {
                    findViewById(R.id.buttonholder).setVisibility(View.GONE);

                    if (footerView != null)
                        getListView().removeFooterView(footerView);
                    if ("100".equals(resultCodes.get(0))) {
                        if ((instanceRecords != null)
                                && (instanceRecords.size() > 0))
                            showDialogOrDefer(1);
                        else {
                            finish();
                        }
                    } else if ("1".equals(resultCodes.get(0))) {
                        showDialogOrDefer(1);
                    }
                } else {
                    // Single-pick retrieval: the flag is reset, and the first instance record is
                    // opened once storage checks pass.
                    retrieveRequested = false;
                    if ((instanceRecords != null) && (instanceRecords.size() > 0)) {
                        FormInstance2 fi = (FormInstance2) instanceRecords
                                .get(0);

                        // Storage must be mounted and have free space before a form can be opened;
                        // otherwise a toast explains why and nothing is opened.
                        if (!org.raltalor.collect.android.utilities.FileUtils.isExternalStorageMounted()) {
                            showToast(getString(R.string.sd_card_is_not_available));
                        } else if (!org.raltalor.collect.android.utilities.FileUtils.isSdCardSpaceAvailable()) {
                            showToast(getString(R.string.sdcard_full,
                                    Integer.valueOf(10)));
                        } else {
                            // The extras match the ones onListItemClick sends, with the form path
                            // derived from the instance path by getFormPath.
                            Intent openForm = new Intent(
                                    GetDataListActivity.this,
                                    DummyFormEntryHSActivity.class);

                            openForm.putExtra("formpath",
                                    getFormPath(fi.path));
                            openForm.putExtra("instancepath", fi.path);

                            openForm.putExtra("project_id", fi.projectId);
                            openForm.putExtra("project_name",
                                    fi.projectName);
                            openForm.putExtra("form_id", fi.formId);
                            openForm.putExtra("form_name", fi.formName);
                            openForm.putExtra("form_key", fi.formKey);
                            openForm.putExtra("_id", fi.rowId);
                            openForm.putExtra("removeFromReview",
                                    removeFromReview);
                            Log.i(LOGTAG, "openRecord: "
                                    + fi.path
                                    + " mIsRemoveFromReview:"
                                    + removeFromReview
                                    + ", action:"
                                    + getIntent().getAction());

                            // When the launching intent's action is the string "34", the open-form
                            // intent goes back to the caller as the result instead of being
                            // started. A null action would throw here.
                            if (getIntent()
                                    .getAction()
                                    .equals(String.valueOf(34)))

                                setResult(RESULT_OK, openForm);

                            else {
                                startActivity(openForm);
                            }
                        }
                    }

                    // The screen closes after every single-pick retrieval, even when nothing was
                    // opened.
                    finish();
                }
                break;
        }
    }

    /**
     * Called with a zero-based progress value. The message shows progress + 1, so progress 0 of
     * total 5 reads as record 1 of 5. The values are kept so a recreated loading dialog can show
     * them. The message is only set when the loading dialog exists.
     */
    public final void updateProgress(final int progress, final int maxProgress,
                                     final int total) {
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(total, LOGTAG,
                android.device.StringHelpers.newPairBuilder("progressUpdate: ", progress, maxProgress, "/", " ~ "));

        final String message = getString(R.string.get_data_recordXofY,
                new Object[]{Integer.valueOf(progress + 1),
                        Integer.valueOf(total)});

        progressCount = progress;
        progressTotal = total;
        if (loadingDialog != null) {
            android.device.StringHelpers.logDebug("progressUpdate ", message, LOGTAG);
            loadingDialog.setMessage(message);
        }
    }

    /**
     * Switches the list to the retrieved FormInstance2 records, which onListItemClick then opens.
     * The screen closes when there are no codes, or when code "100" comes with no instance
     * records.
     */
    public final void populateRecordList() {
        if ((instanceRecords != null) && (instanceRecords.size() > 0)) {
            recordAdapter = new FormInstanceAdapter(this,
                    android.R.layout.simple_list_item_2, android.R.id.text1,
                    instanceRecords);
            setListAdapter(recordAdapter);
        }

        if ((this.resultCodes != null) && (resultCodes.size() > 0)) {
            if ("100".equals(this.resultCodes.get(0))) {
                if ((this.instanceRecords == null)
                        || (this.instanceRecords.size() <= 0))
                    finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Handles return from form entry started by onListItemClick with request code 1001. It
     * re-reads the file record for the tapped row and drops the row unless its status is
     * "incomplete" and its type is not "pending". A missing record also drops the row. The screen
     * closes once no rows remain.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode,
                                       Intent intent) {
        switch (requestCode) {
            case 1001:
                if (this.selectedPosition >= 0) {
                    if (this.selectedPosition < this.recordAdapter
                            .getCount()) {
                        FormInstance2 fi = (FormInstance2) this.recordAdapter
                                .getItem(this.selectedPosition);
                        // rowId must hold a decimal number; parseLong throws otherwise.
                        long currentFileId = Long.parseLong(fi.rowId);
                        org.raltalor.collect.android.database.FileDbAdapter fda = new org.raltalor.collect.android.database.FileDbAdapter(this);
                        fda.openReadOnly();
                        Cursor c = fda.getFileRecordById(currentFileId);
                        if ((c != null) && (c.moveToFirst())) {
                            String type = c.getString(c
                                    .getColumnIndex("type"));
                            String status = c
                                    .getString(c.getColumnIndex("status"));

                            Log.d(LOGTAG, "type:" + type + " status:"
                                    + status);

                            if ((!"incomplete".equals(status))
                                    || ("pending".equals(type))) {
                                this.recordAdapter.remove(fi);
                            }
                        } else {
                            this.recordAdapter.remove(fi);
                        }
                        // The cursor is closed first, and the finally ensures the database adapter
                        // is released even if closing fails.
                        try {
                            if ((c != null) && (!c.isClosed()))
                                c.close();
                        } finally {
                            fda.release();
                        }
                        if (this.recordAdapter.isEmpty())
                            finish();
                    }

                }

                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Reads the mode flags from the intent, restores saved progress, codes, dialog id and instance
     * records, and checks storage. If storage is missing or full, it only shows a toast and starts
     * no search. With network, a fresh start begins the search. A recreated screen either
     * reattaches to the task that was still running or redraws the retrieved records. Without
     * network, it asks whether to try anyway.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.i(LOGTAG, "onCreate");
        super.onCreate(savedInstanceState);

        AppUtils.setActivityContentView(this, R.layout.getdata_list);

        String searchTitle = getString(R.string.get_data_search_results);

        searchTitle = getString(R.string.get_data_title) + " > "
                + getString(R.string.search_title) + " > " + searchTitle;
        AppUtils.setTitleText(this, searchTitle);
        this.showCheckbox = getIntent()
                .getBooleanExtra("show checkbox", true);
        submitAction = getIntent().getStringExtra("submit action");
        this.removeFromReview = getIntent().getBooleanExtra(
                "removeFromReview", false);
        Log.i(LOGTAG, "onCreate - mIsRemoveFromReview:"
                + this.removeFromReview);

        this.selectingAttachedRecord = getIntent().getBooleanExtra(
                "is selecting attached record", false);
        toast = new Toast(this);
        // Only these fields come back from the bundle. downloadedRecords, records and the list
        // adapter start empty again after recreation.
        if (savedInstanceState != null) {
            Log.i(LOGTAG, "onCreate - savedInstanceState != null");

            this.progressCount = savedInstanceState.getInt("progresscount");
            this.progressTotal = savedInstanceState.getInt("progresstotal");
            this.resultCodes = savedInstanceState
                    .getStringArrayList("key result");
            this.pendingDialog = savedInstanceState.getInt("state_dialog");
            this.startTime = savedInstanceState.getString("starttime");
            this.instanceRecords = savedInstanceState
                    .getParcelableArrayList("instancerecord");
        }

        if (!org.raltalor.collect.android.utilities.FileUtils.isExternalStorageMounted()) {
            AppUtils.showToastWithView(this, toast,
                    getString(R.string.sd_card_is_not_available));
        } else if (!org.raltalor.collect.android.utilities.FileUtils.isSdCardSpaceAvailable()) {
            AppUtils.showToastWithView(this, toast, getString(R.string.sdcard_full,
                    Integer.valueOf(10)));
        } else {
            if (AppUtils.isNetworkAvailable(this)) {
                if (savedInstanceState == null) {
                    startRecordSearch();
                } else {
                    // A task still running at the configuration change is handed over by
                    // onRetainNonConfigurationInstance. Setting this screen as its listener routes
                    // its result here.
                    final Object lastRecording = getLastNonConfigurationInstance();
                    if ((lastRecording instanceof GetDataTask)) {
                        loadTask = (GetDataTask) lastRecording;
                        loadTask.setListener(this);
                    } else {
                        populateRecordList();
                    }
                }
            } else {
                final View noInternetView = View.inflate(this,
                        R.layout.no_internet_dialog, null);
                ((ImageView) noInternetView.findViewById(R.id.image))
                        .setImageResource(android.R.drawable.ic_dialog_info);
                ((TextView) noInternetView.findViewById(R.id.text))
                        .setText(getString(R.string.get_data_no_internet_msg));
                this.noInternetDialog = new AlertDialog.Builder(this)
                        .create();
                this.noInternetDialog.setCancelable(false);
                this.noInternetDialog.setCustomTitle(noInternetView);
                // setButton(text, listener) is the positive button and closes the screen;
                // setButton2 is the negative button and starts the search anyway.
                this.noInternetDialog.setButton(getString(R.string.close),
                        this.finishListener);
                this.noInternetDialog
                        .setButton2(getString(R.string.get_data_form_try_now_anyway),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        startRecordSearch();
                                    }
                                });
                this.noInternetDialog.show();
            }
        }
    }

    /**
     * Builds dialogs by id: 3 is loading progress with Cancel, 4 is the cancelling spinner, 2 is
     * the failure dialog, and 1 is the result dialog built after the switch. All of them read the
     * shared resultCodes and progress fields at creation time. Because showDialog reuses a built
     * dialog, dialogs whose text depends on codes are removed after use so they are rebuilt.
     */
    @Override
    public final Dialog onCreateDialog(int id) {
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(id, "onCreateDialog: ", LOGTAG);
        final DialogInterface.OnKeyListener cancellingSearchKeyListener = this.blockSearchKeyListener;
        switch (id) {
            // The message shows the saved progress when a total is known, otherwise a generic wait
            // text.
            case 3:
                Log.i(LOGTAG,
                        "createLoadRecordProgressDialog mProgressTotal:"
                                + this.progressTotal);
                this.loadingDialog = new ProgressDialog(this);
                this.loadingDialog
                        .setTitle(getString(R.string.get_data_loading_record));
                if (this.progressTotal != 0) {
                    final String message = getString(
                            R.string.get_data_recordXofY, new Object[]{Integer
                                    .valueOf(this.progressCount), Integer
                                    .valueOf(this.progressTotal)});
                    this.loadingDialog.setMessage(message);
                } else {
                    this.loadingDialog
                            .setMessage(getString(R.string.please_wait));
                }
                this.loadingDialog.setIndeterminate(true);
                this.loadingDialog.setCancelable(false);
                // Cancel stops the task and shows cancelling dialog 4, which onDownloadComplete
                // removes.
                this.loadingDialog.setButton(
                        Dialog.BUTTON_NEGATIVE,
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (loadTask != null) {
                                    loadTask.cancel(true);
                                }
                                showDialog(4);
                            }
                        });

                this.loadingDialog
                        .setOnKeyListener(cancellingSearchKeyListener);
                // It centres the single Cancel button once the button
                // exists.
                this.loadingDialog
                        .setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(DialogInterface dialog) {
                                Button b = loadingDialog
                                        .getButton(Dialog.BUTTON_NEGATIVE);
                                LinearLayout.LayoutParams view = (LinearLayout.LayoutParams) b
                                        .getLayoutParams();
                                view.gravity = Gravity.CENTER;
                                b.setLayoutParams(view);
                            }
                        });
                return this.loadingDialog;
            // Failure dialog: code 0 of resultCodes selects the message. Each code that
            // onDownloadComplete sends here has a message branch. A null resultCodes returns null
            // and no dialog is shown.
            case 2:
                if (this.resultCodes != null) {
                    final String code = (String) this.resultCodes.get(0);
                    this.failureDialog = new AlertDialog.Builder(this)
                            .create();
                    this.failureDialog
                            .setTitle(getString(R.string.get_data_failed));
                    DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            // Removing dialog 2 forces a rebuild next time, so a later failure
                            // shows its own code's message.
                            GetDataListActivity.this.removeDialog(2);
                            // -1 is BUTTON_POSITIVE, the Cancel button added with setButton, and
                            // it closes the screen. -2 is BUTTON_NEGATIVE, the Retry button that
                            // exists only for code "2".
                            switch (which) {
                                case -1:
                                    GetDataListActivity.this
                                            .finish();
                                    break;
                                case -2:
                                    // A retrieval is retried through retrieveSelected, which skips
                                    // the records entry 1 reports as done. A list search restarts
                                    // from scratch after dropping the rows already collected, so
                                    // pages are not appended twice.
                                    if ((GetDataListActivity.this.loadTask != null)
                                            && (GetDataListActivity.this.loadTask.logLevel == 1)) {
                                        Log.d(GetDataListActivity.LOGTAG,
                                                "Retry to download data records");

                                        GetDataListActivity
                                                .retrieveSelected(GetDataListActivity.this);
                                    } else {
                                        Log.d(GetDataListActivity.LOGTAG,
                                                "Retry to download list records");
                                        GetDataListActivity.this.downloadedRecords.clear();

                                        GetDataListActivity.this
                                                .startRecordSearch();
                                    }
                                    break;
                            }
                        }
                    };
                    this.failureDialog.setButton(getString(R.string.cancel),
                            l);
                    if ("0".equals(code)) {
                        this.failureDialog
                                .setMessage(getString(R.string.could_not_connect));
                    } else if ("2".equals(code)) {
                        this.failureDialog
                                .setMessage(getString(R.string.get_data_connection_timeout_msg));
                        this.failureDialog.setButton2(
                                getString(R.string.retry), l);
                    } else if ("4".equals(code)) {
                        this.failureDialog
                                .setMessage(getString(R.string.out_of_memory));
                    } else if ("6".equals(code)) {
                        this.failureDialog
                                .setMessage(getString(R.string.account_changed));
                    } else if ("26".equals(code)) {
                        this.failureDialog
                                .setMessage(getString(R.string.account_devideid_diff));
                    } else if ("28".equals(code)) {
                        this.failureDialog
                                .setMessage(getString(R.string.require_8_digit_pin));
                    } else if ("10".equals(code)) {
                        this.failureDialog
                                .setMessage(getString(R.string.get_data_existed));
                    } else if ("27".equals(code)) {
                        this.failureDialog
                                .setMessage(getString(R.string.mobile_user_disable));
                    } else if ("7".equals(code)) {
                        this.failureDialog
                                .setMessage(getString(R.string.sd_card_full));
                    } else if ("8".equals(code)) {
                        this.failureDialog
                                .setMessage(getString(R.string.could_not_connect));
                    }
                    return this.failureDialog;
                }
                return null;
            // Cancelling spinner, with back disabled and the search key consumed.
            case 4:
                this.cancellingDialog = new ProgressDialog(this);
                this.cancellingDialog.setIndeterminate(true);
                this.cancellingDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this.cancellingDialog.setCancelable(false);
                this.cancellingDialog
                        .setMessage(getString(R.string.cancelling));
                this.cancellingDialog.setOnKeyListener(cancellingSearchKeyListener);
                // Recording 4 as pending saves it with the instance state, so onResume shows the
                // spinner again after the screen is recreated.
                this.pendingDialog = 4;
                return this.cancellingDialog;
            // Case 1 breaks out of the switch to the result dialog code below; every other unknown
            // id returns null.
            case 1:
                break;
            default:
                return null;
        }
        final View noInternetView = View
                .inflate(this, R.layout.no_internet_dialog, null);

        ((ImageView) noInternetView.findViewById(R.id.image))
                .setImageResource(android.R.drawable.ic_dialog_info);

        // The result dialog reuses the noInternetDialog field, so the onShow listener below
        // centres this dialog's button.
        this.noInternetDialog = new AlertDialog.Builder(this).create();
        this.noInternetDialog.setCancelable(false);
        this.noInternetDialog.setCustomTitle(noInternetView);
        if (this.resultCodes == null) {
            return null;
        }
        // Reads entries 1 and 2, so resultCodes must hold at least three entries here. A "0" in
        // either selects a message from code 0; otherwise the success message shows both counts.
        if ((this.resultCodes.get(1).equals("0"))
                || (this.resultCodes.get(2).equals("0"))) {
            if ("9".equals(this.resultCodes.get(0))) {

                ((TextView) noInternetView.findViewById(R.id.text))
                        .setText(getString(R.string.get_data_locked));
            } else if ("10".equals(this.resultCodes.get(0))) {
                ((TextView) noInternetView.findViewById(R.id.text))
                        .setText(getString(R.string.get_data_existed));
            } else if ("12".equals(this.resultCodes.get(0))) {
                ((TextView) noInternetView.findViewById(R.id.text))
                        .setText(getString(R.string.get_data_server_timeout));
            } else if ("13".equals(this.resultCodes.get(0))) {
                ((TextView) noInternetView.findViewById(R.id.text))
                        .setText(getString(R.string.get_data_server_overquota));
            } else if ("33".equals(this.resultCodes.get(0))) {
                ((TextView) noInternetView.findViewById(R.id.text))
                        .setText(getString(R.string.retrieve_record_access_denied_msg));
            } else
                ((TextView) noInternetView.findViewById(R.id.text))
                        .setText(getString(R.string.get_data_no_record));
        } else {
            ((TextView) noInternetView.findViewById(R.id.text))
                    .setText(getString(R.string.get_data_successfully,
                            new Object[]{this.resultCodes.get(1),
                                    this.resultCodes.get(2)}));

            // On success the dialog closes itself after 1000 ms and shows the records.
            // dismissDialog throws IllegalArgumentException when dialog 1 is no longer shown,
            // which the catch absorbs.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        dismissDialog(1);
                        populateRecordList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, 1000L);
        }
        this.noInternetDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.done),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Done closes the screen when entry 1 is "0"; otherwise it shows the
                        // retrieved records.
                        if (GetDataListActivity.this.resultCodes.get(1)
                                .equals("0")) {
                            GetDataListActivity.this.finish();
                        } else {
                            GetDataListActivity.this.populateRecordList();
                        }
                    }
                });
        this.noInternetDialog.setOnKeyListener(cancellingSearchKeyListener);
        this.noInternetDialog.setCancelable(false);
        this.noInternetDialog
                .setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button b = noInternetDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        LinearLayout.LayoutParams view = (LinearLayout.LayoutParams) b
                                .getLayoutParams();
                        view.gravity = Gravity.CENTER;
                        b.setLayoutParams(view);
                    }
                });
        return this.noInternetDialog;
    }

    /**
     * Opens a retrieved FormInstance2 row in form entry. Taps are ignored before any task exists
     * and while logLevel is 0, when rows are list entries handled by FormListAdapter. Storage must
     * be mounted and have space. The row position is remembered for onActivityResult.
     */
    @Override
    public final void onListItemClick(final ListView l, View v, int position,
                                      long id) {
        if ((this.loadTask == null) || (this.loadTask.logLevel == 0))
            return;
        if (!org.raltalor.collect.android.utilities.FileUtils.isExternalStorageMounted()) {
            AppUtils.showToastWithView(this, this.toast,
                    getString(R.string.sd_card_is_not_available));
            return;
        }
        if (!org.raltalor.collect.android.utilities.FileUtils.isSdCardSpaceAvailable()) {
            AppUtils.showToastWithView(this, this.toast, getString(R.string.sdcard_full,
                    Integer.valueOf(10)));
            return;
        }
        this.selectedPosition = position;
        final FormInstance2 instance = (FormInstance2) l.getItemAtPosition(position);
        // AppUtils supplies the form entry action; the extras describe the instance and the form
        // to load.
        final String action = AppUtils.getFormEntryAction(this);
        final Intent selectedFormIntent = new Intent(action);
        selectedFormIntent.putExtra("formpath",
                getFormPath(instance.path));
        selectedFormIntent.putExtra("instancepath", instance.path);
        selectedFormIntent.putExtra("project_id", instance.projectId);
        selectedFormIntent.putExtra("project_name", instance.projectName);
        selectedFormIntent.putExtra("form_id", instance.formId);
        selectedFormIntent.putExtra("form_name", instance.formName);
        selectedFormIntent.putExtra("form_key", instance.formKey);
        selectedFormIntent.putExtra("_id", instance.rowId);

        final String status = AppUtils.getStatusOfRecord(this, instance.path);
        android.device.StringHelpers.logDebug("onListItemClick status:", status, LOGTAG);

        final String menuTab = AppUtils.getRetrieveTypeOfRecord(this, instance.path);
        // A record of retrieve type "menu tab" with no stored status gets its form downloaded
        // first, through DownloadTask. That task opens the form afterwards without request code
        // 1001, so onActivityResult never removes that row.
        if ((menuTab.equals("menu tab")) && (StringUtils.isNullOrEmpty(status))) {
            // Seven-element row for downloadOneForm: empty, project id, project name, form id,
            // form name, form key, empty.
            String[] formToUpdateKeys = new String[]{"",
                    instance.projectId, instance.projectName,
                    instance.formId, instance.formName,
                    instance.formKey, ""};
            DownloadTask dTask = new DownloadTask(this, selectedFormIntent);
            dTask.showUpdateFormProgressDialog();
            dTask.execute(formToUpdateKeys);
        } else {
            // Request code 1001 routes the return to onActivityResult.
            startActivityForResult(selectedFormIntent, 1001);
        }
    }

    @Override
    public final void onPause() {
        Log.i(LOGTAG, "onPause");

        this.paused = true;
        super.onPause();
    }

    /**
     * Shows a dialog deferred by showDialogOrDefer or restored from saved state, then clears the
     * id so it is shown once.
     */
    @Override
    public final void onResume() {
        this.paused = false;
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(this.pendingDialog, LOGTAG,
                new StringBuilder("onResume mCurrentDlg:"));

        if (this.pendingDialog != 0) {
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(this.pendingDialog, LOGTAG,
                    new StringBuilder("onResume showDialog:"));

            showDialog(this.pendingDialog);
            this.pendingDialog = 0;
        }
        super.onResume();
    }

    /**
     * Hands a task that has not finished to the next instance; onCreate reattaches to it. A
     * finished task is not retained, so a recreated screen falls back to populateRecordList.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        Log.i(LOGTAG, "onRetainNonConfigurationInstance");

        if ((this.loadTask != null)
                && !(this.loadTask.getStatus()
                .equals(AsyncTask.Status.FINISHED))) {
            return this.loadTask;
        }
        return null;
    }

    /**
     * Keys match the ones read in onCreate; instanceRecords must hold Parcelable items for
     * putParcelableArrayList.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("progresscount", this.progressCount);
        outState.putInt("progresstotal", this.progressTotal);
        outState.putStringArrayList("key result", this.resultCodes);
        outState.putInt("state_dialog", this.pendingDialog);
        outState.putParcelableArrayList("instancerecord",
                this.instanceRecords);
        outState.putString("starttime", this.startTime);
    }

    /**
     * Shows msg in a custom centred short toast. The single Toast field is reused, and it is
     * created here if onCreate has not set it yet.
     */
    public final void showToast(final String msg) {
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        final LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");

        final View viewGroup = inflater.inflate(R.layout.toast_view, null);

        final TextView textTV = (TextView) viewGroup
                .findViewById(R.id.message);
        textTV.setText(msg);

        if (this.toast == null) {
            this.toast = new Toast(this);
        }
        this.toast.setView(viewGroup);
        this.toast.setDuration(Toast.LENGTH_SHORT);
        this.toast.setGravity(Gravity.CENTER, 0, 0);
        this.toast.show();
    }

    /**
     * Shows the dialog now, or stores its id for onResume while paused. Only one id is held: any
     * earlier deferred id is cleared first, so the latest call wins.
     */
    public final void showDialogOrDefer(final int dialog) {
        this.pendingDialog = 0;
        if (!this.paused) {
            showDialog(dialog);
        } else
            this.pendingDialog = dialog;
    }

    /**
     * Requests the next list page with the same conditions, showing loading dialog 3. Unlike
     * startRecordSearch, it leaves offset, formId and firstPage as they are, so the result is
     * appended to the existing list. It is reached from the footer button and from the empty-page
     * case in onDownloadComplete.
     */
    public final synchronized void loadMoreRecords() {
        showDialog(3);
        Log.d(LOGTAG, "showMoreDataList : " + this.loadingMore);
        // Blocks further footer taps until onDownloadComplete clears it on the list path.
        this.loadingMore = true;

        this.loadTask = new GetDataTask();
        this.loadTask.setListener(this);
        this.loadTask.activity = this;

        String[][] conditions = new String[1][];
        conditions[0] = getIntent().getStringArrayExtra(
                "key conditions");
        this.loadTask.execute(conditions);
    }

    /**
     * Downloads one form definition in the background, then opens the intent it was given, either
     * after the download or at once when Cancel is pressed. showUpdateFormProgressDialog must be
     * called before execute, because onPostExecute dismisses mUpdateDialog.
     */
    public static class DownloadTask extends AsyncTask<String, Void, Boolean> {

        private static final String t = "GetDataListActivity.DownloadTask";


        private Context context;
        /**
         * Set by the Cancel button. It stops a download that has not started and keeps
         * onPostExecute from opening the form a second time.
         */
        private boolean cancelDownload = false;

        public Intent openFormIntent;
        FormSynchronizerTask fSTask;

        ProgressDialog mUpdateDialog;

        public DownloadTask(Context context, Intent newFormIntent) {
            this.context = context;
            this.openFormIntent = newFormIntent;
        }

        /**
         * params is the seven-element form row built in onListItemClick. downloadOneForm runs
         * directly on this background thread rather than as a separate task execution.
         */
        @Override
        public Boolean doInBackground(String... params) {
            // Cancel can be pressed before this runs; the download is then skipped and FALSE
            // returned.
            if (this.cancelDownload) {
                Log.d(t, "Download canceled before starting");
                return Boolean.FALSE;
            }
            this.fSTask = new FormSynchronizerTask();
            this.fSTask.context = this.context;

            Boolean result = this.fSTask.downloadOneForm(params);
            return result;
        }

        /**
         * Closes the progress dialog, then, unless cancelled, shows a success or failure toast. It
         * opens the form in both cases. Only success saves the last update-check time.
         */
        @Override
        public void onPostExecute(Boolean result) {
            Log.d(t, "onPostExecute cancelDownload:" + this.cancelDownload);
            this.mUpdateDialog.dismiss();

            if (!this.cancelDownload) {
                if (result.booleanValue()) {
                    org.raltalor.collect.android.preferences.ServerSettingsApplier.saveLastTimeCheckForUpdates(this.context);
                    AppUtils.showCustomToast(
                            this.context,
                            this.context
                                    .getString(R.string.update_form_before_use_success),
                            80, 100);
                } else {
                    AppUtils.showCustomToast(
                            this.context,
                            this.context
                                    .getString(R.string.update_form_before_use_failed),
                            80, 100);
                }

                this.context.startActivity(this.openFormIntent);
            }
        }

        public void showUpdateFormProgressDialog() {
            this.mUpdateDialog = new ProgressDialog(this.context);
            this.mUpdateDialog.setIndeterminate(true);
            this.mUpdateDialog.setCancelable(false);

            // Cancel opens the form immediately without waiting and marks the task cancelled. It
            // also flags and cancels the synchronizer when the download has already created it.
            DialogInterface.OnClickListener updateFormDataButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Log.d("GetDataListActivity.DownloadTask",
                            "Cancel pressed");

                    GetDataListActivity.DownloadTask.this.context
                            .startActivity(GetDataListActivity.DownloadTask.this.openFormIntent);

                    GetDataListActivity.DownloadTask.this.cancelDownload = true;
                    FormSynchronizerTask fSTask = GetDataListActivity.DownloadTask.this.fSTask;
                    // The download may not have started yet
                    if (fSTask != null) {
                        fSTask.cancelFlag = true;
                        fSTask.cancel(true);
                    }
                }

            };

            // Title, message and the Cancel button (the positive button through setButton) are set
            // before show, as the dialog shows them when it opens.
            this.mUpdateDialog.setTitle(this.context
                    .getString(R.string.update_form_data));
            this.mUpdateDialog.setMessage(this.context
                    .getString(R.string.please_wait));
            this.mUpdateDialog.setIndeterminate(true);
            this.mUpdateDialog.setCancelable(false);
            this.mUpdateDialog.setButton(this.context
                            .getString(R.string.cancel),
                    updateFormDataButtonListener);
            this.mUpdateDialog.show();
        }
    }
}
