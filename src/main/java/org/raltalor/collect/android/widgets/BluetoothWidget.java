/*
 * Lets a form question pick from a lookup list narrowed to devices heard over Bluetooth LE. A
 * button toggles scanning; each advertisement whose service data UUID contains the prompt's
 * service identifier is decoded per the prompt's parsing info into numbered fields. Key fields go
 * into bluetoothKeyList and each key's field map into bluetoothParsingHashtable. Stopping the scan
 * turns the keys into an SQL IN clause on the lookup key column and reloads the list.
 * setParsingDestinations later maps the chosen answer back to its key and saves that key's fields
 * as JSON in shared preferences. Start and stop run as Runnables posted to one Handler and are
 * guarded by doScan and isScanning.
 */
package org.raltalor.collect.android.widgets;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.bluetooth.BluetoothScanResult;
import com.renvorio.doforms.android.bluetooth.ParseField;
import com.renvorio.doforms.android.bluetooth.ParsingInfo;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape2;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.JsonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.views.QuestionView;

public class BluetoothWidget extends LookupWidget {
    private static final String TAG = "BluetoothWidget";
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Created in the main constructor; startScan and stopScan run one at a time, in post order, on
     * its thread.
     */
    private android.os.Handler handler;
    /**
     * Request flag: startScan starts a scan only while this is true, and stop() and the stop
     * branch clear it before posting stopScan.
     */
    private boolean doScan;
    /**
     * True from the moment a scan is started until stopScan runs; the click listener reads it to
     * choose between starting and stopping.
     */
    private boolean isScanning;
    /**
     * Maps each key value to its fields, named "__bluetooth_field_0", "__bluetooth_field_1" and so
     * on; a later advertisement with the same key replaces the earlier map.
     */
    private Hashtable<String, Hashtable<String,String>> bluetoothParsingHashtable = new Hashtable<>();
    /**
     * Distinct key values seen since the last scan start, in arrival order; its size is shown as
     * the items-found count.
     */
    private List<String> bluetoothKeyList = new ArrayList<String>();
    private TextView itemsFoundTextView;
    private Button bluetoothButton;
    /**
     * Request code passed with the coarse location permission request.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 456;


    public BluetoothWidget(Context context) {
        super(context, R.layout.auto_complete);
    }

    public BluetoothWidget(Context context, int appearanceId) {
        super(context, appearanceId);
    }

    /**
     * The attributes are not passed on; this builds the same view as the one-argument constructor.
     */
    public BluetoothWidget(Context context, AttributeSet attrs) {
        super(context, R.layout.auto_complete);
    }

    public BluetoothWidget(Context c, FormEntryPrompt prompt, QuestionView qv, QuestionView.OnQuestionViewChangeListener listener) {
        super(c, prompt, qv, listener, R.layout.bluetooth_low_energy_widget);
        // The lookup list stays hidden until a scan is stopped, when the stop branch shows it
        // again.
        setLookupContainerVisibility(View.GONE);
        bluetoothButton = findViewById(R.id.bluetooth_scanning_button);
        itemsFoundTextView = findViewById(R.id.items_found_text);

        //caption
        TextView captionWidegt = (TextView) findViewById(R.id.caption_text);
        TextView hintWidget = (TextView) findViewById(R.id.hint_text);
        captionWidegt.setHorizontallyScrolling(false);
        //caption text
        AppUtils utils = AppUtils.getInstance();
        String original = utils.processSpecialChars(prompt.getLongText());
        // A required question gets a red asterisk added through the HTML span conversion.
        if (prompt.isRequired()) {
            captionWidegt.setText(utils.toSpanned(original +
                    " <font color=\"red\">*</font>"));
        } else {
            captionWidegt.setText(utils.toSpanned(original + " "));
        }
        if (captionWidegt.getText().toString().equals("")) {
            captionWidegt.setVisibility(View.GONE);
        }
        //hint text
        hintWidget.setHorizontallyScrolling(false);
        // Blank help text is tested after trimming, but non-blank text is shown untrimmed with a
        // trailing space.
        if (!prompt.getHelpText().trim().equals("")) {
            hintWidget.setText(utils.toSpanned(prompt.getHelpText() + " "));
        } else {
            hintWidget.setVisibility(View.GONE);
        }
        //shading and border
        setShadingAndBorder(prompt);
        handler = new android.os.Handler();
        doScan = false;
        isScanning = false;
        // If Bluetooth LE cannot be set up, the button stays visible but disabled, so no scan can
        // be started from it.
        if (!initializeLEBluetooth()) {
            if (bluetoothButton != null) {
                bluetoothButton.setEnabled(false);
            }
        }

        if (bluetoothButton != null) {
            // The shaded button style is applied only when a change listener was supplied.
            if (questionViewListener != null && prompt.isShadedButton(this.getContext())) {
                bluetoothButton.setBackground(prompt.getShadedButtonDrawable(this.getContext()));
                bluetoothButton.setTextColor(prompt.getShadedButtonTextColor(this.getContext()));
            }

            bluetoothButton.setOnClickListener(bluetoothButtonClickListener);

        }

        if (itemsFoundTextView != null) {
            // The counter reads zero until the first scan result arrives.
            itemsFoundTextView.setText(getResources().getString(R.string.items_found, "0"));
        }

    }

    public BluetoothWidget(Context c, FormEntryPrompt prompt, QuestionView qv, QuestionView.OnQuestionViewChangeListener listener, int layoutId) {
        super(c, prompt, qv, listener, R.layout.bluetooth_low_energy_widget);
    }

    /**
     * The container may be missing from the layout, so a null lookup is ignored.
     */
    private void setLookupContainerVisibility(int visibility) {
        View lookupContainerView = findViewById(R.id.lookup_container);
        if (lookupContainerView != null) {
            lookupContainerView.setVisibility(visibility);
        }
    }

    void setShadingAndBorder(FormEntryPrompt prompt) {

        TextView captionWidegt = (TextView) findViewById(R.id.caption_text);
        TextView hintWidget = (TextView) findViewById(R.id.hint_text);
        //only when caption or hint is showing, this function makes sense.
        if (captionWidegt.getVisibility() == View.VISIBLE || hintWidget.getVisibility() == View.VISIBLE) {
            LinearLayout captionContainer = (LinearLayout) findViewById(R.id.caption_container);
            ((LinearLayout.LayoutParams) captionWidegt.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

            captionWidegt.setTextColor(prompt.getTextColor(getContext()));

            ((LinearLayout.LayoutParams) hintWidget.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            hintWidget.setTextColor(prompt.getTextColor(getContext()));

            //decide the fill color, border color and padding
            int fillColor = prompt.getHeadingColor(getContext());
            int borderColor = getContext().getResources().getColor(R.color.table_grid_line_color, null);

            // Without a heading border, the border is drawn in the fill color, so it blends into
            // the background.
            if (!prompt.isBorderAroundHeading(getContext())) {
                borderColor = fillColor;
            }

            float mBorderWidth = getContext().getResources().getDimension(R.dimen.shading_border_width);
            EnumSet<ShadingShape.FillStyle> fillStyles = EnumSet.of(ShadingShape.FillStyle.FILL, ShadingShape.FillStyle.BORDER_LEFT, ShadingShape.FillStyle.BORDER_RIGHT,
                    ShadingShape.FillStyle.BORDER_TOP);
            // When the answer area has its own border, its top edge closes the heading box;
            // otherwise the heading draws its own bottom edge.
            if (!prompt.isBorderAroundAnswer(getContext())) {
                fillStyles.add(ShadingShape.FillStyle.BORDER_BOTTOM);
            }
            ShapeDrawable shadowDrawable = new ShapeDrawable(new ShadingShape2(fillColor, borderColor, mBorderWidth, fillStyles));

            captionContainer.setBackground(shadowDrawable);

            Log.i(TAG, "setShadingAndBorder border:" + prompt.isBorderAroundHeading(getContext()) + ", fill-color:" + fillColor);

            // A white or transparent heading with no border looks like plain text, so it gets no
            // padding or minimum height.
            if (!prompt.isBorderAroundHeading(getContext()) && (fillColor == Color.WHITE || fillColor == Color.TRANSPARENT)) {
                //do nothing
            } else {
                int hPadding = (int) getContext().getResources().getDimension(R.dimen.shading_padding);
                int vPadding = (int) getResources().getDimension(R.dimen.label_top_bottom_padding_question_text);
                int minimumHeightSize = (int) getContext().getResources().getDimension(R.dimen.formview_edit_text_min_height);
                captionContainer.setGravity(Gravity.CENTER_VERTICAL);
                captionContainer.setMinimumHeight(minimumHeightSize);
                // Vertical padding is twice the label padding on both the top and the bottom.
                captionContainer.setPadding(hPadding, vPadding * 2, hPadding, vPadding * 2);

                // The gap between caption and hint exists only when both show: with vPadding 8,
                // the caption's 8 bottom plus the hint's 8 top gives 16.
                if (hintWidget.getVisibility() == View.VISIBLE) {
                    captionWidegt.setPadding(0, 0, 0, vPadding);
                } else {
                    captionWidegt.setPadding(0, 0, 0, 0);
                }
                if (captionWidegt.getVisibility() == View.VISIBLE) {
                    hintWidget.setPadding(0, vPadding, 0, 0);
                } else {
                    hintWidget.setPadding(0, 0, 0, 0);
                }
            }

            setBorderForQuestionViewContent(prompt);
        }
    }

    /**
     * Draws a four-sided border with a transparent fill around the answer area when the prompt
     * asks for one.
     */
    private void setBorderForQuestionViewContent(FormEntryPrompt prompt) {
        float mBorderWidth = getContext().getResources().getDimension(R.dimen.shading_border_width);
        LinearLayout questionViewContentLayout =  findViewById(R.id.lookup_view_content);

        StateListDrawable mDrawable = new StateListDrawable();
        EnumSet<ShadingShape.FillStyle> fillStyles = EnumSet.of(ShadingShape.FillStyle.FILL, ShadingShape.FillStyle.BORDER_LEFT, ShadingShape.FillStyle.BORDER_RIGHT,
                ShadingShape.FillStyle.BORDER_TOP, ShadingShape.FillStyle.BORDER_BOTTOM);
        // Without a border, the StateListDrawable has no states and so draws nothing, which clears
        // any earlier background.
        if (prompt.isBorderAroundAnswer(getContext())) {
            mDrawable.addState(new int[] {}, new ShapeDrawable(new ShadingShape2(getContext().getResources().getColor(R.color.transparent, null),
                    getContext().getResources().getColor(R.color.table_grid_line_color, null), mBorderWidth, fillStyles)));
        }

        // Padding is saved and restored because setBackground can replace a view's padding with
        // that of the new drawable.
        int paddingLeft = questionViewContentLayout.getPaddingLeft();
        int paddingTop = questionViewContentLayout.getPaddingTop();
        int paddingRight = questionViewContentLayout.getPaddingRight();
        int paddingBottom = questionViewContentLayout.getPaddingBottom();

        questionViewContentLayout.setBackground(mDrawable);
        questionViewContentLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
    private View.OnClickListener bluetoothButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The question view is fetched lazily on the first click if it was not set earlier.
            if (questionView == null) {
                questionView = getQuesionView();
            }

            if (questionViewListener != null && questionView != null) {
                // The listener can refuse the click, for example when the current answer fails
                // validation, and then nothing changes.
                if (!questionViewListener.onButtonClicked(questionView)) {
                    Log.d(TAG, "onClick not act due to saving current answer not valid!");
                    return;
                }
            }

            // Pending start and stop runnables are removed before posting, so only the latest
            // request is left in the queue.
            if (isScanning == false) {
                bluetoothButton.setText(getResources().getString(R.string.stop_scanning));
                setLookupContainerVisibility(View.GONE);
                //start scanning
                handler.removeCallbacks(startScan);
                handler.removeCallbacks(stopScan);
                doScan = true;
                handler.post(startScan);
            } else {
                bluetoothButton.setText(getResources().getString(R.string.start_scanning));
                setLookupContainerVisibility(View.VISIBLE);
                //stop scanning
                handler.removeCallbacks(startScan);
                handler.removeCallbacks(stopScan);
                doScan = false;
                handler.post(stopScan);

                // Keys become SQL string literals with inner quotes doubled: keys A and O'B give
                // "'A','O''B'", then "<lookup key> IN ('A','O''B') ". With no keys the filter
                // stays empty.
                bluetoothKeyFilter = ""; //clear the list first
                String seperator = "";
                for (String key : bluetoothKeyList) {
                    bluetoothKeyFilter += seperator + "\'" + key.replace("\'", "\'\'") + "\'";
                    seperator = ",";
                }
                if (!StringUtils.isNullOrEmpty(bluetoothKeyFilter)) {
                    bluetoothKeyFilter = formPrompt.getLookupKey() + " IN (" + bluetoothKeyFilter + ") ";
                }

                // Runs after the filter string is built, so the reload happens with the keys from
                // the scan just stopped.
                setPopulateCSVData();
            }
        }
    };

    /**
     * Returns false when the device lacks Bluetooth LE, the adapter is missing or turned off, or
     * no LE scanner is available. On success it asks for coarse location permission and returns
     * true without waiting for the answer. The context must be an Activity, or the cast throws.
     */
    private boolean initializeLEBluetooth() {

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d(TAG, "Bluetooth LE not supported.");
            return false;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "Please enable BlueTooth");
            return false;
        }
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        if (bluetoothLeScanner == null) {
            Log.d(TAG, "LE Scanner could not be initialized.");
            return false;
        }

        String[] permissions = new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };

        ((Activity)context).requestPermissions(permissions, PERMISSION_REQUEST_COARSE_LOCATION);

        return true;
    }

    /**
     * Same start sequence as the button, but it leaves the button text and the list visibility
     * unchanged.
     */
    public void scan(View v){
        handler.removeCallbacks(startScan);
        handler.removeCallbacks(stopScan);
        doScan = true;
        handler.post(startScan);
    }

    /**
     * Same stop sequence as the button, but without building the key filter or reloading the list.
     */
    public void stop(View v){
        handler.removeCallbacks(startScan);
        handler.removeCallbacks(stopScan);
        doScan = false;
        handler.post(stopScan);
    }

    /**
     * The isScanning check keeps a repeated post from starting a second scan; each new scan clears
     * the keys, the filter and the counter first.
     */
    private Runnable startScan = new Runnable() {
        @Override
        public void run() {
            if (doScan) {
                if (!isScanning) {
                    Log.d(TAG, "Starting scan...");

                    isScanning = true;

                    bluetoothKeyList.clear();

                    bluetoothKeyFilter = "";

                    itemsFoundTextView.setText(getResources().getString(R.string.items_found, String.valueOf(0)));

                    // An empty filter list means every advertisement is reported; matching by
                    // service identifier happens in processResult.
                    List<ScanFilter> filters = new ArrayList<>();
                    ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    bluetoothLeScanner.startScan(filters, settings, mScanCallback);

                }
            }
        }
    };

    private Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            if (isScanning) {
                isScanning = false;
                bluetoothLeScanner.stopScan(mScanCallback);
                // After stopping, any results the scanner still holds in its batch are delivered
                // to the callback.
                bluetoothLeScanner.flushPendingScanResults(mScanCallback);
            }
        }
    };

    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            processResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                processResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d(TAG, "onScanFailed: ERROR CODE: " + String.valueOf(errorCode));
        }

        // Parsing info is rebuilt from the prompt for each result. A UUID matches when its string
        // contains the service identifier, ignoring case: identifier "abcd" matches
        // "0000abcd-0000-…". Every matching service data entry is parsed, and any exception leaves
        // the data seen so far in place.
        private void processResult(ScanResult result) {
            try {
                Log.d(TAG, "processResult: " + result.toString());
                Log.d(TAG, "processResult: getParsingInfo: " + formPrompt.getParsingInfo());

                ParsingInfo parsingInfo = new ParsingInfo(formPrompt.getParsingInfo());

                String serviceIdentifier = parsingInfo.getServiceIdentifier();

                if (result.getScanRecord() == null || result.getScanRecord().getServiceData() == null) {
                    Log.d(TAG, "processResult: device is not matched." + result.toString() + " " + result.getDevice().getName());
                } else {
                    for (Map.Entry<ParcelUuid, byte[]> entry : result.getScanRecord().getServiceData().entrySet()) {
                        ParcelUuid parcelUuid = entry.getKey();
                        Log.d(TAG, "processResult: parcelUuid: " + parcelUuid);
                        if (parcelUuid != null &&
                                parcelUuid.toString().toUpperCase().indexOf(serviceIdentifier.toUpperCase()) > -1) {
                            if (result.getScanRecord().getServiceData(parcelUuid) == null) {
                                continue;
                            }

                            List<ParseField> parseFields = parsingInfo.getParseFields();
                            Hashtable<String, String> parseFieldsHashtable = new Hashtable<String, String>();
                            byte[] serviceData = result.getScanRecord().getServiceData().get(parcelUuid);
                            Log.d(TAG, "processResult: Received Data In Bytes : " + Arrays.toString(serviceData));
                            Log.d(TAG, "processResult: Received Data In Hex : " + BluetoothScanResult.bytesToHexString(serviceData));

                            // Only the exact text "little endian" reverses the payload's byte
                            // order; any other value leaves the bytes as received.
                            if (parsingInfo.getTransmissionOrder().equals("little endian")) {
                                BluetoothScanResult.reverse(serviceData);
                                Log.d(TAG, "processResult: Received Data In Bytes After Order : " + Arrays.toString(serviceData));
                            }

                            // Byte order is set on the shared static before the fields are parsed,
                            // so it holds for every parse call that follows.
                            BluetoothScanResult.byteOrder = parsingInfo.getByteOrder();

                            // The index gives the field names in parse-field order: the first
                            // field is __bluetooth_field_0.
                            int index = 0;
                            String bluetoothKey = "";
                            for (ParseField parseField : parseFields) {
                                String parseFieldString = "";
                                Object parseObject = null;

                                // The mode must be exactly "bytes" or "bits"; any other mode
                                // leaves every field as an empty string.
                                if (parsingInfo.getParseBluetoothData().equals("bytes")) {
                                    parseObject = BluetoothScanResult.parseDataInBytes(serviceData, parseField);
                                }
                                else if (parsingInfo.getParseBluetoothData().equals("bits")) {
                                    parseObject = BluetoothScanResult.parseDataInBits(serviceData, parseField);
                                }

                                if (parseObject != null) {
                                    parseFieldString = String.valueOf(parseObject);
                                }

                                String parseDestinationString = "__bluetooth_field_" + String.valueOf(index);

                                Log.d(TAG, "processResult: parseField: " + parseDestinationString + " ; " + parseFieldString);

                                // Every key field joins the list, but the last one in the list
                                // decides the map key. With no key field, the fields are stored
                                // under the empty string.
                                if (parseField.isBluetoothKey()) {
                                    if (!bluetoothKeyList.contains(parseFieldString)) {
                                        bluetoothKeyList.add(parseFieldString);
                                    }
                                    bluetoothKey = parseFieldString;
                                }
                                if (!StringUtils.isNullOrEmpty(parseDestinationString)) {
                                    parseFieldsHashtable.put(parseDestinationString, parseFieldString);
                                }
                                index++;
                            }

                            bluetoothParsingHashtable.put(bluetoothKey, parseFieldsHashtable);
                        }
                    }
                }
                // The count shows distinct keys and is updated after each result, even when
                // nothing matched.
                itemsFoundTextView.setText(getResources().getString(R.string.items_found, String.valueOf(bluetoothKeyList.size())));
            } catch (Exception e) {
            }
        }
    };

    /**
     * Finds the key for the selected answer by looking up its display text in the lookup table. If
     * that key was seen in a scan, its field map is stored as JSON under the lookup table's name
     * in the default shared preferences; commit writes it before returning.
     */
    public void setParsingDestinations() {
        Log.d(TAG, "setParsingDestinations");
        try {
            IAnswerData answerData = getAnswer();
            if (answerData != null && answerData.getValue() != null) {
                String bluetoothKey = getBluetoothKey(answerData.getDisplayText());

                if (!StringUtils.isNullOrEmpty(bluetoothKey)) {
                    if (bluetoothParsingHashtable.containsKey(bluetoothKey)) {
                        Hashtable<String, String> parsingDestinationsHashMap = bluetoothParsingHashtable.get(bluetoothKey);
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sp.edit();
                        String bluetoothValueString = JsonUtils.hashtableToJsonString(parsingDestinationsHashMap);
                        editor.putString(formPrompt.getLookup().lookupTable, bluetoothValueString);
                        editor.commit();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs the exact lookup by id first and falls back to the second exact lookup when it finds no
     * rows. The key column is read from whichever cursor has rows. Returns "" when neither finds a
     * row or an exception occurs.
     */
    private String getBluetoothKey(String answerData){
        String bluetoothKey = "";
        FileDbAdapter fda = new FileDbAdapter(context);
        Cursor cursor = null;

        try {
            fda.openReadOnly();

            cursor = fda.getExactLookupCursorWithId(lookupTable, -1, filters, lookupField, answerData, this.formPrompt.getMaxRows(), this.formPrompt.isSortLookupList(), this.formPrompt.getSortType(), true);
            if (cursor != null && cursor.getCount() >= 1) {
                bluetoothKey = cursor.getString(cursor.getColumnIndex(formPrompt.getLookupKey()));
            }
            else {
                cursor = fda.getExactLookupCursor(lookupTable, filters, lookupField, answerData, this.formPrompt.getMaxRows(), this.formPrompt.isSortLookupList(), this.formPrompt.getSortType(), false, true);
                if (cursor != null && cursor.getCount() >= 1) {
                    bluetoothKey = cursor.getString(cursor.getColumnIndex(formPrompt.getLookupKey()));
                }
            }

            // The cursor is closed here on success, and the finally block closes it only if it is
            // still open, so it is never closed twice.
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // The adapter is released on every path, including after an exception.
            fda.release();
        }
        return bluetoothKey;
    }
}
