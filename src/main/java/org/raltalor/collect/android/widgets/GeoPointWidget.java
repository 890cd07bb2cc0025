/*
 * Renders a geographic-point question as an Android LinearLayout in one of two layouts. The first
 * is a compact table cell, used in table mode outside a normal table when the question is not
 * advanced, that shows "lat|lon" next to a capture button. The second is a shaded layout with
 * formatted coordinates, a map image and capture or replace buttons, which an advanced action
 * button or image can replace. The raw answer string "lat lon alt accuracy" is held in answerText,
 * and setAnswer, setPrompt, refresh and clearAnswer push it through onValueChanged, or through the
 * same parsing, to update displayText, the buttons and the map. getAnswer parses answerText back
 * into a GeoPointData or an AppConstants sentinel, and taps end in openMap, which starts
 * MapInWebActivity with the first two coordinates.
 */
package org.raltalor.collect.android.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.MapInWebActivity;
import com.renvorio.doforms.android.drawable.ShapeStateListDrawable;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.HintImageView;

import java.net.URLEncoder;
import java.util.Date;

import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;

/**
 * ViewConstructor is suppressed because the class has no (Context, AttributeSet) constructor,
 * which XML inflation needs, so instances are built in code with a prompt.
 */
@SuppressLint("ViewConstructor")
public final class GeoPointWidget extends LinearLayout
        implements FormWidget, HintSettable, ValueListener, AnswerWidget, MinimumWidthProvider, ShadedWidget {
    private static final String TAG = "GeoPointWidget";

    /**
     * Copied from the tree element in setPrompt; updateVisibility reads the tree element's flag
     * directly, not this field.
     */
    public boolean autoStamp;

    /**
     * Image view to display the map
     */
    public ImageView mapImage;

    /**
     * Holds the raw answer string
     */
    public TextView answerText;

    /**
     * Action buttons
     */
    public Button actionButton;
    /**
     * Found only in the shaded layout and may be missing from it; it stays null in the table-cell
     * layout, so every use is null-checked. When it exists it is shown while there is no answer
     * and hidden once a location is set.
     */
    public Button tapToCaptureButton;

    /**
     * The display text widget
     */
    public TextView displayText;

    /**
     * Prompt and listener for prompt
     */
    public FormEntryPrompt prompt;
    /**
     * Set at the end of the constructor; the listener being null or not also decides shaded-button
     * styling in buildAdvancedView and the map top margin in setMapVisible.
     */
    public QuestionView.OnQuestionViewChangeListener changeListener;
    /**
     * May be null here; getQuesionView falls back to the parent view.
     */
    public QuestionView questionView;

    /**
     * The constructor's Context, kept because buildAdvancedView casts it to Activity to read the
     * display width.
     */
    public Context context;
    /**
     * Set to true at the end of either constructor branch.
     */
    public boolean initialized = false;
    public boolean tableMode = false;
    public boolean geoAdvanced = false;
    public Date lastDate = null;

    public FormEntryActivity.AnimationType animation = FormEntryActivity.AnimationType.FADE;
    /**
     * Looked up only in buildAdvancedView, so it stays null outside advanced mode and
     * updateVisibility null-checks it.
     */
    public ImageView actionImage;
    /**
     * Created on the first showToast call and reused by later ones.
     */
    public Toast toast;
    /**
     * loadMapImage builds a map request only while this is false.
     */
    public boolean loadingMap = false;

    /**
     * On action, launch maps on phone to allow user input
     */
    public View.OnClickListener clickListener = new ActionClickListener(this);

    /** The action image opens the map, when the question is set to display one on the device. */
    public static final class ActionClickListener implements View.OnClickListener {
        /**
         * A static nested class, so it holds the widget explicitly.
         */
        final GeoPointWidget widget;

        public ActionClickListener(GeoPointWidget widget) {
            this.widget = widget;
        }

        @Override
        public void onClick(View v) {
            // When the question is not set to show a map on the device, a tap here does nothing.
            if (widget.prompt.mTreeElement.isDispMapInMobile()) {
                openMap(widget);
            }
        }
    }

    @Override
    public void setReadOnly(boolean isReadOnly) {

    }

    /**
     * Chooses the layout from table mode, table kind and advanced mode, wires the listeners, and
     * ends with setAnswer so the initial answer is shown in either branch.
     */
    public GeoPointWidget(Context context, FormEntryPrompt prompt, QuestionView questionView,
                           QuestionView.OnQuestionViewChangeListener changeListener, boolean tableMode) {
        super(context);
        this.context = context;
        this.tableMode = tableMode;
        // Fixed at construction; setPrompt uses this stored value and does not read it again from
        // a new prompt.
        geoAdvanced = prompt.mTreeElement.isGeoAdvanced();

        // Size for the map image and the tap-to-capture button; it stays WRAP_CONTENT unless the
        // shaded branch below finds the question editable.
        int imageBtnDim = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The compact table cell is used only in table mode outside a normal table and when the
        // question is not advanced; every other case, including advanced questions in tables,
        // takes the shaded layout.
        if (tableMode && !prompt.isInNormalTable() && !geoAdvanced) {
            // Assigned early because the lines that follow read this.prompt for read-only state,
            // text size and styling.
            this.prompt = prompt;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.table_geopoint_widget, this, true);

            actionButton = findViewById(R.id.action_button);
            actionButton.setOnClickListener(clickListener);
            // A read-only question keeps the button visible but disabled; the editability check
            // below may hide it completely.
            actionButton.setEnabled(!this.prompt.isReadOnly());

            // Created in code and never added to the layout; it only stores the raw answer string
            // that getAnswer and openMap read back.
            answerText = new TextView(getContext());

            displayText = findViewById(R.id.gps_alue);
            displayText.setBackground(null);
            displayText.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
            // Grows the text by the table's relative size factor; for example, 20px with a factor
            // of 0.5 becomes 20 + 20 × 0.5 = 30px.
            displayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayText.getTextSize() + displayText.getTextSize() * this.prompt.getTableTextSize());
            StringWidget.setTablePadding(getContext(), displayText);

            displayText.setBackground(null);
            StringWidget.setShadingPadding(getContext(), displayText);
            actionButton.getLayoutParams().width = imageBtnDim;
            StringWidget.setMinHeightAdjusted(getContext(), displayText);
            // Run after the minimum height is set, so the display text and the button are sized
            // against the final text height.
            StringWidget.matchHeightPadding(displayText, actionButton);

            // The shaded colours are applied before the label, and a tree element that asks for an
            // image then clears the label and puts the map-marker icon on the button.
            if (this.prompt.isShadedButton(getContext())) {
                actionButton.setBackground(this.prompt.getShadedButtonDrawable(getContext()));
                actionButton.setTextColor(this.prompt.getShadedButtonTextColor(getContext()));
            }
            actionButton.setText(getResources().getString(R.string.capture));
            if (this.prompt.mTreeElement.isUseImage()) {
                actionButton.setText("");
                StringUtils.setButtonImage(getContext(), actionButton, R.drawable.map_marker);
            }

            IAnswerData value = this.prompt.getAnswerValue();
            // A stored answer blocks editing unless the tree element allows edits; an empty or
            // null answer always stays editable, so the first capture is never blocked.
            boolean isEditable = this.prompt.mTreeElement.isAllowEdit() || (value == null || value.getValue() == null || value.getValue().toString().equals(""));

            // Read-only or locked answers lose focus and click handling and the button is removed,
            // so neither the focus listener nor the click listener below can open the map.
            if (this.prompt.isReadOnly() || !isEditable) {
                this.displayText.setBackground(null);
                this.displayText.setFocusable(false);
                this.displayText.setClickable(false);
                this.displayText.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));

                this.actionButton.setEnabled(false);
                this.actionButton.setVisibility(View.GONE);
            }

            // Gaining focus hides the soft keyboard and opens the map, so the first tap on the
            // field, which gives it focus, opens the map.
            displayText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(displayText.getWindowToken(), 0);
                        openMap(GeoPointWidget.this);
                    }
                }
            });
            // Later taps on a field that already has focus do not fire a focus change, so the
            // click listener opens the map for them.
            displayText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (displayText.isFocused()) {
                        openMap(GeoPointWidget.this);
                    }
                }
            });

            initialized = true;
            this.prompt = prompt;
            this.questionView = questionView;
            this.changeListener = changeListener;
        } else {
            // Shaded layout: buttons take the shaded drawable and text colour without any
            // isShadedButton check, unlike the table branch.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.shading_fv_geopoint_widget, this, true);
            ((Button) findViewById(R.id.action_button)).setBackground(prompt.getShadedButtonDrawable(getContext()));
            ((Button) findViewById(R.id.action_button)).setTextColor(prompt.getShadedButtonTextColor(getContext()));

            // An editable question sizes the map image and the tap button from
            // AppUtils.getScreenSize; a read-only one keeps WRAP_CONTENT.
            if (!prompt.isReadOnly()) {
                imageBtnDim = AppUtils.getScreenSize(context);
            }

            actionButton = ((Button) findViewById(R.id.action_button));
            actionButton.setOnClickListener(clickListener);
            actionButton.setEnabled(!prompt.isReadOnly());

            // Not every shaded layout has this button, so setup is skipped when findViewById
            // returns null.
            tapToCaptureButton = findViewById(R.id.tap_to_capture_button);
            if (tapToCaptureButton != null) {
                tapToCaptureButton.setOnClickListener(clickListener);
                tapToCaptureButton.setEnabled(!prompt.isReadOnly());
                // Only the height is set; the width comes from the layout.
                tapToCaptureButton.getLayoutParams().height = imageBtnDim;
                // Inside a table, the extra top margin separates the button from the row above.
                if (tableMode) {
                    ((LayoutParams) tapToCaptureButton.getLayoutParams()).topMargin = (int) (getResources().getDimension(R.dimen.shading_padding));
                }

                // The button's border takes the prompt's answer border colour.
                tapToCaptureButton.setBackground(new ShapeStateListDrawable(getContext(), prompt.getBorderAnswerColor(getContext())));
            }

            // As in the table branch, a detached holder for the raw answer.
            answerText = new TextView(getContext());

            displayText = findViewById(R.id.display_text);
            mapImage = findViewById(R.id.map_image);
            // A tap on the map defers to the tap-to-capture button when it exists; see
            // MapClickListener.
            mapImage.setOnClickListener(new MapClickListener(this));
            // Square map area: the same size is used for width and height.
            mapImage.getLayoutParams().width = imageBtnDim;
            mapImage.getLayoutParams().height = imageBtnDim;
            if (tableMode) {
                ((LayoutParams) mapImage.getLayoutParams()).topMargin = (int) (getResources().getDimension(R.dimen.shading_padding));
            }

            // The prompt and listeners must be stored before setMapVisible below, which reads
            // prompt and changeListener.
            initialized = true;
            this.prompt = prompt;
            this.questionView = questionView;
            this.changeListener = changeListener;

            // Read-only questions keep the layout's default text colour.
            if (!prompt.isReadOnly()) {
                displayText.setTextColor(this.prompt.getAnswerTextColor(getContext(), displayText.getTextColors()));
            }

            // Starts with the map and display text hidden; setAnswer at the end shows them again
            // when there is a usable answer.
            setMapVisible(false);

            StringWidget.setBorderBackground(getContext(), displayText);
            StringWidget.setMinHeight(getContext(), displayText);

            // Advanced mode replaces the capture UI with a configurable action button or image.
            if (geoAdvanced)
                buildAdvancedView(this.prompt);
        }
        // Shared final step of both branches: fills answerText and the visible text from the
        // prompt's current answer.
        setAnswer(prompt);
    }

    /**
     * In advanced mode, shows only the action button or image and hides the answer views
     */
    public void updateVisibility() {
        // Outside advanced mode this does nothing, so the callers at the end of the update methods
        // leave the normal layout untouched.
        if (geoAdvanced) {
            // Auto-run is read from the tree element's autoStamp only when that element itself is
            // advanced.
            boolean isGeoAutoRun = false;
            if (prompt.mTreeElement.isGeoAdvanced()) {
                isGeoAutoRun = prompt.mTreeElement.autoStamp;
            }
            android.device.StringHelpers.logInfoValueLast("isGeoAutoRun ", "d", isGeoAutoRun);
            // With auto-run the value is captured without a button, so both the action button and
            // the action image are hidden.
            if (isGeoAutoRun) {
                actionButton.setVisibility(View.GONE);
                if (actionImage != null) actionImage.setVisibility(View.GONE);
            } else {
                // The button label or the image depends on the prompt's use-image setting,
                // matching buildAdvancedView.
                if (!prompt.isUseImage()) {
                    actionButton.setText(AppUtils.toDisplayText(prompt.getActionBtnText()));
                } else {
                    actionButton.setVisibility(View.GONE);
                    if (actionImage != null) actionImage.setVisibility(View.VISIBLE);
                }
            }
            // Advanced mode never shows the coordinates, the map or the tap-to-capture button,
            // whatever earlier steps set.
            if (displayText != null) displayText.setVisibility(View.GONE);
            if (mapImage != null) mapImage.setVisibility(View.GONE);
            if (tapToCaptureButton != null) tapToCaptureButton.setVisibility(View.GONE);

        }
    }

    @Override
    public void clearAnswer() {
        // Both the raw holder and the visible text are cleared first, so getAnswer returns null
        // from then on.
        answerText.setText(null);
        displayText.setText(null);

        // The table cell has no map image, so it only restores the editable text style; the shaded
        // layout clears the map and shows the tap-to-capture button again.
        if (tableMode && !prompt.isInNormalTable()) {
            displayText.setEnabled(!prompt.isReadOnly());
            displayText.setFocusable(true);
            displayText.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
        } else {
            // In the shaded layout mapImage is only nulled by cleanUp, so this assumes cleanUp has
            // not run yet.
            mapImage.setImageBitmap(null);
            if (tapToCaptureButton != null) tapToCaptureButton.setVisibility(View.VISIBLE);
        }
        actionButton.setVisibility(View.VISIBLE);
        // Resets the label from replace back to get-location.
        actionButton.setText(getContext().getString(R.string.get_location));

        onValueChanged("", "");        //set displayText, mapImage, textView accordingly
    }

    /**
     * Formats a number string with one decimal place
     *
     * @param bigDecimal the number to format
     * @return the formatted number, or "0.0" if it can't be parsed
     */
    public static String formatOneDecimal(String bigDecimal) {
        // Rounds to one decimal with the default locale, so "12.345" gives "12.3"; null or
        // non-numeric input falls into the catch and gives "0.0".
        try {
            return String.format("%.1f", Double.valueOf(bigDecimal));
        } catch (Exception e) {
            return "0.0";
        }
    }

    /**
     * Replaces the failed-location placeholder with the last read location
     * if that location has an accuracy above 0
     */
    @Override
    public void refresh() {
        // Acts only while the answer is still the failed-location placeholder, swapping in the
        // saved location when one with a usable accuracy exists.
        if (answerText.getText().toString().equals(AppConstants.failedGeoPoint.getDisplayText())) {
            // Indices are read as latitude, longitude, altitude and accuracy, the same order as
            // the answer string built on the line below.
            double[] gp = AppUtils.getSavedLocation(getContext());
            Log.i(TAG, "setLastLocation gp:" + "latitute:" + gp[0]);
            // An accuracy of 0 or below counts as no saved fix, and the placeholder stays.
            if (gp[3] > 0) {
                float accuracy = (float) gp[3];

                // String forms of the saved values, used for the display formatting below.
                String lat = gp[0] + "";
                String lon = gp[1] + "";
                String alt = gp[2] + "";
                String acc = accuracy + "";

                // Writes the answer in the "lat lon alt accuracy" form that getAnswer and
                // onValueChanged parse.
                answerText.setText(gp[0] + " " + gp[1] + " " + gp[2] + " " + accuracy);
                // When the tap-to-capture button exists it is swapped for the action button with
                // the shaded-layout replace label; otherwise the plain replace label is used.
                if (tapToCaptureButton != null) {
                    tapToCaptureButton.setVisibility(View.GONE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(getContext().getString(R.string.fv_replace_location));
                } else {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(getContext().getString(R.string.replace_location));
                }

                String latDecimal = "";
                String lonDecimal = "";
                String altDecimal = "";
                String accDecimal = "";
                // Each part is formatted only if the prompt shows it; unshown parts stay empty,
                // and buildDisplayText leaves them out.
                if (prompt.isShowLatitude()) {
                    latDecimal = formatCoordinate("lat", Double.parseDouble(lat));
                }
                if (prompt.isShowLongitude()) {
                    lonDecimal = formatCoordinate("lon", Double.parseDouble(lon));
                }
                // altDecimal holds the accuracy and accDecimal the altitude; they are passed so
                // that buildDisplayText prints the altitude third and the accuracy fourth.
                if (prompt.isShowAccuracy()) {
                    altDecimal = formatOneDecimal(acc);
                }
                if (prompt.isShowAltitude()) {
                    accDecimal = formatOneDecimal(alt);
                }
                String newDisplayText;
                // With GPS details hidden, latitude and longitude are shown whatever the show
                // flags say, and altitude and accuracy are dropped.
                if (prompt.isHideGpsInf()) {
                    newDisplayText = buildDisplayText(formatCoordinate("lat", Double.parseDouble(lat)), formatCoordinate("lon", Double.parseDouble(lon)), "", "");
                } else {
                    newDisplayText = buildDisplayText(latDecimal, lonDecimal, accDecimal, altDecimal);
                }

                displayText.setText(newDisplayText);
                // Runs the normal update path on the new answer, which also requests the map for
                // these coordinates.
                onValueChanged(gp[0] + " " + gp[1] + " " + gp[2] + " " + accuracy, "");
            }
        }

        // When details are hidden and the map is shown on the device, the map alone stands for the
        // location.
        if (prompt.isHideGpsInf() && prompt.mTreeElement.isDispMapInMobile()) {
            displayText.setVisibility(GONE);
        }
    }

    @Override
    public void cleanUp() {
        // Drops the bitmap reference and the view field; later calls that reach mapImage without a
        // null check need it set.
        if (mapImage != null) {
            mapImage.setImageBitmap(null);
            mapImage = null;
        }
    }

    @Override
    public void setHint(String hint) {
        // A hint takes the place of the capture button.
        if (actionButton != null)
            actionButton.setVisibility(View.GONE);

        // The bottom line exists only in some layouts, and table mode never shows it.
        if (!tableMode && findViewById(R.id.bottom_line) != null)
            findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
    }

    @Override
    public void onValueChanged(Object oldVal, String newVal) {
        // Table-cell path: only the text cell is updated, since there is no map image.
        if (tableMode && !prompt.isInNormalTable()) {
            String gp = (String) oldVal;
            answerText.setText(gp);
            // A null or empty answer leaves the visible text as it was; clearAnswer has already
            // emptied it.
            if (gp != null && !gp.equals("")) {
                // Sentinels are matched on their AppConstants display text and shown as short
                // labels instead of coordinates.
                if (gp.equals(AppConstants.unsetGeoPoint.getDisplayText())) {
                    displayText.setText(getResources().getString(R.string.no_gps));
                } else if (gp.equals(AppConstants.noFixGeoPoint.getDisplayText())) {
                    displayText.setText("gps error");
                } else if (gp.equals(AppConstants.failedGeoPoint.getDisplayText())) {
                    displayText.setText("last location");
                } else {
                    // Normalised before splitting so the four-part check below sees single spaces.
                    gp = AppUtils.normalizeLocationString(gp);
                    String[] dis = gp.split(" ");
                    if (dis.length == 4) {
                        // Shows latitude and longitude as plain doubles joined by "|"; for
                        // example, "12.50 -3.25 10 5" gives "12.5|-3.25".
                        String dt = String.valueOf(Double.parseDouble(dis[0])) + "|" + String.valueOf(Double.parseDouble(dis[1]));
                        displayText.setText(dt);

                        // A stored coordinate without edit permission locks the cell the same way
                        // the constructor does.
                        if (!prompt.mTreeElement.isAllowEdit()) {
                            displayText.setBackground(null);
                            displayText.setFocusable(false);
                            displayText.setClickable(false);
                            displayText.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));

                            actionButton.setEnabled(false);
                        }
                    } else {
                        // Answers that do not split into four parts show a run of spaces in place
                        // of coordinates.
                        displayText.setText("                                      ");
                    }
                }
            }
        } else {
            // Shaded-layout path; here oldVal must be non-null, because equals is called on it.
            String gp = (String) oldVal;
            answerText.setText(gp);
            displayText.setVisibility(View.VISIBLE);
            String[] dis;
            // An empty answer hides the map and, through setMapVisible, the display text.
            if (gp.equals("")) {
                setMapVisible(false);
            } else if (gp.equals("no gps")) {
                String display = getResources().getString(R.string.no_gps);
                displayText.setText(display);
            } else if (gp.equals("gps error")) {
                displayText.setText(gp);
            } else if (gp.equals(AppConstants.failedGeoPoint.getDisplayText())) {
                displayText.setText("last location");
            } else {
                // Normalised so that a four-part "lat lon alt accuracy" string can be split on
                // single spaces.
                gp = AppUtils.normalizeLocationString(gp);
                dis = gp.split(" ");
                if (dis.length == 4) {
                    String latDecimal = "";
                    String lonDecimal = "";
                    String altDecimal = "";
                    String accDecimal = "";
                    if (prompt.isShowLatitude()) {
                        latDecimal = formatCoordinate("lat", Double.parseDouble(dis[0]));
                    }
                    if (prompt.isShowLongitude()) {
                        lonDecimal = formatCoordinate("lon", Double.parseDouble(dis[1]));
                    }
                    // As in refresh, accuracy comes from the fourth field and altitude from the
                    // third, which keeps the printed order altitude then accuracy.
                    if (prompt.isShowAccuracy()) {
                        altDecimal = formatOneDecimal(dis[3]);
                    }
                    if (prompt.isShowAltitude()) {
                        accDecimal = formatOneDecimal(dis[2]);
                    }
                    String newDisplayText;
                    // Hidden GPS details force latitude and longitude to show and drop the other
                    // two values.
                    if (prompt.isHideGpsInf()) {
                        newDisplayText = buildDisplayText(formatCoordinate("lat", Double.parseDouble(dis[0])), formatCoordinate("lon", Double.parseDouble(dis[1])), "", "");
                    } else {
                        newDisplayText = buildDisplayText(latDecimal, lonDecimal, accDecimal, altDecimal);
                    }
                    displayText.setText(newDisplayText);

                    // Once a coordinate is set, the capture control is replaced by the
                    // replace-location action.
                    if (tapToCaptureButton != null) {
                        tapToCaptureButton.setVisibility(View.GONE);
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(getContext().getString(R.string.fv_replace_location));
                    } else {
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(getContext().getString(R.string.replace_location));
                    }

                    // The map request takes only latitude and longitude; a non-numeric part throws
                    // here from Double.valueOf.
                    double geo_coord[] = new double[2];
                    geo_coord[0] = Double.valueOf(dis[0]);
                    geo_coord[1] = Double.valueOf(dis[1]);
                    loadMapImage(geo_coord[0], geo_coord[1]);

                    // Without edit permission the replace button is removed and, outside table
                    // mode, the bottom line is shown in its place.
                    if (!prompt.mTreeElement.isAllowEdit()) {
                        actionButton.setVisibility(View.GONE);
                        if (!tableMode && findViewById(R.id.bottom_line) != null)
                            findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
                    }
                } else {
                    setMapVisible(false);
                }
            }

            // Applied after the map may have been shown, so hidden details win over the VISIBLE
            // set above.
            if (prompt.isHideGpsInf() && prompt.mTreeElement.isDispMapInMobile()) {
                displayText.setVisibility(GONE);
            }
        }
        // Runs last so that advanced mode hides everything this method just showed.
        updateVisibility();
    }

    /**
     * Applies a new prompt and refreshes the widget from its answer
     *
     * @param prompt The prompt to set
     */
    @Override
    public void setPrompt(FormEntryPrompt prompt) {
        // Swapping the prompt does not rebuild the layout; the existing views are restyled and
        // filled from the new prompt's answer.
        this.prompt = prompt;
        // Advanced questions rebuild the action controls; otherwise the action button gets a fixed
        // 23sp size.
        if (geoAdvanced) {
            buildAdvancedView(prompt);
        } else {
            // The 22sp display size just below is applied in both cases.
            actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0f);
        }
        actionButton.setEnabled(!prompt.isReadOnly());
        actionButton.setOnClickListener(clickListener);

        displayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);

        // Read-only prompts take away all interaction from the display text, including long
        // clicks.
        if (prompt.isReadOnly()) {
            displayText.setClickable(false);
            displayText.setLongClickable(false);
            displayText.setFocusable(false);
            displayText.setTextColor(context.getResources().getColor(R.color.readonly_text_color));
        }

        // Sentinel answers are translated into the literal tokens that onValueChanged's
        // shaded-layout path checks for.
        String temp = prompt.getAnswerText();
        if (temp != null && !temp.equals("")) {
            displayText.setVisibility(View.VISIBLE);
            // Unset becomes "no gps" and no-fix becomes "gps error", both handled by
            // onValueChanged's literal branches.
            if (temp.equals(AppConstants.unsetGeoPoint.getDisplayText())) {
                onValueChanged("no gps", "");
            } else if (temp.equals(AppConstants.noFixGeoPoint.getDisplayText())) {
                onValueChanged("gps error", "");
            } else if (temp.equals(AppConstants.failedGeoPoint.getDisplayText())) {
                // Same substitution as refresh: a saved fix with accuracy above 0 replaces the
                // failed-location placeholder.
                double[] gp = AppUtils.getSavedLocation(getContext());
                if (gp[3] > 0) {
                    float accuracy = (float) gp[3];

                    String lat = gp[0] + "";
                    String lon = gp[1] + "";
                    String alt = gp[2] + "";
                    String acc = accuracy + "";
                    answerText.setText(gp[0] + " " + gp[1] + " " + gp[2] + " " + accuracy);

                    if (tapToCaptureButton != null) {
                        tapToCaptureButton.setVisibility(View.GONE);
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(getContext().getString(R.string.fv_replace_location));
                    } else {
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(getContext().getString(R.string.replace_location));
                    }

                    String latDecimal = "";
                    String lonDecimal = "";
                    String altDecimal = "";
                    String accDecimal = "";
                    if (prompt.isShowLatitude()) {
                        latDecimal = formatCoordinate("lat", Double.parseDouble(lat));
                    }
                    if (prompt.isShowLongitude()) {
                        lonDecimal = formatCoordinate("lon", Double.parseDouble(lon));
                    }
                    if (prompt.isShowAccuracy()) {
                        altDecimal = formatOneDecimal(acc);
                    }
                    if (prompt.isShowAltitude()) {
                        accDecimal = formatOneDecimal(alt);
                    }

                    // Unlike refresh and onValueChanged, this display text has no hidden-details
                    // branch; the onValueChanged call below rebuilds it from the same values.
                    String newDisplayText = buildDisplayText(latDecimal, lonDecimal, accDecimal, altDecimal);
                    displayText.setText(newDisplayText);

                    // Re-renders from the substituted coordinates, which also requests the map.
                    onValueChanged(gp[0] + " " + gp[1] + " " + gp[2] + " " + accuracy, "");
                } else {
                    // Without a usable saved fix the placeholder text is shown and answerText is
                    // left unchanged.
                    displayText.setText("last location");
                }

            } else {
                // Any other non-empty answer is treated as coordinates; onValueChanged decides
                // whether it parses.
                if (tapToCaptureButton != null) {
                    tapToCaptureButton.setVisibility(View.GONE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(getContext().getString(R.string.fv_replace_location));
                } else {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(getContext().getString(R.string.replace_location));
                }
                onValueChanged(temp, "");
            }
        } else {
            // No answer: coordinates and map are hidden until a value arrives.
            displayText.setVisibility(View.GONE);
            mapImage.setVisibility(View.GONE);
        }

        // Copied after the answer is applied; updateVisibility below reads the tree element's flag
        // itself.
        autoStamp = prompt.mTreeElement.autoStamp;

        // Hide-in-mobile removes the button, text and map together, after the answer was rendered.
        if (prompt.isHideInMobile()) {
            actionButton.setVisibility(GONE);
            displayText.setVisibility(GONE);
            mapImage.setVisibility(GONE);
        }
        // Final pass so that advanced-mode hiding overrides everything above.
        updateVisibility();
    }

    /**
     * Build input element view for advanced question
     * Geopoint
     *
     * @param prompt the class to represent the prompt for that question
     */
    public void buildAdvancedView(FormEntryPrompt prompt) {
        // Sets up either a text action button or an image action button, both using the shared
        // clickListener.
        this.prompt = prompt;

        // The action image is wired even when it ends up hidden, so switching to image mode needs
        // no extra setup.
        actionImage = ((ImageView) findViewById(R.id.action_image));
        actionImage.setOnClickListener(clickListener);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Caption justification 0, 1 and 2 map to left, centre and right; any other value leaves
        // the gravity unset.
        if (prompt.mTreeElement.getCaptionJustification() == 0) {
            lp.gravity = Gravity.LEFT;
        } else if (prompt.mTreeElement.getCaptionJustification() == 1) {
            lp.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (prompt.mTreeElement.getCaptionJustification() == 2) {
            lp.gravity = Gravity.RIGHT;
        }
        Log.d(TAG, "buildAdvancedView: " + prompt.getCaptionText() + ", UseImage = " + prompt.isUseImage() + ", getCaptionJustification: " + prompt.mTreeElement.getCaptionJustification());

        // Text mode: the button shows the configured label and the image is hidden, except when
        // the card icon below is used.
        if (!prompt.isUseImage()) {
            actionButton.setText(AppUtils.toDisplayText(prompt.getActionBtnText()));
            actionButton.setVisibility(View.VISIBLE);

            // The button keeps its current width with the new gravity; the width is changed again
            // below and lp is reused by the card icon.
            lp.width = (((LayoutParams) actionButton.getLayoutParams()).width);
            actionButton.setLayoutParams(lp);

            actionImage.setVisibility(View.GONE);

            // Shaded styling applies only when there is a change listener and the prompt asks for
            // a shaded button.
            if (changeListener != null && prompt.isShadedButton(getContext())) {
                actionButton.setBackgroundDrawable(prompt.getShadedButtonDrawable(getContext()));
                actionButton.setTextColor(prompt.getShadedButtonTextColor(getContext()));
            }

            // A third of the screen height, used as the button width outside tables; for example,
            // a 1920px tall screen gives 640px.
            final int screeBtnDim = getContext().getResources().getDisplayMetrics().heightPixels / 3; //height/width same
            if (tableMode) {
                lp.width = LayoutParams.MATCH_PARENT;
            } else {
                lp.width = screeBtnDim;
            }

            // Shows the card image under or beside the button, scaled down so that it fits the
            // button's measured size.
            if (prompt.mTreeElement.isDisplayCCIcon()) {//Display the pro pay cards icon for CC button
                LayoutParams lpImage = (LayoutParams) actionImage.getLayoutParams();
                actionImage.setVisibility(View.VISIBLE);
                // Measuring with 0, 0 (unspecified) gives the button's natural size before layout.
                actionButton.measure(0, 0);
                float height = actionButton.getMeasuredHeight(), width = actionButton.getMeasuredWidth();
                Drawable proPayCardsImage = getResources().getDrawable(R.drawable.propay_cards);
                int imgHeight = proPayCardsImage.getIntrinsicHeight(), imgWidth = proPayCardsImage.getIntrinsicWidth();
                // Only scales down, keeping the aspect ratio; for example, a 300×100 button and a
                // 600×150 image give ratios 0.667 and 0.5, so the image bounds become 300×75.
                if (imgHeight > height || imgWidth > width) {
                    float hRatio = height / (float) imgHeight, wRatio = width / (float) imgWidth, ratio = Math.min(hRatio, wRatio);
                    proPayCardsImage.setBounds(0, 0, (int) (imgWidth * ratio), (int) (imgHeight * ratio));
                }
                // The image slot takes the button's height and the width and gravity chosen for
                // the button.
                lpImage.height = (int) height;
                lpImage.width = lp.width;
                lpImage.gravity = lp.gravity;
                actionImage.setLayoutParams(lpImage);
                actionImage.setBackgroundDrawable(proPayCardsImage);
            }
        } else {
            // Image mode: the button is hidden and the image takes the justified layout
            // parameters.
            actionButton.setVisibility(View.GONE);

            actionImage.setVisibility(View.VISIBLE);
            actionImage.setLayoutParams(lp);

            this.prompt = prompt;

            // An optional caption under the image; when present it takes over from the question
            // and help text, which are hidden.
            String imageButtonText = prompt.getActionImgText();
            TextView imageText = ((TextView) findViewById(R.id.image_text));

            if (imageButtonText != null && !imageButtonText.trim().equals("") && imageText != null) {
                // The caption gets a half-padding top margin and follows the image's gravity.
                int imageTextTopPadding = (int) getContext().getResources().getDimension(R.dimen.shading_half_padding);
                imageText.setVisibility(View.VISIBLE);
                imageText.setText(AppUtils.toDisplayText(imageButtonText));

                LayoutParams imgLp = (LayoutParams) imageText.getLayoutParams();
                imgLp.topMargin = imageTextTopPadding;
                imgLp.gravity = ((LayoutParams) actionImage.getLayoutParams()).gravity;

                if (changeListener != null && prompt.isShadedButton(getContext())) {
                    imageText.setTextColor(prompt.getShadedButtonTextColor(getContext()));
                }

                findViewById(R.id.question_text).setVisibility(View.GONE);
                findViewById(R.id.help_text).setVisibility(View.GONE);
            }

            // The image comes from the element's hint link; without a link the image is left
            // empty.
            final TreeElement element = prompt.mTreeElement;
            String imageUrl = element.hintLink;
            if (imageUrl == null) {
                Log.i(TAG, "loadImage return due to hinklink = null");
            } else {
                // The cache file name is derived from the link with HintImageView.md5Hex, so the
                // same link maps to the same cached file.
                final String imageFileName = HintImageView.md5Hex(imageUrl);
                // Fit-to-container reads the cached image prepared for fitting, otherwise the
                // original; a null result starts a download through the callback below.
                Bitmap bitmap = element.isFitToContainer() ? HintImageView.getHintImage(getContext(), imageFileName) : HintImageView.getOriginalHintImage(getContext(), imageFileName);
                if (bitmap != null) {
                    if (element.isFitToContainer()) {
                        // Available width is the display width minus the container's left and
                        // right padding.
                        int widthPadding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
                                + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
                        int widgetWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() - (widthPadding);
                        Log.i(TAG, "loadImage widgetWidth: " + widgetWidth + " bmp.getWidth():" + bitmap.getWidth());
                        // Wider images are resized to widgetWidth in both dimensions, and the
                        // source is recycled only when resizing returned a new bitmap.
                        if (bitmap.getWidth() > widgetWidth) {
                            Bitmap newBmp = AppUtils.resizeBitmap(bitmap, widgetWidth, widgetWidth);
                            applyBitmap(prompt, newBmp);
                            if (bitmap != newBmp) {
                                bitmap.recycle();
                            }
                        } else {
                            // Target height is at least the minimum edit-text height, then scaled
                            // for the button size; for example, with a 50px image and a 48px
                            // minimum, medium gives 75px and large 87px, so the image is resized
                            // to widgetWidth×75 or widgetWidth×87.
                            int heightPadding = (int) getResources().getDimension(R.dimen.formview_edit_text_min_height);
                            String buttonSize = prompt.mTreeElement.getButtonSize();
                            int buttonSizeMapImgHeight = bitmap.getHeight() > heightPadding ? bitmap.getHeight() : heightPadding;
                            if ("medium".equals(buttonSize)) {
                                buttonSizeMapImgHeight = (int) (buttonSizeMapImgHeight * 1.5);
                            } else if ("large".equals(buttonSize)) {
                                buttonSizeMapImgHeight = (int) (buttonSizeMapImgHeight * 1.75);
                            }
                            if (bitmap.getHeight() < buttonSizeMapImgHeight) {
                                Bitmap newBmp = AppUtils.resizeBitmap(bitmap, widgetWidth, buttonSizeMapImgHeight);
                                applyBitmap(prompt, newBmp);
                                if (bitmap != newBmp) {
                                    bitmap.recycle();
                                }
                            } else {
                                // An image already tall enough is applied unchanged.
                                applyBitmap(prompt, bitmap);
                            }
                        }
                    } else {
                        // Without fit-to-container the image is used at its own size.
                        Log.i(TAG, "loadImage image-size bmp.getWidth():" + bitmap.getWidth());
                        applyBitmap(prompt, bitmap);
                    }
                    Log.i(TAG, "loadImage get image file: " + imageFileName + ".jpg");

                } else {
                    // Runs the same width and height fitting as above on a downloaded bitmap; a
                    // failure is only logged and the image stays empty.
                    HintImageView.ViewUpdater callback = new HintImageView.ViewUpdater() {
                        @Override
                        public void onViewUpdateFail() {
                            Log.w(TAG, "onHintImageError");
                        }

                        @Override
                        public void onViewUpdateSuccess(Bitmap bmp) {
                            Log.w(TAG, "onHintImageDownloaded");
                            if (bmp != null) {
                                if (element.isFitToContainer()) {
                                    int widthPadding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
                                            + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
                                    int widgetWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() - (widthPadding);
                                    if (bmp.getWidth() > widgetWidth) {
                                        Bitmap newBmp = AppUtils.resizeBitmap(bmp, widgetWidth, widgetWidth);
                                        applyBitmap(prompt, newBmp);
                                        if (bmp != newBmp) {
                                            bmp.recycle();
                                        }
                                    } else {
                                        int heightPadding = (int) getResources().getDimension(R.dimen.formview_edit_text_min_height);
                                        String buttonSize = prompt.mTreeElement.getButtonSize();
                                        int buttonSizeMapImgHeight = bmp.getHeight() > heightPadding ? bmp.getHeight() : heightPadding;
                                        if ("medium".equals(buttonSize)) {
                                            buttonSizeMapImgHeight = (int) (buttonSizeMapImgHeight * 1.5);
                                        } else if ("large".equals(buttonSize)) {
                                            buttonSizeMapImgHeight = (int) (buttonSizeMapImgHeight * 1.75);
                                        }
                                        if (bmp.getHeight() < buttonSizeMapImgHeight) {
                                            Bitmap newBmp = AppUtils.resizeBitmap(bmp, widgetWidth, buttonSizeMapImgHeight);
                                            applyBitmap(prompt, newBmp);
                                            if (bmp != newBmp) {
                                                bmp.recycle();
                                            }
                                        } else {
                                            applyBitmap(prompt, bmp);
                                        }
                                    }
                                } else {
                                    applyBitmap(prompt, bmp);
                                }

                            }
                        }
                    };

                    // Loads the hint image for this prompt and reports back through the callback.
                    HintImageView.loadHintImage(getContext(), prompt, callback);
                }
            }
        }
    }

    public void applyBitmap(FormEntryPrompt prompt, Bitmap bitmap) {
        // With an icon colour, the bitmap is tinted with SRC_ATOP so only its opaque pixels take
        // the colour, and it is set as the background; otherwise it becomes the image content.
        if (prompt.mTreeElement.hasIconColor()) {
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            drawable.clearColorFilter();
            drawable.setColorFilter(prompt.mTreeElement.getIconColor(), PorterDuff.Mode.SRC_ATOP);

            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, drawable);
            // The pressed and default states use the same tinted drawable, so pressing does not
            // change how the image looks.
            stateListDrawable.addState(new int[]{}, drawable);
            actionImage.setBackground(stateListDrawable);
        } else {
            actionImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Retrieves the answer currently held by the widget, or null.
     */
    @Override
    public IAnswerData getAnswer() {
        // Table-cell path: sentinels are detected from the visible text, coordinates from the raw
        // holder.
        if (tableMode && !prompt.isInNormalTable()) {
            String result = displayText.getText().toString();
            // An empty cell means no answer, and null is returned.
            if ((result == null) || result.equals("")) {
                return null;
            } else if (result.equals("no gps")) {
                return AppConstants.unsetGeoPoint;
            } else if (result.equals("gps error")) {
                return AppConstants.noFixGeoPoint;
            } else if (result.equals(AppConstants.failedGeoPoint.getDisplayText())) {
                return AppConstants.failedGeoPoint;
            } else {
                try {
                    // In this mode displayText holds only "lat|lon", so the full answer is parsed
                    // from answerText. Any parse or index failure returns null, including an
                    // answer that does not split into four parts.
                    String gp = AppUtils.normalizeLocationString(answerText.getText().toString());

                    String[] strGP = gp.split(" ");
                    double[] geo_coord = {Double.valueOf(strGP[0]), Double.valueOf(strGP[1]),
                            Double.valueOf(strGP[2]), Double.valueOf(strGP[3])};
                    return new GeoPointData(geo_coord);
                } catch (Exception e) {
                    return null;
                }
            }
        } else {
            // Shaded-layout path: everything is read from the raw answer string.
            String result = answerText.getText().toString();

            if ((result == null) || result.equals("")) {
                return null;
            } else if (result.equals("no gps")) {
                return AppConstants.unsetGeoPoint;
            } else if (result.equals("gps error")) {
                return AppConstants.noFixGeoPoint;
            } else if (result.equals(AppConstants.failedGeoPoint.getDisplayText())) {
                return AppConstants.failedGeoPoint;
            } else {
                try {
                    // Normalised before splitting so that four space-separated numbers can be
                    // read; fewer parts or a bad number end in the catch and null.
                    String gp = AppUtils.normalizeLocationString(result);

                    String[] strGP = gp.split(" ");
                    double[] geo_coord = {Double.valueOf(strGP[0]), Double.valueOf(strGP[1]),
                            Double.valueOf(strGP[2]), Double.valueOf(strGP[3])};

                    // Besides returning the value, a successful parse switches the controls to
                    // replace mode, so calling getAnswer also updates the view.
                    if (tapToCaptureButton != null) {
                        tapToCaptureButton.setVisibility(View.GONE);
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(getContext().getString(R.string.fv_replace_location));
                    } else {
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(getContext().getString(R.string.replace_location));
                    }

                    // Re-applied because the lines above may have shown views that advanced mode
                    // hides.
                    updateVisibility();

                    if (!prompt.mTreeElement.isAllowEdit()) {
                        actionButton.setVisibility(View.GONE);
                        if (!tableMode && findViewById(R.id.bottom_line) != null)
                            findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
                    }

                    // Requests the map for the parsed coordinates on each successful call.
                    loadMapImage(geo_coord[0], geo_coord[1]);

                    return new GeoPointData(geo_coord);
                } catch (Exception e) {
                    return null;
                }
            }
        }
    }

    /**
     * Nonzero only for advanced questions that show an image at its own size; every other case
     * returns 0.
     */
    public int getBitmapWidth() {
        int width = 0;

        if (geoAdvanced) {
            if (prompt.isUseImage() && !prompt.mTreeElement.isFitToContainer()) {
                if (actionImage != null) {
                    // Unspecified measure specs give the image's natural width before layout.
                    actionImage.measure(0, 0);
                    width = actionImage.getMeasuredWidth();
                }
            }
        }

        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(width, "getBitmapWidth: ", TAG);
        return width;
    }

    @Override
    public int getMinimumWidth() {
        // Fixed minimum width from resources, whatever the current content.
        return (int) getContext().getResources().getDimension(R.dimen.geopoint_widget_min_width);
    }

    @Override
    public QuestionView getQuesionView() {
        // Falls back to the parent view the first time, and throws when the widget is not attached
        // to one.
        if (questionView == null) questionView = (QuestionView) getParent();
        if (questionView == null)
            throw new NullPointerException("Please attach widget to a viewgroup");
        return questionView;
    }

    /**
     * Formats a coordinate as a decimal number, or as degrees, minutes and seconds
     * with a hemisphere letter
     *
     * @param type latitude or longitude
     * @param coord the longitude or latitude to format
     * @return the formatted coordinate
     */
    public String formatCoordinate(String type, double coord) {
        // Decimal mode returns Double.toString; the other mode truncates each part of a degrees,
        // minutes and seconds value.
        String result = "";
        if (prompt.mTreeElement.isShowCoordinatesAsDecimal()) {
            result = Double.toString(coord);
        } else {
            // Works on the decimal string; for example, -73.5 gives degree "-73°", fraction 0.5 ×
            // 60 = 30.0 gives minute "30'", and 0.0 × 60 gives second "0\"", so a longitude
            // becomes "W 73°30'0\"".
            String db = Double.toString(coord);
            String degree = db.substring(0, db.indexOf(".")) + "°";
            db = "0." + db.substring(db.indexOf(".") + 1);
            db = Double.toString(Double.valueOf(db) * 60);
            String minute = db.substring(0, db.indexOf(".")) + "'";
            db = "0." + db.substring(db.indexOf(".") + 1);
            db = Double.toString(Double.valueOf(db) * 60);
            String second = db.substring(0, db.indexOf(".")) + "\"";

            // The sign picks the hemisphere letter (W or E for longitude, S or N otherwise), and
            // the minus sign is removed from the degrees.
            if (type.equalsIgnoreCase("lon")) {
                if (degree.startsWith("-")) {
                    result = "W " + degree.replace("-", "") + minute + second;
                } else {
                    result = "E " + degree.replace("-", "") + minute + second;
                }
            } else {
                if (degree.startsWith("-")) {
                    result = "S " + degree.replace("-", "") + minute + second;
                } else {
                    result = "N " + degree.replace("-", "") + minute + second;
                }
            }
        }

        return result;
    }

    /**
     * Format the displayed text for
     * the value user entered
     *
     * @param lat - the geo latitude
     * @param lon - the geo longitude
     * @param acc - the text shown as altitude
     * @param alt - the text shown as accuracy
     * @return a formatted string, one line per non-empty value
     */
    public String buildDisplayText(String lat, String lon,
                                   String acc, String alt) {

        // Joins the non-empty parts with newlines so that no empty line or leading break appears;
        // for example, only lat and lon give two lines.
        String ret = "";
        String newline = "";

        // Latitude and longitude may be null; the third and fourth parts are trimmed without a
        // null check, so callers pass "" for them.
        if (lat != null && !lat.trim().equals("")) {
            ret += getContext().getResources().getString(R.string.gps_latitude, lat);
            newline = "\n";
        }

        if (lon != null && !lon.trim().equals("")) {
            ret += newline;
            ret += getContext().getResources().getString(R.string.gps_longitude, lon);
            newline = "\n";
        }

        // The third argument is printed with the altitude label and the fourth with the accuracy
        // label, whatever the parameter names say.
        if (!acc.trim().equals("")) {
            ret += newline;
            ret += getContext().getResources().getString(R.string.gps_altitude, acc);
            newline = "\n";
        }

        if (!alt.trim().equals("")) {
            ret += newline;
            ret += getContext().getResources().getString(R.string.gps_accuracy, alt);
        }

        return ret;
    }

    /**
     * The loading of the map image should happen later
     * show the place holder first and load map image with customized thread
     *
     * @param iLat - the latitude of the geo location
     * @param iLong - the longitude of the geo location
     */
    public void loadMapImage(double iLat, double iLong) {
        // Shows a cached map for the coordinates when there is one, and otherwise prepares a
        // static map request.
        Log.i(TAG, "loadMapImage:  iLat: " + iLat + " ; iLong: " + iLong);

        // Advanced questions never show a map.
        if (geoAdvanced) {
            Log.i(TAG, "loadMapImage:  return due to advanced type");
            return;
        }

        // With the display-map option off the map view is hidden, and no cache lookup or request
        // is made.
        if (!prompt.mTreeElement.isDispMapInMobile()) {
            Log.i(TAG, "loadMapImage: the Display map in mobile value is not checked so don't request a map image");
            if (mapImage != null) {
                mapImage.setVisibility(GONE);
            }
        } else {
            // Cache key built from the raw latitude and longitude, for example "12.5_-3.25_g".
            String latLongStr = "" + iLat + "_" + iLong + "_" + "g";
            // A cached bitmap is shown at once, skipping the request.
            Bitmap map = AppUtils.getGeoPointImage(getContext(), latLongStr);
            // The map is made visible before the bitmap is known, so the placeholder area shows
            // while loading.
            setMapVisible(true);
            if (map != null) {
                Log.i(TAG, "loadMapImage: Load saved map image");

                mapImage.setImageBitmap(null);
                mapImage.setImageBitmap(map);

                setMapVisible(true);
            } else {
                com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("loadMapImage bLoadingMap:"), loadingMap, TAG);
                // Clears any old bitmap so a previous location's map is not shown for the new
                // coordinates.
                if (!loadingMap) {
                    mapImage.setImageBitmap(null);

                    // Square image size from AppUtils.getScreenSize, capped at 1280; for example,
                    // 1440 becomes 1280.
                    int reqH = AppUtils.getScreenSize(context);
                    reqH = Math.min(reqH, 1280);

                    int zoom = prompt.mTreeElement.getZoomLevel();

                    // Zoom is clamped to 0..21; for example, 25 becomes 21 and -3 becomes 0.
                    int clampedZoom = Math.max(0, Math.min(zoom, 21));
                    System.out.println("h:" + String.valueOf(reqH) + " z:" + String.valueOf(clampedZoom));

                    String marker = "color:blue%7C" + iLat + "," + iLong;
                    // Template with #name# placeholders, filled in by the chained replaces below;
                    // width and height both take reqH.
                    String mapsUri2 = "https://maps.googleapis.com/maps/api/staticmap?center=" + "#latitude#" + "," + "#longitude#" + "&zoom=" + "#zoomLevel#" + "&size=" + "#width#" + "x" + "#height#" + "&markers=" + "#marker#" + "&key=" + "#key#";

                    String mapUrl = mapsUri2.replace("#longitude#", String.valueOf(iLong)).replace("#latitude#",
                            String.valueOf(iLat)).replace("#width#", String.valueOf(reqH))
                            .replace("#height#", String.valueOf(reqH));

                    // The key is URL-encoded before being put in the query string.
                    String key = URLEncoder.encode(CustomLayoutUtils.getGoogleMapKey(getContext()));
                    mapUrl = mapUrl.replace("#key#", key);
                    mapUrl = mapUrl.replace("#marker#", marker);
                    mapUrl = mapUrl.replace("#zoomLevel#", String.valueOf(clampedZoom));
                    // the API key is kept out of the log
                    Log.i(TAG, "loadMapImage: Load map image from URL: " + mapUrl.replace("&key=" + key, "&key=#key#"));

                    IMapLoaded callback = new IMapLoaded() {
                        @Override
                        public void onMapError(String error) {
                            Log.d(TAG, "onError in get map image");
                        }

                        @Override
                        public void onMapDownloaded(Bitmap map) {
                            Log.d(TAG, "onDownload map image");

                            if (map != null) {
                                mapImage.setImageBitmap(map);
                                setMapVisible(true);
                            }
                        }
                    };

                    Thread loadMap = new Thread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    loadMap.start();
                }
            }
        }
    }

    public static void openMap(GeoPointWidget widget) {
        // Make sure a connection is established before launching the map intent
        if (!AppUtils.isNetworkAvailable(widget.getContext())) {
            // With no network a non-cancelable info dialog is shown with a single Close button,
            // and no activity is started.
            View dialogView = View.inflate(widget.getContext(), R.layout.no_internet_dialog, null);
            ImageView appIcon = (ImageView) dialogView.findViewById(R.id.image);
            appIcon.setImageResource(android.R.drawable.ic_dialog_info);
            TextView message = (TextView) dialogView.findViewById(R.id.text);
            message.setText(widget.getContext().getResources().getString(R.string.no_internet_gmap_msg));

            DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            };

            // Because the dialog is not cancelable, the Close button is the way to dismiss it.
            AlertDialog noInternetDialog = new AlertDialog.Builder(widget.getContext()).create();
            noInternetDialog.setCancelable(false);
            noInternetDialog.setCustomTitle(dialogView);
            noInternetDialog.setButton(widget.getContext().getResources().getString(R.string.close), closeListener);

            noInternetDialog.show();
        } else {
            // Reads the raw answer string, not the formatted display text.
            String browser = widget.answerText.getText().toString();
            // Nothing captured yet: a toast is shown and nothing is opened.
            if (browser == null || browser.equals("")) {
                String display = widget.getResources().getString(R.string.map_address_empty);
                widget.showToast(display);
                return;
            }

            Intent i = new Intent(widget.getContext(), MapInWebActivity.class);
            // mapAction 0 is passed to MapInWebActivity together with the address below.
            i.putExtra("mapAction", 0);

            // Unset and no-fix answers have no coordinates to show, so both give the
            // invalid-address toast.
            if (browser.equals(AppConstants.unsetGeoPoint.getDisplayText())) {
                String display = widget.getResources().getString(R.string.map_address_invalid);
                widget.showToast(display);
            } else if (browser.equals(AppConstants.noFixGeoPoint.getDisplayText())) {
                String display = widget.getResources().getString(R.string.map_address_invalid);
                widget.showToast(display);
            } else if (browser.equals(AppConstants.failedGeoPoint.getDisplayText())) {
                // The failed-location placeholder opens the saved location only when its accuracy
                // is above 0.
                double[] gp = AppUtils.getSavedLocation(widget.getContext());
                if (gp[3] > 0) {
                    i.putExtra("address", gp[0] + "," + gp[1]);
                    widget.getContext().startActivity(i);
                } else {
                    widget.showToast(widget.getResources().getString(R.string.map_address_invalid));
                }
            } else {
                // Any other answer must split into at least two parts, and the first two are sent
                // as "lat,lon"; for example, "12.5 -3.25 10 5" gives "12.5,-3.25".
                browser = AppUtils.normalizeLocationString(browser);
                String[] geo_loc = browser.split(" ");
                if (geo_loc == null || geo_loc.length <= 1) {
                    String display = widget.getResources().getString(R.string.map_address_invalid);
                    widget.showToast(display);
                } else {
                    browser = geo_loc[0] + "," + geo_loc[1];
                    i.putExtra("address", browser);
                    widget.getContext().startActivity(i);
                }
            }
        }
    }

    /**
     * Refresh view with updated prompt
     *
     * @param prompt the class represent the prompt of the question
     */
    @Override
    public void setAnswer(FormEntryPrompt prompt) {
        // Shows the prompt's answer in whichever layout was built; same table-mode test as
        // onValueChanged and getAnswer.
        if (tableMode && !prompt.isInNormalTable()) {
            String temp = prompt.getAnswerText();
            // The raw answer is stored before any check, so getAnswer sees it even when it cannot
            // be shown.
            answerText.setText(temp);
            if (temp != null && !temp.equals("")) {
                if (temp.equals(AppConstants.unsetGeoPoint.getDisplayText())) {
                    String display = getResources().getString(R.string.no_gps);
                    displayText.setText(display);
                } else if (temp.equals(AppConstants.noFixGeoPoint.getDisplayText())) {
                    displayText.setText("gps error");
                } else if (temp.equals(AppConstants.failedGeoPoint.getDisplayText())) {
                    displayText.setText("last location");
                } else {
                    temp = AppUtils.normalizeLocationString(temp);
                    String[] dis = temp.split(" ");
                    // Same "lat|lon" rendering and edit lock as onValueChanged's table path.
                    if (dis.length == 4) {
                        String dt = String.valueOf(Double.parseDouble(dis[0])) + "|" + String.valueOf(Double.parseDouble(dis[1]));
                        displayText.setText(dt);

                        if (!prompt.mTreeElement.isAllowEdit()) {
                            displayText.setBackground(null);
                            displayText.setFocusable(false);
                            displayText.setClickable(false);
                            displayText.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));

                            actionButton.setEnabled(false);
                        }
                    } else {
                        displayText.setText("                                      ");
                    }
                }
            }
        } else {
            String temp = prompt.getAnswerText();
            answerText.setText(temp);

            // The shaded path also controls the map and buttons for each sentinel.
            if (temp != null && !temp.equals("")) {
                if (temp.equals(AppConstants.unsetGeoPoint.getDisplayText())) {
                    String display = getResources().getString(R.string.no_gps);
                    displayText.setText(display);
                    setMapVisible(false);
                } else if (temp.equals(AppConstants.noFixGeoPoint.getDisplayText())) {
                    displayText.setText("gps error");
                    setMapVisible(false);
                } else if (temp.equals(AppConstants.failedGeoPoint.getDisplayText())) {
                    displayText.setText("last location");
                    if (mapImage != null) {
                        mapImage.setVisibility(GONE);
                    }
                    if (displayText != null) {
                        displayText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The string is split only to check for four parts and to format the text; the
                    // map below reads the coordinates from the answer value instead.
                    temp = AppUtils.normalizeLocationString(temp);
                    String[] gpsEntered = temp.split(" ");
                    if (gpsEntered.length == 4) {
                        String latDecimal = "";
                        String lonDecimal = "";
                        String altDecimal = "";
                        String accDecimal = "";
                        // Show flags are read from the stored prompt while the answer comes from
                        // the argument; the constructor passes the same object for both.
                        if (this.prompt.isShowLatitude()) {
                            latDecimal = formatCoordinate("lat", Double.parseDouble(gpsEntered[0]));
                        }
                        if (this.prompt.isShowLongitude()) {
                            lonDecimal = formatCoordinate("lon", Double.parseDouble(gpsEntered[1]));
                        }
                        if (this.prompt.isShowAccuracy()) {
                            altDecimal = formatOneDecimal(gpsEntered[3]);
                        }
                        if (this.prompt.isShowAltitude()) {
                            accDecimal = formatOneDecimal(gpsEntered[2]);
                        }
                        String newDisplayText;
                        if (this.prompt.isHideGpsInf()) {
                            newDisplayText = buildDisplayText(formatCoordinate("lat", Double.parseDouble(gpsEntered[0])), formatCoordinate("lon", Double.parseDouble(gpsEntered[1])), "", "");
                        } else {
                            newDisplayText = buildDisplayText(latDecimal, lonDecimal, accDecimal, altDecimal);
                        }
                        displayText.setText(newDisplayText);
                        displayText.setVisibility(View.VISIBLE);

                        // Both cases use the shaded-layout replace label here.
                        if (tapToCaptureButton != null) {
                            tapToCaptureButton.setVisibility(View.GONE);
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.setText(getContext().getString(R.string.fv_replace_location));
                        } else {
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.setText(getContext().getString(R.string.fv_replace_location));
                        }

                        // The answer value is cast to GeoPointData; when it is null the text is
                        // blanked and the map hidden even though the string parsed.
                        GeoPointData gpData = (GeoPointData) prompt.getAnswerValue();
                        if (gpData == null) {
                            displayText.setText("                                      ");
                            setMapVisible(false);
                        } else {
                            double[] geo_coord = (double[]) gpData.getValue();
                            loadMapImage(geo_coord[0], geo_coord[1]);
                        }

                        // Without edit permission the replace button is removed and, outside table
                        // mode, the bottom line is shown.
                        if (!prompt.mTreeElement.isAllowEdit()) {
                            actionButton.setVisibility(View.GONE);
                            if (!tableMode && findViewById(R.id.bottom_line) != null)
                                findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
                        }
                    } else {
                        displayText.setText("                                      ");
                        setMapVisible(false);
                    }
                }
            } else {
                // No answer: the map and text are hidden and the capture controls are shown with
                // the capture label.
                setMapVisible(false);
                if (tapToCaptureButton != null) tapToCaptureButton.setVisibility(View.VISIBLE);
                actionButton.setText(getContext().getString(R.string.capture));
            }

            // Hidden details with the map shown on the device leave only the map.
            if (this.prompt.isHideGpsInf() && this.prompt.mTreeElement.isDispMapInMobile()) {
                displayText.setVisibility(GONE);
            }
        }
        // Advanced mode gets the last word on visibility.
        updateVisibility();
    }

    @Override
    public void setFocus(Context context) {
        // Hide the soft keyboard if it's showing.
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Taking focus only hides the soft keyboard; no view is focused.
        inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    /**
     * Shows the message in a centered toast.
     */
    public void showToast(String message) {
        // A fresh toast layout is inflated on each call, while the Toast object is reused so a
        // newer message replaces the view of the previous one.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_view, null);
        TextView textView = (TextView) layout.findViewById(R.id.message);
        textView.setText(message);

        if (toast == null)
            toast = new Toast(getContext());

        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Shows or hides the map image and the display text
     *
     * @param visible new visible state
     */
    public void setMapVisible(boolean visible) {
        // Map image and display text are switched together; either may be null and is then
        // skipped.
        if (visible) {
            if (mapImage != null) {
                mapImage.setVisibility(View.VISIBLE);
            }
            if (displayText != null) {
                displayText.setVisibility(View.VISIBLE);
            }
        } else {
            if (mapImage != null) {
                mapImage.setVisibility(GONE);
            }
            if (displayText != null) {
                displayText.setVisibility(GONE);
            }
        }

        // Hidden details with the map on the device keep the text hidden even when visible was
        // requested.
        if (prompt.isHideGpsInf() && prompt.mTreeElement.isDispMapInMobile()) {
            displayText.setVisibility(GONE);
        }

        // With the text gone, the map image gets a top margin so it does not sit against the
        // question; this is done only when there is no change listener and the layout parameters
        // are LinearLayout ones.
        if (displayText.getVisibility() == GONE) {
            View container = findViewById(R.id.map_image);
            if (changeListener == null && container.getLayoutParams() instanceof LayoutParams) {
                ((LayoutParams) container.getLayoutParams()).topMargin = (int) (getResources().getDimension(R.dimen.formview_button_margin));
            }
        }
        // Advanced mode then hides whatever was just made visible.
        updateVisibility();
    }

    @Override
    public void setShadedTextColor(ColorStateList csl) {
        // The table-cell layout keeps its own text styling and ignores shaded colours.
        if (!tableMode || prompt.isInNormalTable()) displayText.setTextColor(csl);
    }

    /**
     * Builds the bare LinearLayout only: no views are inflated and no prompt is set.
     */
    public GeoPointWidget(Context context) {
        super(context);
    }

    /** A tap on the map follows the capture button, or opens the map in the simple layout. */
    public static final class MapClickListener implements View.OnClickListener {
        final GeoPointWidget widget;

        public MapClickListener(GeoPointWidget widget) {
            this.widget = widget;
        }

        @Override
        public void onClick(View v) {
            // Delegating to the button runs its click listener, so a map tap behaves exactly like
            // a tap on the capture button.
            if (widget.tapToCaptureButton != null) {
                widget.tapToCaptureButton.performClick();
            } else if (!widget.geoAdvanced && !widget.tableMode) {
                openMap(widget);
            }
        }
    }
}
