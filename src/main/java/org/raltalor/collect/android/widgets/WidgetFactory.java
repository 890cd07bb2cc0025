/*
 * Turns a FormEntryPrompt into a concrete FormWidget, in one of two ways: as a full question
 * widget or as a compact widget for a table row. Both methods switch first on the prompt's control
 * type, and for control type 1 they switch again on the tree element's data type and flags such as
 * trends, RFID, retrieve, lookup and screen size. Several widgets are assembled right here: fields
 * are reset, a layout is inflated into the widget, child views are looked up and listeners are
 * bound, in that order. createWidget hands the prompt to every result through setPrompt at the
 * end, while createTableWidget instead passes the prompt, the row's QuestionView and its change
 * listener into most constructors. Unknown control types fall back to a StringWidget in both
 * methods.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.widgets.TabletTrendWidget;

import java.util.ArrayList;

import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;

/**
 * Only static factory methods are shown, so callers use the class directly and never create an
 * instance of it.
 */
public abstract class WidgetFactory {
    /**
     * Builds the widget for a prompt shown on its own question screen, chosen by control type
     * and, for plain inputs, by data type.
     */
    public static FormWidget createWidget(Context context, String str, FormEntryPrompt styledFormEntryPrompt) {
        FormWidget questionWidget;
        // Any control type not matched below, including control type 1 values with no case, ends
        // in a plain StringWidget, so the result is never null before setPrompt runs.
        switch (styledFormEntryPrompt.getControlType()) {
            case 1:
                // The tree element is read from the prompt's mTreeElement field and is used only
                // inside control type 1, for the data type and the per-element flags.
                TreeElement treeElement = styledFormEntryPrompt.mTreeElement;
                switch (treeElement.dataType) {
                    case 2:
                        // The trend flag is checked before the ordinary numeric widget, so an
                        // element with this flag never gets IntegerWidget, whatever else it
                        // carries.
                        if (treeElement.isTrendsControl()) {
                            questionWidget = new TabletTrendWidget(context, styledFormEntryPrompt, null, null);
                        } else {
                            questionWidget = new IntegerWidget(context);
                        }
                        ((IntegerWidget) questionWidget).setInstancePath(str);
                        break;
                    case 3:
                        if (treeElement.isTrendsControl()) {
                            questionWidget = new TabletTrendWidget(context, styledFormEntryPrompt, null, null);
                        } else {
                            questionWidget = new DecimalWidget(context);
                        }
                        ((DecimalWidget) questionWidget).setInstancePath(str);
                        break;
                    case 4:
                        // Data types 4 and 6 both build a DateTimeWidget, 4 through the
                        // two-argument constructor with 0 and 6 through the one-argument
                        // constructor, while data type 5 gets TimeWidget.
                        questionWidget = new DateTimeWidget(context, 0);
                        break;
                    case 5:
                        questionWidget = new TimeWidget(context);
                        break;
                    case 6:
                        questionWidget = new DateTimeWidget(context);
                        break;
                    case 10:
                        // The geo point widget is put together here rather than in its
                        // constructor. geoAdvanced must be taken from the tree element before the
                        // layout choice below, because it picks which layout is inflated and which
                        // image gets the click listener.
                        GeoPointWidget geoPointWidget = new GeoPointWidget(context);
                        geoPointWidget.initialized = false;
                        geoPointWidget.loadingMap = false;
                        geoPointWidget.geoAdvanced = false;
                        geoPointWidget.clickListener = new GeoPointWidget.ActionClickListener(geoPointWidget);
                        geoPointWidget.lastDate = null;
                        geoPointWidget.animation = FormEntryActivity.AnimationType.FADE;
                        geoPointWidget.tableMode = false;
                        geoPointWidget.context = context;
                        geoPointWidget.geoAdvanced = treeElement.isGeoAdvanced();
                        // The string "layout_inflater" is the value of
                        // Context.LAYOUT_INFLATER_SERVICE, so this returns the context's
                        // LayoutInflater.
                        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
                        if (geoPointWidget.geoAdvanced) {
                            // Inflating with attachToRoot true adds the layout's views as children
                            // of the widget itself, which is why findViewById on the widget finds
                            // action_image and map_image right after.
                            layoutInflater.inflate(R.layout.geopoint_advanced_widget, geoPointWidget, true);
                            geoPointWidget.actionImage = (ImageView) geoPointWidget.findViewById(R.id.action_image);
                            geoPointWidget.mapImage = (ImageView) geoPointWidget.findViewById(R.id.map_image);
                        } else {
                            layoutInflater.inflate(R.layout.geopoint_widget, geoPointWidget, true);
                            ImageView imageView = (ImageView) geoPointWidget.findViewById(R.id.map_image);
                            geoPointWidget.mapImage = imageView;
                            // Only the simple layout gets MapClickListener on its map image. The
                            // advanced layout instead keeps a reference to action_image, and no
                            // listener is set on its map image here.
                            imageView.setOnClickListener(new GeoPointWidget.MapClickListener(geoPointWidget));
                        }
                        // Both layouts are searched for action_button and display_text after
                        // either branch, so each layout needs both ids, or these fields end up
                        // null. answerText is a new TextView that is not added to the layout.
                        geoPointWidget.actionButton = (Button) geoPointWidget.findViewById(R.id.action_button);
                        geoPointWidget.answerText = new TextView(geoPointWidget.getContext());
                        geoPointWidget.displayText = (TextView) geoPointWidget.findViewById(R.id.display_text);
                        questionWidget = geoPointWidget;
                        break;
                    case 11:
                        // The RFID flag alone picks between RfidWidget and BarcodeWidget for data
                        // type 11.
                        if (treeElement.isUseRFID()) {
                            questionWidget = new RfidWidget(context);
                        } else {
                            questionWidget = new BarcodeWidget(context);
                        }
                        break;
                    case 13:
                        questionWidget = new EmailReportWidget(context);
                        break;
                    case 16:
                        questionWidget = new SaveAndSendWidget(context);
                        break;
                    case 19:
                        // getAction is compared against two fixed codes: 32 gives PlainWidget, 43
                        // gives AttachFormWidget with formPrompt cleared, and any other value
                        // gives ActionWidget.
                        if (treeElement.getAction() == 32) {
                            questionWidget = new PlainWidget(context);
                        } else if (treeElement.getAction() == 43) {
                            AttachFormWidget attachFormWidget = new AttachFormWidget(context);
                            attachFormWidget.formPrompt = null;
                            questionWidget = attachFormWidget;
                        } else {
                            questionWidget = new ActionWidget(context);
                        }
                        break;
                    case 20:
                        // The NFC widget starts unbuilt and not compact, with no action image and
                        // a scan click listener bound to this same widget.
                        NfcWidget nfcWidget = new NfcWidget(context);
                        nfcWidget.built = false;
                        nfcWidget.compact = false;
                        nfcWidget.actionImage = null;
                        nfcWidget.clickListener = new NfcWidget.NfcScanClickListener(nfcWidget);
                        questionWidget = nfcWidget;
                        break;
                    case 21:
                        // The counter's fields, among them step 1, an empty starButtons list and
                        // no slider, are set before the counter_widget layout is inflated into it.
                        // Its up, down and value views are then looked up, so the layout must
                        // contain all three ids or the setTextSize call below throws.
                        CounterWidget counterWidget = new CounterWidget(context);
                        counterWidget.step = 1L;
                        counterWidget.focusRequested = false;
                        counterWidget.initialized = false;
                        counterWidget.starButtons = new ArrayList();
                        counterWidget.slider = null;
                        counterWidget.tempFlag = false;
                        counterWidget.focusListener = new CounterWidget.FocusListener(counterWidget);
                        ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.counter_widget, counterWidget, true);
                        counterWidget.upButton = (Button) counterWidget.findViewById(R.id.counter_up_button);
                        counterWidget.downButton = (Button) counterWidget.findViewById(R.id.counter_down_button);
                        TextView textView = (TextView) counterWidget.findViewById(R.id.counter_value);
                        counterWidget.valueText = textView;
                        // The counter value is 23sp and follows the
                        // user's font scale.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0f);
                        questionWidget = counterWidget;
                        break;
                    case 22:
                        // initialize() runs only after both listener fields are assigned: the
                        // change listener to null and the focus listener to a CardFocusListener on
                        // this widget.
                        PaymentWidget paymentWidget = new PaymentWidget(context);
                        paymentWidget.mQuestionViewChangeListener = null;
                        paymentWidget.mFocusChangeListener = new PaymentWidget.CardFocusListener(paymentWidget);
                        paymentWidget.initialize();
                        questionWidget = paymentWidget;
                        break;
                    case 23:
                        ShippingRateWidget shippingRateWidget = new ShippingRateWidget(context);
                        // The shipping rate answer starts as an empty string. Unlike the table
                        // version, no rate table is set up here.
                        shippingRateWidget.answerText = "";
                        questionWidget = shippingRateWidget;
                        break;
                    default:
                        // The flags are checked in a fixed order: retrieve, then lookup, then
                        // score summary. So an element that is both retrieve and lookup gets
                        // RetrieveWidget, and only the final StringWidget fallback receives the
                        // instance path.
                        if (treeElement.isRetrieve()) {
                            questionWidget = new RetrieveWidget(context);
                        } else if (styledFormEntryPrompt.isLookupAvailable()) {
                            questionWidget = new LookupWidget(context, R.layout.auto_complete);
                        } else if (treeElement.isScoreSummaryControl()) {
                            questionWidget = new ScoreSummaryWidget(context, styledFormEntryPrompt, null);
                        } else {
                            StringWidget stringWidget = new StringWidget(context);
                            stringWidget.setInstancePath(str);
                            questionWidget = stringWidget;
                        }
                        break;
                }
                // Leaves the outer switch after the data-type switch so that control type 1 does
                // not fall into control type 2.
                break;
            case 2:
                questionWidget = new SelectOneWidget(context);
                break;
            case 3:
                questionWidget = new SelectMultiWidget(context);
                break;
            case 9:
                questionWidget = new YesNoWidget(context);
                break;
            case 10:
                // Control types 10, 12, 13 and 14 build image, audio, video and sketch widgets
                // that take the instance path in their constructors.
                questionWidget = new ImageWidget(context, str);
                break;
            case 12:
                questionWidget = new AudioWidget(context, str);
                break;
            case 13:
                questionWidget = new VideoWidget(context, str);
                break;
            case 14:
                questionWidget = new SketchWidget(context, str);
                break;
            case 15:
                AppUtils.instance.getClass();
                // The signature path is first passed through AppUtils.reLocateSignature with the
                // prompt, and SignatureWidget receives the returned path, not the raw instance
                // path.
                questionWidget = new SignatureWidget(context, AppUtils.reLocateSignature(str, styledFormEntryPrompt));
                break;
            case 16:
                // Outside a table there is no QuestionView or change listener, so the image viewer
                // and attachment widgets receive null for them.
                questionWidget = new ImageViewerWidget(context, styledFormEntryPrompt, null);
                break;
            case 17:
                questionWidget = new AttachmentWidget(context, str, styledFormEntryPrompt, null, null);
                break;
            default:
                questionWidget = new StringWidget(context);
                break;
        }
        // setPrompt is called on every widget built above, including those that already got the
        // prompt in their constructor, such as TabletTrendWidget, ScoreSummaryWidget,
        // ImageViewerWidget and AttachmentWidget.
        questionWidget.setPrompt(styledFormEntryPrompt);
        return questionWidget;
    }

    /**
     * Builds the compact widget used inside a table row. When isGrid is set, select questions
     * get a plain tablet text widget instead of their select widget.
     */
    public static FormWidget createTableWidget(Context context, FormEntryPrompt styledFormEntryPrompt, QuestionView questionView, String str, QuestionView.OnQuestionViewChangeListener onQuestionViewChangeListener, boolean isGrid) {
        FormWidget questionWidget;
        // The tree element is read once before the switch because the data-type cases and the
        // signature case both use it.
        TreeElement treeElement = styledFormEntryPrompt.mTreeElement;
        switch (styledFormEntryPrompt.getControlType()) {
            case 1:
                switch (treeElement.dataType) {
                    case 2:
                        // Data type 2 uses an editable table text widget that gets the instance
                        // path, the prompt, the listener and the view.
                        questionWidget = new TableEditTextWidget(context, str, styledFormEntryPrompt, onQuestionViewChangeListener, questionView);
                        break;
                    case 3:
                        // Order matters in this styling sequence: setTextAppearance applies the
                        // style's text size, so the size is read only after it and then scaled.
                        // Running the scaling first would let the style overwrite it.
                        TableDecimalWidget tableDecimalWidget = new TableDecimalWidget(context, str, styledFormEntryPrompt, onQuestionViewChangeListener, questionView);
                        tableDecimalWidget.setBackgroundDrawable(null);
                        tableDecimalWidget.setTextAppearance(tableDecimalWidget.getContext(), R.style.TabletStringWidgetText);
                        // Both reads return the same style size, so the result is size plus size
                        // times getTableTextSize. A table text size of 0 leaves the style size
                        // unchanged, and 0.25 on a 40px size gives 50px.
                        float textSize2 = tableDecimalWidget.getTextSize();
                        float textSize3 = tableDecimalWidget.getTextSize();
                        // The new size is size × (1 + q0()); e.g. 20px with
                        // q0() of 0.5 gives 30px.
                        tableDecimalWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, (styledFormEntryPrompt.getTableTextSize() * textSize3) + textSize2);
                        // Right alignment is the default, and the justification below may replace
                        // it.
                        tableDecimalWidget.setGravity(Gravity.RIGHT);
                        // The padding dimension is cast to int, so 12.75px becomes 12.
                        // setTablePadding then gets the chance to adjust the padding further.
                        int dimension = (int) context.getResources().getDimension(R.dimen.table_edit_text_padding);
                        tableDecimalWidget.setPadding(dimension, dimension, dimension, dimension);
                        StringWidget.setTablePadding(tableDecimalWidget.getContext(), tableDecimalWidget);
                        // Justification 0 aligns left, 1 centers and 2 aligns right. Any other
                        // value, or no justification at all, keeps the right alignment set above.
                        if (treeElement.hasJustification()) {
                            if (treeElement.getAnswerJustification() == 0) {
                                tableDecimalWidget.setGravity(Gravity.LEFT);
                            } else if (treeElement.getAnswerJustification() == 1) {
                                tableDecimalWidget.setGravity(Gravity.CENTER_HORIZONTAL);
                            } else if (treeElement.getAnswerJustification() == 2) {
                                tableDecimalWidget.setGravity(Gravity.RIGHT);
                            }
                        }
                        questionWidget = tableDecimalWidget;
                        break;
                    case 4:
                        // Data types 4, 5 and 6 all use the same TableDateTimeWidget constructor,
                        // with no argument that tells them apart.
                        questionWidget = new TableDateTimeWidget(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener);
                        break;
                    case 5:
                        questionWidget = new TableDateTimeWidget(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener);
                        break;
                    case 6:
                        questionWidget = new TableDateTimeWidget(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener);
                        break;
                    case 10:
                        // The geo point table widget is built by its own constructor, with the
                        // trailing flag true, unlike the hand-built full-screen version.
                        questionWidget = new GeoPointWidget(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener, true);
                        break;
                    case 11:
                        // Both branches inflate table_barcode_widget and style barcodeValue the
                        // same way: no background, the tablet text style, the scaled size and
                        // table padding. Only the widget class depends on the RFID flag.
                        if (treeElement.isUseRFID()) {
                            BarcodeOcrWidget barcodeOcrWidget = new BarcodeOcrWidget(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener, R.layout.table_barcode_widget, true);
                            barcodeOcrWidget.barcodeValue.setBackgroundDrawable(null);
                            barcodeOcrWidget.barcodeValue.setTextAppearance(barcodeOcrWidget.getContext(), R.style.TabletStringWidgetText);
                            TextView textView2 = barcodeOcrWidget.barcodeValue;
                            float textSize4 = textView2.getTextSize();
                            float textSize5 = barcodeOcrWidget.barcodeValue.getTextSize();
                            // This uses the same size formula as the decimal field: the style size
                            // plus that size times the table text size.
                            textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (styledFormEntryPrompt.getTableTextSize() * textSize5) + textSize4);
                            StringWidget.setTablePadding(barcodeOcrWidget.getContext(), barcodeOcrWidget.barcodeValue);
                            questionWidget = barcodeOcrWidget;
                            break;
                        } else {
                            ReadOnlyWidget readOnlyWidget = new ReadOnlyWidget(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener, R.layout.table_barcode_widget, true);
                            readOnlyWidget.barcodeValue.setBackgroundDrawable(null);
                            readOnlyWidget.barcodeValue.setTextAppearance(readOnlyWidget.getContext(), R.style.TabletStringWidgetText);
                            TextView textView3 = readOnlyWidget.barcodeValue;
                            float textSize6 = textView3.getTextSize();
                            float textSize7 = readOnlyWidget.barcodeValue.getTextSize();
                            textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (styledFormEntryPrompt.getTableTextSize() * textSize7) + textSize6);
                            StringWidget.setTablePadding(readOnlyWidget.getContext(), readOnlyWidget.barcodeValue);
                            questionWidget = readOnlyWidget;
                            break;
                        }
                    case 13:
                        // Data types 13 and 16 build the same widgets as the full-screen factory,
                        // with no listener or QuestionView.
                        questionWidget = new EmailReportWidget(context);
                        break;
                    case 15:
                        // Data type 15 has a case only in the table factory. Outside a table it
                        // falls to the RetrieveWidget, LookupWidget, ScoreSummaryWidget or
                        // StringWidget default.
                        questionWidget = new TableLabelWidget(context, styledFormEntryPrompt, questionView);
                        break;
                    case 16:
                        questionWidget = new SaveAndSendWidget(context);
                        break;
                    case 19:
                        // Only action 43 is special-cased in tables. Action 32, which gives
                        // PlainWidget outside tables, gets ActionWidget here.
                        if (treeElement.getAction() == 43) {
                            questionWidget = new AttachFormWidget(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener);
                            break;
                        } else {
                            questionWidget = new ActionWidget(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener, true);
                            break;
                        }
                    case 20:
                        // The NFC data type is shown in a table as a SimpleWidget inflated from
                        // table_nfc_widget, and its editText gets the usual table text styling.
                        SimpleWidget simpleWidget = new SimpleWidget(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener, R.layout.table_nfc_widget, true);
                        simpleWidget.editText.setBackgroundDrawable(null);
                        simpleWidget.editText.setTextAppearance(simpleWidget.getContext(), R.style.TabletStringWidgetText);
                        TextView textView4 = simpleWidget.editText;
                        float textSize8 = textView4.getTextSize();
                        float textSize9 = simpleWidget.editText.getTextSize();
                        textView4.setTextSize(TypedValue.COMPLEX_UNIT_PX, (styledFormEntryPrompt.getTableTextSize() * textSize9) + textSize8);
                        StringWidget.setTablePadding(simpleWidget.getContext(), simpleWidget.editText);
                        questionWidget = simpleWidget;
                        break;
                    case 21:
                        AppUtils.instance.getClass();
                        // On a large screen the counter becomes a plain editable text field.
                        // Otherwise the dedicated TableCounterWidget is used.
                        if (AppUtils.isLargeScreen(context)) {
                            questionWidget = new TableEditTextWidget(context, str, styledFormEntryPrompt, onQuestionViewChangeListener, questionView);
                            break;
                        } else {
                            questionWidget = new TableCounterWidget(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener);
                            break;
                        }
                    case 22:
                        questionWidget = new PaymentWidget(context, str, styledFormEntryPrompt, onQuestionViewChangeListener, questionView);
                        break;
                    case 23:
                        // answerText is cleared before setupRateTable runs, so the rate table is
                        // built with an empty answer field.
                        ShippingRateWidget shippingRateWidget = new ShippingRateWidget(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener, false);
                        shippingRateWidget.answerText = "";
                        shippingRateWidget.setupRateTable(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener);
                        questionWidget = shippingRateWidget;
                        break;
                    default:
                        AppUtils.instance.getClass();
                        // On a large screen every default data type becomes a TabletStringWidget,
                        // before the retrieve and lookup flags are even checked.
                        if (AppUtils.isLargeScreen(context)) {
                            questionWidget = new TabletStringWidget(context, str, styledFormEntryPrompt, onQuestionViewChangeListener, questionView);
                            break;
                        } else if (treeElement.isRetrieve()) {
                            RetrieveWidget gridWidget = new RetrieveWidget(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener, true);
                            // With autoStamp, the visible action button and image are made
                            // INVISIBLE rather than GONE, so they still take up their space in the
                            // row.
                            if (treeElement.autoStamp) {
                                View view = gridWidget.actionButton;
                                if (view != null && view.getVisibility() == View.VISIBLE) {
                                    gridWidget.actionButton.setVisibility(View.INVISIBLE);
                                }
                                View view2 = gridWidget.actionImage;
                                if (view2 != null && view2.getVisibility() == View.VISIBLE) {
                                    gridWidget.actionImage.setVisibility(View.INVISIBLE);
                                }
                            }
                            // The row minimum height is applied only when the action button is
                            // still visible, so when autoStamp has just hidden it, the button
                            // keeps its own minimum height.
                            View view3 = gridWidget.actionButton;
                            if (view3 != null && view3.getVisibility() == View.VISIBLE) {
                                float dimension3 = gridWidget.getResources().getDimension(R.dimen.table_row_min_height);
                                gridWidget.actionButton.setMinHeight((int) dimension3);
                            }
                            questionWidget = gridWidget;
                            break;
                        } else if (styledFormEntryPrompt.isLookupAvailable() && treeElement.isLEBluetooth() && !styledFormEntryPrompt.isUseDispOnly()) {
                            TableLookupWidget tableLookupWidget = new TableLookupWidget(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener);
                            tableLookupWidget.autoCompleteView.setBackground(null);
                            tableLookupWidget.autoCompleteView.setTextAppearance(R.style.TabletStringWidgetText);
                            TextView textView5 = tableLookupWidget.autoCompleteView;
                            float textSize10 = textView5.getTextSize();
                            float textSize11 = tableLookupWidget.autoCompleteView.getTextSize();
                            textView5.setTextSize(TypedValue.COMPLEX_UNIT_PX, (styledFormEntryPrompt.getTableTextSize() * textSize11) + textSize10);
                            int dimension4 = (int) context.getResources().getDimension(R.dimen.table_edit_text_padding);
                            tableLookupWidget.autoCompleteView.setPadding(dimension4, dimension4, dimension4, dimension4);
                            StringWidget.setTablePadding(tableLookupWidget.getContext(), tableLookupWidget.autoCompleteView);
                            // The caption container is hidden with GONE, so it takes no space in
                            // the row. The null check covers layouts without this id.
                            View findViewById = tableLookupWidget.findViewById(R.id.caption_container);
                            if (findViewById != null) {
                                findViewById.setVisibility(View.GONE);
                            }
                            questionWidget = tableLookupWidget;
                            break;
                        } else if (!styledFormEntryPrompt.isLookupAvailable() || styledFormEntryPrompt.isUseDispOnly()) {
                            questionWidget = new TabletStringWidget(context, str, styledFormEntryPrompt, onQuestionViewChangeListener, questionView);
                            break;
                        } else {
                            // This branch is reached only for a lookup that is available, not
                            // display-only and without the LE Bluetooth flag. It uses the
                            // auto_complete_grid layout.
                            TableLookupWidget2 tableLookupWidget2 = new TableLookupWidget2(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener, R.layout.auto_complete_grid);
                            if (!styledFormEntryPrompt.isUseDispOnly() && !treeElement.isUseDispOnly()) {
                                styledFormEntryPrompt.isReadOnly();
                            }
                            // This is the same styling sequence as the other table text fields:
                            // clear the background, apply the tablet style, scale the size, then
                            // apply fixed padding and table padding.
                            tableLookupWidget2.autoCompleteView.setBackgroundDrawable(null);
                            tableLookupWidget2.autoCompleteView.setTextAppearance(tableLookupWidget2.getContext(), R.style.TabletStringWidgetText);
                            TextView textView6 = tableLookupWidget2.autoCompleteView;
                            float textSize12 = textView6.getTextSize();
                            float textSize13 = tableLookupWidget2.autoCompleteView.getTextSize();
                            textView6.setTextSize(TypedValue.COMPLEX_UNIT_PX, (styledFormEntryPrompt.getTableTextSize() * textSize13) + textSize12);
                            int dimension5 = (int) context.getResources().getDimension(R.dimen.table_edit_text_padding);
                            tableLookupWidget2.autoCompleteView.setPadding(dimension5, dimension5, dimension5, dimension5);
                            StringWidget.setTablePadding(tableLookupWidget2.getContext(), tableLookupWidget2.autoCompleteView);
                            questionWidget = tableLookupWidget2;
                            break;
                        }
                }
                break;
            case 2:
                // When isGrid is set, select-one and select-multi questions are shown as text rather
                // than as their select widgets.
                if (isGrid) {
                    // The grid text widget gets the instance path and the row's listener, just as
                    // the string fallback does.
                    questionWidget = new TabletStringWidget(context, str, styledFormEntryPrompt, onQuestionViewChangeListener, questionView);
                } else {
                    questionWidget = new SelectOneWidget(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener, true);
                }
                break;
            case 3:
                // The same isGrid rule applies to select-multi as to select-one.
                if (isGrid) {
                    questionWidget = new TabletStringWidget(context, str, styledFormEntryPrompt, onQuestionViewChangeListener, questionView);
                } else {
                    questionWidget = new SelectMultiWidget(context, styledFormEntryPrompt, questionView, onQuestionViewChangeListener, true);
                }
                break;
            case 9:
                // The yes/no, audio and video widgets get no listener or QuestionView here, so
                // these table cells are built the same way as outside a table.
                questionWidget = new YesNoWidget(context);
                break;
            case 10:
                // Control types 10 and 14 both map to TableImageWidget with identical arguments.
                questionWidget = new TableImageWidget(context, str, styledFormEntryPrompt, onQuestionViewChangeListener, questionView);
                break;
            case 12:
                questionWidget = new AudioWidget(context, str);
                break;
            case 13:
                questionWidget = new VideoWidget(context, str);
                break;
            case 14:
                questionWidget = new TableImageWidget(context, str, styledFormEntryPrompt, onQuestionViewChangeListener, questionView);
                break;
            case 15:
                AppUtils.instance.getClass();
                // The table signature widget is put together field by field. The relocated path
                // goes to the constructor, and one click listener instance is shared by the sketch
                // button, the image and its parent.
                TableSignatureWidget tableSignatureWidget = new TableSignatureWidget(context, AppUtils.reLocateSignature(str, styledFormEntryPrompt));
                tableSignatureWidget.showEditControls = true;
                TableSignatureClickListener clickListener = new TableSignatureClickListener(tableSignatureWidget);
                tableSignatureWidget.changeListener = onQuestionViewChangeListener;
                tableSignatureWidget.questionView = questionView;
                tableSignatureWidget.binaryName = styledFormEntryPrompt.getAnswerText();
                // Inflating with a non-null root and no attach flag adds the grid signature layout
                // as children of the widget, so the findViewById calls below search it.
                LayoutInflater.from(tableSignatureWidget.getContext()).inflate(R.layout.tablet_grid_signature_widget, tableSignatureWidget);
                tableSignatureWidget.prompt = styledFormEntryPrompt;
                Button button = (Button) tableSignatureWidget.findViewById(R.id.sketch);
                tableSignatureWidget.sketchButton = button;
                button.setVisibility(View.VISIBLE);
                // The sketch button is always made visible, but it is enabled only when the prompt
                // is not read-only.
                tableSignatureWidget.sketchButton.setEnabled(!styledFormEntryPrompt.isReadOnly());
                tableSignatureWidget.sketchButton.setOnClickListener(clickListener);
                // Large signature fields take two row heights
                int i;
                if (treeElement.isLargeSize()) {
                    i = 2;
                } else {
                    i = 1;
                }
                // The image height is the row minimum height times the multiplier, cast to int.
                // For example, a 48px row gives 96px for a large field and 48px otherwise. The
                // layout params cast requires img to sit in a RelativeLayout.
                float dimension6 = tableSignatureWidget.getContext().getResources().getDimension(R.dimen.table_row_min_height) * i;
                ImageView imageView = (ImageView) tableSignatureWidget.findViewById(R.id.img);
                ((RelativeLayout.LayoutParams) imageView.getLayoutParams()).height = (int) dimension6;
                // The edit-controls flag set to true above is replaced here by the element's
                // allow-edit option, and this later value is the one that stays.
                tableSignatureWidget.showEditControls = treeElement.isAllowEditOption();
                // Read-only signatures get no click listener on the image or on its RelativeLayout
                // parent, so only the disabled button remains.
                if (!styledFormEntryPrompt.isReadOnly()) {
                    imageView.setOnClickListener(clickListener);
                    if (imageView.getParent() instanceof RelativeLayout) {
                        ((RelativeLayout) imageView.getParent()).setOnClickListener(clickListener);
                    }
                }
                // setAnswer runs last, after the layout, the button and the image height are all
                // in place.
                tableSignatureWidget.setAnswer(styledFormEntryPrompt);
                questionWidget = tableSignatureWidget;
                break;
            case 16:
                // The image viewer's fields are reset one by one, and useMinimumWidth ends as
                // true. The QuestionView must be non-null, since it receives the prompt before the
                // widget does.
                ImageViewerWidget imageViewerWidget = new ImageViewerWidget(context);
                imageViewerWidget.answerValue = "";
                imageViewerWidget.imageView = null;
                imageViewerWidget.errorText = null;
                imageViewerWidget.bitmap = null;
                imageViewerWidget.useMinimumWidth = false;
                imageViewerWidget.imageUrl = "";
                imageViewerWidget.clickListener = new ImageViewerWidget.ImageClickListener(imageViewerWidget);
                imageViewerWidget.useMinimumWidth = true;
                imageViewerWidget.questionView = questionView;
                questionView.setFormEntryPrompt(styledFormEntryPrompt);
                imageViewerWidget.setPrompt(styledFormEntryPrompt);
                questionWidget = imageViewerWidget;
                break;
            case 17:
                // Unlike the full-screen factory, the attachment widget here gets the real
                // listener and QuestionView.
                questionWidget = new AttachmentWidget(context, str, styledFormEntryPrompt, onQuestionViewChangeListener, questionView);
                break;
            default:
                // The fallback StringWidget gets neither the prompt nor the instance path.
                questionWidget = new StringWidget(context);
                break;
        }
        // Unlike createWidget, no setPrompt call follows, so each widget gets its prompt only if
        // its own branch passed it in.
        return questionWidget;
    }
}
