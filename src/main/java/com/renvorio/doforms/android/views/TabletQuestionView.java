/*
 * Builds one question's row for a tablet form: the constructor inflates one of three layouts,
 * fills the question and help text, creates the answer widget through WidgetFactory and sizes the
 * row from the display width. The print layout is used when AppUtils.isPrinting is on, the
 * question-widget layout when the inherited hasValidDataType check passes, and the display layout
 * otherwise. Shading and borders are ShadingShape2 shapes inside StateListDrawables, so a selected
 * outline can sit above the regular grid-line border. Through the BorderedCell methods a
 * surrounding table asks which edges this cell draws and switches its heading's top edge and its
 * content box's bottom edge, with two state flags that skip redraws when nothing changes. Later
 * methods read the prompt, index and widgets that the constructor stores, and invalidate
 * recomputes the row width each time it runs.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape2;
import com.renvorio.doforms.android.drawable.ShadingShape.FillStyle;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.widgets.AnswerWidget;
import com.renvorio.doforms.android.widgets.ButtonWidget;
import com.renvorio.doforms.android.widgets.TabletAudioWidget;
import com.renvorio.doforms.android.widgets.TabletImageWidget;
import com.renvorio.doforms.android.widgets.TabletSignatureWidget;
import com.renvorio.doforms.android.widgets.TabletSketchWidget;
import com.renvorio.doforms.android.widgets.TabletTrendWidget;
import com.renvorio.doforms.android.widgets.TabletVideoWidget;
import com.renvorio.doforms.android.widgets.WidgetFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

import app.context.MiscUtils;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.CounterWidget;
import org.raltalor.collect.android.widgets.NfcWidget;
import org.raltalor.collect.android.widgets.RetrieveWidget;
import org.raltalor.collect.android.widgets.ScoreSummaryWidget;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.BarcodeWidget;
import org.raltalor.collect.android.widgets.EmailReportWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.FormWidget;
import org.raltalor.collect.android.widgets.MinimumWidthProvider;

/**
 * Implements BorderedCell so the cell's edges can be queried and redrawn from outside;
 * questionWidget, widgetLayoutParams, setFormEntryPrompt, escapeXmlSequence and hasValidDataType
 * are used here without being declared, so they come from the superclass hierarchy.
 */
public final class TabletQuestionView extends org.raltalor.collect.android.views.QuestionView implements BorderedCell {

   /**
    * Data types that make the type check in needsShading true at once; each constructor copies
    * them into the ignoredDataTypes list so membership can be tested with contains.
    */
   private static final Integer[] ignoreDataTypes = { 1, 3, 2, 21, 4, 5, 6, 13, 22 };

   /**
    * Control types checked the same way by needsShading when the data type is not in the list
    * above.
    */
   private static final Integer[] ignoreFormTypes = { 2, 3, 10, 14, 15, 12, 13, 16, 17 };

   /**
    * Sentinel that the custom lookups in setLabelShading treat like an empty result, falling back
    * to mode 0 or to the default resource color.
    */
   private static final String LABEL_CUSTOM_LINES_COLOR_NO_DEFINE = "undefined";

   private final static String TAG = "TabletQuesionView";

   /**
    * Clickable container of the display layout; only that branch of the main constructor assigns
    * it, so in the other layouts and in the label-only view it stays null and setOnClickListener
    * skips it.
    */
   public LinearLayout intactView;

   /**
    * Display widget from WidgetFactory.createDisplayWidget, set only in the display layout and
    * never for data type 15; setAnswer and setOnClickListener forward to it when it is not null.
    */
   public ViewGroup widgetContainer;

   /**
    * Hint image most recently created by addHintImage; it stays null when neither case in that
    * method matches, which setOnClickListener, onConfigurationChanged and
    * adjustMarginsForHiddenText check before using it.
    */
   public HintImageView hintImageView2;

   /**
    * Boxed Integer copies of the static arrays, built anew in each constructor and only read
    * afterwards by needsShading.
    */
   public final ArrayList ignoredDataTypes;

   public final ArrayList ignoredFormTypes;

   /**
    * Width taken off the computed row width; it is nonzero only in the display layout, and only
    * when pageRow is 0 or below and MiscUtils.addHorizontalOffsets returns a nonzero width.
    */
   public int offsetWidth;

   /**
    * Top-edge state last applied by setSelectedStyle; it starts true, so a first call with true
    * returns without redrawing.
    */
   public boolean borderAboveState;

   /**
    * Bottom-edge state last applied by setHeaderStyle, with the same start value and the same skip
    * rule.
    */
   public boolean borderBelowState;

   /**
    * Index of the prompt, returned by getFormIndex and turned into the name by getName; it is the
    * only prompt data the label-only constructor keeps.
    */
   public FormIndex formIndex;

   /**
    * True only for views made by the label-only constructor.
    */
   public final boolean labelOnly;

   /**
    * Prompt the view was built from; the main constructor sets it in every branch, and several
    * later methods read it without a null check, so they expect that constructor to have run.
    */
   public FormEntryPrompt formEntryPrompt2;

   /**
    * pageRow decides whether the horizontal offset is kept in the display layout, and
    * onChangeListener is passed to each widget that WidgetFactory.createQuestionWidget builds.
    */
   public TabletQuestionView(FormEntryPrompt q, Context context, String formPath, int pageRow,
                             OnQuestionViewChangeListener onChangeListener) {
      super(context, formPath);
      intactView = null;
      widgetContainer = null;
      hintImageView2 = null;
      ignoredDataTypes = new ArrayList(Arrays.asList(ignoreDataTypes));
      ignoredFormTypes = new ArrayList(Arrays.asList(ignoreFormTypes));
      offsetWidth = 0;

      // labelOnly is final, so each constructor assigns it exactly once; this one marks a full
      // question view.
      labelOnly = false;
      formIndex = null;

      // Both edge states start true, matching the top edge of the heading and the bottom edge of
      // the content box that setShadingAndBorder draws in most cases at build time.
      borderAboveState = true;
      borderBelowState = true;

      // Display settings such as data type, justification, shading flags and hint link are read
      // from this tree element throughout the constructor.
      TreeElement treeElement = q.mTreeElement;

      // Prompts that pass the inherited data-type check get a question widget; the final else
      // branch builds the display layout with a display-only widget instead.
      if (hasValidDataType(q)) {
         formEntryPrompt2 = q;
         formIndex = q.index;

         LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

         // Print mode puts question and answer on one line, e.g. "Count: 3" when the answer text
         // is "3", or the question text alone when there is no answer text.
         if (AppUtils.isPrinting(getContext())) {

            String qText = AppUtils.toSpanned(q.getLongText()).toString();
            String dText = q.getAnswerText();
            if (!StringUtils.isNullOrEmpty(dText)) {
               qText = android.device.StringHelpers.joined(qText, ": ", dText);
            }

            // When both the question and the answer text are empty, nothing is inflated and the
            // view keeps no children.
            if (!StringUtils.isNullOrEmpty(qText)) {

               inflater.inflate(R.layout.question_view_printing, this, true);

               // question text
               TextView questionText = (TextView) findViewById(R.id.question_text_printing);
               questionText.setVisibility(View.VISIBLE);
               questionText.setText(qText);

               LinearLayout questionContainer = (LinearLayout) findViewById(R.id.question_container);

               // In print mode the row width comes from AppUtils.getContentWidth instead of the
               // display width and the offsets.
               int newWidth = AppUtils.getContentWidth(context);

               Log.i(TAG, "TabletQuesionView newWidth:" + newWidth);

               LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(newWidth,
                       LinearLayout.LayoutParams.WRAP_CONTENT);
               questionContainer.setLayoutParams(para);

               // A score summary replaces the joined line with the question text plus a colon,
               // dropping the answer, and puts its widget in the vertical container below that
               // heading.
               if (treeElement.isScoreSummaryControl()) {
                  questionText.setText(AppUtils.toSpanned(q.getLongText()).toString() + ":");

                  questionWidget = (View) WidgetFactory.createQuestionWidget(context, formPath, q, onChangeListener, this);

                  questionContainer.setOrientation(LinearLayout.VERTICAL);
                  questionContainer.setLayoutParams(new LinearLayout.LayoutParams(newWidth,
                          LinearLayout.LayoutParams.WRAP_CONTENT));
                  questionContainer.addView(questionWidget);
               }

            }
            // This runs for every print-layout question, so after the constructor d holds this StringWidget
            // instance even when a score-summary widget was added to the container above.
            questionWidget = new StringWidget(context, formPath, q, onChangeListener, this);
         }
         else {

            // Question-widget layout: the steps below run in order, and several read visibility or
            // tags that earlier steps set, so reordering them changes paddings and borders.
            inflater.inflate(R.layout.new_tablet_question_view, this, true);

            LinearLayout offsetContainer = (LinearLayout) findViewById(R.id.offset_container);

            if (pageRow > 0) {
               offsetWidth = 0;
            }
            Context contxt = getContext();

            formEntryPrompt2 = q;
            formIndex = q.index;

            // Change question & label text's alignment
            LinearLayout.LayoutParams labelAlign = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Image justification picks the gravity of both text views for "left", "right" or
            // "center" in any letter case; any other value is only logged and keeps the default
            // gravity, and the justification must not be null.
            if (treeElement.getImageJustification().equalsIgnoreCase("left")) {
               labelAlign.gravity = Gravity.LEFT;
            } else if (treeElement.getImageJustification().equalsIgnoreCase("right")) {
               labelAlign.gravity = Gravity.RIGHT;
            } else if (treeElement.getImageJustification().equalsIgnoreCase("center")) {
               labelAlign.gravity = Gravity.CENTER_HORIZONTAL;
            }
            else {
               Log.d(TAG, "buildView:NOT DEFINE");
            }
            ((TextView) findViewById(R.id.question_text)).setLayoutParams(labelAlign);
            ((TextView) findViewById(R.id.help_text)).setLayoutParams(labelAlign);

            // Question text
            if (treeElement.dataType != 17) {

               new OnGlobalLayoutListener() {

                  @Override
                  public void onGlobalLayout() {
                     int questionTextWidth = findViewById(R.id.question_text).getWidth();
                  }

               };

               TextView questionText = (TextView) findViewById(R.id.question_text);
               questionText.setHorizontallyScrolling(false);

               String questionName = q.getLongText();

               questionName = AppUtils.toDisplayText(questionName);

               // A required question has a red asterisk added as markup, e.g. "Age" becomes "Age
               // *" with a red star; other questions get a single trailing space.
               if (treeElement.required) {

                  questionText.setText(AppUtils.toSpanned(questionName + " <font color=\"red\">*</font>"));

               } else {

                  questionText.setText(AppUtils.toSpanned(questionName + " "));
               }

               if (questionText.getText().toString().equals("")) {
                  questionText.setVisibility(View.GONE);
               }
               // Both text views already hold this same params object, so this gravity change
               // applies to them as well, and the label branch below copies it into the text
               // gravity.
               if (treeElement.dataType == 16) {
                  labelAlign.gravity = Gravity.CENTER_HORIZONTAL;
               }

               TextView helpText = (TextView) findViewById(R.id.help_text);
               helpText.setHorizontallyScrolling(false);
               // FormEntryPrompt.getHelpText() is null when the text lookup fails: no help text
               if (q.getHelpText() != null && !q.getHelpText().trim().equals("")) {
                  helpText.setText(AppUtils.toSpanned(q.getHelpText() + " "));

               } else {
                  helpText.setVisibility(View.GONE);
               }

               // && binds before ||, so a retrieve question gets a hint image whatever its type,
               // while other questions need a type other than 19 and 23; all of them also need
               // dispMobile.
               if (treeElement.dispMobile) {
                  if (treeElement.dataType != 19
                          && treeElement.dataType != 23
                          || treeElement.isRetrieve()) {
                     addHintImage(q);
                  }
               }
            }
            else {
               View textView = findViewById(R.id.question_text);
               textView.setVisibility(View.GONE);
               View helpView = findViewById(R.id.help_text);
               helpView.setVisibility(View.GONE);
               // This local view shadows the intactView field, which this layout leaves null.
               View intactView = findViewById(R.id.question_intact);
               intactView.setBackgroundDrawable(null);
            }

            // Remove question text and help text when action as button
            if (((treeElement.dataType == 20 || treeElement.dataType == 11) & treeElement.isUseActionButton())
                    || treeElement.isRetrieve()) {
               findViewById(R.id.question_text).setVisibility(View.GONE);
               findViewById(R.id.help_text).setVisibility(View.GONE);
            }

            // Hide question text and help text for LE Bluetooth
            if (treeElement.dataType == 1 && treeElement.isLEBluetooth()) {
               findViewById(R.id.question_text).setVisibility(View.GONE);
               findViewById(R.id.help_text).setVisibility(View.GONE);
            }

            // Special case for a label
            if (treeElement.dataType == 15) {
               TextView questionText = (TextView) findViewById(R.id.question_text);
               TextView helpText = (TextView) findViewById(R.id.help_text);

               // A label with question or help text gets a vertically centred heading of at least
               // table row height; setLabelShading then draws its background and stores the
               // heading color as the container's tag, which the padding step below reads.
               if ((q.getLongText() != null && !q.getLongText().equals(""))
                       || (q.getHelpText() != null && !q.getHelpText().trim().equals(""))) {
                  LinearLayout questionContainer2 = (LinearLayout) findViewById(R.id.question_container2);

                  questionContainer2.setGravity(Gravity.CENTER_VERTICAL);
                  questionContainer2.setMinimumHeight((int) getContext().getResources()
                          .getDimension(R.dimen.table_row_min_height));

                  setLabelShading(q);

               }
               else {
                  LinearLayout questionContainer2 = (LinearLayout) findViewById(R.id.question_container2);

                  // A label with no text but a hint link on a read-only prompt hides both texts
                  // and the heading container; without the hint link the empty heading still keeps
                  // the minimum row height.
                  if (treeElement.hintLink != null
                          && q.isReadOnly()) {
                     View textView = findViewById(R.id.question_text);
                     textView.setVisibility(View.GONE);
                     View helpView = findViewById(R.id.help_text);
                     helpView.setVisibility(View.GONE);
                     questionContainer2.setVisibility(View.GONE);
                  }
                  else {
                     questionContainer2.setGravity(Gravity.CENTER_VERTICAL);
                     questionContainer2.setMinimumHeight((int) getContext().getResources()
                             .getDimension(R.dimen.table_row_min_height));
                  }

                  setLabelShading(q);
               }

               // The label text fills the row width, so the gravity copied from the justification
               // places the text inside it.
               questionText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                       LinearLayout.LayoutParams.WRAP_CONTENT));

               questionText.setGravity(labelAlign.gravity);

               // Worked example: with a text padding of 4 px and a line width of 1 px,
               // lineAndTextPadding is 4 * 2 + 1 = 9, so a label with both texts gets 9 above the
               // title and 9 below the help text, with 4 on each side of the gap between them.
               int topBottomPadding = (int) getResources().getDimension(
                       R.dimen.label_top_bottom_padding_question_text);
               int borderWidth = (int) getResources().getDimension(R.dimen.label_top_bottom_line_width);
               int lineAndTextPadding = topBottomPadding * 2 + borderWidth;

               if (questionText.getVisibility() == View.VISIBLE
                       && helpText.getVisibility() == View.VISIBLE) {
                  questionText.setPadding(10, lineAndTextPadding, 10, topBottomPadding);
                  helpText.setPadding(10, topBottomPadding, 10, lineAndTextPadding);
               }

               // With only one text visible, that text gets the full line-and-text padding above
               // and below, since the two-text case above needs both views visible.
               if (helpText.getVisibility() == View.GONE) {
                  questionText.setPadding(10, lineAndTextPadding, 10, lineAndTextPadding);
               }

               if (questionText.getVisibility() == View.GONE) {
                  helpText.setPadding(10, lineAndTextPadding, 10, lineAndTextPadding);
               }

               // A white or transparent heading color removes the left padding
               LinearLayout questionContainer2 = (LinearLayout) findViewById(R.id.question_container2);
               // The tag holds the heading color that setLabelShading stored as an Integer; as
               // ARGB values, -1 is opaque white and 0 is fully transparent.
               Object obj = questionContainer2.getTag();
               if (obj instanceof Integer) {
                  int color = (Integer) obj;
                  if (color == -1 || color == 0) {
                     questionText.setPadding(0, questionText.getPaddingTop(), questionText.getPaddingRight(),
                             questionText.getPaddingBottom());
                     helpText.setPadding(0, helpText.getPaddingTop(), helpText.getPaddingRight(),
                             helpText.getPaddingBottom());
                  }
               }

               // Centred labels centre the help text on both axes as well.
               if (labelAlign.gravity == Gravity.CENTER_HORIZONTAL) {
                  helpText.setGravity(Gravity.CENTER);
               }

               LinearLayout questionContainer = (LinearLayout) findViewById(R.id.question_container);

               // Labels also get a question widget, placed in the question container, while the
               // content box is hidden further down.
               questionWidget = (View) WidgetFactory.createQuestionWidget(contxt, formPath,
                       q, onChangeListener, this);

               // These params do not last: the width step further down replaces them with the
               // computed width and wrap-content height.
               questionContainer.setLayoutParams(new LinearLayout.LayoutParams(
                       LinearLayout.LayoutParams.WRAP_CONTENT, 1));

               questionContainer.addView(questionWidget);

               View questionContent = findViewById(R.id.question_view_content);
               questionContent.setVisibility(View.GONE);
            } // end if statement for label
            else {

               // Every type other than the label adds its widget to the content box.
               LinearLayout questionContContainer = (LinearLayout) findViewById(R.id.question_view_content);

               // Attach widget
               org.raltalor.collect.android.widgets.AnswerWidget widget = WidgetFactory.createQuestionWidget(contxt, formPath,
                       q, onChangeListener, this);
               questionWidget = (View) widget;

               // Data type 16 centres the content box itself horizontally in its parent instead of
               // stretching it.
               if (treeElement.dataType == 16) {
                  LinearLayout.LayoutParams choiceAlign = new LinearLayout.LayoutParams(
                          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                  choiceAlign.gravity = Gravity.CENTER_HORIZONTAL;

                  questionContContainer.setLayoutParams(choiceAlign);
                  questionContContainer.addView(questionWidget);
               }
               else {
                  questionContContainer.addView((View) widget);
               }
            }

            // && binds before ||: a calculated value shown as text, or control type 16 marked as a
            // space, hides both texts and drops the content box's top padding.
            if (treeElement.bCalculate && treeElement.isShowAsTextMobile()
                    || ((q.getControlType() == 16 && treeElement.isAddAsSpace()))) {
               findViewById(R.id.question_text).setVisibility(View.GONE);
               findViewById(R.id.help_text).setVisibility(View.GONE);
               LinearLayout questionContContainer = (LinearLayout) findViewById(R.id.question_view_content);
               questionContContainer.setPadding(questionContContainer.getPaddingLeft(), 0,
                       questionContContainer.getPaddingRight(), questionContContainer.getPaddingBottom());
            }

            // The same top-padding removal applies whenever both texts ended up hidden by any
            // earlier step, including the LE Bluetooth and action-button cases.
            if (findViewById(R.id.question_text).getVisibility() == View.GONE
                    && findViewById(R.id.help_text).getVisibility() == View.GONE) {
               LinearLayout questionContContainer = (LinearLayout) findViewById(R.id.question_view_content);
               questionContContainer.setPadding(questionContContainer.getPaddingLeft(), 0,
                       questionContContainer.getPaddingRight(), questionContContainer.getPaddingBottom());
            }

            // The context must be an Activity because the width comes from its window's display;
            // any other context type fails this cast.
            Activity activity = (Activity) contxt;

            LinearLayout questionContainer = (LinearLayout) findViewById(R.id.question_container);
            int addLeft = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left);
            int addRight = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
            int allPadding = addLeft + addRight;

            // Worked example: a 1280 px display with 16 px insets on each side and no offset gives
            // 1280 - 32 - 0 = 1248 px; a widget that reports a larger minimum or bitmap width, say
            // 1400, widens the row to 1400.
            int newWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - allPadding;

            newWidth = newWidth - offsetWidth;

            // A widget's minimum width counts only once the question has an answer value.
            if (questionWidget instanceof MinimumWidthProvider && q.getAnswerValue() != null) {
               int size = ((MinimumWidthProvider) questionWidget).getMinimumWidth();
               if (size > newWidth) {
                  newWidth = size;
               }
            }

            // Action and retrieve widgets are both handled as ActionWidget: their bitmap width can
            // widen the row, and shouldFitScreen decides whether fitToScreen scales the image
            // down.
            if (questionWidget instanceof ActionWidget || questionWidget instanceof RetrieveWidget) {
               ActionWidget imageCaptureWidget = (ActionWidget) questionWidget;
               int size = imageCaptureWidget.getBitmapWidth();
               if (size > newWidth) {
                  newWidth = size;
               }
               if (shouldFitScreen()) {
                  imageCaptureWidget.fitToScreen();
               }
            }
            else if ((questionWidget instanceof GeoPointWidget)) {
               int size = ((GeoPointWidget) questionWidget).getBitmapWidth();
               if (size > newWidth) {
                  newWidth = size;
               }
            }

            if (AppUtils.isPrinting(getContext())) {
               int printWidth = AppUtils.getContentWidth(contxt);
               com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("newBuildView oldW:",
                       newWidth, printWidth, ", newWidth:", TAG);

               newWidth = printWidth;
            }

            // Select widgets size their radio or checkbox images from this final width, so the
            // call comes after every widening step.
            refreshSelectBitmapWidth(newWidth);

            Log.i(TAG, "newBuildView newWidth: " + newWidth + ", mOffsetCntWidth:" + offsetWidth + ", screenW:"
                    + activity.getWindowManager().getDefaultDisplay().getWidth() + ", paddingLR: "
                    + allPadding + ", isRemovingSpaveBelow:" + treeElement.isRemovingSpaveBelow()
                    + ", isRemovingSpaveAbove:" + treeElement.isRemovingSpaveAbove());

            // Replaces any earlier params on the container, including those set in the label case,
            // with the final width.
            questionContainer.setLayoutParams(new LinearLayout.LayoutParams(newWidth,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            // Each remove-space flag zeroes only its own edge of the container padding and keeps
            // the others.
            if (treeElement.isRemovingSpaveAbove()) {
               questionContainer.setPadding(questionContainer.getPaddingLeft(), 0,
                       questionContainer.getPaddingRight(), questionContainer.getPaddingBottom());
            }

            if (treeElement.isRemovingSpaveBelow()) {
               questionContainer.setPadding(questionContainer.getPaddingLeft(), questionContainer.getPaddingTop(),
                       questionContainer.getPaddingRight(), 0);
            }

            // Must follow the width step: for an arrows counter, setBorderForQuestionViewContent
            // subtracts the button holder width from the container's params width set just above.
            setShadingAndBorder(q);

            // Explicit caption and hint justifications override the gravity taken from the image
            // justification; 0 maps to left, 1 to centre and 2 to right, and any other value
            // leaves the new params' default gravity.
            if (treeElement.hasJustification()) {
               // Change question & label text's alignment
               LinearLayout.LayoutParams captionAlign = new LinearLayout.LayoutParams(
                       LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               if (treeElement.getCaptionJustification() == 0) {
                  captionAlign.gravity = Gravity.LEFT;
               }
               else if (treeElement.getCaptionJustification() == 1) {
                  captionAlign.gravity = Gravity.CENTER_HORIZONTAL;
               }
               else if (treeElement.getCaptionJustification() == 2) {
                  captionAlign.gravity = Gravity.RIGHT;
               }
               ((TextView) findViewById(R.id.question_text)).setLayoutParams(captionAlign);

               // Hint text uses the same 0, 1, 2 mapping, read from its own setting independently
               // of the caption.
               LinearLayout.LayoutParams hintAlign = new LinearLayout.LayoutParams(
                       LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               if (treeElement.getHintJustification() == 0) {
                  hintAlign.gravity = Gravity.LEFT;
               }
               else if (treeElement.getHintJustification() == 1) {
                  hintAlign.gravity = Gravity.CENTER_HORIZONTAL;
               }
               else if (treeElement.getHintJustification() == 2) {
                  hintAlign.gravity = Gravity.RIGHT;
               }
               ((TextView) findViewById(R.id.help_text)).setLayoutParams(hintAlign);
            }
         }
      }
      else {
         // Display layout: the widget comes from createDisplayWidget and is kept in
         // widgetContainer, and questionWidget is not assigned in this branch.
         LayoutInflater inflater;
         inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
         inflater.inflate(R.layout.tablet_question_view, this, true);

         LinearLayout question_intact = (LinearLayout) findViewById(R.id.question_intact);

         // Questions with an action (getAction() of 0 or more) or data type 16 use the alternative
         // intact container and hide the default one; whichever is chosen becomes intactView and
         // is made focusable.
         if (treeElement.getAction() >= 0 || treeElement.dataType == 16) {
            question_intact = (LinearLayout) findViewById(R.id.question_intact_for_action);
            question_intact.setVisibility(View.VISIBLE);
            View hide = findViewById(R.id.question_intact);
            hide.setVisibility(View.GONE);
         }

         this.intactView = question_intact;
         question_intact.setFocusable(true);

         LinearLayout offsetContainer = (LinearLayout) findViewById(R.id.offset_container);
         // MiscUtils.addHorizontalOffsets returns the width subtracted from the row below; rows
         // with pageRow above 0 discard it and use 0.
         offsetWidth = MiscUtils.addHorizontalOffsets(getContext(), offsetContainer, 2, pageRow);
         if (pageRow > 0) {
            offsetWidth = 0;
         }

         Context contxt = getContext();

         formEntryPrompt2 = q;
         formIndex = q.index;

         // Change question & label text's alignment
         LinearLayout.LayoutParams labelAlign = new LinearLayout.LayoutParams(
                 LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         if (treeElement.getImageJustification().equalsIgnoreCase("left")) {
            labelAlign.gravity = Gravity.LEFT;
         } else if (treeElement.getImageJustification().equalsIgnoreCase("right")) {
            labelAlign.gravity = Gravity.RIGHT;
         } else if (treeElement.getImageJustification().equalsIgnoreCase("center")) {
            labelAlign.gravity = Gravity.CENTER_HORIZONTAL;
         }
         else {
            Log.d(TAG, "buildView:NOT DEFINE");
         }
         ((TextView) findViewById(R.id.question_text)).setLayoutParams(labelAlign);
         ((TextView) findViewById(R.id.help_text)).setLayoutParams(labelAlign);

         // Question text

         if (treeElement.dataType != 17) {
            TextView questionText = (TextView) findViewById(R.id.question_text);
            questionText.setHorizontallyScrolling(false);

            // In this layout the text passes through the inherited escapeXmlSequence before markup
            // conversion.
            String questionName = escapeXmlSequence(q.getLongText());
            questionName = AppUtils.toDisplayText(questionName);
            if (treeElement.required) {
               questionText.setText(AppUtils.toSpanned(questionName + " <font color=\"red\">*</font>"));
            }
            else {
               questionText.setText(AppUtils.toSpanned(questionName + " "));
            }

            if (questionText.getText().toString().equals("")) {
               questionText.setVisibility(View.GONE);
            }
            if (treeElement.dataType == 16) {
               labelAlign.gravity = Gravity.CENTER_HORIZONTAL;
            }

            TextView helpText = (TextView) findViewById(R.id.help_text);
            helpText.setHorizontallyScrolling(false);
            // Help text gets the same escaping; an empty or all-whitespace result hides the help
            // view.
            String helpString = escapeXmlSequence(q.getHelpText());

            if (!helpString.trim().equals("")) {
               helpText.setText(AppUtils.toSpanned(helpString + " "));
            }
            else {
               helpText.setVisibility(View.GONE);
            }

            // In this layout the hint image depends on dispMobile alone, without the data-type
            // filter of the question-widget layout.
            if (treeElement.dispMobile) {
               addHintImage(q);
            }

         } else {
            View textView = findViewById(R.id.question_text);
            textView.setVisibility(View.GONE);
            View helpView = findViewById(R.id.help_text);
            helpView.setVisibility(View.GONE);
            View intactView = findViewById(R.id.question_intact);
            intactView.setBackgroundDrawable(null);
         }

         // Data type 15 here only styles the text: a grey background when there is question text,
         // full-width text with 10 px side and 5 px vertical padding, and 2 px container padding;
         // no widget is created for it.
         if (treeElement.dataType == 15) {
            TextView questionText = (TextView) findViewById(R.id.question_text);

            if (q.getLongText() != null && !q.getLongText().equals("")) {
               questionText.setBackgroundColor(getResources().getColor(R.color.solid_grey));
            }

            questionText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            questionText.setGravity(labelAlign.gravity);

            questionText.setPadding(10, 5, 10, 5);

            TextView helpText = (TextView) findViewById(R.id.help_text);

            helpText.setPadding(10, 5, 10, 5);

            LinearLayout questionContainer = (LinearLayout) findViewById(R.id.question_container);

            questionContainer.setPadding(2, 2, 2, 2);

         }
         else {
            LinearLayout questionContContainer = (LinearLayout) findViewById(R.id.question_view_content);

            // Attach widget
            AnswerWidget widget = WidgetFactory.createDisplayWidget(contxt, formPath, q);
            // Keeping the widget in widgetContainer lets setAnswer and setOnClickListener reach it
            // later; the cast requires the display widget to be a ViewGroup.
            widgetContainer = (ViewGroup) widget;

            if (treeElement.dataType == 16) {
               LinearLayout.LayoutParams choiceAlign = new LinearLayout.LayoutParams(
                       LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               choiceAlign.gravity = Gravity.CENTER_HORIZONTAL;

               questionContContainer.setLayoutParams(choiceAlign);
               questionContContainer.addView(widgetContainer);
            }
            else if (treeElement.dataType == 19
                    || treeElement.dataType == 23) {
               // Data types 19 and 23 align the content box by image justification; here "center"
               // maps to full CENTER, and any other value leaves the default gravity.
               LinearLayout.LayoutParams choiceAlign = new LinearLayout.LayoutParams(
                       LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               if (treeElement.getImageJustification().equalsIgnoreCase("left")) {
                  choiceAlign.gravity = Gravity.LEFT;
               } else if (treeElement.getImageJustification().equalsIgnoreCase("right")) {
                  choiceAlign.gravity = Gravity.RIGHT;
               } else if (treeElement.getImageJustification().equalsIgnoreCase("center")) {
                  choiceAlign.gravity = Gravity.CENTER;
               }
               questionContContainer.setLayoutParams(choiceAlign);
               questionContContainer.addView(widgetContainer);

            }
            else {
               questionContContainer.addView((View) widget);
            }
         }

         Activity activity = (Activity) contxt;

         FrameLayout rl = (FrameLayout) findViewById(R.id.question_view_frame);
         int addLeft = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left);
         int addRight = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
         int allPadding = addLeft + addRight;

         // Here the padding is scaled by display density and rounded: 32 px of insets at density
         // 1.5 gives (int) (48.0 + 0.5) = 48, so a 1280 px display yields 1232 before the offset
         // is taken off.
         int newWidth = activity.getWindowManager().getDefaultDisplay().getWidth()
                 - (int) (allPadding * activity.getResources().getDisplayMetrics().density + 0.5f);

         newWidth = newWidth - offsetWidth;

         LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(newWidth,
                 LinearLayout.LayoutParams.WRAP_CONTENT);

         // setLayoutParamsForViewFrame sets the frame, or the question container when the layout
         // has no frame, to the display width less padding and offset; invalidate runs it again
         // later.
         setLayoutParamsForViewFrame();

         // Build.VERSION.SDK is the API level as a string; below level 11 a layout callback that
         // only logs the child bounds is attached when the container is the custom linear layout
         // type.
         String sysVersion = Build.VERSION.SDK;
         Log.i(TAG, "buildView OS version: " + Integer.valueOf(sysVersion));
         if (Integer.valueOf(sysVersion) < 11) {
            if (findViewById(R.id.question_container) instanceof doFormsLinearLayout) {
               ((doFormsLinearLayout) findViewById(R.id.question_container))
                       .setOnLayoutListener(new com.renvorio.doforms.android.listeners.FormEntryCallback() {

                  @Override
                  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
                     Log.i(TAG, "onChildLayout l:" + left + ",t:" + top + ",r:" + right + " ,b:" + bottom + ")");
                  }

                  @Override
                  public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
                  }
               });
            }
         }
      }
   }

   /**
    * Label-only view: nothing is inflated, and only the index, the type lists and the edge states
    * are set, so formEntryPrompt2, intactView and widgetContainer stay null and isLabelOnly
    * returns true.
    */
   public TabletQuestionView(Context context, String formPath, FormEntryPrompt q) {
      super(context, formPath);
      ignoredDataTypes = new ArrayList(Arrays.asList(ignoreDataTypes));
      ignoredFormTypes = new ArrayList(Arrays.asList(ignoreFormTypes));
      offsetWidth = 0;
      borderAboveState = true;
      borderBelowState = true;
      formIndex = q.index;

      labelOnly = true;
   }

   /**
    * Draws the content box background as a StateListDrawable and sets its padding by widget type.
    * States are matched in the order they are added, so the selected outline, added first, wins
    * over the regular border, whose empty state set matches every state.
    */
   private void setBorderForQuestionViewContent(FormEntryPrompt q) {
      final float borderWidth = getContext().getResources().getDimension(R.dimen.shading_border_width);
      final int padding = (int) getContext().getResources().getDimension(R.dimen.shading_padding);
      LinearLayout box = (LinearLayout) findViewById(R.id.question_view_content);
      StateListDrawable states = new StateListDrawable();

      // Default edges for the regular border: fill plus all four sides; the media branch below
      // removes the bottom edge, and the later checks can replace the whole set with NONE.
      EnumSet<FillStyle> fillStyle = EnumSet.of(FillStyle.FILL, FillStyle.BORDER_LEFT, FillStyle.BORDER_RIGHT,
              FillStyle.BORDER_TOP,
              FillStyle.BORDER_BOTTOM);

      // Branch order matters. A SelectOneWidget shown as a dropdown and a LookupWidget without NFC button
      // or dispMobile fall into this borderless group before the bordered group below can match
      // them.
      if (questionWidget instanceof TextView || questionWidget instanceof EmailReportWidget
              || (questionWidget instanceof LookupWidget
              && !q.mTreeElement.isDispNFCBtn() && !q.mTreeElement.dispMobile)
              || (questionWidget instanceof SelectOneWidget && q.mTreeElement.isShowAsDropdown())) {
         // Widgets without borders: remove top padding
         box.setPadding(box.getPaddingLeft(), 0, box.getPaddingRight(), box.getPaddingBottom());

      }
      else if (questionWidget instanceof NfcWidget
              || questionWidget instanceof BarcodeWidget || questionWidget instanceof CounterWidget
              || questionWidget instanceof TableDateTimeWidget || questionWidget instanceof SelectOneWidget
              || questionWidget instanceof SelectMultiWidget
              || (questionWidget instanceof LookupWidget
              && (q.mTreeElement.isDispNFCBtn() || q.mTreeElement.dispMobile))) {

         // These widgets get a border when selected
         box.setPadding(0, padding / 2, padding, padding / 2);

         // The selected outline uses the prompt's answer border color at twice the normal width,
         // and it is left out for read-only prompts and when outlines are turned off.
         if (!q.isReadOnly() && !q.mTreeElement.isTurnOffOutline()) {
            int[] attrs = new int[] { android.R.attr.state_selected };
            int fill = getContext().getResources().getColor(R.color.transparent);
            int border = q.getBorderAnswerColor(getContext());
            EnumSet<FillStyle> fillStyles = EnumSet.of(FillStyle.FILL,
                    FillStyle.BORDER_ALL);
            ShadingShape2 r = new ShadingShape2(fill, border, borderWidth * 2, fillStyles);

            states.addState(attrs, new ShapeDrawable(r));
         }

         // Select widgets replace the half padding just set with full side padding and the select
         // button's own top and bottom padding.
         if (questionWidget instanceof SelectOneWidget || questionWidget instanceof SelectMultiWidget) {
            box.setPadding(padding, (int) getContext().getResources().getDimension(R.dimen.select_button_padding_top),
                    padding, (int) getContext().getResources().getDimension(R.dimen.select_button_padding_bottom));
         }

      }
      else if (questionWidget instanceof ScoreSummaryWidget && (((ScoreSummaryWidget) questionWidget).scores == null || ((ScoreSummaryWidget) questionWidget).scores.size() <= 0)) {
         // Summary without data
         box.setPadding(0, (int) borderWidth, 0, 0);
      }
      else if (questionWidget instanceof TabletAudioWidget
              || questionWidget instanceof TabletVideoWidget || questionWidget instanceof TabletSignatureWidget
              || questionWidget instanceof TabletSketchWidget || questionWidget instanceof TabletImageWidget
              || questionWidget instanceof TabletTrendWidget || questionWidget instanceof org.raltalor.collect.android.widgets.AttachFormWidget
              || questionWidget instanceof org.raltalor.collect.android.widgets.AttachmentWidget || questionWidget instanceof GeoPointWidget) {
         // Media widgets contain their own shadowing/borders, remove bottom
         fillStyle.remove(FillStyle.BORDER_BOTTOM);
      }
      else {
         // Any widget not matched above gets equal padding on all four sides.
         box.setPadding(padding, padding, padding, padding);
      }

      TreeElement treeElement = q.mTreeElement;

      // No border for calculated values shown as text and for LE Bluetooth
      if (treeElement.bCalculate && treeElement.isShowAsTextMobile()) {
         fillStyle = EnumSet.of(FillStyle.NONE);
      }

      // These NONE assignments come after the widget branches, so they override any edge removal
      // made there.
      if (q.mTreeElement.isLEBluetooth()) {
         fillStyle = EnumSet.of(FillStyle.NONE);
      }

      // Regular Border
      if (q.hasAnswerBorder(getContext())) {
         // Without an answer border no regular state is added, and the box shows only the selected
         // outline, if one was added, or nothing.
         int[] attrs = new int[] {};
         int fill = getContext().getResources().getColor(R.color.transparent);
         int border = getContext().getResources().getColor(R.color.table_grid_line_color);
         EnumSet<FillStyle> fillStyles = fillStyle;
         ShadingShape2 r = new ShadingShape2(fill, border, borderWidth, fillStyles);

         states.addState(attrs, new ShapeDrawable(r));
      }

      // Save old padding values
      int pLeft = box.getPaddingLeft();
      int pTop = box.getPaddingTop();
      int pRight = box.getPaddingRight();
      int pBottom = box.getPaddingBottom();

      // Setting a background can apply the drawable's own padding, which is why the values were
      // read beforehand and are written back next.
      box.setBackgroundDrawable(states);

      // Restore old padding values
      box.setPadding(pLeft, pTop, pRight, pBottom);

      // Fix the width of the counter button holder
      if (questionWidget instanceof CounterWidget && ((CounterWidget) questionWidget).isArrowsType()) {
         // An arrows counter gets a fixed-width, full-height button holder, and the container's
         // params width shrinks by the same amount; that width must already be in pixels, as the
         // constructor sets it before calling this.
         int counterHolderWidth = (int) getContext().getResources().getDimension(
                 R.dimen.shading_counter_button_holder_width);
         LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(counterHolderWidth,
                 LinearLayout.LayoutParams.FILL_PARENT);

         findViewById(R.id.counter_button_holder).setLayoutParams(layout);

         // Account for width of button holder
         View v = findViewById(R.id.question_container);
         v.getLayoutParams().width -= counterHolderWidth;
      }
   }

   /**
    * Picks the heading fill, line color, text color and edges for a label from its shading string,
    * where part 0 is the mode, part 1 the heading color and part 3 the lines color. The result is
    * drawn on the heading container, and the heading color is stored as its tag.
    */
   private void setLabelShading(FormEntryPrompt q) {

      Context context = getContext();
      final String formKey = q.getFormKey();

      int linesColor = context.getResources().getColor(R.color.shading_label_lines_color);
      int headingColor = context.getResources().getColor(R.color.shading_label_heading_color);
      int labelTextColor = context.getResources().getColor(R.color.shading_label_text_color);

      EnumSet<FillStyle> fillStyle = EnumSet.of(FillStyle.BORDER_BOTTOM, FillStyle.BORDER_TOP);

      boolean bIsCustomShading = false;

      int labelShading = 0;
      String lShadingStr;

      TreeElement treeElement = q.mTreeElement;
      String shading = treeElement.getLabelShading();

      // Worked example: "2|#336699" splits into two parts, giving mode 2 and, further down, that
      // heading color; a null or empty string keeps mode 0, and a non-numeric first part makes
      // parseInt throw NumberFormatException.
      if (shading != null && !shading.equals("")) {
         // Split into parts
         String[] shadingSplit = shading.split("\\|");
         if (shadingSplit != null && (shadingSplit.length > 0)
                 && (shadingSplit[0] != null && !shadingSplit[0].trim().equals(""))) {
            labelShading = Integer.parseInt(shadingSplit[0]);
         }
      }

      // Mode -1 reads the mode from the form-level setting found by form key; a missing or
      // "undefined" value falls back to 0, and the custom flag makes modes 1 to 3 read their
      // colors from the same settings.
      if (labelShading == -1) {
         lShadingStr = CustomLayoutUtils.getLabelShading(context, formKey, "_LABEL_SHADING");

         if (lShadingStr != null && !lShadingStr.equals("") && !lShadingStr.equals(LABEL_CUSTOM_LINES_COLOR_NO_DEFINE)) {
            labelShading = Integer.parseInt(lShadingStr);
         }
         else {
            labelShading = 0;
         }
         bIsCustomShading = true;
      }

      // Mode 0 uses the default colors and draws only the top and bottom lines.
      if (labelShading == 0) {
         // Default lines and heading colors
         linesColor = context.getResources().getColor(R.color.shading_label_lines_color);
         headingColor = context.getResources().getColor(R.color.shading_label_heading_color);
         labelTextColor = context.getResources().getColor(R.color.shading_label_text_color);

         fillStyle = EnumSet.of(FillStyle.BORDER_BOTTOM, FillStyle.BORDER_TOP);

      }
      else if (labelShading == 1) {
         // Heading lines color
         if (bIsCustomShading) {
            // Mode 1 with custom shading reads the line color and text color from the form
            // settings; a value that Color.parseColor cannot read throws IllegalArgumentException.
            linesColor = context.getResources().getColor(R.color.shading_label_lines_color);
            String linesColorValue = CustomLayoutUtils.getLabelShading(context, formKey,
                    "_LABEL_SHADING_LINES_COLOR");
            if (linesColorValue != null && !linesColorValue.equals("")
                    && !linesColorValue.equals(LABEL_CUSTOM_LINES_COLOR_NO_DEFINE)) {
               linesColor = Color.parseColor(linesColorValue);
            }
            labelTextColor = CustomLayoutUtils.getLabelTextColor(context, formKey);
         }
         else {
            // Without custom shading the line color comes from part 3, e.g. "1|||#808080" splits
            // into four parts and colors the lines with the last one; fewer than four parts keep
            // the default.
            linesColor = context.getResources().getColor(R.color.shading_label_lines_color);
            shading = treeElement.getLabelShading();
            if (shading != null && !shading.equals("")) {
               // Split into parts
               String[] shadingSplit = shading.split("\\|");
               if (shadingSplit != null && (shadingSplit.length > 3)
                       && (shadingSplit[3] != null && !shadingSplit[3].trim().equals(""))) {
                  linesColor = Color.parseColor(shadingSplit[3]);
               }
            }
            labelTextColor = q.getLabelTextColor(context);
         }

         headingColor = context.getResources().getColor(R.color.shading_label_heading_color);

         fillStyle = EnumSet.of(FillStyle.BORDER_BOTTOM, FillStyle.BORDER_TOP);
      }
      else if (labelShading == 2) {
         // Background color.
         if (bIsCustomShading) {

            // Mode 2 fills the heading; with custom shading the fill comes from the form settings,
            // and the edge set becomes fill only.
            headingColor = context.getResources().getColor(R.color.shading_label_heading_color);
            String headingColorValue = CustomLayoutUtils.getLabelShading(context,
                    formKey, "_LABEL_SHADING_HEADING_COLOR");
            if (headingColorValue != null && !headingColorValue.equals("")
                    && !headingColorValue.equals(LABEL_CUSTOM_LINES_COLOR_NO_DEFINE)) {
               headingColor = Color.parseColor(headingColorValue);
            }
            labelTextColor = CustomLayoutUtils.getLabelTextColor(context, formKey);
         }
         else {
            // Without custom shading, part 1 supplies the fill, so a lone "2" with no second part
            // falls back to the default heading color.
            shading = treeElement.getLabelShading();
            if (shading != null && !shading.equals("")) {
               // Split into parts
               String[] shadingSplit = shading.split("\\|");
               if (shadingSplit != null && (shadingSplit.length > 1)
                       && (shadingSplit[1] != null && !shadingSplit[1].trim().equals(""))) {
                  headingColor = Color.parseColor(shadingSplit[1]);
               }
               else {
                  headingColor = context.getResources().getColor(R.color.shading_label_heading_color);
               }
            }
            labelTextColor = q.getLabelTextColor(context);
         }

         fillStyle = EnumSet.of(FillStyle.FILL);
      }
      else if (labelShading == 3) {
         // Don't shade, just set the label text color
         if (bIsCustomShading) {
            // Mode 3 only sets the text color and draws nothing; modes outside -1 to 3 keep the
            // initial default colors and the top and bottom lines.
            labelTextColor = CustomLayoutUtils.getLabelTextColor(context, formKey);
         }
         else {
            labelTextColor = q.getLabelTextColor(context);
         }
         headingColor = context.getResources().getColor(R.color.shading_label_heading_color);
         linesColor = context.getResources().getColor(R.color.shading_label_lines_color);

         fillStyle = EnumSet.of(FillStyle.NONE);
      }

      TextView title = (TextView) findViewById(R.id.question_text);
      TextView text = (TextView) findViewById(R.id.help_text);

      LinearLayout question_container2 = (LinearLayout) findViewById(R.id.question_container2);
      // The drawable is rebuilt on each call, so updateSelectedTextColor can call this method
      // again to restore a label's look after deselection.
      question_container2.setBackgroundDrawable(new ShapeDrawable(new ShadingShape2(
              headingColor, linesColor, getResources().getDimension(R.dimen.label_top_bottom_line_width),
              fillStyle)));

      title.setTextColor(labelTextColor);
      text.setTextColor(labelTextColor);

      com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedPair(headingColor, labelShading, ", labelShading:", TAG,
              new StringBuilder("setLabelShading headingColor:"));

      LinearLayout questionContainer2 = (LinearLayout) findViewById(R.id.question_container2);
      // The constructor's label padding step reads this tag, so this method must run before that
      // step.
      questionContainer2.setTag(headingColor);

   }

   /**
    * A score summary without scores follows the heading-border setting; every other case follows
    * whether the answer has a border.
    */
   @Override
   public final boolean hasLeftBorder() {
      if (questionWidget instanceof ScoreSummaryWidget) {
         ScoreSummaryWidget summarywidget = (ScoreSummaryWidget) questionWidget;
         if (summarywidget.scores == null || summarywidget.scores.size() <= 0) {
            return formEntryPrompt2.isBorderAroundHeading(getContext());
         }
      }
      return formEntryPrompt2.hasAnswerBorder(getContext());
   }

   /**
    * The right edge follows the heading-border setting for every widget type.
    */
   @Override
   public final boolean hasRightBorder() {
      return formEntryPrompt2.isBorderAroundHeading(getContext());
   }

   @Override
   public final boolean hasTopBorder() {
      return true;
   }

   /**
    * Only shaded questions report a bottom edge, and then only when the remove-space-above flag is
    * set; it returns false while there is no prompt.
    */
   @Override
   public final boolean hasBottomBorder() {
      if (formEntryPrompt2 == null
              || !needsShading(formEntryPrompt2)) {
         return false;
      }
      else {
         return formEntryPrompt2.mTreeElement.isRemovingSpaveAbove();
      }
   }

   // Saved state is not restored
   @Override
   public final void dispatchRestoreInstanceState(SparseArray container) {
   }

   /**
    * Precondition: questionWidget must be a FormWidget, or the cast fails.
    */
   @Override
   public IAnswerData getAnswer() {
      return ((FormWidget) questionWidget).getAnswer();
   }

   /**
    * Reports the question container's params width as the top border width; a score summary
    * without scores and without a heading border reports 0.
    */
   @Override
   public int getAboveBorderWidth() {
      LinearLayout question_container = (LinearLayout) findViewById(R.id.question_container);
      if (questionWidget instanceof ScoreSummaryWidget) {
         ScoreSummaryWidget summarywidget = (ScoreSummaryWidget) questionWidget;
         if (summarywidget.scores == null || summarywidget.scores.size() <= 0) {
            if (!hasRightBorder()) {
               Log.i(TAG, "getAboveBorderWidth return 0 due to summary has no data");
               return 0;
            }
         }
      }
      return question_container.getLayoutParams().width;
   }

   /**
    * Media widgets, geo points and calculated show-as-text questions report 0 because their
    * content box has no bottom edge in setBorderForQuestionViewContent; all others, arrows
    * counters included, report the container's params width.
    */
   @Override
   public int getBelowBorderWidth() {
      LinearLayout question_container = (LinearLayout) findViewById(R.id.question_container);
      if (questionWidget instanceof TabletAudioWidget
              || questionWidget instanceof TabletVideoWidget
              || questionWidget instanceof TabletSignatureWidget
              || questionWidget instanceof TabletSketchWidget
              || questionWidget instanceof TabletImageWidget
              || questionWidget instanceof TabletTrendWidget
              || questionWidget instanceof org.raltalor.collect.android.widgets.AttachFormWidget
              || questionWidget instanceof org.raltalor.collect.android.widgets.AttachmentWidget
              || questionWidget instanceof GeoPointWidget
              || formEntryPrompt2.mTreeElement.bCalculate && formEntryPrompt2.mTreeElement.isShowAsTextMobile()) {
         Log.i(TAG, "getBelowBorderWidth return 0 due to media widget or showastext");
         return 0;
      }
      else if (questionWidget instanceof CounterWidget && ((CounterWidget) questionWidget).isArrowsType()) {
         Log.i(TAG, "getBelowBorderWidth counter " + question_container.getLayoutParams().width);
         return question_container.getLayoutParams().width;
      }
      return question_container.getLayoutParams().width;
   }

   @Override
   public FormIndex getFormIndex() {
      return formIndex;
   }

   /**
    * Null unless the display layout was built.
    */
   public View getIntactView() {
      return intactView;
   }

   @Override
   public final void setBelowBorderVisible(boolean visible) {
      // the bottom edge is the one the header style redraws
      setHeaderStyle(visible);
   }

   @Override
   public boolean isBorderEnabled() {
      // Only shaded questions draw borders that neighbours share.
      return formEntryPrompt2 != null && needsShading(formEntryPrompt2);
   }

   /**
    * Checks only this view's own visibility flag; hidden ancestors are not taken into account.
    */
   @Override
   public boolean isBorderVisible() {
      return getVisibility() == View.VISIBLE;
   }

   @Override
   public boolean isSubTable() {
      return false;
   }

   /**
    * Uses the index's reference as the name, or the text "null" for a view without an index.
    */
   @Override
   public String getName() {
      return formIndex != null ? formIndex.getReference().toString() : "null";
   }

   /**
    * Same cast precondition as getAnswer.
    */
   @Override
   public FormWidget getWidgetClass() {
      return (FormWidget) questionWidget;
   }

   @Override
   public final void clearAnswer() {
      // A widget that is not a FormWidget is left unchanged.
      if (questionWidget instanceof FormWidget) {
         ((FormWidget) questionWidget).clearAnswer();
      }
   }

   /**
    * Every invalidate also recomputes the frame or container width from the current display width,
    * so a changed display width is picked up the next time the view is invalidated.
    */
   @Override
   public final void invalidate() {
      super.invalidate();
      setLayoutParamsForViewFrame();
   }

   /**
    * Adds a hint image in one of two cases, aligned by image justification; when neither case
    * matches, nothing is added and hintImageView2 keeps its previous value. A second call without
    * removing the old image adds another one, so onConfigurationChanged removes it first.
    */
   public final void addHintImage(FormEntryPrompt formEntryPrompt) {

      String hintText = formEntryPrompt.getHelpText();
      TreeElement treeElement = formEntryPrompt.mTreeElement;

      Log.d(TAG, "AddHintImage: " + hintText + " ; Action:" + treeElement.getAction() + " ; UseImage = "
              + formEntryPrompt.isUseImage()
              + " ; ImageJustification: " + treeElement.getImageJustification());
      // Change question & label text's alignment
      LinearLayout.LayoutParams labelJustification = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      if (treeElement.getImageJustification().equalsIgnoreCase("left")) {
         labelJustification.gravity = Gravity.LEFT;
      } else if (treeElement.getImageJustification().equalsIgnoreCase("right")) {
         labelJustification.gravity = Gravity.RIGHT;
      } else if (treeElement.getImageJustification().equalsIgnoreCase("center")) {
         labelJustification.gravity = Gravity.CENTER_HORIZONTAL;
      }
      LinearLayout hintContain = (LinearLayout) findViewById(R.id.hint_image_container);

      // Case one: an action question of data type 19 that does not use an image gets a
      // wrap-content hint with 10 px side and 5 px vertical padding.
      if (treeElement.getAction() >= 0 && !formEntryPrompt.isUseImage() && treeElement.dataType == 19) {
         hintContain.setLayoutParams(labelJustification);

         hintImageView2 = new HintImageView(getContext(), formEntryPrompt, 0);

         widgetLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                 LinearLayout.LayoutParams.WRAP_CONTENT);
         hintContain.setPadding(10, 5, 10, 5);
         hintContain.addView(hintImageView2, widgetLayoutParams);

      } else if (treeElement.hintLink != null
              && (formEntryPrompt.isReadOnly() || treeElement.dataType == 15)) {
         // Case two: a hint link on a read-only prompt or on data type 15; the image takes its
         // bitmap width when it is positive, e.g. 300 px, or wraps its content when it is 0, and
         // gets twice the inside padding above it.
         hintContain.setLayoutParams(labelJustification);
         hintImageView2 = new HintImageView(getContext(), formEntryPrompt, 0);

         int bitmapSize = LinearLayout.LayoutParams.WRAP_CONTENT;
         if (hintImageView2.getHintBitmapWidth() > 0) {
            bitmapSize = hintImageView2.getHintBitmapWidth();
         }

         int topBottomPadding = (int) getResources().getDimension(R.dimen.label_inside_top_bottom_padding);

         widgetLayoutParams = new LinearLayout.LayoutParams(bitmapSize, LinearLayout.LayoutParams.WRAP_CONTENT);
         hintContain.setPadding(0, topBottomPadding * 2, 0, 0);
         hintContain.addView(hintImageView2, widgetLayoutParams);
      }

   }

   /**
    * Only a data type 15 label with fit-to-screen set rebuilds its hint image, so a new
    * HintImageView supplies the width for the changed configuration.
    */
   @Override
   public final void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);

      if (formEntryPrompt2 != null
              && formEntryPrompt2.mTreeElement.dataType == 15
              && formEntryPrompt2.mTreeElement.isImgFitToScreen()
              && hintImageView2 != null) {
         LinearLayout hintContain = (LinearLayout) findViewById(R.id.hint_image_container);
         if (hintContain != null) {
            hintContain.removeView(hintImageView2);
         }
         addHintImage(formEntryPrompt2);
      }
   }

   /**
    * Clears the heading container's top margin and, when both texts are not shown and a hint image
    * exists, the hint container's top padding; isShown also looks at ancestors, so the result
    * depends on when this runs.
    */
   public final void adjustMarginsForHiddenText() {
      View v = (LinearLayout) findViewById(R.id.question_container2);
      if (v != null) {
         LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
         lp.setMargins(lp.leftMargin, 0, lp.rightMargin, lp.bottomMargin);
      }
      TextView questionText = (TextView) findViewById(R.id.question_text);
      TextView helpText = (TextView) findViewById(R.id.help_text);
      if (questionText != null && !questionText.isShown()
              && helpText != null && !helpText.isShown() && hintImageView2 != null) {
         LinearLayout hintImageContainer = (LinearLayout) findViewById(R.id.hint_image_container);
         hintImageContainer.setPadding(hintImageContainer.getPaddingLeft(), 0,
                 hintImageContainer.getPaddingRight(), hintImageContainer.getPaddingBottom());
      }
   }

   public final boolean isLabelOnly() {
      return labelOnly;
   }

   /**
    * The type check starts true for any listed data type; otherwise a listed control type, a score
    * summary or one of the type-and-flag pairs makes it true. Example: data type 3 is listed and
    * always shaded, while data type 10 is shaded only when it is not geo advanced and 20 only
    * without an action button.
    */
   public final boolean needsShading(FormEntryPrompt q) {
      // contains compares with equals, so the autoboxed data type matches the Integer entries by
      // value.
      boolean typeCheck = ignoredDataTypes.contains(q.mTreeElement.dataType);
      TreeElement treeElement = q.mTreeElement;

      if (!typeCheck) {
         typeCheck = ignoredFormTypes.contains(q.getControlType())
                 || treeElement.isScoreSummaryControl()
                 || (treeElement.dataType == 10 && !treeElement.isGeoAdvanced())
                 || (treeElement.dataType == 1 && q.isLookupAvailable())
                 || (treeElement.dataType == 20 && !treeElement.isUseActionButton())
                 || (treeElement.dataType == 19 && treeElement.getAction() == 43)
                 || (treeElement.dataType == 11 && !treeElement.isUseActionButton());
      }

      // A retrieve question is never shaded, whatever the type check found.
      return !treeElement.isRetrieve() && typeCheck;
   }

   /**
    * Hands the row width to select widgets for their radio or checkbox images; other widget types
    * ignore it.
    */
   public final void refreshSelectBitmapWidth(int mFormContainerWidth) {
      com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(mFormContainerWidth, "refreshChooseOneSelectMultiBitmapWidth width: ", TAG);

      if (questionWidget instanceof SelectOneWidget) {
         SelectOneWidget selectChild = (SelectOneWidget) questionWidget;
         selectChild.setRadioBitmapWidth(mFormContainerWidth);
      }
      else if (questionWidget instanceof SelectMultiWidget) {
         SelectMultiWidget acb = (SelectMultiWidget) questionWidget;
         acb.setCheckboxBitmapWidth(mFormContainerWidth);
      }
   }

   public void setAnswer(FormEntryPrompt q) {
      // The answer goes to whichever widget exists: the display widget, the built widget in d, or
      // both. d must be a AnswerWidget when it is set.
      if (widgetContainer != null) {
         ((AnswerWidget) widgetContainer).setAnswer(q);
      }
      if (questionWidget != null) {
         ((org.raltalor.collect.android.widgets.AnswerWidget) questionWidget).setAnswer(q);
      }

      setFormEntryPrompt(q);
   }

   /**
    * Routes clicks to every target that exists: the hint image for action questions, the display
    * widget (which must be a ButtonWidget) for data type 16, the intact container and any
    * ActionWidget; super is not called, so the view itself registers no listener.
    */
   @Override
   public void setOnClickListener(OnClickListener onClickListener) {
      if (formEntryPrompt2.mTreeElement.getAction() >= 0 && hintImageView2 != null) {
         hintImageView2.setOnClickListener(onClickListener);
      }
      if (formEntryPrompt2.mTreeElement.dataType == 16) {
         if (widgetContainer != null) {
            ((ButtonWidget) widgetContainer).setOnClickListener(onClickListener);
         }
      }

      if (intactView != null) {
         intactView.setOnClickListener(onClickListener);
      }
      // An action question's button (ActionWidget keeps its own rule for which actions take it).
      if (questionWidget instanceof ActionWidget) {
         questionWidget.setOnClickListener(onClickListener);
      }
   }

   /**
    * A selected question shows the active text color based on the selected-border color unless
    * outlines are turned off; a deselected one goes back to the prompt's text color.
    */
   @Override
   public void setSelected(boolean isSelected) {
      super.setSelected(isSelected);
      TextView questionTextView = (TextView) findViewById(R.id.question_text);

      if (!isSelected) {
         questionTextView.setTextColor(formEntryPrompt2.getTextColor(getContext()));
      }
      else {
         if (formEntryPrompt2.mTreeElement.isTurnOffOutline()) {
            questionTextView
                    .setTextColor(formEntryPrompt2
                            .getTextColor(getContext()));
         }
         else {
            questionTextView.setTextColor(formEntryPrompt2.getActiveTextColor(getContext(),
                    getContext()
                            .getResources()
                            .getColor(R.color.cell_border_selected_color)));
         }
      }
   }

   /**
    * Redraws the content box with or without its bottom edge. Calculated show-as-text questions
    * never change, and a call that matches borderBelowState returns early: on a new view
    * setHeaderStyle(true) does nothing, while setHeaderStyle(false) redraws without the bottom
    * line.
    */
   @Override
   public final void setHeaderStyle(boolean set) {

      if (formEntryPrompt2.mTreeElement.bCalculate && formEntryPrompt2.mTreeElement.isShowAsTextMobile()) {
         com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(
                 new StringBuilder("redrawBorderBelow return due to isShowAsTextMobile:"), borderBelowState, TAG);
         return;
      }
      else if (borderBelowState == set) {
         com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(
                 new StringBuilder("redrawBorderBelow return due to no change:"), borderBelowState, TAG);
         return;
      }
      borderBelowState = set;

      final float borderWidth = getContext().getResources().getDimension(R.dimen.shading_border_width);
      LinearLayout boxContent = (LinearLayout) findViewById(R.id.question_view_content);
      StateListDrawable states = new StateListDrawable();

      // Editable NFC, barcode, counter, date-time and qualifying lookup widgets get a selected
      // outline in the fixed selected color at double width; this method does not add one for
      // select widgets.
      if (questionWidget instanceof NfcWidget || questionWidget instanceof BarcodeWidget ||
              questionWidget instanceof CounterWidget || questionWidget instanceof TableDateTimeWidget ||
              (questionWidget instanceof LookupWidget
                      && (formEntryPrompt2.mTreeElement.isDispNFCBtn() || formEntryPrompt2.mTreeElement.dispMobile))) {
         if (!formEntryPrompt2.isReadOnly()) {
            // Add rule for selected bubbles
            int[] attrs = new int[] { android.R.attr.state_selected };
            int fill = getContext().getResources().getColor(R.color.transparent);
            int border = getContext().getResources().getColor(R.color.cell_border_selected_color);
            EnumSet<FillStyle> fillStyles = EnumSet.of(FillStyle.FILL, FillStyle.BORDER_ALL);
            ShadingShape2 r = new ShadingShape2(fill, border, borderWidth * 2, fillStyles);

            states.addState(attrs, new ShapeDrawable(r));
         }
      }

      EnumSet<FillStyle> fillStyles = EnumSet.of(FillStyle.FILL, FillStyle.BORDER_LEFT,
              FillStyle.BORDER_RIGHT,
              FillStyle.BORDER_TOP);
      // set adds the bottom edge, so false leaves fill, left, right and top.
      if (set) {
         fillStyles.add(FillStyle.BORDER_BOTTOM);
      }

      // Regular Border
      if (formEntryPrompt2.hasAnswerBorder(getContext())) {
         // The regular border is added only when the answer has a border; otherwise the box is
         // left with the selected outline at most.
         int[] attrs = new int[] {};
         int fill = getContext().getResources().getColor(R.color.transparent);
         int border = getContext().getResources().getColor(R.color.table_grid_line_color);
         ShadingShape2 r = new ShadingShape2(fill, border, borderWidth, fillStyles);

         states.addState(attrs, new ShapeDrawable(r));
      }

      // Save old padding values
      int pLeft = boxContent.getPaddingLeft();
      int pTop = boxContent.getPaddingTop();
      int pRight = boxContent.getPaddingRight();
      int pBottom = boxContent.getPaddingBottom();

      boxContent.setBackgroundDrawable(states);

      // Restore old padding values
      boxContent.setPadding(pLeft, pTop, pRight, pBottom);
   }

   /**
    * Shaded questions report header style from the remove-space-below flag; unshaded ones, and a
    * view without a prompt, never do.
    */
   @Override
   public final boolean isHeaderStyle() {
      if (formEntryPrompt2 == null
              || !needsShading(formEntryPrompt2)) {
         return false;
      }
      else {
         return formEntryPrompt2.mTreeElement.isRemovingSpaveBelow();
      }
   }

   /**
    * Redraws the heading container with or without its top edge, with the same early returns as
    * setHeaderStyle but tracked by borderAboveState; the bottom edge appears only when the answer
    * has no border, as in setShadingAndBorder.
    */
   @Override
   public final void setSelectedStyle(boolean set) {
      if (formEntryPrompt2.mTreeElement.bCalculate && formEntryPrompt2.mTreeElement.isShowAsTextMobile()) {
         com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(
                 new StringBuilder("redrawBorderAbove return due to isShowAsTextMobile:"), borderAboveState, TAG);
         return;
      }
      else if (borderAboveState == set) {
         com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(
                 new StringBuilder("redrawBorderAbove return due to no change:"), borderAboveState, TAG);
         return;
      }
      borderAboveState = set;

      int fillColor = formEntryPrompt2.getHeadingColor(getContext());
      int borderColor = getContext().getResources().getColor(R.color.table_grid_line_color);
      // Without a heading border, the edges are drawn in the fill color, so they blend into the
      // fill.
      borderColor = formEntryPrompt2.isBorderAroundHeading(getContext()) ? borderColor : fillColor;
      final float borderWidth = getContext().getResources().getDimension(R.dimen.shading_border_width);
      LinearLayout boxQuestion = (LinearLayout) findViewById(R.id.question_container2);

      EnumSet<FillStyle> fillStyle = EnumSet.of(FillStyle.FILL, FillStyle.BORDER_LEFT, FillStyle.BORDER_RIGHT);
      if (set) {
         fillStyle.add(FillStyle.BORDER_TOP);
      }
      // The heading draws a bottom edge only when the content box will not draw its own top edge.
      if (!formEntryPrompt2.hasAnswerBorder(getContext())) {
         fillStyle.add(FillStyle.BORDER_BOTTOM);
      }

      // Save old padding values
      int pLeft = boxQuestion.getPaddingLeft();
      int pTop = boxQuestion.getPaddingTop();
      int pRight = boxQuestion.getPaddingRight();
      int pBottom = boxQuestion.getPaddingBottom();

      ShadingShape2 r = new ShadingShape2(fillColor, borderColor, borderWidth, fillStyle);
      ShapeDrawable shape = new ShapeDrawable(r);
      boxQuestion.setBackgroundDrawable(shape);

      // Restore old padding values
      boxQuestion.setPadding(pLeft, pTop, pRight, pBottom);
   }

   /**
    * Shades the heading when either text is visible and then borders the content box; unshaded
    * questions are only logged. Colors come from q, while the border checks read formEntryPrompt2,
    * so both should hold the same prompt.
    */
   public void setShadingAndBorder(FormEntryPrompt q) {
      if (needsShading(q)) {
         if (findViewById(R.id.question_text).getVisibility() == View.VISIBLE
                 || findViewById(R.id.help_text).getVisibility() == View.VISIBLE) {
            LinearLayout question_container2 = (LinearLayout) findViewById(R.id.question_container2);
            TextView title = (TextView) findViewById(R.id.question_text);
            TextView text = (TextView) findViewById(R.id.help_text);
            ((LinearLayout.LayoutParams) title.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            title.setTextColor(q.getTextColor(getContext()));
            ((LinearLayout.LayoutParams) text.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            text.setTextColor(q.getTextColor(getContext()));

            int fillColor = q.getHeadingColor(getContext());
            int borderColor = getContext().getResources().getColor(R.color.table_grid_line_color);
            // With a heading border the edges use the grid-line color; otherwise they take the
            // fill color and merge into the fill.
            borderColor = formEntryPrompt2
                    .isBorderAroundHeading(getContext()) ? borderColor : fillColor;
            final float borderWidth = getContext().getResources().getDimension(
                    R.dimen.shading_border_width);

            EnumSet<FillStyle> fillStyle = EnumSet.of(FillStyle.FILL, FillStyle.BORDER_LEFT,
                    FillStyle.BORDER_RIGHT,
                    FillStyle.BORDER_TOP);

            // When the answer has a border, the content box's own top edge sits under the heading
            // and serves as the dividing line instead.
            if (!formEntryPrompt2
                    .hasAnswerBorder(getContext())) {
               fillStyle.add(FillStyle.BORDER_BOTTOM);
            }

            ShadingShape2 r = new ShadingShape2(fillColor, borderColor, borderWidth, fillStyle);
            ShapeDrawable shape = new ShapeDrawable(r);
            question_container2.setBackgroundDrawable(shape);

            Log.i(TAG,
                    "setShadingAndBorder border:"
                            + formEntryPrompt2
                            .isBorderAroundHeading(getContext()) + ", fill-color:" + fillColor);

            // && binds before ||: padding changes when the heading has a border, or when the fill
            // is neither white (-1) nor transparent (0); a plain white heading without a border
            // keeps its layout padding.
            if (formEntryPrompt2
                    .isBorderAroundHeading(getContext()) || fillColor != Color.WHITE
                    && fillColor != 0) {
               int newPadding = (int) getContext().getResources().getDimension(R.dimen.shading_padding);

               int topBottomPadding = (int) getResources().getDimension(
                       R.dimen.label_top_bottom_padding_question_text);

               int minLabelHeight = (int) getContext().getResources().getDimension(
                       R.dimen.formview_edit_text_min_height);

               question_container2.setGravity(Gravity.CENTER_VERTICAL);
               question_container2.setMinimumHeight(minLabelHeight);

               // Worked example: with a text padding of 4 px the container gets 8 px above and
               // below, and each visible text gets 4 px on the side facing the other text.
               int lineAndTextPadding = topBottomPadding * 2;
               question_container2.setPadding(newPadding, lineAndTextPadding, newPadding,
                       lineAndTextPadding);

               if (text.getVisibility() == View.VISIBLE) {
                  title.setPadding(0, 0, 0, topBottomPadding);
               }
               else {
                  title.setPadding(0, 0, 0, 0);
               }
               if (title.getVisibility() == View.VISIBLE) {
                  text.setPadding(0, topBottomPadding, 0, 0);
               }
               else {
                  text.setPadding(0, 0, 0, 0);
               }
            }
         }

         setBorderForQuestionViewContent(q);
      }
      else {
         Log.i(TAG, "setShadingAndBorder NOT support shaded headings: " + q.getDataName());
      }
   }

   /**
    * Sizes the frame when the inflated layout has one, otherwise the question container; the
    * container path repeats the constructor's widening by minimum and bitmap width and subtracts
    * the counter holder width. The context must be an Activity.
    */
   public final void setLayoutParamsForViewFrame() {
      Activity activity = (Activity) getContext();
      FrameLayout rl = (FrameLayout) findViewById(R.id.question_view_frame);

      int offset = offsetWidth;

      if (rl != null) {

         int addLeft = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left);
         int addRight = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
         int allPadding = addLeft + addRight;

         // The frame width is the display width less unscaled insets and the offset, e.g. 1280 -
         // 32 - 0 = 1248 px.
         int newWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - allPadding;

         LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(newWidth - offset,
                 LinearLayout.LayoutParams.WRAP_CONTENT);
         Log.i(TAG, android.device.StringHelpers.newPairBuilder("setLayoutParamforViewFrame newWidth: ", newWidth, offset,
                 ", mOffsetCntWidth:", ", screenW:")
                 .append(activity.getWindowManager().getDefaultDisplay().getWidth())
                 .append(", paddingLR: ").append(allPadding).toString());
         rl.setLayoutParams(para);

      }
      else {
         // A label-only view has no inflated layout, so neither view is found and nothing is
         // sized.
         LinearLayout questionContainer = (LinearLayout) findViewById(R.id.question_container);
         if (questionContainer != null) {
            int addLeft = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left);
            int addRight = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
            int allPadding = addLeft + addRight;

            int newWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - allPadding - offset;

            // As in the constructor, the minimum width counts only for a question that has an
            // answer value.
            if (questionWidget instanceof MinimumWidthProvider && formEntryPrompt2.getAnswerValue() != null) {
               int size = ((MinimumWidthProvider) questionWidget).getMinimumWidth();
               if (size > newWidth) {
                  newWidth = size;
               }
            }

            // When a counter button holder exists, it is stretched to full height and its width is
            // taken off the row, e.g. 1248 - 48 = 1200 for a 48 px holder.
            if (findViewById(R.id.counter_button_holder) != null) {
               ((LinearLayout.LayoutParams) findViewById(R.id.counter_button_holder).getLayoutParams()).height =
                       LinearLayout.LayoutParams.FILL_PARENT;
               newWidth = newWidth
                       - (int) getContext().getResources()
                       .getDimension(R.dimen.shading_counter_button_holder_width);

            }

            // The bitmap-width widening comes after the holder subtraction, so a wide image can
            // still set the row wider than the display.
            if (questionWidget instanceof ActionWidget || questionWidget instanceof RetrieveWidget) {
               int size = ((ActionWidget) questionWidget).getBitmapWidth();
               if (size > newWidth) {
                  newWidth = size;
               }
            }
            else if ((questionWidget instanceof GeoPointWidget)) {
               int size = ((GeoPointWidget) questionWidget).getBitmapWidth();
               if (size > newWidth) {
                  newWidth = size;
               }
            }
            LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(newWidth,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            Log.i(TAG, android.device.StringHelpers.newPairBuilder("setLayoutParamforViewFrame question_container newWidth: ", newWidth,
                    offset, ", mOffsetCntWidth:", ", screenW:")
                    .append(activity.getWindowManager().getDefaultDisplay().getWidth())
                    .append(", paddingLR: ").append(allPadding).toString());
            questionContainer.setLayoutParams(para);

            refreshSelectBitmapWidth(newWidth);

         }
      }
   }

   /**
    * Calls super.setSelected directly, bypassing this class's setSelected, and then picks the text
    * color itself.
    */
   public final void updateSelectedTextColor(boolean isSelected, boolean changeColorOnly) {
      super.setSelected(isSelected);
      TextView questionTextView = (TextView) findViewById(R.id.question_text);

      if (!isSelected) {
         // Deselecting a data type 15 label reruns setLabelShading, which resets both text colors
         // and the heading background.
         if (formEntryPrompt2 != null && formEntryPrompt2.mTreeElement.dataType == 15) {
            this.setLabelShading(formEntryPrompt2);
         }
         else {
            questionTextView.setTextColor(formEntryPrompt2.getTextColor(getContext()));
         }
      }
      else {
         // With changeColorOnly, the text is recolored only when focus is inside the view, for
         // select, date-time and counter widgets, or for read-only questions other than labels;
         // otherwise the color is left unchanged.
         if (changeColorOnly) {
            View focusView = this.findFocus();
            boolean bIsReadOnlyAndNotLabel = formEntryPrompt2 != null
                    && formEntryPrompt2.mTreeElement.dataType != 15 && formEntryPrompt2.isReadOnly();

            Log.i(TAG, "setSelected findFocus:" + focusView
                    + ", bIsReadOnlyAndNotLabel: " + bIsReadOnlyAndNotLabel);
            if (focusView != null
                    || questionWidget instanceof SelectOneWidget
                    || questionWidget instanceof SelectMultiWidget || questionWidget instanceof TableDateTimeWidget
                    || (questionWidget instanceof SelectOneWidget)
                    || questionWidget instanceof CounterWidget || bIsReadOnlyAndNotLabel) {
               questionTextView.setTextColor(getContext().getResources().getColor(R.color.cell_border_selected_color));
               TreeElement treeElement = formEntryPrompt2.mTreeElement;

               if (treeElement.isTurnOffOutline()) {
                  questionTextView.setTextColor(formEntryPrompt2.getTextColor(getContext()));
               }
               else {
                  questionTextView.setTextColor(formEntryPrompt2.getActiveTextColor(getContext(),
                          getContext().getResources().getColor(R.color.cell_border_selected_color)));
               }
            }
         }
         else {
            // Without changeColorOnly, every question except a label is recolored; only the listed
            // widget types honour the outline-off flag, and all others always take the active
            // color.
            TreeElement treeElement = formEntryPrompt2.mTreeElement;
            if (treeElement.dataType != 15) {
               if ((questionWidget instanceof SelectOneWidget)
                       || (questionWidget instanceof SelectMultiWidget)
                       || (questionWidget instanceof TableDateTimeWidget)
                       || (questionWidget instanceof SelectOneWidget)
                       || (questionWidget instanceof CounterWidget)) {
                  if (treeElement.isTurnOffOutline()) {
                     questionTextView.setTextColor(formEntryPrompt2.getTextColor(getContext()));
                  }
                  else {
                     questionTextView.setTextColor(formEntryPrompt2.getActiveTextColor(getContext(),
                             getContext().getResources().getColor(R.color.cell_border_selected_color)));
                  }
               }
               else {
                  questionTextView.setTextColor(formEntryPrompt2.getActiveTextColor(getContext(),
                          getContext().getResources().getColor(R.color.cell_border_selected_color)));
               }
            }
         }
      }
   }

}
