/*
 * Shows a prompt as a read-only label cell in a table: its question text, help text and an
 * optional hint image, inside a bordered and padded cell. The parent element picks a vertical or
 * horizontal caption layout, and the element's image justification sets the gravity of each part
 * that is shown. The answer and refresh methods do nothing, and getAnswer gives null, so the cell
 * adds no answer. getMinimumWidth measures the question text to size the column, capped at the
 * screen's shorter side. setSelected swaps the question text colour for a highlight and puts back
 * the saved colour when the cell is deselected.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.FixedTableQuesionView.CaptionBasedGridType;
import com.renvorio.doforms.android.views.HintImageView;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public final class TableLabelWidget extends LinearLayout implements FormWidget, AnswerWidget, ShadedWidget {
    public final TextView questionText;
    public final HintImageView hintImage;
    public final TextView helpText;
    public final QuestionView questionView;
    public final FormEntryPrompt formEntryPrompt;
    /**
     * Holds the question text colours saved at the moment the cell is selected, so they can be put
     * back when it is deselected.
     */
    public ColorStateList originalTextColors;

    public TableLabelWidget(Context context, FormEntryPrompt prompt, QuestionView questionView) {
        super(context);
        formEntryPrompt = prompt;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        TreeElement treeElement = prompt.mTreeElement;
        TreeElement treeElementParent = treeElement.getParent();
        // The vertical caption layout is used only when the parent asks for vertical captions and
        // also has a caption-based grid type.
        if (treeElementParent.isUseVerticalCaption()
                && treeElementParent.getGridType() != CaptionBasedGridType.NONE) {
            inflater.inflate(R.layout.table_vertical_label_widget,
                    this, true);
        } else {
            inflater.inflate(R.layout.table_label_widget,
                    this, true);
        }

        // table style cell border
        setBackgroundResource(R.drawable.tablet_table_edit_text_cell_border);
        int paddingLR = (int) context.getResources().getDimension(R.dimen.shading_padding);
        int paddingBT = (int) context.getResources().getDimension(R.dimen.shading_half_padding);
        setPadding(paddingLR, paddingBT, paddingLR, paddingBT);


        // Matching is case-insensitive: "left" and "right" map to those sides and "center" to
        // horizontal centring. Any other value keeps full CENTER and is only logged.
        int imageJustification = Gravity.CENTER;
        if (treeElement.getImageJustification().equalsIgnoreCase("left")) {
            imageJustification = Gravity.LEFT;
        } else if (treeElement.getImageJustification().equalsIgnoreCase("right")) {
            imageJustification = Gravity.RIGHT;
        } else if (treeElement.getImageJustification().equalsIgnoreCase("center")) {
            imageJustification = Gravity.CENTER_HORIZONTAL;
        } else {
            Log.d("TabletQuesionView", "buildView:" + "NOT DEFINE - Both Center");
        }


        // if there is no question view associated, we are loading a static display
        if (questionView != null) {
            // Both branches store the question view; only a non-null view receives the prompt.
            this.questionView = questionView;
            this.questionView.setFormEntryPrompt(prompt);
        } else {
            this.questionView = questionView;
        }

        // question text
        questionText = (TextView) findViewById(R.id.label_question_text);
        questionText.setText(prompt.getLongText());

        String s = prompt.getLongText();
        s = AppUtils.toDisplayText(s);

        // For a required question, a red asterisk in markup is added, which toSpanned later
        // renders.
        if (treeElement.required) {
            s = s + "<font color=\"red\">*</font>";
        }

        // The blank check comes after the asterisk is added, so a required question with empty
        // text still shows as a lone "*".
        if (s.trim().equals("")) {
            questionText.setVisibility(GONE);
        } else {
            // Literal &nbsp; entities become real non-breaking spaces before the text is turned
            // into spans.
            s = s.replace("&nbsp;", "\u00A0");
            questionText.setText(AppUtils.toSpanned(s));
            LinearLayout.LayoutParams params = (LayoutParams) questionText.getLayoutParams();
            params.gravity = imageJustification;
        }
        // help text
        helpText = (TextView) findViewById(R.id.label_help_text);

        String sHT = prompt.getHelpText();
        // Help text goes straight to toSpanned, without the display conversion used for the
        // question text.
        if (sHT.trim().equals("")) {
            helpText.setVisibility(GONE);
        } else {
            helpText.setText(AppUtils.toSpanned(sHT));
            LinearLayout.LayoutParams params2 = (LayoutParams) helpText.getLayoutParams();
            params2.gravity = imageJustification;
        }

        hintImage = (HintImageView) findViewById(R.id.img_hint);

        // The hint image shows only when the element is displayed on mobile and has a non-empty
        // hint link, and only for data type 15, or type 10 without advanced geo.
        if (!treeElement.dispMobile) {
            hintImage.setVisibility(GONE);
        } else {
            int dataType = treeElement.dataType;
            if ((dataType == 15
                    || (dataType != 19 && dataType == 10 && !treeElement.isGeoAdvanced()))
                    && !StringUtils.isNullOrEmpty(treeElement.hintLink)) {
                hintImage.buildView(prompt, false);
                LinearLayout.LayoutParams params2 = (LayoutParams) hintImage.getLayoutParams();
                params2.gravity = imageJustification;
            } else {
                hintImage.setVisibility(GONE);
            }
        }


        // This id differs from the img_hint view above; when the inflated layout contains it, its
        // bounds adjust to keep the image's aspect ratio.
        if (findViewById(R.id.hint_image) != null) {
            Log.d("TableLabelWidget", "TabletQuesionView" + " setAdjustViewBounds true");
            ((ImageView) findViewById(R.id.hint_image)).setAdjustViewBounds(true);
        }
    }

    @Override
    public final void refresh() {

    }

    @Override
    public final void clearAnswer() {

    }

    /**
     * A label holds no answer, so null is returned here.
     */
    @Override
    public IAnswerData getAnswer() {
        return null;
    }

    @Override
    public void setAnswer(FormEntryPrompt prompt) {

    }

    /**
     * Only the hint image holds resources to release.
     */
    @Override
    public final void cleanUp() {
        if (hintImage != null) {
            hintImage.cleanUp();
        }
    }

    @Override
    public final void setPrompt(final FormEntryPrompt prompt) {
    }

    @Override
    public void setFocus(final Context context) {
    }

    @Override
    public void setReadOnly(boolean readOnly) {

    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    /**
     * measure(0, 0) uses UNSPECIFIED in both directions, which gives the text's full width without
     * wrapping. The multi-line branch only logs a second measurement and leaves the result
     * unchanged.
     */
    @Override
    public int getMinimumWidth() {

        float borderWidth = getResources().getDimension(R.dimen.shading_border_width);
        float cellPadding = borderWidth * 2;

        int newWidth;
        String subject = questionText.getText().toString();
        questionText.measure(0, 0);
        if (subject.contains("\n")) {
            int w = questionText.getMeasuredWidth();
            questionText.measure(0, 0);
            Log.i("TableLabelWidget", "getBoundWidthNew " + w + ">>" + questionText.getMeasuredWidth());
        }
        // A measured width of 200 with 10 px of padding on each side gives 180.
        int width = questionText.getMeasuredWidth() - questionText.getPaddingLeft() - questionText.getPaddingRight();

        Log.i("TableLabelWidget", "getBoundWidthNew " + subject + ", " + width + ", L:" + questionText.getPaddingLeft() + ", R:" + questionText.getPaddingRight());
        // Twice the border width is added, then the cell's own padding: with a border of 1.5 and
        // padding of 8 on each side, 180 becomes 183, then 199.
        newWidth = Math.round(cellPadding + width);
        newWidth = newWidth + this.getPaddingLeft() + this.getPaddingRight();

        // never wider than the shorter screen side minus the container padding
        int padLeft = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left);
        int padRight = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
        // The context must be an Activity to reach the display, and the cast fails if it is not.
        Activity act = (Activity) this.getContext();
        // The cap is the shorter display side less the container padding, so 720×1280 with 16 + 16
        // padding gives 688, whatever the orientation.
        int scr_width = Math.min(act.getWindowManager().getDefaultDisplay().getWidth(), act.getWindowManager().getDefaultDisplay().getHeight()) - (padLeft + padRight);

        Log.i("TableLabelWidget", "getMinimumWidth width:" + newWidth + ", scr:" + scr_width + ", ret:" + Math.min(scr_width, newWidth));
        return Math.min(scr_width, newWidth);
    }

    @Override
    public QuestionView getQuesionView() {
        return questionView;
    }

    public TextView getQuestionText() {
        return questionText;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // The colours must be saved before the highlight is applied, or deselecting would restore
        // the highlight colour.
        if (!selected) {
            getQuestionText().setTextColor(originalTextColors);
        } else {
            originalTextColors = getQuestionText().getTextColors();
            // When the outline is turned off, the prompt's own text colour is used instead of the
            // selected border colour.
            if (formEntryPrompt.mTreeElement.isTurnOffOutline()) {
                questionText.setTextColor(formEntryPrompt.getTextColor(getContext()));
            } else {
                getQuestionText().setTextColor(getContext().getResources().getColor(R.color.cell_border_selected_color));
            }

        }
    }

    @Override
    public void setShadedTextColor(ColorStateList s) {
        // Shading colours the question and help text only, not the hint image.
        questionText.setTextColor(s);
        helpText.setTextColor(s);
    }
}
