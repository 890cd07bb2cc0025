/*
 * A form question widget whose answer is a line of text filled by a barcode scan, by OCR or by
 * typing, and which can draw that text back as a barcode image. The full constructor inflates one
 * of two layouts: a field with scan and OCR buttons, set up by setPrompt, or an action button or
 * image, set up by setupActionButton. Clicks check the camera permission before captureBarcode or
 * OCR starts; a caller can later find the widget that started a scan with takeCapturing and hand
 * it the value through onValueChanged. Once initialized, edits notify changeListener, and
 * updateBarcodeImage re-encodes the image after a value change, setAnswer or a resize.
 */
package org.raltalor.collect.android.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.ZebraActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.HintImageView;

import java.util.EnumMap;
import java.util.Map;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

/**
 * The views are public fields, so setPrompt, setupActionButton, setAnswer and updateBarcodeImage
 * all work on the same instances. Which fields are non-null depends on the layout that was
 * inflated, because findViewById returns null for an id the layout does not contain.
 */
public class BarcodeWidget extends LinearLayout implements FormWidget, ValueListener, AnswerWidget,
        HintSettable, MinimumWidthProvider, ShadedWidget, OnRequestPermissionsResultCallback {

    /**
     * Told of every edit once initialized is true. cleanUp sets it to null.
     */
    public OnQuestionViewChangeListener changeListener;
    public Button captureButton;
    public Button ocrButton;
    public Button actionButton;
    public ImageView actionImage = null;
    public EditText barcodeValue;
    /**
     * Owned by this widget: updateBarcodeImage recycles the previous bitmap before it encodes a
     * new one, and cleanUp recycles the last one.
     */
    public Bitmap barcodeBitmap;
    public ImageView barcodeImage = null;

    /**
     * The format handed to the zxing encoder; it is set only when the question asks for a barcode
     * image.
     */
    public BarcodeFormat imageBarcodeType;

    /**
     * Stays 0 until the first onSizeChanged; while it is 0, encodeStringToBitmap sizes the image
     * from the screen width instead.
     */
    public int viewWidth = 0;
    /**
     * Set by captureBarcode once a scan has been started and cleared by takeCapturing, so at most
     * one lookup claims a given scan.
     */
    public boolean captureStarted = false;

    public QuestionView questionView;
    /**
     * True only after the full constructor has inflated a layout. setPrompt and clearAnswer branch
     * on it: false means the views are built in code rather than found in the layout.
     */
    public boolean initialized = false;
    /**
     * When true, setupActionButton leaves the container width alone, clearAnswer keeps the button
     * label, and setAnswer disables the action views without hiding them.
     */
    public boolean embedded = false;

    /**
     * No layout is inflated here, so every view field is null and initialized is false. setPrompt
     * then builds the field, the buttons and the optional image in code and adds them to this
     * layout.
     */
    public BarcodeWidget(Context context) {
        super(context);
        this.captureStarted = false;
    }

    public BarcodeWidget(Context context, FormEntryPrompt formEntryPrompt, QuestionView questionView,
                         OnQuestionViewChangeListener changeListener) {
        // Uses the default barcode_widget layout and marks the widget as not embedded.
        this(context, formEntryPrompt, questionView, changeListener, R.layout.barcode_widget, false);
    }

    public BarcodeWidget(Context context, FormEntryPrompt formEntryPrompt, QuestionView questionView,
                         OnQuestionViewChangeListener changeListener, int layout, boolean embedded) {
        super(context, null);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TreeElement questionElement = formEntryPrompt.mTreeElement;

        // A question that uses an action button always gets the action layout; the layout argument
        // is used only otherwise.
        if (questionElement.isUseActionButton()) {
            inflater.inflate(R.layout.barcode_widget_use_action, this, true);
        } else {
            inflater.inflate(layout, this, true);
        }

        this.ocrButton = (Button) findViewById(R.id.mOCRButton);
        this.captureButton = (Button) findViewById(R.id.mBarcodeButton);

        barcodeValue = (EditText) findViewById(R.id.mBarcodeValue);
        this.actionButton = (Button) findViewById(R.id.action_button);

        this.actionImage = (ImageView) findViewById(R.id.action_image);

        // Without this option barcodeImage stays null, and updateBarcodeImage then returns without
        // doing anything.
        if (questionElement.isDisplayImageBarcode()) {
            barcodeImage = (ImageView) findViewById(R.id.barcode_image);
            imageBarcodeType = questionElement.getImageBarcodeType();
        }

        // Must be set before setPrompt or setupActionButton runs, so that they style the inflated
        // views instead of creating new ones.
        this.initialized = true;
        this.embedded = embedded;
        this.questionView = questionView;
        this.changeListener = changeListener;
        questionView.setFormEntryPrompt(formEntryPrompt);

        // The action layout is configured only by setupActionButton, so the focus, click and
        // editor-action listeners below are attached only in the plain layout.
        if (questionElement.isUseActionButton()) {
            setupActionButton(formEntryPrompt);
        } else {
            setPrompt(formEntryPrompt);
            // A focus change or a click empties the field only while it shows "no media" or
            // "media error" (see setPrompt), so the user can type in its place; a typed or
            // scanned answer stays.
            barcodeValue.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (showsNoMedia()) {
                        clearAnswer();
                    }
                }
            });
            barcodeValue.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (showsNoMedia()) {
                        clearAnswer();
                    }
                }
            });
            // Hands the field to the listener so that it can handle the keyboard's editor actions
            // for this question.
            this.changeListener.setOnEditorActionListener(questionView, barcodeValue);
        }
    }

    /** Whether the field shows the text that stands for a missing scanner or a failed scan. */
    final boolean showsNoMedia() {
        String s = barcodeValue.getText().toString();
        return s.equals("no media") || s.equals("media error");
    }

    /**
     * setText(null) fires the field's TextWatcher, so once initialized the change listener hears
     * of the cleared value. Initialized and not embedded, the capture label goes back to
     * scan_data; initialized and embedded, it keeps its current text; built in code, it shows
     * get_barcode.
     */
    @Override
    public final void clearAnswer() {
        barcodeValue.setText(null);
        if (this.initialized) {
            if (!embedded) {
                captureButton.setText(getContext().getString(R.string.scan_data));
            }
        } else {
            captureButton.setText(getContext().getString(R.string.get_barcode));
        }
    }

    /**
     * Simulates a click on whichever buttons are enabled and shown, so it goes through the same
     * permission check as a tap. setPrompt leaves at most one of the two buttons visible, so
     * normally only one of them fires.
     */
    @Override
    public final void refresh() {
        if (captureButton.isEnabled() && captureButton.isShown()) {
            captureButton.performClick();
        }
        if (ocrButton.isEnabled() && ocrButton.isShown()) {
            ocrButton.performClick();
        }

    }

    /**
     * After this the widget keeps no bitmap, and it no longer has a listener to notify.
     */
    @Override
    public final void cleanUp() {
        changeListener = null;
        if (this.barcodeBitmap != null) {
            this.barcodeBitmap.recycle();
            this.barcodeBitmap = null;
        }
    }

    /**
     * Hides the buttons and the action image but leaves the text field. Each view is null-checked
     * because a given layout may not contain it.
     */
    @Override
    public final void setHint(String hint) {
        if (ocrButton != null) {
            ocrButton.setVisibility(GONE);
        }

        if (captureButton != null) {
            captureButton.setVisibility(GONE);
        }
        if (actionButton != null) {
            actionButton.setVisibility(GONE);
        }
        if (actionImage != null) {
            actionImage.setVisibility(GONE);
        }
    }

    @Override
    public final void onValueChanged(Object Data, String process) {
        // Data must be a String, or the cast throws. When initialized, the listener is notified;
        // the barcode image is redrawn for the new value.
        barcodeValue.setText((String) Data);
        if (this.initialized) {
            this.changeListener.onEditTextChanged(questionView);
        }
        updateBarcodeImage();
    }

    /**
     * The null check covers a widget whose field has not been found or built yet.
     */
    @Override
    public void setShadedTextColor(ColorStateList cs) {
        if (barcodeValue != null) {
            barcodeValue.setTextColor(cs);
        }
    }

    /**
     * Configures the plain, non-action layout from the prompt. When the widget was inflated, it
     * styles the views from the layout; when it came from the one-argument constructor, it first
     * builds them in code. It then wires the buttons, sets the editing rules and the lock, and
     * fills in any stored answer.
     */
    @Override
    public void setPrompt(FormEntryPrompt fep) {

        TreeElement questionElement = fep.mTreeElement;

        // Margins and paddings are plain pixel values, so they look smaller on denser screens.
        // captureButton and ocrButton share one LayoutParams object, so changing it for one also
        // changes it for the other.
        if (this.initialized) {
            captureButton.setText(getContext().getString(R.string.scan_data));
            ocrButton.setText(getContext().getString(R.string.ocr_data));
        } else {
            setOrientation(LinearLayout.VERTICAL);
            captureButton = new Button(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 35, 10, 0);
            captureButton.setLayoutParams(params);
            captureButton.setPadding(20, 20, 20, 20);
            captureButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
            captureButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_style_blue_button));
            captureButton.setTypeface(null, Typeface.BOLD);
            captureButton.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));

            ocrButton = new Button(getContext());
            ocrButton.setLayoutParams(params);
            ocrButton.setPadding(20, 20, 20, 20);
            ocrButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
            ocrButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_style_blue_button));
            ocrButton.setTypeface(null, Typeface.BOLD);
            ocrButton.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));

            barcodeValue = new EditText(getContext());
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
            params2.setMargins(10, 25, 10, 0);
            params2.gravity = Gravity.CENTER_HORIZONTAL;
            barcodeValue.setLayoutParams(params2);
            captureButton.setText(getContext().getString(R.string.get_barcode));
            ocrButton.setText(getContext().getString(R.string.ocr_data));
        }

        // Each call adds one more watcher and none is removed, so after a second setPrompt every
        // edit notifies the listener twice.
        barcodeValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (initialized) {
                    changeListener.onEditTextChanged(questionView);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // A disabled prompt turns both buttons off. The lock test further down can also hide them.
        captureButton.setEnabled(!fep.isDisabled());
        ocrButton.setEnabled(!fep.isDisabled());
        // Input is passed through the filter that StringUtils supplies, both for typed text and
        // for setText.
        barcodeValue.setFilters(new InputFilter[]{StringUtils.getInputFilterForKXmlSerializer(getContext())});

        // Runtime permissions exist from Android M on. Without the camera grant, the click only
        // asks for it and returns, and onRequestPermissionsResult starts the scan once the grant
        // arrives. Below M, the click goes straight to captureBarcode.
        captureButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Context cx = v.getContext();
                    if (ContextCompat.checkSelfPermission(cx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        AppUtils.instance.requestPermission(BarcodeWidget.this, Manifest.permission.CAMERA, "Media");
                        return;
                    }
                }
                captureBarcode();
            }
        });

        // Same permission gate as the capture button; on success the OCR helper is given this
        // widget, so it can report back through the ValueListener methods.
        ocrButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Context cx = v.getContext();
                    if (ContextCompat.checkSelfPermission(cx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        AppUtils.instance.requestPermission(BarcodeWidget.this, Manifest.permission.CAMERA, "Media");
                        return;
                    }
                }
                AppUtils.instance.startOCR(getContext(), BarcodeWidget.this);
            }
        });

        // A widget built in code uses a fixed 23sp size; an inflated one uses the tablet string
        // text style.
        if (!this.initialized) {
            barcodeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        } else {
            barcodeValue.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
        }

        // Inflated-layout styling: it drops the field background, sets the shading padding, makes
        // both buttons only as wide as their text, and matches the button heights to the field. A
        // prompt with its own button style then overrides the colours and backgrounds.
        if (this.initialized) {
            barcodeValue.setBackgroundDrawable(null);
            StringWidget.setShadingPadding(getContext(), barcodeValue);
            ((LinearLayout.LayoutParams) captureButton.getLayoutParams()).width = LayoutParams.WRAP_CONTENT;
            ((LinearLayout.LayoutParams) ocrButton.getLayoutParams()).width = LayoutParams.WRAP_CONTENT;
            StringWidget.setMinHeightAdjusted(getContext(), barcodeValue);
            StringWidget.matchHeightPadding(barcodeValue, captureButton);
            StringWidget.matchHeightPadding(barcodeValue, ocrButton);

            if (fep.isButtonStyled(getContext())) {
                captureButton.setBackgroundDrawable(fep.getButtonBackground(getContext()));
                captureButton.setTextColor(fep.getButtonTextColorList(getContext()));
                ocrButton.setBackgroundDrawable(fep.getButtonBackground(getContext()));
                ocrButton.setTextColor(fep.getButtonTextColorList(getContext()));
            }
            barcodeValue.setTextColor(fep.getAnswerTextColorList(this.getContext(), barcodeValue.getTextColors()));

            // With the image option, the capture button shows only the 2D barcode icon and no
            // label.
            if (questionElement.isUseImage()) {
                captureButton.setText("");
                StringUtils.setButtonImage(getContext(), captureButton, R.drawable.barcode_2d);
            }

        } else {
            StringWidget.setBorderBackground(getContext(), barcodeValue);
            StringWidget.setMinHeight(getContext(), barcodeValue);
        }

        // OCR replaces scanning: the capture button is hidden whenever the OCR button is shown.
        if (questionElement.isUseOCR()) {
            ocrButton.setVisibility(View.VISIBLE);
            captureButton.setVisibility(View.GONE);
        } else {
            ocrButton.setVisibility(View.GONE);
        }

        if (fep.isIntInput()) {
            // signed whole numbers only
            barcodeValue.setKeyListener(new DigitsKeyListener(true, false) {
            });
        } else {
            // Free text with sentence capitalisation and no auto-text.
            barcodeValue.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
        }

        // The field wraps over several lines instead of scrolling sideways.
        barcodeValue.setHorizontallyScrolling(false);
        barcodeValue.setSingleLine(false);

        // Without manual entry, focusing the field brings up no soft keyboard and the text is
        // greyed, but the field stays focusable and the scan buttons still fill it.
        if (!questionElement.isAllowManualEntry()) {
            barcodeValue.setBackgroundDrawable(null);
            barcodeValue.setShowSoftInputOnFocus(false);
            barcodeValue.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
        }

        // an answered question without the edit option stays locked
        boolean lock = false;

        // lock stays false in only one case: the edit option is off and there is a stored answer
        // whose text is not empty. For example, with no edit option and the answer "A1B2", lock is
        // false and the block below makes the field read-only. A stored "" or null answer, or the
        // edit option being on, sets lock to true and leaves the field editable.
        if (!questionElement.isAllowEditOption()) {
            IAnswerData answerData = fep.getAnswerValue();
            if (answerData != null && answerData.getValue() != null) {
                if (answerData.getValue().toString().equals("")) {
                   lock = true;
                }
            } else {
                lock = true;
            }
        } else {
            lock = true;
        }

        // Read-only mode: the field can no longer take focus or clicks, and both buttons are
        // disabled and removed from the layout.
        if (fep.isDisabled() || !lock) {

            barcodeValue.setBackgroundDrawable(null);
            barcodeValue.setFocusable(false);
            barcodeValue.setClickable(false);
            barcodeValue.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
            captureButton.setEnabled(false);
            captureButton.setVisibility(View.GONE);
            ocrButton.setEnabled(false);
            ocrButton.setVisibility(View.GONE);
        }

        // A stored answer replaces whatever the field showed. A null display text leaves the
        // current text, which is empty on the first call.
        String s = fep.getAnswerDisplayText();
        if (s != null) {
            barcodeValue.setText(s);
        }

        // Any one of the three sources counts as a scanner.
        boolean scannerAvailable = AppUtils.isCameraAvailable(getContext()) ||
                AppUtils.isBluetoothConnected(getContext()) ||
                ZebraActivity.isZebraDevice(getContext());

        // Without a camera, a Bluetooth or a Zebra scanner, an unanswered field shows "no media"; a
        // stored answer shown above stays. Because s is then always "no media", the next test always
        // hides both buttons in that case.
        if (!scannerAvailable) {
            if (s == null) {
                barcodeValue.setText("no media");
            }
            s = "no media";
        }

        // On a widget built in code with no scanner, the buttons are never added to the layout at
        // all. On an inflated one, they are only hidden.
        if (!scannerAvailable && s != null &&
                (s.equals("media error") || s.equals("no media"))) {
            captureButton.setVisibility(View.GONE);
            ocrButton.setVisibility(View.GONE);
        } else {
            // Views are added only when built in code, in this order: OCR button, capture button,
            // field, then the optional image, so the buttons sit above the field.
            if (!this.initialized) {
                addView(ocrButton);
                addView(captureButton);
            }
        }

        // Keeps the keyboard from opening its full-screen editing view, so the field stays in
        // place even in landscape.
        barcodeValue.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        if (!this.initialized) {
            addView(barcodeValue);
        }

        // A justification of 0, 1 or 2 aligns the text left, centre or right; any other value
        // keeps the default gravity.
        if (questionElement.hasJustification()) {
            if (questionElement.getAnswerJustification() == 0) {
                barcodeValue.setGravity(Gravity.LEFT);
            } else if (questionElement.getAnswerJustification() == 1) {
                barcodeValue.setGravity(Gravity.CENTER_HORIZONTAL);
            } else if (questionElement.getAnswerJustification() == 2) {
                barcodeValue.setGravity(Gravity.RIGHT);
            }
        }

        // The length limit is enforced only when the question forbids going over the maximum; a
        // maximum of 0 or less means no limit.
        if (questionElement.getMaxLen() > 0) {
            if (questionElement.cannotExceedMaximum()) {
                final int maxlen = questionElement.getMaxLen();
                barcodeValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Cuts the text to maxlen and puts the cursor at the end. For example,
                        // with maxlen 5, pasting "ABCDEFG" leaves "ABCDE". The setText inside the
                        // watcher runs it again with length 5, and that second pass changes
                        // nothing, so it does not loop.
                        if (s == null) {
                            return;
                        }
                        String text = s.toString();
                        if (text.length() > maxlen) {
                            text = text.substring(0, maxlen);
                            barcodeValue.setText(text);
                            barcodeValue.setSelection(text.length());
                        }
                    }
                });
            }
        }

        // Inflated layouts already found barcodeImage in the constructor; only a widget built in
        // code creates it here and draws the first image.
        if (!this.initialized && questionElement.isDisplayImageBarcode()) {
            barcodeImage = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 35, 10, 0);
            barcodeImage.setLayoutParams(params);
            barcodeImage.setPadding(20, 20, 20, 20);
            addView(barcodeImage);
            imageBarcodeType = questionElement.getImageBarcodeType();
            updateBarcodeImage();
        }
    }

    @Override
    public final View findFocus() {
        Log.i("BarcodeWidget", "findFocus return this");
        return this.barcodeValue;
    }

    /**
     * Sets up the action layout: a hint image, loaded from local storage or fetched, or a labelled
     * button. Both are wired to actionClickListener, and the same lock rule as setPrompt then
     * hides everything when the question is answered and cannot be edited.
     */
    public void setupActionButton(final FormEntryPrompt fep) {

        // Wrap-content and centred. The image branch gives these params to actionImage; the button
        // branch uses them to size the button container.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        TreeElement questionElement = fep.mTreeElement;

        if (fep.shouldShowImage()) {
            findViewById(R.id.action_button_cnt).setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            actionImage.setVisibility(View.VISIBLE);
            actionImage.setLayoutParams(params);

            String imagetext = fep.getActionImageText();
            TextView imageText = (TextView) findViewById(R.id.image_text);

            // The caption under the image is shown only when its text is not blank and the layout
            // has an image_text view. It sits half a shading padding below the image and uses the
            // image's horizontal gravity.
            if (imagetext != null && !imagetext.trim().equals("") && imageText != null) {
                int thresholdPadding2 = (int) getContext().getResources().getDimension(R.dimen.shading_half_padding);
                imageText.setVisibility(View.VISIBLE);
                imageText.setText(AppUtils.toDisplayText(imagetext));
                LinearLayout.LayoutParams tparams = (LinearLayout.LayoutParams) imageText.getLayoutParams();
                tparams.topMargin = thresholdPadding2;
                tparams.gravity = ((LinearLayout.LayoutParams) actionImage.getLayoutParams()).gravity;
                if (fep.isButtonStyled(getContext())) {
                    imageText.setTextColor(fep.getButtonTextColorList(getContext()));
                }
            }

            // The local file name is the md5Hex of the question's hint link, so the same link
            // always maps to the same stored image.
            final String imageName = HintImageView.md5Hex(questionElement.hintLink);
            Bitmap bitmap;
            if (questionElement.isFitToContainer()) {
                bitmap = HintImageView.getHintImage(getContext(), imageName);
            } else {
                bitmap = HintImageView.getOriginalHintImage(getContext(), imageName);
            }

            if (bitmap != null) {
                // The width available to the image is the display width minus the container's left
                // and right padding; for example, 1080 - (16 + 16) = 1048 px. Only a bitmap wider
                // than that is passed to resizeBitmap with 1048 as both limits.
                if (questionElement.isFitToContainer()) {
                    int thresholdPadding1 = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) +
                            (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
                    int widgetWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth() - thresholdPadding1;
                    Log.i("BarcodeWidget", "buildView widgetWidth: " + widgetWidth + " bmp.getWidth():" + bitmap.getWidth());
                    if (bitmap.getWidth() > widgetWidth) {
                        Bitmap scaled = AppUtils.resizeBitmap(bitmap, widgetWidth, widgetWidth);
                        actionImage.setImageBitmap(scaled);
                        // The original bitmap is recycled only when resizeBitmap returned a
                        // different object, so the one now shown is never recycled.
                        if (bitmap != scaled) {
                            bitmap.recycle();
                        }
                    } else {
                        actionImage.setImageBitmap(bitmap);
                    }
                } else {
                    Log.i("BarcodeWidget", "buildView image-size bmp.getWidth():" + bitmap.getWidth());
                    actionImage.setImageBitmap(bitmap);
                }
                Log.i("BarcodeWidget", "buildView get image file: " + imageName + ".jpg");
            } else {
                // the image is not on the device yet; show it once it has been fetched
                // loadHintImage downloads it, stores it under the same hash and hands it back
                // (scaled to the screen) on the UI thread.
                HintImageView.loadHintImage(getContext(), fep, new HintImageView.ViewUpdater() {
                    @Override
                    public void onViewUpdateSuccess(Bitmap downloaded) {
                        if (downloaded != null) {
                            actionImage.setImageBitmap(downloaded);
                        }
                    }

                    @Override
                    public void onViewUpdateFail() {
                        // The image stays empty if the file cannot be fetched.
                        Log.i("BarcodeWidget", "buildView hint image not loaded: " + imageName);
                    }
                });
            }

        } else {
            actionButton.setText(fep.getActionButtonText());
            findViewById(R.id.action_button_cnt).setVisibility(View.VISIBLE);

            actionButton.setVisibility(View.VISIBLE);
            actionImage.setVisibility(View.GONE);

            if (fep.isButtonStyled(getContext())) {
                actionButton.setBackgroundDrawable(fep.getButtonBackground(getContext()));
                actionButton.setTextColor(fep.getButtonTextColorList(getContext()));
            }

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // For a widget that is not embedded, the button container is one third of the screen
            // height wide; for example, 1920 / 3 = 640 px. The button's weight of 1 then fills
            // that container.
            if (!embedded) {
                params.width = metrics.heightPixels / 3;
                LinearLayout.LayoutParams bparams = (LinearLayout.LayoutParams) actionButton.getLayoutParams();
                bparams.weight = 1;
                findViewById(R.id.action_button_cnt).setLayoutParams(params);
            }
        }

        // The image and the button share one listener, so both start the same permission check and
        // scan.
        actionImage.setClickable(true);
        actionButton.setOnClickListener(actionClickListener);
        actionImage.setOnClickListener(actionClickListener);

        boolean lock = false;

        if (!questionElement.isAllowEditOption()) {
            IAnswerData answerData = fep.getAnswerValue();
            if (answerData != null && answerData.getValue() != null) {
                if (answerData.getValue().toString().equals("")) {
                    lock = true;
                }
            } else {
                lock = true;
            }
        } else {
            lock = true;
        }

        // Unlike setPrompt, this hides the action views and also the question_container of the
        // surrounding question view.
        if (fep.isDisabled() || !lock) {

            actionButton.setEnabled(false);
            actionImage.setEnabled(false);

            actionButton.setVisibility(View.GONE);
            actionImage.setVisibility(View.GONE);

            if (findViewById(R.id.image_text) != null) {
                findViewById(R.id.image_text).setVisibility(View.GONE);
            }

            if (questionView.findViewById(R.id.question_container) != null) {
                questionView.findViewById(R.id.question_container).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same permission gate as the capture button in setPrompt: without the camera grant it asks
     * for it and returns, and with the grant it scans.
     */
    public final View.OnClickListener actionClickListener = new View.OnClickListener() {

        public void onClick(View view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Context cx = view.getContext();
                if (ContextCompat.checkSelfPermission(cx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.instance.requestPermission(BarcodeWidget.this, Manifest.permission.CAMERA, "Media");
                    return;
                }
            }
            captureBarcode();
        }
    };

    @Override
    public IAnswerData getAnswer() {
        // toString never gives null, so only the empty test matters. For example, "  AB12 " is
        // stored as "AB12", while "   " gives a null answer.
        String s = barcodeValue.getText().toString().trim();

        if (s == null || s.equals("")) {
            return null;
        } else {
            return new StringData(s);
        }
    }

    public EditText getEditText() {
        return barcodeValue;
    }

    @Override
    public int getMinimumWidth() {
        // A fixed minimum that comes from a dimension resource and does not depend on the content.
        return (int) getResources().getDimension(R.dimen.barcode_widget_min_width);
    }

    public Button getCaptureButton() {
        return captureButton;
    }

    @Override
    public void setFocus(Context context) {
        // hide the soft keyboard
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    @Override
    public void setReadOnly(boolean isReadonly) {
    }

    @Override
    public QuestionView getQuesionView() {
        return questionView;
    }

    /**
     * Starts a scan with the intent from AppUtils. A component whose class name contains
     * Pdf417ScanActivity is started with request code 14 and no extras. A Zebra device uses the
     * activity's Zebra scan instead. Any other scanner gets optional limits, a beep flag and a VIN
     * flag, and is started with BARCODE_CAPTURE.
     */
    public final void captureBarcode() {
        Log.d("BarcodeWidget", "captureBarcode");
        Intent i = AppUtils.getBarcodeCaptureIntent(getContext());

        try {
            if (i.getComponent().getClassName().contains("Pdf417ScanActivity")) {
                ((Activity) getContext()).startActivityForResult(i, 14);
            } else {
                boolean isRugged = ZebraActivity.isZebraDevice(getContext());
                QuestionView prompt = this.questionView;

                if (isRugged) {
                    // The Zebra scan is started only from a FormEntryActivity. The ignore timeout
                    // is 0 unless the question ignores scans.
                    if (getContext() instanceof FormEntryActivity) {
                        long ignoreTime = 0;
                        if (prompt.getFormEntryPrompt().isScanIgnored()) {
                            ignoreTime = prompt.getFormEntryPrompt().mTreeElement.getIgnoreScanTimeout();
                        }
                        ((FormEntryActivity) getContext()).startZebraScan(ignoreTime);
                    }
                } else {
                    if (prompt != null) {
                        if (prompt.getFormEntryPrompt().isScanIgnored()) {
                            // The array is passed to getMinMaxOfConstraint with the form model;
                            // whatever strings it holds afterwards are parsed as ints, so each of
                            // them must be a whole number.
                            String[] min_max = new String[]{"0", "0"};
                            AppUtils.getMinMaxOfConstraint(prompt.getFormEntryPrompt(),
                                    FormEntryActivity.mFormEntryController.model, min_max);

                            i.putExtra("min", Integer.parseInt(min_max[0]));
                            i.putExtra("max", Integer.parseInt(min_max[1]));
                            i.putExtra("timeout", prompt.getFormEntryPrompt().mTreeElement.getIgnoreScanTimeout());
                        }
                    }

                    if (prompt != null) {
                        TreeElement element = prompt.getFormEntryPrompt().mTreeElement;
                        // The extra is the opposite of hasPlayAChime: a question that plays a
                        // chime sends playbeep false.
                        i.putExtra("playbeep", !element.hasPlayAChime());

                        if (element.isVinBarcode()) {
                            i.putExtra("vin_barcode", true);
                        }
                    }

                    ((Activity) getContext()).startActivityForResult(i, FormEntryActivity.BARCODE_CAPTURE);
                }
            }

            // Reached on every path that does not throw, including the Zebra branch when the
            // context is not a FormEntryActivity. A missing scanner activity therefore leaves the
            // flag false.
            captureStarted = true;

        } catch (ActivityNotFoundException e) {
            // No activity can handle the intent, so AppUtils checks for a barcode scanner instead.
            AppUtils.instance.checkBarcodeScanner(getContext());
        }

    }

    /**
     * The barcode widget under root whose capture is under way, or null; the capture is then over
     * for every widget that started one.
     */
    public static BarcodeWidget takeCapturing(View root) {
        BarcodeWidget found = null;
        if (root instanceof BarcodeWidget && ((BarcodeWidget) root).captureStarted) {
            ((BarcodeWidget) root).captureStarted = false;
            found = (BarcodeWidget) root;
        }
        // The recursion keeps going after a match, so every flagged widget below root is cleared.
        // The first one in depth-first order, root before children and earlier children first, is
        // returned.
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                BarcodeWidget child = takeCapturing(((android.view.ViewGroup) root).getChildAt(i));
                if (found == null) {
                    found = child;
                }
            }
        }
        return found;
    }

    /**
     * Encodes contents as UTF-8 with a one-module margin and returns a black-on-white ARGB_8888
     * bitmap the size of the zxing matrix. Any encoding failure is printed and rethrown to the
     * caller.
     */
    public final Bitmap encodeStringToBitmap(String contents, BarcodeFormat format) throws Exception {
        Bitmap bitmap;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

            int thresholdPadding1 = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) +
                    (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);

            // The target width is the screen width, or viewWidth once it is known, minus the
            // container paddings and the field's own paddings. For example, 1080 - (32 + 10 + 10)
            // = 1028, so printH = 1028 / 3 = 342.
            int printW = metrics.widthPixels - (thresholdPadding1 + barcodeValue.getPaddingLeft() + barcodeValue.getPaddingRight());

            if (viewWidth > 0) {
                printW = viewWidth - (thresholdPadding1 + barcodeValue.getPaddingLeft() + barcodeValue.getPaddingRight());
            }

            int printH = printW / 3;

            // A QR code is square, so both sides become a third of the width; from 1028 that is
            // 342 × 342.
            if (format == BarcodeFormat.QR_CODE) {
                printH = printW / 3;
                printW = printW / 3;
            }

            Log.i("BarcodeWidget", "encodeStringToBitmap printW: " + printW + ", printH:" + printH);

            MultiFormatWriter writer = new MultiFormatWriter();
            com.google.zxing.common.BitMatrix result = writer.encode(contents, format, printW, printH, hints);
            int width = result.getWidth();
            int height = result.getHeight();
            int[] pixels = new int[width * height];

            // The pixels are laid out row by row: the pixel at (x, y) sits at y * width + x, and a
            // set module is black while a clear one is white.
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return bitmap;
    }

    /**
     * Only acts when an image view exists. An empty value hides the image and frees the bitmap.
     * Otherwise it re-encodes the trimmed text; on failure it shows the text again, empties it if
     * the question hides scan values, and shows an invalid-barcode message.
     */
    public final void updateBarcodeImage() {
        if (barcodeImage != null) {
            String s = barcodeValue.getText().toString().trim();

            if (s == null || s.trim().equals("")) {
                if (this.barcodeBitmap != null) {
                    this.barcodeBitmap.recycle();
                    this.barcodeBitmap = null;
                }
                barcodeImage.setImageBitmap(null);
                barcodeImage.setVisibility(View.GONE);
                QuestionView prompt = this.questionView;
                // With hide-scan-value, the text field comes back while there is no image to show
                // in its place.
                if (prompt != null && prompt.getFormEntryPrompt().mTreeElement.isHideScanValue()) {
                    barcodeValue.setVisibility(View.VISIBLE);
                }
                return;
            }

            try {
                // The old bitmap is recycled before encoding, so if encoding fails barcodeBitmap
                // stays null rather than pointing to a stale image.
                if (this.barcodeBitmap != null) {
                    this.barcodeBitmap.recycle();
                    this.barcodeBitmap = null;
                }
                this.barcodeBitmap = encodeStringToBitmap(s, imageBarcodeType);
            } catch (Exception e) {
                e.printStackTrace();
                barcodeImage.setImageBitmap(null);
                barcodeValue.setVisibility(View.VISIBLE);
                QuestionView prompt = this.questionView;
                if (prompt != null && prompt.getFormEntryPrompt().mTreeElement.isHideScanValue()) {
                    // Under hide-scan-value, a value that cannot be encoded is cleared rather than
                    // shown. The field's TextWatcher reports this to the change listener.
                    barcodeValue.setText(null);
                }
                AppUtils.showCenteredMessage(getContext(), getContext().getResources().getString(R.string.barcode_invalid));
                return;
            }

            barcodeImage.setImageBitmap(null);
            barcodeImage.setImageBitmap(this.barcodeBitmap);
            barcodeImage.setVisibility(View.VISIBLE);
            QuestionView prompt = this.questionView;
            if (prompt != null && prompt.getFormEntryPrompt().mTreeElement.isHideScanValue()) {
                // INVISIBLE, not GONE, so the hidden text still takes up its space and the layout
                // does not jump.
                barcodeValue.setVisibility(View.INVISIBLE);
            }

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) barcodeImage.getLayoutParams();
            FormEntryPrompt fep = prompt.getFormEntryPrompt();

            // With a justification set, the image only wraps its content and is placed left,
            // centred or right using the same 0, 1, 2 codes as the text.
            if (fep.mTreeElement.hasJustification()) {
                params.width = LayoutParams.WRAP_CONTENT;
                TreeElement questionElement = fep.mTreeElement;
                if (questionElement.getAnswerJustification() == 0) {
                    params.gravity = Gravity.LEFT;
                } else if (questionElement.getAnswerJustification() == 1) {
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                } else if (questionElement.getAnswerJustification() == 2) {
                    params.gravity = Gravity.RIGHT;
                }
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        boolean bPermGranted = false;

        bPermGranted = (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

        Log.i("BarcodeWidget", "onRequestPermissionsResult bPermGranted:" + bPermGranted);

        if (bPermGranted) {
            captureBarcode();
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int old_w, int old_h) {
        Log.i("BarcodeWidget", "onSizeChanged w:" + w);
        // The new width is recorded so that the next encode fits the widget itself instead of the
        // whole screen.
        if (this.viewWidth != w) {
            this.viewWidth = w;
        }

        // Redraws the image 10 ms later, so the re-encode runs after the current layout pass
        // instead of inside it.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                updateBarcodeImage();
            }
        }, 10L);

    }

    @Override
    public void setAnswer(FormEntryPrompt fep) {
        String s = fep.getAnswerDisplayText();
        if (s != null) {
            barcodeValue.setText(s);
        } else {
            barcodeValue.setText("");
        }
        updateBarcodeImage();

        TreeElement questionElement = fep.mTreeElement;

        if (!questionElement.isAllowEditOption()) {
            IAnswerData answerData = fep.getAnswerValue();
            if (answerData != null && answerData.getValue() != null
                    && !answerData.getValue().toString().equals("")) {
                if (!questionElement.isUseActionButton()) {
                    barcodeValue.setBackgroundDrawable(null);
                    barcodeValue.setFocusable(false);
                    barcodeValue.setClickable(false);
                    barcodeValue.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
                    captureButton.setEnabled(false);
                    captureButton.setVisibility(View.GONE);
                    ocrButton.setEnabled(false);
                    ocrButton.setVisibility(View.GONE);
                } else {
                    // Outside an embedded widget, the surrounding question container is hidden.
                    // Inside one, the action views stay visible but are disabled.
                    if (!embedded) {
                        if (questionView.findViewById(R.id.question_container) != null) {
                            questionView.findViewById(R.id.question_container).setVisibility(View.GONE);
                        }
                    }

                    actionButton.setEnabled(false);
                    actionImage.setEnabled(false);

                    if (findViewById(R.id.image_text) != null) {
                        findViewById(R.id.image_text).setEnabled(false);
                    }

                    if (!embedded) {
                        actionButton.setVisibility(View.GONE);
                        actionImage.setVisibility(View.GONE);

                        if (findViewById(R.id.image_text) != null) {
                            findViewById(R.id.image_text).setVisibility(View.GONE);
                        }
                    }

                    // Any question_container or question_container2 inside this widget is hidden
                    // whether or not the widget is embedded.
                    if (findViewById(R.id.question_container) != null) {
                        findViewById(R.id.question_container).setVisibility(View.GONE);
                    }
                    if (findViewById(R.id.question_container2) != null) {
                        findViewById(R.id.question_container2).setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
