/*
 * Android form field that lets the user pick an answer from rows of a local lookup table through
 * an auto-complete text box, which a barcode scan or NFC read can also fill. setPrompt (called
 * directly, or by the form-screen constructor) wires the listeners, icons and read-only state, and
 * setPopulateCSVData queries the table through FileDbAdapter with the prompt's condition filters
 * and installs a DbLookupAdapter whose cursor feeds the dropdown. Touch, click, focus, item-pick
 * and configuration events all go through requestDropDownOrKeyboard, which combines an Action and
 * a Request with the stored lastAction, extraAction and backup flags to show or hide the dropdown
 * and soft keyboard. getAnswer and isSelectedOnList map typed text to a stored lookup value with
 * exact-match queries and the cachedLookupStrings cache, which setPopulateCSVData empties whenever
 * the filters change. isReadOnly recomputes and caches the readOnly flag and is called from most
 * paths, including every text change.
 */
package org.raltalor.collect.android.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.ZebraActivity;
import com.renvorio.doforms.android.adapters.DbLookupAdapter;
import com.renvorio.doforms.android.utilities.APPPermissionUtils;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.elrovex.core.model.condition.Lookup;
import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.views.QuestionView;

/**
 * Hosts an inflated layout inside a LinearLayout and implements the permission-result callback so
 * the camera request made by the barcode button can resume the scan in onRequestPermissionsResult.
 */
public class LookupWidget extends LinearLayout implements ValueListener, HintSettable, FormWidget, WidgetMarker, AnswerWidget, MinimumWidthProvider, ShadedWidget, ActivityCompat.OnRequestPermissionsResultCallback {
    public static final int DEFAULT_FLAGS = 0;
    public final Context context;
    /**
     * Found in the inflated layout by id; every lookup, icon and listener in this class acts on
     * this view.
     */
    public final doFormsAutoCompleteTextView autoCompleteView;
    /**
     * barcodeButton and nfcButton come from the inflated layout and can be null when it lacks
     * them; several uses check for null first.
     */
    public final Button barcodeButton;
    public final Button nfcButton;
    public QuestionView.OnQuestionViewChangeListener questionViewListener;
    public QuestionView questionView;
    public FormEntryPrompt formPrompt;

    /**
     * Condition filters passed to every lookup query; set by setPopulateCSVData, and set to null
     * there when a cleared condition should list the whole table.
     */
    public Hashtable filters;
    /**
     * Column shown and matched in the dropdown: the first entry of the element's comma-separated
     * lookup field list, so "name,code" gives "name".
     */
    public String lookupField;
    /**
     * Table queried by all lookups; it stays null until setPopulateCSVData runs, and until then
     * getCachedExactLookupString returns the typed text unchanged.
     */
    public String lookupTable;
    /**
     * Built by addLookupData from the "a=b" pairs of the lookup's field list, with the part left
     * of "=" as key and the part right of it as value, both trimmed.
     */
    public Hashtable fieldMap;
    /**
     * Conditions captured by setAnswer when an empty answer arrives; while conditionCleared is
     * set, setPopulateCSVData compares the new conditions against these instead of against
     * filters.
     */
    public Hashtable previousFilters;

    /**
     * Text loaded from the prompt by setPrompt or setAnswer; setAnswer resets it to empty when the
     * prompt has no answer.
     */
    public String savedAnswer = "";
    /**
     * Passed unchanged as the match-mode argument of every exact-with-id query.
     */
    public int matchMode = 0;

    public boolean noFillDestination = false;
    /**
     * When true, setAnswer skips building the dropdown adapter and setting its layout.
     */
    public boolean useDispOnly = false;
    /**
     * Combined with chooseOneField in getCachedExactLookupString, where it makes the second query
     * match on captions and cuts the stored value down to its caption.
     */
    public boolean limitToList = false;
    /**
     * Passed as the sort flag to every query and stored as the adapter's distinct setting.
     */
    public boolean sortList = true;
    public boolean showBarcodeButton = true;
    /**
     * Result of the last isReadOnly call; code reading this field sees whatever that call
     * computed, not a fresh value.
     */
    public boolean readOnly = false;
    /**
     * Text colors saved just before the read-only color is applied, so refreshReadOnly can put
     * them back when the field becomes editable again.
     */
    public ColorStateList readOnlyTextColors = null;
    /**
     * Set by clearAnswer and not reset anywhere in this class, so isValueChanged reports a change
     * from then on.
     */
    public boolean valueCleared = false;
    /**
     * Answer text the widget was loaded with; isValueChanged compares the trimmed current text
     * against it, treating null as empty.
     */
    public String originalValue = "";

    public boolean extraFlag = false;

    /**
     * Set by setAnswer when an empty answer arrives for a display-first-match element that does
     * not allow editing; setPopulateCSVData then compares against previousFilters and drops the
     * filters if they did not change.
     */
    public boolean conditionCleared = false;

    /**
     * True only after the form-screen constructor; it selects tablet text styling in setPrompt and
     * stops item clicks from clearing focus.
     */
    public boolean tabletLayout = false;

    /**
     * When set, lookup values hold an underlying value and a caption joined by "$$", and only the
     * caption after the last "$$" is shown in the box.
     */
    public boolean chooseOneField = false;

    /**
     * Extra condition injected into the filters for Bluetooth elements; setPopulateCSVData fills
     * it with a null check on the lookup column when it is empty.
     */
    public String bluetoothKeyFilter = null;

    public boolean isPending = false;
    public boolean answerLoaded = false;

    /**
     * Used to display the remove button if the user has selected a value.
     */
    public Drawable eraserIcon = null;
    /**
     * Plain search icon; eraserSearchIcon is a single bitmap with the keyboard icon on the left
     * and the search icon on the right, built in setPrompt.
     */
    public Drawable searchIcon = null;
    public BitmapDrawable eraserSearchIcon = null;
    /**
     * Last keyboard request that was honoured: it becomes KEYBOARD when the soft keyboard is shown
     * and HIDE_KEYBOARD on KEYBOARD_DONE, and the ONKEYBOARD path reopens the keyboard only when
     * it is KEYBOARD.
     */
    public Request toggleKeyboardRequest = Request.HIDE_KEYBOARD;
    /**
     * Pending mode read by the click and focus listeners: NONE takes the default flow, ONCLICK
     * forces the dropdown, and ONKEYBOARD makes the next focus or click restore the keyboard once
     * before resetting to NONE.
     */
    public Action extraAction = Action.NONE;
    /**
     * Most recent action other than LAST, replayed when requestDropDownOrKeyboard receives
     * Action.LAST.
     */
    public Action lastAction = Action.NONE;
    /**
     * Adapter installed by the last setPopulateCSVData run; its cursor is closed there before a
     * new adapter replaces it.
     */
    public DbLookupAdapter cursorAdapter = null;
    public Action dropDownKeyboardAction = Action.NONE;
    /**
     * Popup and keyboard state saved by backupDropdownOrKeyboard and read back by the ORIENTATION
     * action after a configuration change.
     */
    public boolean backupDropdown = false;
    public boolean backupKeyboard = false;
    /**
     * Handles a pick from the dropdown: the row arrives as a cursor, its lookup column is read,
     * and in chooseOneField mode only the caption is put in the box, so "A12$$Widget" shows
     * "Widget" while a value without "$$" is shown whole.
     */
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            Object o = adapter.getItemAtPosition(position);
            Cursor item = (Cursor) o;
            String strChosenLookupValue = item.getString(item.getColumnIndex(lookupField));
            String chosenCaption = strChosenLookupValue;
            if (AppConstants.isOffline)
                Log.i("LookupWidget", "onItemClick id:" + id);

            // On the phone layout with a form-screen listener present, focus is cleared from the
            // widget before the picked value is written.
            if (!tabletLayout) {
                if (questionViewListener != null)
                    clearFocus();
            }
            // The icon is refreshed from the text as it was before the pick; the setText below
            // fires the text watcher, which refreshes it again for the new text.
            setCompoundDrawble(autoCompleteView.getText().toString());
            Log.i("LookupWidget", "onItemClick readOnly:" + readOnly);

            // Read-only widgets refresh the icon but never take the picked value.
            if (readOnly)
                return;

            if (chooseOneField) {
                String[] values = strChosenLookupValue.split("\\$\\$");
                if (values.length >= 2) {
                    chosenCaption = values[values.length - 1];
                }
            }

            autoCompleteView.setText(chosenCaption);

            // ONITEMCLICK leaves both show flags false, so with Request.KEYBOARD this call ends up
            // posting a keyboard hide rather than showing the keyboard.
            if (AppUtils.toggleSoftKeyboard(questionViewListener, context, true)
                    || extraAction == Action.ONKEYBOARD) {
                requestDropDownOrKeyboard(Action.ONITEMCLICK, Request.KEYBOARD);
            }
        }
    };

    /**
     * Click routing depends on extraAction: NONE starts filtering (unless keyboard-first applies)
     * and requests the keyboard, ONCLICK shows the dropdown, and the read-only branch is reached
     * only when extraAction has some other value.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {

        /**
         * Intercepting the click events from Auto Complete Text View if the
         * field is selected.
         */
        public void onClick(View view) {
            if (extraAction == Action.NONE) {
                // Keyboard-first elements on screens large enough for that setting skip the
                // immediate filter run; the keyboard request below still happens.
                if (!shouldShowKeyboardFirst()) {
                    autoCompleteView.performFiltering();
                }
                Log.i("LookupWidget", "mAutoTextView.setOnClickListener requestEdit");
                // ONFOCUS with Request.KEYBOARD only touches the keyboard half of
                // requestDropDownOrKeyboard; the dropdown half is not run for this request.
                requestDropDownOrKeyboard(Action.ONFOCUS, Request.KEYBOARD);
            } else if (extraAction == Action.ONCLICK) {
                Log.i("LookupWidget", "view click extraAction requestDropDown");
                requestDropDown(Action.ONCLICK);
            } else if (readOnly) {
                Log.i("LookupWidget", "view click readOnly text, use HIDE action");
                AppUtils.toggleSoftKeyboard(questionViewListener, context, true, true);
            }
        }
    };

    /**
     * Maps typed text to the stored lookup value found for it; only successful matches are put in,
     * and setPopulateCSVData clears it whenever the filters change.
     */
    public final Hashtable cachedLookupStrings = new Hashtable();

    /**
     * Keeps only the size bits of screenLayout, so the result can be compared directly with
     * SCREENLAYOUT_SIZE_NORMAL and the other size constants.
     */
    public static int getScreenLayout(Context context) {
        return context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * True only when the widget has a question view with a prompt, isValueChanged reports no
     * change, the prompt has an answer, and the trimmed box text equals the answer's trimmed
     * display text; any missing piece gives false.
     */
    public static boolean isSameAsAnswer(LookupWidget lookupwidget) {
        if (lookupwidget.questionView != null
                && lookupwidget.questionView.getFormEntryPrompt() != null
                && !lookupwidget.isValueChanged()) {
            IAnswerData iAnswerData = lookupwidget.questionView
                    .getFormEntryPrompt().getAnswerValue();
            String strCurrent = lookupwidget.autoCompleteView.getText().toString().trim();
            if (iAnswerData != null && strCurrent.equals(iAnswerData.getDisplayText().trim()))
                return true;
        }
        return false;
    }

    /**
     * Function to clear the preselected value.
     */
    @Override
    public final void clearAnswer() {
        // Resolves the tree element for the controller's current index and hands its parent, with
        // this field's data name, to the lookup utilities before the box is emptied.
        FormEntryModel model = FormEntryActivity.mFormEntryController.model;

        TreeElement treeElement = model.formDef.getInstance()
                .resolveReference(model.currentIndex.getReference());
        TreeElement treeElementParent = treeElement.getParent();

        Log.i("LookupWidget", "clearAnswer. " + treeElementParent.getName());
        LookupUtils.processWhenDataChanged(null, treeElementParent, formPrompt.getDataName(), formPrompt.getDataName(), true);

        doFormsAutoCompleteTextView autoCompleteText = autoCompleteView;
        autoCompleteText.setText(null);
        // A null original together with valueCleared makes isValueChanged return true for this
        // widget from here on.
        originalValue = null;

        valueCleared = true;

        // change the drawable.
        String text = autoCompleteText.getText().toString();
        // Refreshed explicitly as well, since the text watcher that normally does this only exists
        // once setPrompt has run.
        setCompoundDrawble(text);
    }

    /**
     * Form-screen constructor: the layout flag and listener are assigned before setPrompt, so
     * setPrompt picks the tablet styling and table search icon and skips addLookupData; elements
     * marked as retrieve get only the inflated layout and these fields.
     */
    public LookupWidget(Context context, FormEntryPrompt prompt,
                        QuestionView questionView,
                        QuestionView.OnQuestionViewChangeListener qvChangeListener,
                        int layout) {
        this(context, layout);
        tabletLayout = true;
        questionViewListener = qvChangeListener;
        this.questionView = questionView;
        questionView.setFormEntryPrompt(prompt);
        if (!prompt.mTreeElement.isRetrieve()) {
            setPrompt(prompt);

            int inputType = 0;

            doFormsAutoCompleteTextView autotext = autoCompleteView;
            inputType = autotext.getInputType();

            autotext.setOnClickListener(clickListener);

            autotext
                    .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        // On gaining focus with no pending extraAction, the list is filtered and
                        // either the keyboard or the dropdown is requested according to the
                        // orientation's keyboard setting; on losing focus after a pending action,
                        // the text is swapped for the stored lookup value it matches.
                        public void onFocusChange(View view, boolean hasFocus) {
                            Log.i("LookupWidget",
                                    "focusChange mAutoTextView.setOnFocusChangeListener hasFocus:"
                                            + hasFocus);
                            if (hasFocus) {
                                if (extraAction == Action.NONE) {
                                    String str = autoCompleteView
                                            .getText().toString();
                                    boolean bEmpty = str == null
                                            || str.equals("");
                                    Log.i("LookupWidget", "focusChange empty:"
                                            + bEmpty);
                                    autoCompleteView.performFiltering();
                                    requestDropDownOrKeyboard(
                                            Action.ONFOCUS,
                                            shouldShowKeyboard() ? Request.KEYBOARD
                                                    : Request.DROPDOWN);
                                } else if (extraAction == Action.ONCLICK) {
                                    requestDropDown(Action.ONCLICK);
                                }
                            } else if (extraAction != Action.NONE) {
                                // Resetting extraAction here means the next focus takes the
                                // default flow again.
                                extraAction = Action.NONE;
                                Log.i("LookupWidget", "focusChange onFocusChange loose save preselected");
                                String preSelectedValue = getCachedExactLookupString(
                                        autoCompleteView.getText().toString());
                                Log.i("LookupWidget",
                                        "focusChange onFocusChange preSelectedValue: "
                                                + preSelectedValue);
                                // A null result means no single matching row was found, so the
                                // typed text stays as it is.
                                if (preSelectedValue != null)
                                    autoCompleteView.setText(preSelectedValue);
                            }
                            // The text cursor is shown only while the box has focus.
                            autoCompleteView.setCursorVisible(hasFocus);
                        }
                    });

            autotext.setOnItemClickListener(itemClickListener);

            // For screen size classes other than normal, except on one excluded device model, the
            // form-screen listener is given this box to register editor actions; this happens
            // after setPrompt has set its own editor-action listener.
            if (getScreenLayout(getContext()) != Configuration.SCREENLAYOUT_SIZE_NORMAL
                    && !Build.MODEL.contains("GT-P1000")) {
                questionViewListener.setOnEditorActionListener(
                        this.questionView, autotext);
            }

            if (findViewById(R.id.no_fill_destination_cont) != null) {
                findViewById(R.id.no_fill_destination_cont).setVisibility(
                        View.GONE);
            }
            setGravity(Gravity.CENTER_VERTICAL);
            TreeElement mElement = prompt.mTreeElement;
            // With NFC or mobile scan buttons beside the box its background is removed and only
            // the shading padding applied; otherwise the prompt's shaded background is used.
            if (mElement.isDispNFCBtn() || mElement.dispMobile) {
                autoCompleteView.setBackgroundDrawable(null);
                StringWidget.setShadingPadding(getContext(), autoCompleteView);
            } else {
                StringWidget.setShadingBackground(getContext(), prompt, autoCompleteView);
                StringWidget.setShadingPadding(getContext(), autoCompleteView);
            }

            if (barcodeButton != null) {
                if (barcodeButton.getLayoutParams() instanceof LayoutParams) {
                    LayoutParams lp = (LayoutParams) barcodeButton.getLayoutParams();
                    // The barcode button gets a bottom margin only when the NFC button is shown
                    // too; otherwise the margin is reset to zero.
                    if (mElement.isDispNFCBtn()) {
                        lp.bottomMargin = (int) getContext().getResources()
                                .getDimension(R.dimen.shading_half_padding);
                    } else {
                        lp.bottomMargin = 0;
                    }
                }
            }

            // The shaded button look is applied to both buttons except in TableLookupWidget2
            // instances.
            if (!(this instanceof TableLookupWidget2)) {
                if (barcodeButton != null) {
                    barcodeButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(getContext()));
                    barcodeButton.setTextColor(prompt.getShadedButtonTextColor(getContext()));
                }
                if (nfcButton != null) {
                    nfcButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(getContext()));
                    nfcButton.setTextColor(prompt.getShadedButtonTextColor(getContext()));
                }
            }
            // Elements with buttons beside the box use the adjusted minimum height, the others the
            // plain one.
            if (mElement.isDispNFCBtn() || mElement.dispMobile) {
                StringWidget.setMinHeightAdjusted(getContext(), autoCompleteView);
            } else {
                StringWidget.setMinHeight(getContext(), autoCompleteView);
            }
        }
    }

    /**
     * Inflates the given layout into this view and looks up the text box and both buttons;
     * setPrompt must follow before most methods are used, since they read formPrompt.
     */
    public LookupWidget(Context context, int layout) {
        super(context, null);
        new Handler() {
        };
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(layout, this, true);
        autoCompleteView = findViewById(R.id.auto_complete_text);
        barcodeButton = findViewById(R.id.auto_complete_barcode_btn);
        nfcButton = findViewById(R.id.auto_complete_nfc_btn);
    }

    @Override
    public final void refresh() {

    }

    @Override
    public final void cleanUp() {
        DbLookupAdapter adapter = ((DbLookupAdapter) autoCompleteView.getAdapter());
        if (adapter != null && adapter.getCursor() != null) {
            try {
                adapter.getCursor().close();
            } catch (Exception e) {
                Log.i("LookupWidget", "cleanUp exception: ");
                e.printStackTrace();
            }
        }
        questionViewListener = null;
    }

    @Override
    public final void setHint(String string) {
        autoCompleteView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (nfcButton != null)
            nfcButton.setVisibility(View.GONE);
        if (barcodeButton != null)
            barcodeButton.setVisibility(View.GONE);
    }

    @Override
    public final void onValueChanged(Object answer, String xmlFragment) {
        String strAnswer = (String) answer;
        Log.i("LookupWidget", "setBinaryData: " + strAnswer);
        if (strAnswer != null) {
            // For first-match-on-scan elements the value is used as a search string against the
            // filtered table, and the lookup column of the cursor's row replaces it when any row
            // comes back; with no rows or on an error the raw value is kept.
            if (formPrompt.mTreeElement.isDisplayFirtMatchBC()) {
                FileDbAdapter dba = new FileDbAdapter(getContext());
                dba.openReadOnly();
                try {

                    Cursor c = null;
                    c = dba.getLookupCursor(
                            lookupTable,
                            filters,
                            lookupField,
                            strAnswer,
                            formPrompt.mTreeElement
                                    .getMaxRows(),
                            sortList,
                            formPrompt.mTreeElement
                                    .isSearchWildCard(),
                            formPrompt.mTreeElement
                                    .getSortType());
                    if (c != null) {
                        int count = c.getCount();
                        if (count >= 1) {
                            strAnswer = c.getString(c
                                    .getColumnIndex(lookupField));
                            Log.i("LookupWidget", "setBinaryData: set first match: "
                                    + strAnswer);
                        }
                        c.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The adapter is released after the try, whether or not the query failed.
                dba.release();
            }
            autoCompleteView.setText(strAnswer);
        }
    }

    @Override
    public final void setPrompt(FormEntryPrompt prompt) {
        autoCompleteView.setLookupWidget(this);
        formPrompt = prompt;

        TreeElement mElement = prompt.mTreeElement;

        if ("24117RN76G".equals(Build.MODEL)) {
            new Thread(new ActionRunnable(this, 2)).start();
        }

        // Read before the lookup data is loaded, because setPopulateCSVData uses it for the
        // adapter's showUnderlying setting.
        chooseOneField = prompt.mTreeElement.isChooseOneField();

        // Numeric prompts accept signed digits and other prompts capitalise sentences; the
        // numeric-lock setting further down can replace this key listener.
        if (prompt.isNumberInput()) {
            autoCompleteView.setKeyListener(new DigitsKeyListener(true, false) {
            });
        } else {
            autoCompleteView.setKeyListener(new TextKeyListener(
                    TextKeyListener.Capitalize.SENTENCES, false));
        }

        // Every text change re-chooses the trailing icon, which also re-runs isReadOnly and can
        // query the table.
        autoCompleteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setCompoundDrawble(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The phone layout uses a fixed 23sp text with a border, the tablet layout its text style
        // plus the prompt's answer color.
        if (!tabletLayout) {
            autoCompleteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);

            StringWidget.setBorderBackground(getContext(), autoCompleteView);
            StringWidget.setMinHeight(getContext(), autoCompleteView);
        } else {
            autoCompleteView.setTextAppearance(getContext(),
                    R.style.TabletStringWidgetText);
            autoCompleteView.setTextColor(prompt.getAnswerTextColor(getContext(), autoCompleteView.getTextColors()));
        }

        // Replaces any existing input filters with the single filter StringUtils supplies for the
        // XML serializer.
        autoCompleteView.setFilters(new InputFilter[]{StringUtils.getInputFilterForKXmlSerializer(getContext())});

        // Icons and the touch handler are created only for editable, non-display-only elements;
        // read-only widgets keep null icon fields.
        if (!prompt.isUseDispOnly() && !mElement.isUseDispOnly() && !LookupWidget.this.isReadOnly()) {
            eraserIcon = getResources().getDrawable(R.drawable.eraser_icon);

            // Builds eraserSearchIcon by drawing the keyboard icon and the search icon side by
            // side on one canvas whose width is their sum and height the taller of the two, each
            // centred vertically; a 30x30 and a 24x24 icon would give a 54x30 bitmap with the
            // search icon at x=30, y=3.
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.keyboard30)
                    .copy(Bitmap.Config.ARGB_8888, true);
            Bitmap searchBitmap = null;

            if (questionViewListener != null) {
                searchBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.table_ico_search).copy(Bitmap.Config.ARGB_8888, true);
            } else {
                searchBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_search).copy(Bitmap.Config.ARGB_8888, true);
            }

            Bitmap bitmap = Bitmap.createBitmap(icon.getWidth()
                            + searchBitmap.getWidth(),
                    Math.max(icon.getHeight(), searchBitmap
                            .getHeight()), Bitmap.Config.ARGB_8888);

            Paint paint = new Paint();

            Canvas canvas = new Canvas(bitmap);

            canvas.drawBitmap(icon, 0,
                    (bitmap.getHeight() - icon.getHeight()) / 2, paint);

            canvas.drawBitmap(searchBitmap, icon.getWidth(),
                    (bitmap.getHeight() - searchBitmap.getHeight()) / 2,
                    paint);

            eraserSearchIcon = new BitmapDrawable(context.getResources(),
                    bitmap);

            // The table variant of the search icon is used when a form-screen listener is present.
            if (questionViewListener != null) {
                searchIcon = getResources().getDrawable(R.drawable.table_ico_search);
            } else {
                searchIcon = getResources().getDrawable(R.drawable.ico_search);

            }

            Drawable drawable = searchIcon;
            // Empty answers show the composite icon when the current orientation's icon option is
            // set and the plain search icon otherwise; any answer shows the eraser.
            String str = prompt.getAnswerText();
            if (str == null || str.toString().equals("")) {
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    drawable = prompt.mTreeElement
                            .getKeyboardOptions(TreeElement.KeyBoardOptions.KB_ICON_PORTR) ? eraserSearchIcon
                            : searchIcon;
                else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    drawable = prompt.mTreeElement
                            .getKeyboardOptions(TreeElement.KeyBoardOptions.KB_ICON_LAND) ? eraserSearchIcon
                            : searchIcon;
            } else {
                drawable = eraserIcon;
            }

            autoCompleteView
                    .setCompoundDrawablesWithIntrinsicBounds(null, null,
                            drawable, null);
            autoCompleteView.setOnTouchListener(new OnTouchListener() {
                // A press on an unfocused box is consumed by returning true, so the default touch
                // handling does not run and the widget makes its own keyboard request; a release
                // turns the cursor on and sets the filter threshold to one character.
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN
                            && !autoCompleteView.hasFocus()) {
                        Log.i("LookupWidget", "setOnTouchListener requestEdit");
                        // on the form screen the question becomes its current one (the one left is
                        // saved) and the field takes the focus, which loads and shows its rows
                        if (questionViewListener != null) {
                            questionViewListener.onFocusChanged(questionView, true, true);
                            autoCompleteView.requestFocus();
                        }
                        // ONCLICK with Request.KEYBOARD only runs the keyboard half; the dropdown
                        // is handled by the focus listener that the requestFocus above triggers.
                        requestDropDownOrKeyboard(Action.ONCLICK, Request.KEYBOARD);
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // turn on the cursor for the default keyboard
                        // to actually work
                        autoCompleteView.setCursorVisible(true);
                        autoCompleteView.setThreshold(1);
                    }
                    return false;
                }
            });
        }
        // Text wraps onto several lines instead of scrolling sideways.
        autoCompleteView.setHorizontallyScrolling(false);
        autoCompleteView.setSingleLine(false);
        if (AppConstants.isOffline)
            Log.e("robin", "is prompt null here? " + (prompt == null));

        // A null answer leaves the box as inflated, and originalValue becomes null, which
        // isValueChanged treats as empty.
        String strAnswer = prompt.getAnswerText();
        if (strAnswer != null) {
            autoCompleteView.setText(strAnswer);
            savedAnswer = strAnswer;
        }
        answerLoaded = false;
        originalValue = strAnswer;

        Log.d("LookupWidget",
                "buildView: isReadOnly:" + prompt.isReadOnly()
                        + ", isAllowEdit:" + mElement.isAllowEdit()
                        + ", isDisplayFirtMatch:"
                        + mElement.isDisplayFirtMatch()
                        + ", isUseDispOnly:" + mElement.isUseDispOnly()
                        + ", isLimitToList:" + mElement.isLimitToList()
                        + ", ref:" + prompt.index.getReference());
        // Read-only widgets lose focus and clicks, disable both buttons and switch to the
        // read-only color, keeping the previous colors in readOnlyTextColors for refreshReadOnly.
        if (isReadOnly()) {
            setBackgroundDrawable(null);
            setFocusable(false);
            setClickable(false);
            autoCompleteView.setFocusable(false);
            autoCompleteView.setClickable(false);
            barcodeButton.setEnabled(false);
            if (nfcButton != null)
                nfcButton.setEnabled(false);
            readOnlyTextColors = autoCompleteView.getTextColors();
            autoCompleteView.setTextColor(getContext().getResources().getColor(
                    R.color.readonly_text_color));
        }

        // The barcode button is shown only for dispMobile elements; its click hides the keyboard
        // and scans directly when the scan-if setting is ignored, otherwise only with camera
        // permission, asking for it first when missing.
        if (mElement.dispMobile) {
            showBarcodeButton = mElement.dispMobile;
            barcodeButton.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    try {
                        AppUtils.toggleSoftKeyboard(questionViewListener,
                                context, false);
                        if (formPrompt.isIgnoreScanIf()) {
                            captureBarcode();
                        } else {
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                captureBarcode();
                            } else {
                                // The permission answer comes back through
                                // onRequestPermissionsResult, which starts the scan if the camera
                                // is then allowed.
                                ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.CAMERA}, APPPermissionUtils.REQUEST_CAMERA_PERMISSION);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        } else {
            barcodeButton.setVisibility(View.GONE);
            showBarcodeButton = false;
        }

        // The NFC button is enabled only when the device reports an NFC adapter and the prompt is
        // not read-only; any Error or Exception during the check disables it instead.
        if (nfcButton != null && mElement.isDispNFCBtn()) {
            try {
                if (NfcAdapter.getDefaultAdapter(getContext()) != null) {
                    nfcButton.setEnabled(!prompt.isReadOnly());
                    nfcButton.setOnClickListener(new OnClickListener() {

                        public void onClick(View v) {
                            // The click is forwarded only when the hosting context implements
                            // NfcSettingFacade, which receives this widget.
                            if (context instanceof NfcSettingFacade) {
                                AppUtils.toggleSoftKeyboard(questionViewListener,
                                        context, false);
                                NfcSettingFacade facadeActivity = (NfcSettingFacade) context;
                                facadeActivity.onNFCClick(LookupWidget.this);
                            }
                        }
                    });
                } else {
                    nfcButton.setEnabled(false);
                }
            } catch (Error e) {
                nfcButton.setEnabled(false);
                e.printStackTrace();
                Log.i("LookupWidget", e.toString());
            } catch (Exception e) {
                nfcButton.setEnabled(false);
                e.printStackTrace();
                Log.i("LookupWidget", e.toString());
            }
        } else if (nfcButton != null) {
            nfcButton.setVisibility(View.GONE);
        }

        noFillDestination = mElement.bNoFillDestination;

        // destination field has been disabled
        if (findViewById(R.id.no_fill_destination_cont) != null)
            findViewById(R.id.no_fill_destination_cont).setVisibility(
                    View.GONE);

        useDispOnly = mElement.isUseDispOnly();
        limitToList = mElement.isLimitToList();
        sortList = mElement.isSortLookupList();
        if (AppConstants.isOffline)
            Log.d("LookupWidget", "isSortLookupList: " + sortList);
        // Lookup data is loaded here only when there is no form-screen listener, and never for
        // display-only elements.
        if (!mElement.isUseDispOnly()) {
            if (questionViewListener == null) {
                addLookupData(prompt);
            }
        } else {
            Log.d("LookupWidget", "isUseDispOnly");
        }

        // Applies the wrap and text-size settings to whatever adapter addLookupData may have
        // installed; with no adapter nothing changes.
        setDropDownLayoutAndTextSize(prompt);

        // Ties keep the first button found, because only a strictly longer caption replaces it;
        // with captions "Scan" and "NFC", "Scan" wraps and "NFC" fills the width.
        LinearLayout btnContainer = ((LinearLayout) findViewById(R.id.auto_complete_btn_container));
        if (btnContainer != null) {
            // the button with the longest caption wraps its content, the others fill the width
            int longestLength = 0;
            View longestButton = null;
            String longestText = "";
            for (int i = 0; i < btnContainer.getChildCount(); i++) {
                View child = btnContainer.getChildAt(i);
                if (child instanceof Button) {
                    Button button = (Button) child;
                    String text = button.getText().toString();
                    if (longestLength < text.length()) {
                        longestLength = text.length();
                        longestButton = button;
                        longestText = text;
                    }
                }
            }
            Log.i("CommonUtils", "resizeButtonWidth longest text: " + longestText);
            for (int i = 0; i < btnContainer.getChildCount(); i++) {
                View child = btnContainer.getChildAt(i);
                if (child instanceof Button) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
                    if (longestButton == child) {
                        lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    } else {
                        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    }
                    child.setLayoutParams(lp);
                }
            }
            // The whole button row is hidden when neither the mobile scan nor the NFC button is
            // enabled for the element.
            if (!(mElement.dispMobile || mElement.isDispNFCBtn()))
                btnContainer.setVisibility(View.GONE);
        }

        autoCompleteView.setSelection(0);

        if (AppConstants.isOffline)
            Log.i("LookupWidget", "buildView qvChangeListener:" + questionViewListener + ", getScreenLayout:" + getScreenLayout(getContext()));
        // On normal-size screens, except the one excluded model, the full-screen extract editor is
        // turned off so the box stays visible while typing.
        if (getScreenLayout(getContext()) == Configuration.SCREENLAYOUT_SIZE_NORMAL
                || Build.MODEL.contains("GT-P1000")) {
            autoCompleteView
                    .setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            Log.i("LookupWidget", "buildView setImeOptions: IME_FLAG_NO_EXTRACT_UI");
        }
        autoCompleteView
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    // For done, go, next, search, send or a plain enter (IME_NULL) while a
                    // hardware keyboard is exposed, an implicitly shown soft keyboard is hidden
                    // and the menu popup closed; returning false lets the default action still
                    // run.
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if ((actionId == EditorInfo.IME_ACTION_DONE)
                                || (actionId == EditorInfo.IME_ACTION_GO)
                                || (actionId == EditorInfo.IME_ACTION_NEXT)
                                || (actionId == EditorInfo.IME_ACTION_SEARCH)
                                || (actionId == EditorInfo.IME_ACTION_SEND)
                                || (actionId == EditorInfo.IME_NULL)) {
                            Log.i("LookupWidget", "onEditorAction hard keyboard:"
                                    + (getResources()
                                    .getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES));

                            if (getResources()
                                    .getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
                                InputMethodManager imm = (InputMethodManager) context
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(
                                        InputMethodManager.HIDE_IMPLICIT_ONLY,
                                        0);
                                if (questionViewListener != null)
                                    questionViewListener.hideMenuPopup();
                            }
                        }
                        return false;
                    }
                });
        // Justification codes 0, 1 and 2 give left, centre and right alignment; any other code
        // leaves the gravity unchanged.
        if (mElement.hasJustification()) {
            if (mElement.getAnswerJustification() == 0)
                autoCompleteView.setGravity(Gravity.LEFT);
            else if (mElement.getAnswerJustification() == 1)
                autoCompleteView.setGravity(Gravity.CENTER_HORIZONTAL);
            else if (mElement.getAnswerJustification() == 2)
                autoCompleteView.setGravity(Gravity.RIGHT);
        }
        // Gray-caption elements show the question text as a gray hint inside the empty box.
        if (mElement.isGrayCaption()) {
            autoCompleteView.setHint(prompt.getLongText());
            autoCompleteView.setHintTextColor(Color.GRAY);
        }

        // When the text grows past the limit the final character of the text is removed; with a
        // limit of 5, "abcde" becoming "abcdef" is cut back to "abcde".
        if (mElement.getMaxLen() > 0 && mElement.cannotExceedMaximum()) {
            int maxLen = mElement.getMaxLen();
            autoCompleteView
                    .addTextChangedListener(new TextWatcher() {

                        int maximumLength = maxLen;

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s,
                                                      int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable e) {
                            if (e.length() > maximumLength) {
                                e.delete(e.length() - 1, e.length());
                            }
                        }
                    });
        }

        // Locking the numeric keyboard replaces the key listener chosen earlier, allowing the
        // listed symbols when showSymbols is set and bare digits otherwise.
        if (mElement.isLockNumericKeyboard()) {
            if (mElement.isShowSymbols()) {
                autoCompleteView.setKeyListener(DigitsKeyListener.getInstance(
                        "-+,*/.()=#0123456789"));
            } else {
                autoCompleteView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            }
        }
        autoCompleteView.setInputType(autoCompleteView.getInputType()
                | 0x800d0);
    }

    @Override
    public void setFocus(Context context) {
        autoCompleteView.requestFocus();
    }

    @Override
    public void setReadOnly(boolean readOnly) {

    }

    @Override
    public final View findFocus() {
        if (AppConstants.isOffline)
            Log.i("LookupWidget", "findFocus return mAutoTextView");
        AppUtils.logStackTrace("findFocus");
        if (formPrompt != null) {
            Log.i("LookupWidget", "findFocus  ref:" + formPrompt.index.getReference()
                    + " isFocused:" + autoCompleteView.isFocused());
        }
        return autoCompleteView;
    }

    /**
     * Parses the field list, checks that the table and the listed columns exist, and loads the
     * dropdown only when that check passes; an element with no lookup just logs and returns with
     * fieldMap empty.
     */
    public final void addLookupData(final FormEntryPrompt prompt) {
        fieldMap = new Hashtable();

        if (prompt.mTreeElement.getLookup() == null) {
            try {
                Log.e("LookupWidget", "AddLookupData p.getLookup()== null, question: "
                        + prompt.getLongText());
            } catch (Exception e) {
                Log.e("LookupWidget", "AddLookupData Error: ");
                e.printStackTrace();
            }
            return;
        }
        TreeElement mElement = prompt.mTreeElement;

        Log.i("LookupWidget", "AddLookupData lookupTable: "
                + mElement.getLookup().lookupTable);
        Log.i("LookupWidget", "AddLookupData lookupField: "
                + mElement.getLookup().lookupField);
        Log.i("LookupWidget", "AddLookupData fieldList: "
                + mElement.getLookup().getFieldList());

        boolean isValidTable = false;

        if (!StringUtils.isNullOrEmpty(mElement.getLookup().getFieldList())) {
            // For example "a=colA, b=colB, c" yields {a=colA, b=colB}; the item without "=" is
            // dropped.
            String[] v = mElement.getLookup().getFieldList().split(",");

            if (v.length > 0) {

                for (int i = 0; i < v.length; i++) {
                    String[] w = v[i].split("=");
                    if (w.length > 1) {
                        fieldMap.put(w[0].trim(), w[1].trim());
                        Log.i("LookupWidget", "AddLookupData fieldList: "
                                + w[0].trim() + ", " + w[1].trim());
                    }
                }
            }
        }
        if (!prompt.isUseDispOnly()) {
            Context context = getContext();
            Lookup lookup = mElement.getLookup();
            FileDbAdapter dba = new FileDbAdapter(context);
            try {
                dba.openReadOnly();
                // destination fields (without bluetooth fields) plus the lookup field as last entry
                String[] fields = null;
                String[] pairs;
                if (!StringUtils.isNullOrEmpty(lookup.getFieldList())
                        && (pairs = lookup.getFieldList().split(",")).length > 0) {
                    // The array has one slot per pair plus one for the lookup field; pairs without
                    // "=" or whose column begins with "__bluetooth_field_" leave a null slot, so
                    // "x=colA,y=__bluetooth_field_1" with lookup field "name" gives [colA, null,
                    // name].
                    fields = new String[pairs.length + 1];
                    for (int i = 0; i < pairs.length; i++) {
                        String[] pair = pairs[i].split("=");
                        if (pair.length > 1 && !pair[1].trim().startsWith("__bluetooth_field_")) {
                            fields[i] = pair[1].trim();
                            Log.i("CommonUtils", "isValidLookup fieldList: " + pair[1].trim());
                        }
                    }
                }
                // Only the first comma-separated lookup field is checked, the same column
                // setPopulateCSVData later displays.
                String selectField = lookup.lookupField.split(",")[0];
                Log.i("CommonUtils", "isValidLookup lookupField: " + selectField);
                if (fields != null) {
                    fields[fields.length - 1] = selectField;
                } else {
                    fields = new String[]{selectField};
                }
                isValidTable = dba.isValidLookupTable(lookup.lookupTable, fields);
            } catch (Exception e) {
                Log.e("CommonUtils", "isValidLookup error:");
                e.printStackTrace();
            }

            // A failed check, including one that threw, shows the empty-or-invalid toast and
            // leaves the dropdown unbuilt.
            if (!isValidTable) {
                Toast toast = new Toast(context);
                AppUtils.showToastWithView(context, toast,
                        context.getResources().getString(R.string.lookup_data_empty_or_invalid));
            }
            dba.release();
            Log.i("CommonUtils", "isValidLookup ret: " + isValidTable);
            if (isValidTable) {
                // get all fields which will be populated
                LookupUtils.getPopulateTreeElements(fieldMap);
                setPopulateCSVData();
            }
        }
    }

    @Override
    public IAnswerData getAnswer() {
        FileDbAdapter dba = null;
        String strAnswer = autoCompleteView.getText().toString();
        if (strAnswer != null && !strAnswer.trim().equals("")) {
            // Release builds rely on getCachedExactLookupString; when it finds no single match the
            // typed text is returned unchanged.
            if (AppConstants.isRelease) {
                String fixAnswer = getCachedExactLookupString(strAnswer);
                if (fixAnswer != null && !strAnswer.equals(fixAnswer)) {
                    strAnswer = fixAnswer;
                    autoCompleteView.setText(strAnswer);
                }
                return new StringData(strAnswer);
            } else {
                // confirm if item exists on list
                dba = new FileDbAdapter(getContext());
                dba.openReadOnly();
                try {
                    Cursor c = null;
                    // An exact match with id is tried first and accepted only for exactly one row;
                    // failing that, a second exact query takes the first of any rows, and with no
                    // match at all the typed text stays the answer.
                    c = dba.getExactLookupCursorWithId(
                            lookupTable,
                            matchMode,
                            filters,
                            lookupField,
                            strAnswer,
                            formPrompt.mTreeElement
                                    .getMaxRows(),
                            sortList,
                            formPrompt.mTreeElement
                                    .getSortType(),
                            true);
                    String strFound = strAnswer;
                    boolean isFound = false;
                    if (c != null) {
                        int count = c.getCount();

                        if (count == 1) {
                            isFound = true;
                            strFound = c.getString(c
                                    .getColumnIndex(lookupField));
                        }
                        c.close();
                    }
                    if (!isFound) {
                        c = dba.getExactLookupCursor(
                                lookupTable,
                                filters,
                                lookupField,
                                strAnswer,
                                formPrompt.mTreeElement
                                        .getMaxRows(),
                                sortList,
                                formPrompt.mTreeElement
                                        .getSortType(),
                                false, true);
                        if (c != null) {
                            int count = c.getCount();

                            if (count >= 1) {
                                strFound = c.getString(c.getColumnIndex(lookupField));

                            }
                            c.close();
                        }
                    }
                    // Writing the found value back fires the text watcher, so the icon follows the
                    // corrected text.
                    if (!strAnswer.equals(strFound)) {
                        strAnswer = strFound;
                        autoCompleteView.setText(strAnswer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    // Released in the finally block so the database is freed even when a query
                    // throws.
                    if (dba != null) {
                        dba.release();
                    }
                }

                return new StringData(strAnswer);
            }
        } else {
            return null;
        }

    }

    @Override
    public int getMinimumWidth() {
        return (int) (getResources().getDimension(R.dimen.lookup_widget_min_width));
    }

    @Override
    public QuestionView getQuesionView() {
        return questionView;
    }

    /**
     * Must run before a configuration change for the ORIENTATION action to restore state; the
     * keyboard flag comes from the caller, since only the popup state can be read from the view
     * here.
     */
    public final void backupDropdownOrKeyboard(boolean bShowKeyboard) {
        backupKeyboard = bShowKeyboard;
        backupDropdown = autoCompleteView.isPopupShowing();
        Log.i("LookupWidget", "backupDropDownOrKeyboard bBackDropdown:"
                + backupDropdown + ", bKeyboard:" + backupKeyboard);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String strText = autoCompleteView.getText().toString();
        setCompoundDrawble(strText);
        if (autoCompleteView != null && autoCompleteView.isFocused()) {
            Log.i("LookupWidget", "onConfigurationChanged requestDropDownOrKeyboard");
            requestDropDownOrKeyboard(Action.ORIENTATION, Request.BOTH);
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            return super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean bPermGranted = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        Log.i("LookupWidget", "onRequestPermissionsResult bPermGranted:" + bPermGranted);
        if (bPermGranted) {
            captureBarcode();
        }
    }

    /**
     * Shortcut that applies only the dropdown half of the decision for the given action.
     */
    public final void requestDropDown(Action action) {
        requestDropDownOrKeyboard(action, Request.DROPDOWN);
    }

    /**
     * Decides from the action whether the dropdown and keyboard should show, then applies only the
     * halves that reqPopid names: DROPDOWN, KEYBOARD or BOTH; a HIDE_KEYBOARD request runs neither
     * half.
     */
    public final void requestDropDownOrKeyboard(Action action,
                                                Request reqPopid) {
        Log.i("LookupWidget",
                "requestDropDownOrKeyboard action:" + action + ", request:"
                        + reqPopid + ", bExtraAction:" + extraAction
                        + ", bToogleKeyboard:" + toggleKeyboardRequest);
        int orientation = context.getResources()
                .getConfiguration().orientation;

        boolean bEmpty = true;
        boolean bShowDropdownList = false;
        boolean bShowKeyboard = false;

        String text = autoCompleteView.getText().toString();
        bEmpty = (text == null || text.trim().equals(""));

        boolean bExtractedAction = false;

        // LAST replays lastAction and marks it as extracted, which later lets the dropdown show
        // even while the keyboard shows; every other action is remembered in lastAction.
        if (action == Action.LAST) {
            Log.i("LookupWidget", "requestDropDownOrKeyboard USE lastAction:"
                    + lastAction);
            action = lastAction;
            bExtractedAction = true;
        } else {
            lastAction = action;
        }

        // KEYBOARD_DONE, NEXT_FORMVIEW and ONCLEAR show only the list; BOTH_HIDE and ONITEMCLICK
        // hide both; ORIENTATION restores the backed-up state; ONFOCUS and ONCLICK are handled
        // next; any other action, such as NONE or ONKEYBOARD, shows both.
        if (action == Action.KEYBOARD_DONE) {
            toggleKeyboardRequest = Request.HIDE_KEYBOARD;
            bShowDropdownList = true;
        } else if (action == Action.NEXT_FORMVIEW) {
            bShowDropdownList = true;
        } else if (action == Action.BOTH_HIDE) {
            // hide both
        } else if (action == Action.ORIENTATION) {
            bShowKeyboard = backupKeyboard;
            bShowDropdownList = backupDropdown;
        } else if (action == Action.ONCLEAR) {
            bShowDropdownList = true;
        } else if (action == Action.ONITEMCLICK) {
            // hide both
        } else if (action == Action.ONFOCUS
                || action == Action.ONCLICK) {
            // A pending ONKEYBOARD is used up once, bringing the keyboard back only if the last
            // honoured request was KEYBOARD; otherwise the orientation's on-click option decides,
            // and an undefined orientation never shows it.
            if (extraAction == Action.ONKEYBOARD) {
                extraAction = Action.NONE;
                if (toggleKeyboardRequest == Request.KEYBOARD) {
                    bShowKeyboard = true;
                }
            } else {
                GeoPointData gp = AppConstants.unsetGeoPoint;
                if ((orientation == Configuration.ORIENTATION_PORTRAIT && formPrompt.mTreeElement
                        .getKeyboardOptions(TreeElement.KeyBoardOptions.KB_ONCLICK_PORTR))
                        || (orientation == Configuration.ORIENTATION_LANDSCAPE && formPrompt.mTreeElement
                        .getKeyboardOptions(TreeElement.KeyBoardOptions.KB_ONCLICK_LAND))) {
                    bShowKeyboard = true;
                }
            }
            bShowDropdownList = true;
        } else {
            bShowDropdownList = true;
            bShowKeyboard = true;
        }

        Log.i("LookupWidget", "requestDropDownOrKeyboard enableAllowFilterComplete");
        // Set on every call, whatever the decision below.
        autoCompleteView.bAllowFilterComplete = true;

        Log.i("LookupWidget", "requestDropDownOrKeyboard action:" + action
                + ", request:" + reqPopid + ", hasText:" + (!bEmpty)
                + ", orientation:" + orientation + ", getScreenLayout:"
                + getScreenLayout(getContext()) + ", bShowDropdownList:"
                + bShowDropdownList + ", hardKeyboardHidden: "
                + getResources().getConfiguration().hardKeyboardHidden + ", bShowKeyboard:"
                + bShowKeyboard);
        if (reqPopid == Request.DROPDOWN || reqPopid == Request.BOTH) {
            // Read-only widgets never show the dropdown, regardless of the action.
            if (bShowDropdownList) {
                if (!isReadOnly()) {
                    boolean bDoNotShowDropdownlist = false;
                    // When the keyboard is also to show for a fresh (not replayed) action on the
                    // form screen, with a focusable box and no hardware keyboard exposed, the
                    // dropdown is not shown here and only the keyboard half acts.
                    if (bShowKeyboard
                            && !bExtractedAction
                            && autoCompleteView.isFocusable()
                            && questionViewListener != null
                            && getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
                        Log.i("LookupWidget", "requestDropDownOrKeyboard show dropdownlist right after showMenuPopup");
                    } else {
                        String strAnswer = autoCompleteView.getText()
                                .toString();
                        // First-match-on-scan elements query the filtered table with the current
                        // text and skip the list when exactly one row matches; an error leaves the
                        // list to be shown.
                        if (formPrompt.mTreeElement
                                .isDisplayFirtMatchBC()) {
                            // a barcode scan with only 1 match does not bring up the list
                            FileDbAdapter dba = new FileDbAdapter(getContext());
                            dba.openReadOnly();
                            Cursor c = null;
                            try {
                                int count = 0;
                                c = dba.getLookupCursor(
                                        lookupTable,
                                        filters,
                                        lookupField,
                                        strAnswer,
                                        formPrompt.mTreeElement
                                                .getMaxRows(),
                                        sortList,
                                        formPrompt.mTreeElement
                                                .isSearchWildCard(),
                                        formPrompt.mTreeElement
                                                .getSortType());
                                if (c != null) {
                                    count = c.getCount();
                                    if (count == 1) {
                                        bDoNotShowDropdownlist = true;
                                        Log.i("LookupWidget", "isNotShowDropDownFirstMatch " + strAnswer);
                                    }
                                    c.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // The nested finally releases the database even if closing the
                                // cursor throws.
                                try {
                                    if (c != null && !c.isClosed()) {
                                        c.close();
                                    }
                                } finally {
                                    dba.release();
                                }
                            }
                        }
                        if (bDoNotShowDropdownlist) {
                            Log.i("LookupWidget", "requestDropDownOrKeyboard NOT show dropdownlist due to isNotShowDropDownFirstMatch");
                        } else {
                            Log.i("LookupWidget", "requestDropDownOrKeyboard show dropdownlist");
                            autoCompleteView.showDropDown();
                        }
                    }
                } else {
                    Log.i("LookupWidget", "requestDropDownOrKeyboard not show dropdown due to readonly");
                }
            } else {
                // When the popup is not showing yet, a check is posted so a list that opens later
                // in this cycle is still dismissed.
                if (autoCompleteView.isPopupShowing()) {
                    Log.i("LookupWidget", "requestDropDownOrKeyboard hide dropdownlist");
                    autoCompleteView.dismissDropDown();
                } else {
                    autoCompleteView.post(new Runnable() {
                        public void run() {
                            if (autoCompleteView.isPopupShowing()) {
                                autoCompleteView.dismissDropDown();
                            }
                        }
                    });
                }
            }
        }
        if (reqPopid == Request.KEYBOARD || reqPopid == Request.BOTH) {
            if (bShowKeyboard) {
                // The keyboard is shown only for a focusable box; read-only widgets have focus
                // turned off and so never get it from here.
                if (autoCompleteView.isFocusable()) {

                    Log.i("LookupWidget", "requestDropDownOrKeyboard show keyboard");
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(autoCompleteView, 0);

                    if (questionViewListener != null) {
                        questionViewListener.showMenuPopup();
                    }
                    // Recording KEYBOARD lets a later pending ONKEYBOARD bring the keyboard back.
                    toggleKeyboardRequest = Request.KEYBOARD;
                } else {
                    Log.i("LookupWidget", "requestDropDownOrKeyboard not show keyboard due to isFocusable=false");
                }
            } else {
                // defer hide keyboard to next cycle just in case if
                // listview isnt aware that focus has changed
                autoCompleteView.post(new Runnable() {
                    public void run() {
                        Log.i("robin", "requestDropDownOrKeyboard hide keyboard due to isFocusable " + autoCompleteView.isFocusable());
                        AppUtils.toggleSoftKeyboard(questionViewListener,
                                context, false);

                        if (questionViewListener != null) {
                            questionViewListener.hideMenuPopup();
                        }
                    }
                });
            }
        }
    }

    /**
     * False for read-only widgets; landscape uses the landscape option and every other
     * orientation, including undefined, uses the portrait option.
     */
    public final boolean shouldShowKeyboard() {
        if (isReadOnly())
            return false;
        int orientation = context.getResources()
                .getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return formPrompt.mTreeElement
                    .isDispKBLandscape();
        }
        return formPrompt.mTreeElement.isDispKBPortrait();
    }

    /**
     * Reloads the table cursor and installs a fresh DbLookupAdapter; release builds first compare
     * the prompt's current conditions with the known filters and return early when nothing
     * conflicts, keeping the current list and cache.
     */
    public final void setPopulateCSVData() {
        lookupTable = formPrompt.mTreeElement.getLookup().lookupTable;

        AppUtils.instance.elapsedTimer.start("setPopulateCSVData");
        String[] v = formPrompt.mTreeElement.getLookup().lookupField.split(",");
        if (v != null && v.length > 0) {
            lookupField = v[0];
            // Only filled while empty, so a filter already in bluetoothKeyFilter is kept; lookup
            // field "tag" gives "tag IS NULL ".
            if (formPrompt.mTreeElement.isLEBluetooth()
                    && StringUtils.isNullOrEmpty(bluetoothKeyFilter)) {
                bluetoothKeyFilter = lookupField + " IS NULL ";
            }
        }

        if (AppConstants.isRelease) {
            Hashtable condFilters = formPrompt.getLookupCondQueryString();
            Log.i("LookupWidget", "setPopulateCSVData mBluetoothKeys:" + bluetoothKeyFilter);
            if (formPrompt.mTreeElement.isLEBluetooth()) {
                condFilters = LookupUtils.injectBluetoothKeys(condFilters,
                        bluetoothKeyFilter, lookupField);
            }
            // While a condition is cleared, the comparison uses the filters saved by setAnswer
            // rather than the live ones.
            Hashtable compareConds = this.conditionCleared ? previousFilters
                    : filters;
            Log.i("LookupWidget", "setPopulateCSVData bCondtionCleared:"
                    + this.conditionCleared + ", compareFilters:"
                    + compareConds + ", condFilters:" + condFilters);
            boolean bChanged = true;
            // Filters count as unchanged only when both sets exist, are the same size, and no key
            // has a different non-null old value; a key missing from the old set is not a
            // conflict. Old {city=A} against new {city=B} is a change, old {city=A} against new
            // {city=A} is not.
            if (compareConds != null
                    && condFilters != null
                    && compareConds.size() == condFilters.size()) {
                bChanged = false;
                for (Enumeration e = condFilters.keys(); e
                        .hasMoreElements(); ) {
                    String key = (String) e.nextElement();
                    String rvalue = (String) condFilters.get(key);
                    String lvalue = (String) compareConds.get(key);
                    // Only if there is a conflict, re-set all filters
                    if (lvalue != null && !lvalue.equals(rvalue)) {
                        bChanged = true;
                        break;
                    }
                }
            }
            // A change clears the cache and adopts the new filters; an unchanged, cleared
            // condition drops the filters so the whole table is listed; otherwise nothing is
            // rebuilt.
            if (bChanged) {
                Log.i("LookupWidget", "setPopulateCSVData clear cached lookup and reset bCondtionCleared");
                cachedLookupStrings.clear();
                filters = condFilters;
                this.conditionCleared = false;
                previousFilters = null;
            } else if (this.conditionCleared) {
                filters = null;
            } else {
                Log.i("LookupWidget", "setPopulateCSVData exit due to no changes");
                return;
            }
        } else {
            // Non-release builds always take the prompt's current conditions, with Bluetooth keys
            // added when needed, and always rebuild.
            filters = formPrompt.getLookupCondQueryString();
            if (formPrompt.mTreeElement.isLEBluetooth()) {
                filters = LookupUtils.injectBluetoothKeys(filters, bluetoothKeyFilter, lookupField);
            }
        }
        // build a drop down list of selections

        FileDbAdapter dba = new FileDbAdapter(getContext());
        dba.openReadOnly();
        try {
            boolean ret = dba.isTableExists(lookupTable);
            doFormsAutoCompleteTextView actv = autoCompleteView;
            if (ret) {
                String strFilter = actv.getText().toString();
                Cursor c = null;
                Date date = new java.util.Date();
                // Non-empty text loads only matching rows; empty text loads all rows with just the
                // _id and lookup columns; both queries use the element's row limit.
                if (strFilter != null && !strFilter.equals("")) {
                    c = dba.getLookupCursor(
                            lookupTable,
                            filters,
                            lookupField,
                            strFilter,
                            formPrompt.mTreeElement
                                    .getMaxRows(),
                            sortList,
                            formPrompt.mTreeElement
                                    .isSearchWildCard(),
                            formPrompt.mTreeElement.getSortType());
                } else {
                    c = dba.getLookupAllCursor(
                            lookupTable,
                            filters,
                            lookupField,
                            formPrompt.mTreeElement
                                    .getMaxRows(),
                            sortList,
                            formPrompt.mTreeElement.getSortType(), new String[]{
                                    "_id", lookupField
                            });
                }
                Date date2 = new java.util.Date();

                Log.i("ElapseTime", "ELAPSED TIME: getLookupCursor: "
                        + (date2.getTime() - date.getTime()) / 1000F
                        + " second(s)");

                // The previous adapter's cursor is closed before the adapter is replaced, so it is
                // not left open.
                if (cursorAdapter != null && cursorAdapter.getCursor() != null
                        && !cursorAdapter.getCursor().isClosed()) {
                    cursorAdapter.getCursor().close();
                }

                // The adapter gets the same table, column, filters, sort and limit settings as the
                // query, so its own filtering matches the loaded list; showUnderlying is false in
                // chooseOneField mode.
                DbLookupAdapter adapter = new DbLookupAdapter(getContext(), c);
                adapter.tableName = lookupTable;
                adapter.displayColumn = lookupField;
                adapter.filterMap = filters;
                adapter.distinct = sortList;
                // exactMatch receives the element's wildcard-search flag as it is.
                adapter.exactMatch = formPrompt.mTreeElement.isSearchWildCard();
                adapter.orderBy = formPrompt.mTreeElement.getSortType();
                adapter.showUnderlying = !chooseOneField;
                String maxRows = formPrompt.mTreeElement.getMaxRows();
                Log.i("DBLookupAdapter", "setMaxRows: " + maxRows);
                adapter.limit = maxRows;
                Log.i("LookupWidget", "setPopulateCSVData count:" + c.getCount());

                actv.setAdapter(adapter);
                cursorAdapter = adapter;
            }
            // The threshold and item listener are set even when the table is missing; the click
            // listener is added only when the last isReadOnly result was false.
            actv.setThreshold(1);
            if (!readOnly) {
                actv.setOnClickListener(clickListener);
            }
            actv.setOnItemClickListener(itemClickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dba.release();
    }

    @Override
    public void setAnswer(FormEntryPrompt prompt) {
        formPrompt = prompt;
        String strAnswer = prompt.getAnswerText();
        Log.i("LookupWidget", "setAnswer ans:" + strAnswer);
        if (strAnswer != null) {
            String strOriAnswer = strAnswer;
            // If choose one field
            if (chooseOneField) {
                // In chooseOneField mode only the caption after the last "$$" goes into the box,
                // so "A12$$Widget" becomes "Widget"; the underlying part is only logged.
                String[] values = strOriAnswer.split("\\$\\$");
                String bindaryVal;
                if (values.length >= 2) {
                    strAnswer = values[values.length - 1];
                    bindaryVal = values[0];
                } else {
                    bindaryVal = strAnswer;
                }
                Log.i("DBLookupAdapter", "bindView captionText: " + strAnswer + ", underlyingValue: " + bindaryVal);
            }

            autoCompleteView.setText(strAnswer);

            savedAnswer = strAnswer;
            originalValue = strAnswer;
        } else {
            autoCompleteView.setText(""); // reset value to null

            savedAnswer = "";
            originalValue = "";

            // A display-first-match element that does not allow editing marks its condition as
            // cleared on an empty answer, which changes how setPopulateCSVData compares filters.
            if (formPrompt.mTreeElement.isDisplayFirtMatch()) {
                conditionCleared = !formPrompt.mTreeElement.isAllowEdit();
            }

            // Show-list-matching elements keep no previous filters; the others save the current
            // conditions for the cleared-condition comparison.
            if (formPrompt.mTreeElement.isShowListMatching()) {
                previousFilters = null;
            } else {
                previousFilters = formPrompt.getLookupCondQueryString();
            }
        }
        if (!useDispOnly) {
            // Release builds rebuild the list only while filters is set; non-release builds always
            // rebuild.
            if (AppConstants.isRelease) {
                if (filters != null) {
                    setPopulateCSVData();
                }
            } else {
                setPopulateCSVData();
            }
            setDropDownLayoutAndTextSize(prompt);
        }

        autoCompleteView
                .setOnItemClickListener(itemClickListener);

        String text = autoCompleteView.getText().toString();
        setCompoundDrawble(text);

        // Runs last so isReadOnly sees the new box text, which the show-list-matching rule reads.
        refreshReadOnly();
    }

    /**
     * Applies isReadOnly to the widget, box and buttons; enabling restores focus in touch mode and
     * the saved text colors, disabling saves the current colors and applies the read-only one.
     */
    public final void refreshReadOnly() {
        boolean bEnable = !isReadOnly();
        setFocusable(bEnable);
        setClickable(bEnable);
        autoCompleteView.setClickable(bEnable);
        barcodeButton.setEnabled(bEnable);
        if (nfcButton != null)
            nfcButton.setEnabled(bEnable);

        Log.i("LookupWidget", "refreshReadOnly bEnable:" + bEnable);
        if (!bEnable) {
            autoCompleteView.setFocusable(false);
            readOnlyTextColors = autoCompleteView.getTextColors();
            autoCompleteView.setTextColor(getContext().getResources()
                    .getColor(R.color.readonly_text_color));
        } else {
            autoCompleteView.setFocusableInTouchMode(true);
            if (readOnlyTextColors != null)
                autoCompleteView.setTextColor(readOnlyTextColors);
        }
    }

    /**
     * Blank text counts as selected; otherwise the text must map to a stored value, via the cache
     * in release builds (non-null means found) and via the same two exact queries as getAnswer
     * elsewhere.
     */
    public final boolean isSelectedOnList() {
        String strAnswer = autoCompleteView.getText().toString();
        Log.i("LookupWidget", "isSelectedOnList: " + strAnswer);
        boolean isSelected = true;
        if (strAnswer != null && !strAnswer.trim().equals("")) {
            isSelected = false;
            if (AppConstants.isRelease) {
                String cachedString = getCachedExactLookupString(strAnswer);
                if (cachedString != null) {
                    isSelected = true;
                }
            } else {
                // confirm if item exists on list
                FileDbAdapter dba = new FileDbAdapter(getContext());
                dba.openReadOnly();
                try {
                    Cursor c = null;
                    c = dba.getExactLookupCursorWithId(
                            lookupTable,
                            matchMode,
                            filters,
                            lookupField,
                            strAnswer,
                            formPrompt.mTreeElement
                                    .getMaxRows(),
                            sortList,
                            formPrompt.mTreeElement
                                    .getSortType(),
                            true);

                    if (c != null) {
                        int count = c.getCount();

                        if (count == 1) {
                            isSelected = true;
                        }
                        c.close();
                    }
                    if (!isSelected) {
                        c = dba.getExactLookupCursor(
                                lookupTable,
                                filters,
                                lookupField,
                                strAnswer,
                                formPrompt.mTreeElement
                                        .getMaxRows(),
                                sortList,
                                formPrompt.mTreeElement
                                        .getSortType(), false, true);

                        if (c != null) {
                            int count = c.getCount();

                            if (count >= 1) {
                                isSelected = true;
                            }
                            c.close();
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();

                } finally {
                    dba.release();
                }
            }
        }
        return isSelected;
    }

    /*
     * Check if the current value changed from the original answer
     */
    public final boolean isValueChanged() {
        // Trimmed text is compared, so " abc " and "abc" count as equal, and a set valueCleared
        // overrides the comparison entirely.
        String currentValue = autoCompleteView.getText().toString()
                .trim();

        Log.i("LookupWidget", "isValueChanged: Original: "
                + originalValue + " Current: " + currentValue);

        if (valueCleared)
            return true;

        if (originalValue == null) {
            originalValue = "";
        }
        if (!currentValue.equals(originalValue.trim())) {
            Log.i("LookupWidget", "isValueChanged: TRUE");
            return true;
        }
        Log.i("LookupWidget", "isValueChanged: FALSE");
        return false;
    }

    /**
     * Acts only when an adapter is installed: wrap-text elements get the multi-line row layout,
     * the others the single-line one, and the element's text size is applied to the rows.
     */
    public void setDropDownLayoutAndTextSize(FormEntryPrompt prompt) {
        DbLookupAdapter dbLookupAdapter = (DbLookupAdapter) autoCompleteView.getAdapter();
        if (dbLookupAdapter != null) {
            if (prompt.mTreeElement.isWrapText()) {
                dbLookupAdapter.dropDownResId = R.layout.lookup_multiline_dropdown_item;
            } else {
                dbLookupAdapter.dropDownResId = R.layout.lookup_dropdown_item;
            }
            dbLookupAdapter.setDropDownTextSize(prompt.mTreeElement.getTextSize());
        }
    }

    /**
     * Registers this widget on the form activity, then starts the scanner that applies: the PDF417
     * scan activity, a built-in hardware scanner, or the generic capture intent.
     */
    public final void captureBarcode() {
        Log.d("LookupWidget", "captureBarcode");
        Intent i = AppUtils.getBarcodeCaptureIntent(getContext());
        if (getContext() instanceof FormEntryActivity) {
            // the scan comes back to the form screen, which hands it to this question
            ((FormEntryActivity) getContext()).lookupWidget = this;
        }

        // The PDF417 scan activity is started with its own request code rather than
        // BARCODE_CAPTURE.
        if (i.getComponent().getClassName().contains("Pdf417ScanActivity")) {
            ((Activity) getContext()).startActivityForResult(i, 14);
        } else {
            // A built-in hardware scanner is used only from the form activity, with the element's
            // timeout when the scan-if setting is ignored and zero otherwise.
            if (ZebraActivity.isScannerAvailable(getContext())) {
                if (getContext() instanceof FormEntryActivity) {
                    long timeoutforscan = 0;
                    if (questionView.getFormEntryPrompt().isIgnoreScanIf()) {
                        timeoutforscan = questionView.getFormEntryPrompt().mTreeElement.getIgnoreScanTimeout();
                    }
                    ((FormEntryActivity) getContext()).startZebraScan(timeoutforscan);
                }
            } else {
                // With scan-if ignored, min and max come from the question's constraint into an
                // array that starts as "0","0", and are passed with the timeout as intent extras.
                if (questionView.getFormEntryPrompt().isIgnoreScanIf()) {
                    String[] values = new String[]{"0", "0"};
                    FormEntryModel model = FormEntryActivity.mFormEntryController.model;
                    AppUtils.getMinMaxOfConstraint(questionView.getFormEntryPrompt(),
                            model, values);
                    i.putExtra("min", Integer.parseInt(values[0]));
                    i.putExtra("max", Integer.parseInt(values[1]));
                    i.putExtra("timeout", questionView.getFormEntryPrompt().mTreeElement.getIgnoreScanTimeout());
                }
                ((Activity) getContext()).startActivityForResult(i, FormEntryActivity.BARCODE_CAPTURE);
            }
        }
    }

    /**
     * Empties the box, which fires the text watcher and so refreshes the icon.
     */
    public final void clearText() {
        doFormsAutoCompleteTextView autoCompleteText = autoCompleteView;
        Log.i("LookupWidget",
                "clearText: " + autoCompleteView.getText());
        autoCompleteText.setText(null);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            public void run() {
            }

        }, 2000);
    }

    /**
     * Returns the stored lookup value for typed text, or null when no single row matches; blank
     * text and a widget with no table yet return the text itself. Hits are cached but misses are
     * not, so a miss is queried again on the next call.
     */
    public final String getCachedExactLookupString(String original) {
        String result;
        boolean bCached = cachedLookupStrings.containsKey(original);
        if (bCached) {
            result = (String) cachedLookupStrings.get(original);
        } else if (original.trim().equals("")) {
            result = original;
        } else if (lookupTable == null) {
            Log.i("LookupWidget", "getCachedExactLookupString: s:" + original + "-> s1 lookup not yet init");
            result = original;
        } else {
            result = null;
            FileDbAdapter dba = new FileDbAdapter(getContext());
            dba.openReadOnly();
            Cursor c = null;
            try {
                // Both queries pass a row limit of "1", so a count of one here means some row
                // matched.
                c = dba.getExactLookupCursorWithId(
                        lookupTable,
                        matchMode,
                        filters,
                        lookupField,
                        original,
                        "1",
                        sortList,
                        formPrompt.mTreeElement.getSortType(),
                        false);
                boolean isFound = false;
                if (c != null && c.getCount() == 1) {
                    result = c.getString(c.getColumnIndex(lookupField));
                    cachedLookupStrings.put(original, result);
                    isFound = true;
                }
                if (c != null) {
                    c.close();
                }
                if (!isFound) {
                    c = dba.getExactLookupCursor(
                            lookupTable,
                            filters,
                            lookupField,
                            original,
                            "1",
                            sortList,
                            formPrompt.mTreeElement.getSortType(),
                            chooseOneField && limitToList,
                            false);
                    if (c != null && c.getCount() == 1) {
                        result = c.getString(c.getColumnIndex(lookupField));
                        // With chooseOneField and limitToList the found value is cut to its
                        // caption, and it is cached only when that caption equals the typed text;
                        // typed "Widget" matching "A12$$Widget" caches "Widget", while a differing
                        // caption is returned uncached.
                        if (chooseOneField && limitToList) {
                            String captionText = result;
                            String[] values = captionText.split("\\$\\$");
                            if (values.length >= 2) {
                                captionText = values[values.length - 1];
                                result = captionText;
                            }
                            if (original.equals(result)) {
                                Log.i("LookupWidget", "getCachedExactLookupString captionText: " + captionText);
                                cachedLookupStrings.put(original, original);
                                result = original;
                            }
                        } else {
                            cachedLookupStrings.put(original, result);
                        }
                    }
                    if (c != null) {
                        c.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                } finally {
                    dba.release();
                }
            }
        }
        Log.i("LookupWidget", "getCachedExactLookupString: s:" + original + "-> s1:" + result
                + (bCached ? "(cached)" : ""));
        return result;
    }

    /**
     * returns if there is only 1 entry on the list.
     *
     * @return returns true if the single entry is found. Otherwise false.
     */
    public final boolean hasOneRecord() {
        // A limit of "2" is enough to tell one row from several; a missing table or any error
        // counts as zero rows, giving false.
        Cursor c = null;
        int count = 0;
        FileDbAdapter dba = new FileDbAdapter(getContext());
        dba.openReadOnly();
        try {
            String containerTable = formPrompt.mTreeElement
                    .getLookup().lookupTable;
            String[] containerFields = formPrompt.mTreeElement
                    .getLookup().lookupField.split(",");
            String selectField = "";
            if (containerFields != null && containerFields.length > 0) {
                selectField = containerFields[0];
            }
            // Uses the prompt's current conditions directly, not the filters field, so the count
            // follows the latest conditions even before the list is rebuilt.
            if (dba.isTableExists(containerTable)) {
                c = dba.getLookupAllCursor(
                        containerTable,
                        formPrompt.getLookupCondQueryString(),
                        selectField,
                        "2",
                        sortList,
                        formPrompt.mTreeElement
                                .getSortType(), new String[]{
                                "_id", selectField
                        });
                count = c.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } finally {
                dba.release();
            }
        }
        Log.i("LookupWidget", "hasOneRecord count:" + count);
        return count == 1;
    }

    /**
     * Recomputes read-only state and stores it in readOnly: a read-only prompt wins, allowEdit
     * makes the field editable, display-first-match makes it read-only, and with
     * show-list-matching it is read-only when a single result exists; any other case is editable.
     */
    public final boolean isReadOnly() {
        boolean retVal = true;
        if (!formPrompt.isReadOnly()) {
            if (!formPrompt.mTreeElement.isAllowEdit()) {
                if (!formPrompt.mTreeElement.isDisplayFirtMatch()) {
                    boolean bSingleResult;
                    if (formPrompt.mTreeElement.isShowListMatching()) {
                        boolean bSaved = false;
                        if (context instanceof FormEntryActivity) {
                            bSaved = ((FormEntryActivity) context).saved;
                        }

                        String strAnswer = autoCompleteView.getText().toString();
                        boolean hasValue = strAnswer != null && !strAnswer.equals("");
                        // After a save, a non-empty box counts as a single result without a query;
                        // otherwise hasOneRecord queries the table, so this method can touch the
                        // database on each call.
                        if (bSaved) {
                            if (hasValue) {
                                bSingleResult = true;
                            } else {
                                bSingleResult = hasOneRecord();
                            }
                        } else {
                            bSingleResult = hasOneRecord();
                        }
                        Log.i("LookupWidget", "isReadOnlyForShowListMatching bSaved:"
                                + bSaved + " strAnswer:" + strAnswer + " isShowListMatching:" + formPrompt.mTreeElement
                                .isShowListMatching() + " ret:" + bSingleResult);
                    } else {
                        Log.i("LookupWidget", "isReadOnlyForShowListMatching isShowListMatching:"
                                + formPrompt.mTreeElement.isShowListMatching() + " ret:false");
                        bSingleResult = false;
                    }
                    if (!bSingleResult) {
                        retVal = false;
                    }
                }
            } else {
                retVal = false;
            }
        }
        readOnly = retVal;
        return retVal;
    }

    public final boolean shouldShowKeyboardFirst() {
        // True only when the element asks for keyboard first and the screen size in inches reaches
        // its threshold, so a 10-inch screen with a threshold of 7 gives true; the context must be
        // an Activity.
        return formPrompt.mTreeElement.isKeyBoardFirst()
                && AppUtils.getScreenSizeInInch((Activity) getContext()) >= formPrompt.mTreeElement.getKeyBoardFirstScreenSize();
    }

    @Override
    public void setShadedTextColor(ColorStateList color) {
        TextView answerText = autoCompleteView;
        if (answerText != null) {
            answerText.setTextColor(color);
        }
    }

    public void setCompoundDrawble(String text) {
        // Read-only widgets get no icons; otherwise text shows the eraser, and empty text shows
        // the composite icon when the current orientation's option is set or the plain search icon
        // when it is not.
        boolean bEmpty = text == null || text.equals("");
        Drawable icon = null;

        if (isReadOnly()) {
            autoCompleteView.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, null, null);
        } else {
            Drawable[] drawables = autoCompleteView.getCompoundDrawables();
            Drawable current = drawables[2];
            int orientation = context.getResources().getConfiguration().orientation;
            if (!bEmpty) {
                icon = eraserIcon;
            } else if ((orientation == Configuration.ORIENTATION_PORTRAIT && formPrompt.mTreeElement
                    .getKeyboardOptions(TreeElement.KeyBoardOptions.KB_ICON_PORTR))) {
                icon = eraserSearchIcon;
            } else if ((orientation == Configuration.ORIENTATION_LANDSCAPE && formPrompt.mTreeElement
                    .getKeyboardOptions(TreeElement.KeyBoardOptions.KB_ICON_LAND))) {
                icon = eraserSearchIcon;
            } else {
                icon = searchIcon;
            }

            // Comparing references skips resetting the drawable when the chosen icon is already in
            // place.
            if (icon != current) {
                autoCompleteView.setCompoundDrawablesWithIntrinsicBounds(null,
                        null, icon, null);
            }
        }
    }

    public void setDropDownKeyboardAction(Action action) {
        dropDownKeyboardAction = action;
    }

    /**
     * ONKEYBOARD also serves as a pending extraAction mode, LAST asks requestDropDownOrKeyboard to
     * replay lastAction, and NONE is the idle extraAction value.
     */
    public enum Action {
        ONCLEAR,
        ONFOCUS,
        ONCLICK,
        ONITEMCLICK,
        NEXT_FORMVIEW,
        ORIENTATION,
        KEYBOARD_DONE, ONKEYBOARD, LAST, BOTH_HIDE, NONE;
    }

    /**
     * HIDE_KEYBOARD serves as the idle value of toggleKeyboardRequest; requestDropDownOrKeyboard
     * acts only on DROPDOWN, KEYBOARD and BOTH.
     */
    public enum Request {
        DROPDOWN, KEYBOARD, BOTH, HIDE_KEYBOARD;
    }
}
